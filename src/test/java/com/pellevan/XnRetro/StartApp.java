/*
 * Starts the app's launcher activity on a Robolectric host and records the first screen. It finds
 * the activity by querying the package manager for a MAIN/LAUNCHER intent in the app's own
 * package, then starts the first match with that intent. It then draws the whole window into a
 * bitmap of the window's size, writes it as PNG, and prints each TextView's text, then the PNG's
 * absolute path. There are no assertions: the run fails only if a step throws.
 */
package com.pellevan.XnRetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the Robolectric host: the manifest's launcher activity at a phone's size. Prints
 * the texts on screen and saves the screen as target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// get(0) throws when the manifest declares no launcher activity.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

		View screen = activity.getWindow().getDecorView();
		// setup() has laid the window out, so its size follows the qualifiers: 360x640 dp at
		// xhdpi, twice the base density, gives 720x1280 pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		printTexts(screen);
		System.out.println(png);
	}

	private static void printTexts(View view)
	{
		// TextView subclasses such as buttons print too. Children are walked in order,
		// depth-first, so texts come out in layout order.
		if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
