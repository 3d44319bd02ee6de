/*
 * Opens ViewActivity on a 40x30 red-over-blue picture cut to (5, 10, 25, 30). It then checks the
 * cut, the leak strip and the screen blend of one entry, then saving, then the previous and next
 * arrows. Thumbnail tasks run inline, and the main looper is idled after setup, so the strip is
 * filled before each test. screen() and assertNear model the SCREEN blend per channel, allowing 2
 * levels for rounding and filtering.
 */
package com.pellevan.XnRetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest
{
	private ViewActivity mActivity;
	private ThumbActionView mThumbs;

	@Before
	public void open() throws Exception
	{
		// Thumbnails are made as the strip is filled, not on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File picture = XnRetroActivityTest.picture(40, 30);
		// Both extras are given; ViewActivity loads through uri.
		Intent intent = new Intent().putExtra("filename", picture.getPath()).putExtra("uri", Uri.fromFile(picture).toString())
				.putExtra("crop", new RectF(5, 10, 25, 30));
		mActivity = Robolectric.buildActivity(ViewActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		mThumbs = mActivity.findViewById(R.id.thumbs);
	}

	private Bitmap shown()
	{
		return ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	private static int screen(int a, int b)
	{
		// 255 minus the product of the inverses. A 0 with a 255 gives 255. 128 with 128 gives 255
		// - 127*127/255 = 255 - 63 = 192, since integer division drops the remainder.
		return 255 - (255 - a) * (255 - b) / 255;
	}

	private static void assertNear(int expected, int actual)
	{
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 2);
	}

	/** The blend of each channel of a pixel with the texture's pixel. */
	private static void assertScreen(int source, int texture, int result)
	{
		assertNear(screen(Color.red(source), Color.red(texture)), Color.red(result));
		assertNear(screen(Color.green(source), Color.green(texture)), Color.green(result));
		assertNear(screen(Color.blue(source), Color.blue(texture)), Color.blue(result));
	}

	@Test
	public void cutOutTakesLeaksAndSaves() throws Exception
	{
		Bitmap loaded = shown();
		// 25 - 5 = 20 wide and 30 - 10 = 20 high.
		assertEquals(20, loaded.getWidth());
		assertEquals(20, loaded.getHeight());
		// Rows 10 to 14 of the picture are red, the rest blue.
		assertEquals(Color.RED, loaded.getPixel(0, 4));
		// Row 5 of the cut is picture row 15, the first blue row, since picture() paints rows
		// below h/2 = 15 red.
		assertEquals(Color.BLUE, loaded.getPixel(0, 5));

		// The strip is expected to hold 14 entries, the last labelled "Leak 13".
		assertEquals(14, mThumbs.getCount());
		TextView label = mThumbs.getAdapter().getView(13, null, mThumbs).findViewById(R.id.thumb_text);
		assertEquals("Leak 13", label.getText().toString());

		// A strip click reaches ViewActivity's listener, which shows entry 3; Bokeh-4.jpg is the
		// texture expected for that entry.
		mThumbs.performItemClick(null, 3, 3);
		Bitmap leak = shown();
		Bitmap texture = BitmapFactory.decodeStream(mActivity.getAssets().open("Texture/Bokeh-4.jpg"));
		// Stretched to the 20x20 cut, as FileImageProcess stretches its texture, so pixel (10, 10)
		// lines up in both.
		Bitmap scaled = Bitmap.createScaledBitmap(texture, 20, 20, true);
		assertScreen(Color.BLUE, scaled.getPixel(10, 10), leak.getPixel(10, 10));
		// Guards against a texture that leaves the pixel unchanged, which would pass the blend
		// check trivially.
		assertNotEquals(Color.BLUE, leak.getPixel(10, 10));
		// Blended on a copy: the loaded picture stays as it was.
		assertEquals(Color.BLUE, loaded.getPixel(10, 10));

		String folder = new File(Environment.getExternalStorageDirectory(), "out").getPath();
		// commit() writes synchronously, so save() reads the new folder.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("folder", folder).commit();
		mActivity.findViewById(R.id.buttonSave).performClick();
		String path = ShadowToast.getTextOfLatestToast();
		// The toast text is the saved path.
		assertEquals(folder, new File(path).getParent());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap saved = BitmapFactory.decodeFile(path, options);
		assertEquals("image/jpeg", options.outMimeType);
		// The shown picture, within what JPEG changes.
		int a = leak.getPixel(10, 10), b = saved.getPixel(10, 10);
		// A channel sum under 30 allows for JPEG loss at quality 90.
		assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30);

		mThumbs.performItemClick(null, 0, 0);
		// Entry 0 returns the loaded picture itself, not a copy.
		assertSame(loaded, shown());
	}

	@Test
	public void undecodableFileEndsScreen() throws Exception
	{
		// Only filename is given, so the file path is decoded; a text file gives no bitmap.
		Intent intent = new Intent().putExtra("filename", File.createTempFile("text", ".txt").getPath());
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void arrowsStepThroughEntriesAndStopAtEnds()
	{
		final List<Integer> clicks = new ArrayList<Integer>();
		// Replacing the listener stops showEffect, and records each position the strip reports.
		mThumbs.setOnActionClickListener(new ThumbActionView.OnActionClickListener()
		{
			public void onActionClicked(int action)
			{
				clicks.add(action);
			}
		});
		// The test expects Next to move toward lower positions and Previous toward higher ones,
		// with both stopping at the ends.
		mActivity.findViewById(R.id.buttonNext).performClick();
		assertEquals(0, mThumbs.getSelectedItemPosition());
		for (int i = 0; i < 14; i++)
			mActivity.findViewById(R.id.buttonPrevious).performClick();
		assertEquals(13, mThumbs.getSelectedItemPosition());
		mActivity.findViewById(R.id.buttonNext).performClick();
		assertEquals(12, mThumbs.getSelectedItemPosition());
		assertEquals(Integer.valueOf(12), clicks.get(clicks.size() - 1));
		// 13 steps up and 1 down; presses at an end report nothing.
		assertEquals(14, clicks.size());
	}
}
