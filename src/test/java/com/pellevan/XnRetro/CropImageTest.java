/*
 * Runs CropImage on pictures from XnRetroActivityTest.picture, with a square aspect. One test
 * checks the rectangle returned after a drag; the other checks the cancel path for a file that
 * will not decode. dragAndCrop converts picture pixels to touch pixels with the same fit scale
 * CropView uses, so moves can be given in picture units.
 */
package com.pellevan.XnRetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest
{
	private static CropImage open(File picture)
	{
		Intent intent = new Intent().setData(Uri.fromFile(picture)).putExtra("aspectX", 1).putExtra("aspectY", 1);
		return Robolectric.buildActivity(CropImage.class, intent).setup().visible().get();
	}

	/** Drags the frame by (dx, dy) picture pixels, then crops. */
	private static RectF dragAndCrop(File picture, int w, int h, float dx, float dy)
	{
		CropImage activity = open(picture);
		View view = activity.findViewById(R.id.cropView);
		// Same as CropView.scale, the smaller of the two fits: a 200x100 picture uses the smaller
		// of width/200 and height/100.
		float s = Math.min((float) view.getWidth() / w, (float) view.getHeight() / h);
		long t = SystemClock.uptimeMillis();
		// DOWN only records the start point. The MOVE shifts the frame by (dx*s)/s picture pixels,
		// and UP at the same point adds nothing.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + dx * s, 10 + dy * s, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + dx * s, 10 + dy * s, 0));
		activity.findViewById(R.id.buttonCrop).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getParcelableExtra("data");
	}

	private static void assertRect(float left, float top, float right, float bottom, RectF r)
	{
		assertEquals(new RectF(left, top, right, bottom).toString(), r.toString());
	}

	/**
	 * For 200x100 the square is 100 wide, with left (200-100)/2 = 50, so +20 gives 70. dy 20 is
	 * clamped to 100 - bottom 100 = 0. The 100x200 case mirrors this, with dx -20 clamped to -left
	 * = 0.
	 */
	@Test
	public void dragMovesSquareInsidePicture() throws Exception
	{
		// Centred square, moved 20 picture pixels along the long side; the other way it stays inside.
		assertRect(70, 0, 170, 100, dragAndCrop(XnRetroActivityTest.picture(200, 100), 200, 100, 20, 20));
		assertRect(0, 70, 100, 170, dragAndCrop(XnRetroActivityTest.picture(100, 200), 100, 200, -20, 20));
	}

	@Test
	public void undecodablePictureCancels() throws Exception
	{
		// The text file decodes to no bitmap, so CropImage finishes without setting a result,
		// leaving the default canceled code.
		CropImage activity = open(File.createTempFile("text", ".txt"));
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
