/*
 * Loads a picture, cuts it to a crop rectangle when one is given, and shows it with the effect
 * picked in the thumbnail strip. The picture comes through the content resolver from the "uri"
 * extra, or is decoded from the "filename" path when no uri is given. Strip clicks, and the
 * previous and next buttons that move the strip's selection, all end in showEffect. showEffect
 * runs the effect on the full-size picture and keeps the result in mShown. Save writes mShown as a
 * JPEG into the "folder" preference, so it saves whatever effect was shown last.
 */
package com.pellevan.XnRetro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edit screen: the picture, cut to the crop rectangle, with the strip of light leaks under it and
 * the toolbar to step through them and save.
 */
public class ViewActivity extends Activity
{
	/**
	 * The cropped picture; every effect starts from it rather than from the last result, so
	 * effects never stack.
	 */
	private Bitmap mBitmap;
	private Bitmap mShown;
	private ImageView mImage;
	private ThumbActionView mThumbs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any exception while opening or decoding is swallowed; a null mBitmap afterwards is the
		// only failure check.
		String uri = getIntent().getStringExtra("uri");
		try
		{
			if (uri != null)
			{
				InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
				mBitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
			else
				mBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("filename"));
		}
		catch (Exception e)
		{
		}
		if (mBitmap == null)
		{
			Helper.showMessage(this, "Problem to get image!");
			finish();
			return;
		}

		RectF crop = getIntent().getParcelableExtra("crop");
		// Crop values are picture pixels truncated to int: (5, 10, 25, 30) on a 40x30 picture cuts
		// a 20x20 piece from x 5, y 10. An empty rectangle, with zero width or height, skips the
		// cut.
		if (crop != null && !crop.isEmpty())
			mBitmap = Bitmap.createBitmap(mBitmap, (int) crop.left, (int) crop.top, (int) crop.width(), (int) crop.height());

		setContentView(R.layout.viewer);
		mImage = (ImageView) findViewById(R.id.image);
		mThumbs = (ThumbActionView) findViewById(R.id.thumbs);
		// Height scales with the picture, in integer arithmetic, but is at least 1: a 20x20
		// picture gives 64x64, while a 400x2 picture gives 64*2/400 = 0, raised to 1.
		mThumbs.setThumbnail(Bitmap.createScaledBitmap(mBitmap, 64, Math.max(1, 64 * mBitmap.getHeight() / mBitmap.getWidth()), true));
		mThumbs.setImageProcess(new LeakProcess(getAssets()));
		// The effect list must be set first, since showEffect reads it back from the strip.
		showEffect(0);
		mThumbs.setOnActionClickListener(new ThumbActionView.OnActionClickListener()
		{
			public void onActionClicked(int action)
			{
				showEffect(action);
			}
		});

		findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mThumbs.goPrevious();
			}
		});
		findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mThumbs.goNext();
			}
		});
		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
	}

	private void showEffect(int position)
	{
		// When an entry returns its source, mShown is mBitmap itself, the same object.
		mShown = mThumbs.imageProcess().process(position, mBitmap);
		mImage.setImageBitmap(mShown);
	}

	private void save()
	{
		// Defaults to the external storage root. getOutputMediaFileUri creates the folder and
		// picks a new time-stamped name.
		String folder = PreferenceManager.getDefaultSharedPreferences(this).getString("folder", Environment.getExternalStorageDirectory().toString());
		String path = Helper.getOutputMediaFileUri(folder, 1).getPath();
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			mShown.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The toast text is the full saved path.
			Helper.showMessage(this, path);
		}
		catch (IOException e)
		{
			Helper.showMessage(this, "Problem to save image!");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// mThumbs is still null when onCreate finished early on an unreadable picture.
		if (mThumbs != null)
			mThumbs.recycle();
	}
}
