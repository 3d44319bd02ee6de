/*
 * Drives XnRetroActivity through each source of a picture: a gallery pick, a camera shot, and
 * ACTION_VIEW and ACTION_SEND from other apps. It checks the screens started in turn: the
 * square-aspect crop, then ViewActivity once the crop result arrives. picture() writes small
 * red-over-blue PNGs into external storage that other test classes reuse, and answer() feeds a
 * result to the request the activity started last. Further tests cover the failure toasts, the
 * settings menu item, the invokeEffect entry point and AdMoment name lookup.
 */
package com.pellevan.XnRetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.batch.android.AdMoment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class XnRetroActivityTest
{
	/** Writes a w x h PNG, red above blue, to a new file in the external storage. */
	static File picture(int w, int h) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// Rows 0 to h/2 - 1 are red: for h = 30, rows 0 to 14.
		for (int y = 0; y < h / 2; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, Color.RED);
		// Temp names are unique, so repeated calls never overwrite an earlier picture.
		File f = File.createTempFile("pic", ".png", Environment.getExternalStorageDirectory());
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	private static XnRetroActivity start(Intent intent)
	{
		return Robolectric.buildActivity(XnRetroActivity.class, intent).setup().get();
	}

	private static XnRetroActivity launch()
	{
		return start(new Intent(Intent.ACTION_MAIN));
	}

	private static Intent pick(Uri uri)
	{
		return new Intent().setData(uri);
	}

	/** Delivers a result to the request the screen started last. */
	private static void answer(Activity activity, int resultCode, Intent data)
	{
		// getNextStartedActivity removes the request from the queue, so the next call returns what
		// the screen starts in reply.
		Intent request = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, resultCode, data);
	}

	@Test
	public void galleryPictureGoesToSquareCrop() throws Exception
	{
		XnRetroActivity activity = launch();
		activity.findViewById(R.id.buttonGallery).performClick();
		// peek leaves the chooser queued for answer(); the chooser carries the real pick intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).peekNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri uri = Uri.fromFile(picture(40, 30));
		answer(activity, Activity.RESULT_OK, pick(uri));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(uri, crop.getData());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		// CropImage reads only the data Uri and the aspect extras, but the request also names an
		// output file in the default folder.
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Environment.getExternalStorageDirectory().getPath(), new File(output.getPath()).getParent());
	}

	@Test
	public void undecodableGalleryFileShowsProblem() throws Exception
	{
		File text = new File(Environment.getExternalStorageDirectory(), "note.txt");
		FileWriter w = new FileWriter(text);
		w.write("not a picture");
		w.close();

		XnRetroActivity activity = launch();
		activity.findViewById(R.id.buttonGallery).performClick();
		answer(activity, Activity.RESULT_OK, pick(Uri.fromFile(text)));
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
		// Nothing is started, so the picture is decoded and checked before the crop screen opens.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraShotGoesOnAfterRotation() throws Exception
	{
		MediaProvider.install();
		ActivityController<XnRetroActivity> controller = Robolectric.buildActivity(XnRetroActivity.class).setup();
		controller.get().findViewById(R.id.buttonUseCamera).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("file", shot.getScheme());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), new File(shot.getPath()).getParent());
		// Puts a real picture where the camera would have written its shot.
		assertTrue(picture(20, 20).renameTo(new File(shot.getPath())));

		// Recreating stands in for a rotation while the camera is open. The result carries no
		// intent, so the new instance must still know the shot's Uri for the crop data to equal
		// shot.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(shot, crop.getData());
	}

	@Test
	public void missingCameraShowsProblem()
	{
		XnRetroActivity activity = launch();
		// With checkActivities on, starting an intent that nothing resolves fails, as on a device
		// with no camera.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.buttonUseCamera).performClick();
		assertEquals("Problem to start camera!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureFromAnotherAppGoesToCrop() throws Exception
	{
		Uri uri = Uri.fromFile(picture(30, 30));
		ActivityController<XnRetroActivity> viewed = Robolectric.buildActivity(XnRetroActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")).setup();
		// ACTION_VIEW goes to the crop screen as soon as the activity is set up.
		assertEquals(uri, shadowOf(viewed.get()).getNextStartedActivity().getData());
		// Back from the crop screen, then turned: the picture is not taken again
		viewed.pause().stop().restart().resume();
		// No second crop request follows a restart or a recreate, so the incoming picture is
		// handled once.
		viewed.recreate();
		assertNull(shadowOf(viewed.get()).getNextStartedActivity());

		// ACTION_SEND carries the picture in EXTRA_STREAM rather than in the data Uri.
		XnRetroActivity sent = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
		Intent crop = shadowOf(sent).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(uri, crop.getData());
	}

	@Test
	public void cropResultOpensViewer() throws Exception
	{
		Uri uri = Uri.fromFile(picture(40, 30));
		XnRetroActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png"));
		// In picture pixels, as CropImage returns it.
		RectF rect = new RectF(5, 0, 35, 30);
		answer(activity, Activity.RESULT_OK, new Intent().putExtra("data", rect));

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		// ViewActivity loads through the uri extra, which it reads before filename.
		assertEquals("", view.getStringExtra("filename"));
		assertEquals(uri.toString(), view.getStringExtra("uri"));
		assertEquals(rect, view.getParcelableExtra("crop"));
	}

	@Test
	public void settingsItemOpensSettings()
	{
		XnRetroActivity activity = launch();
		RoboMenu menu = new RoboMenu(activity);
		// RoboMenu lets the activity inflate its menu without a real window.
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.settings)));
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sepiaEffect()
	{
		launch();
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(100, 50, 200));
		// Effect 0 returns 0 and leaves the pixel as it was. Unknown effect 2 returns -1 and also
		// leaves it. Effect 1 is sepia.
		assertEquals(0, XnRetroActivity.invokeEffect(b, 0));
		assertEquals(Color.rgb(100, 50, 200), b.getPixel(0, 0));
		assertEquals(-1, XnRetroActivity.invokeEffect(b, 2));
		assertEquals(Color.rgb(100, 50, 200), b.getPixel(0, 0));
		assertEquals(0, XnRetroActivity.invokeEffect(b, 1));
		// 100*.393+50*.769+200*.189, and so on
		assertEquals(Color.rgb(115, 102, 80), b.getPixel(0, 0));
	}

	@Test
	public void adMomentMatchesExactNames()
	{
		// Lookup is case-sensitive, and a null name gives null rather than an exception.
		assertEquals(AdMoment.DEFAULT, AdMoment.fromString("DEFAULT"));
		assertNull(AdMoment.fromString("default"));
		assertNull(AdMoment.fromString(null));
	}
}
