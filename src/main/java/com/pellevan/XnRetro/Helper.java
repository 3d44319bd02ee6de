package com.pellevan.XnRetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper
{
	private static long sLastTime = 0;

	/**
	 * Returns the file: Uri of a new JPEG name in the folder, which it makes if missing. Type 1
	 * is an image, the only type the app asks for.
	 */
	public static synchronized Uri getOutputMediaFileUri(String folder, int type)
	{
		File dir = new File(folder);
		dir.mkdirs();

		// One millisecond on from the last name, so that no two calls give the same file.
		sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(sLastTime));
		return Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
	}

	public static void showMessage(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * The options menu's action: Settings opens the settings screen.
	 */
	public static boolean processMenu(Activity activity, MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			activity.startActivity(new Intent(activity, PrefsActivity.class));
			return true;
		}
		return false;
	}
}
