package com.pellevan.XnRetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Shows the picture of the data Uri with a crop frame of aspect aspectX:aspectY that the user
 * drags. Crop returns the frame as a RectF in the picture's pixels in extra "data"; no file is
 * written.
 */
public class CropImage extends Activity
{
	private CropView mCropView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bitmap bitmap = null;
		try
		{
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch (Exception e)
		{
		}
		if (bitmap == null)
		{
			Helper.showMessage(this, "Problem to get image!");
			finish();
			return;
		}

		setContentView(R.layout.crop);
		mCropView = (CropView) findViewById(R.id.cropView);
		mCropView.setPicture(bitmap, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));

		findViewById(R.id.buttonCrop).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_OK, new Intent().putExtra("data", new RectF(mCropView.mFrame)));
				finish();
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Draws the picture fitted to the view, and the frame over it.
	 */
	public static class CropView extends View
	{
		private Bitmap mBitmap;
		RectF mFrame;
		private float mLastX, mLastY;
		private Paint mPaint = new Paint();

		public CropView(Context con, AttributeSet attSet)
		{
			super(con, attSet);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.YELLOW);
		}

		void setPicture(Bitmap bm, int aspectX, int aspectY)
		{
			mBitmap = bm;
			// The largest frame of the aspect, centred on the picture.
			int w = Math.min(bm.getWidth(), bm.getHeight() * aspectX / aspectY);
			int h = w * aspectY / aspectX;
			int left = (bm.getWidth() - w) / 2;
			int top = (bm.getHeight() - h) / 2;
			mFrame = new RectF(left, top, left + w, top + h);
		}

		/** View pixels per picture pixel. */
		private float scale()
		{
			return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float s = scale();
			canvas.scale(s, s);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawRect(mFrame, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				float s = scale();
				// The move in picture pixels, kept inside the picture.
				float dx = Math.max(-mFrame.left, Math.min((event.getX() - mLastX) / s, mBitmap.getWidth() - mFrame.right));
				float dy = Math.max(-mFrame.top, Math.min((event.getY() - mLastY) / s, mBitmap.getHeight() - mFrame.bottom));
				mFrame.offset(dx, dy);
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
	}
}
