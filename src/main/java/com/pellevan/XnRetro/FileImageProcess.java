package com.pellevan.XnRetro;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each entry is a texture in the assets, laid over the picture with a screen blend. The entry ""
 * has no texture.
 */
public abstract class FileImageProcess extends ImageProcess
{
	protected String mList[];
	private AssetManager mAssets;

	FileImageProcess(AssetManager assets)
	{
		mAssets = assets;
	}

	@Override
	public int count()
	{
		return mList.length;
	}

	/**
	 * Returns the source itself for the entry "", else a blended copy.
	 */
	@Override
	public Bitmap process(int position, Bitmap source)
	{
		if (mList[position].length() == 0)
			return source;

		Bitmap texture;
		try
		{
			InputStream in = mAssets.open(mList[position]);
			texture = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch (IOException e)
		{
			return null;
		}

		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		// The texture is stretched to the picture's size.
		new Canvas(result).drawBitmap(texture, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
		return result;
	}
}
