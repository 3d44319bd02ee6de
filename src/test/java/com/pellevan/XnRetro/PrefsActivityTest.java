/*
 * Drives the settings screen and checks how its choices reach the main screen. With "use_square"
 * turned off, a gallery pick goes straight to ViewActivity with no crop. A folder chosen through
 * DirectoryPicker becomes the parent of the camera's output file. Entries are clicked through
 * PreferenceScreen.onItemClick, using the preference's order as the list position, as a tap would.
 */
package com.pellevan.XnRetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import net.bgreco.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest
{
	private static PrefsActivity open()
	{
		return Robolectric.buildActivity(PrefsActivity.class).setup().get();
	}

	/** Clicks the entry as a tap on the settings list does. */
	private static void click(PrefsActivity prefs, String key)
	{
		PreferenceScreen screen = prefs.getPreferenceScreen();
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
	}

	@Test
	public void squareOffSkipsCrop() throws Exception
	{
		// With default settings a gallery pick goes to the crop screen (see XnRetroActivityTest),
		// so this single click turns square cropping off.
		click(open(), "use_square");

		XnRetroActivity main = Robolectric.buildActivity(XnRetroActivity.class).setup().get();
		main.findViewById(R.id.buttonGallery).performClick();
		Uri uri = Uri.fromFile(XnRetroActivityTest.picture(40, 30));
		// The next started activity is the gallery chooser; it is answered with the picked file.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));

		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		// Without a crop, both extras name the picture: filename as a path and uri as a string.
		// ViewActivity reads uri first.
		assertEquals(uri.getPath(), view.getStringExtra("filename"));
		assertEquals(uri.toString(), view.getStringExtra("uri"));
	}

	@Test
	public void chosenFolderTakesCameraFiles() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		File photos = new File(root, "Photos");
		// The root holds Photos and a plain file, and Photos holds only Retro, so each listing
		// below has one entry.
		new File(photos, "Retro").mkdirs();
		new File(root, "note.txt").createNewFile();

		PrefsActivity prefs = open();
		// Before any choice, the title shows the external storage root, the same default
		// ViewActivity.save uses.
		assertEquals(root.getPath(), prefs.getPreferenceScreen().findPreference("folder").getTitle());
		click(prefs, "folder");
		Intent request = shadowOf(prefs).getNextStartedActivity();
		assertEquals(DirectoryPicker.class.getName(), request.getComponent().getClassName());

		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, request).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) layout.getChildAt(1);
		// Only the folder is listed at the root, not note.txt. Clicking it enters Photos, whose
		// one entry is Retro. The layout's first child then chooses the folder being shown,
		// Photos, not Retro.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("Retro", list.getItemAtPosition(0));
		layout.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed back to the settings screen as if it had returned.
		shadowOf(prefs).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		assertEquals(photos.getPath(), prefs.getPreferenceScreen().findPreference("folder").getTitle());
		// On the host, a camera intent with a file Uri goes through a media scan, which
		// MediaProvider answers.
		MediaProvider.install();
		XnRetroActivity main = Robolectric.buildActivity(XnRetroActivity.class).setup().get();
		main.findViewById(R.id.buttonUseCamera).performClick();
		Uri shot = shadowOf(main).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(photos.getPath(), new File(shot.getPath()).getParent());
	}
}
