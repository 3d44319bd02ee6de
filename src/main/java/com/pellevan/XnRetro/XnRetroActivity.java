/*
 * The home screen. It takes a picture from the gallery, the camera or an incoming intent and
 * passes it to ViewActivity, optionally through a square-crop screen first. Every source ends in
 * startTheActivity, which records the source uri and either launches CropImage or opens the viewer
 * directly. When the crop returns, onActivityResult opens the viewer with the stored source and
 * the crop rectangle. The source fields and mActivityEnded survive rotation and process death
 * through the retained Params and the saved instance state.
 */
package com.pellevan.XnRetro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.InputStream;

public class XnRetroActivity extends Activity
{
	// For onActivityResult()
	private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Together with the codes above, these route each result in onActivityResult.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3;
	private static final int VIEW_ACTIVITY_REQUEST_CODE = 4;

	// Attributes
	private String mCapturePath;
	/**
	 * The uri of the current source image. For a camera shot, this is also where the camera is
	 * told to save its photo.
	 */
	private Uri mCaptureUri;
	/**
	 * The output uri passed to the crop screen.
	 */
	private Uri mFinalUri;

	private boolean mActivityEnded = false;

	
	// For NDK
	static
	{
		// Runs once when the class loads. If the library cannot be found, loading the class fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("ndkmain"); 
	}
	public static native int invokeEffect(Bitmap b, int p);

	
	/**
	 * Holds the uris carried across a configuration change by onRetainNonConfigurationInstance.
	 */
	class Params
	{
		public Uri mCaptureUri;
		public Uri mFinalUri;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// Interface
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		
		// Keep data for orientation changes
		Params data = (Params) getLastNonConfigurationInstance();
        // This is null on a fresh start and set only when the activity is recreated after a
        // configuration change. When saved state also exists, it overrides mCaptureUri, while
        // mFinalUri comes only from here.
        if (data != null)
		{
			mCaptureUri = data.mCaptureUri;
			mFinalUri = data.mFinalUri;
        }
		// Also kept when the process was killed behind the camera or crop screen
		if (savedInstanceState != null)
		{
			mCaptureUri = (Uri) savedInstanceState.getParcelable("captureUri");
			mCapturePath = savedInstanceState.getString("capturePath");
			mActivityEnded = savedInstanceState.getBoolean("activityEnded");
		}

        Button button;

        button = ((Button) findViewById(R.id.buttonGallery));
        button.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
			}
		});

        button = ((Button) findViewById(R.id.buttonUseCamera));
        button.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
			{

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// Uses the same key and default as PrefsActivity, so the camera saves into the
				// folder chosen there.
				String folder = PreferenceManager.getDefaultSharedPreferences(XnRetroActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
				Uri fileUri = Helper.getOutputMediaFileUri(folder, 1);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				intent.putExtra("return-data", true);

				// The uri is stored before launch because onActivityResult reads the camera's
				// image from this field and ignores the returned intent.
				mCaptureUri = fileUri;
				
				try
				{
					startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				}
				catch (ActivityNotFoundException e)
				{
					// Only a missing camera app is caught here. mCaptureUri keeps the new uri
					// either way.
					Helper.showMessage(v.getContext(), "Problem to start camera!");
				}

			}
		});
	}
    
    
	@Override
	public void onStart()
	{
		super.onStart();

        Intent intent = getIntent();
        String action = intent.getAction();
		// mActivityEnded is set once a picture goes to ViewActivity or the crop screen, and kept
		// when the screen is recreated. Without it, the same incoming intent would reopen on every
		// restart. ACTION_MAIN is the normal launch.
		if (!mActivityEnded && action!=null && !action.equals(Intent.ACTION_MAIN))
		{
			// Share intents often carry the image in EXTRA_STREAM instead of as data, hence the
			// fallback.
			Uri uri = intent.getData();
			if (uri==null)
				uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);

			// An empty path with from_camera false means the image is read through the uri alone.
			if (uri!=null)
				startTheActivity(uri, "", false);
		}
		
		
		
		
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    Params p = new Params();
		p.mCaptureUri = mCaptureUri;
		p.mFinalUri = mFinalUri;
	    return p;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate.
		outState.putParcelable("captureUri", mCaptureUri);
		outState.putString("capturePath", mCapturePath);
		outState.putBoolean("activityEnded", mActivityEnded);
	}


	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This is set even on a cancel, so returning from the viewer or the crop screen does not
		// make onStart handle the launch intent again.
		if (requestCode==VIEW_ACTIVITY_REQUEST_CODE || requestCode==CROP_IMAGE_ACTIVITY_REQUEST_CODE)
			mActivityEnded = true;
		
		if (resultCode == RESULT_OK && requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			// An empty rectangle is passed on when the crop screen returns no extras.
			RectF crop = new RectF();
			if (data!=null)
			{
				Bundle b = data.getExtras();
				if (b!=null)
				{
					crop = (RectF) b.getParcelable("data");
				}
			}

			Intent i = new Intent(this, ViewActivity.class);
			// mCaptureUri and mCapturePath hold the source image set in startTheActivity, so the
			// viewer gets the original plus the crop rectangle.
			i.putExtra("filename", mCapturePath);
			i.putExtra("uri", mCaptureUri.toString());
			i.putExtra("crop", crop);
			startActivity(i);			
		}
		else
		if (resultCode == RESULT_OK)
		{
			Uri selectedImageUri = null;
			String selectedImagePath = "";
			
			if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
			{
				selectedImageUri = mCaptureUri;
				selectedImagePath = getPath(selectedImageUri);
			}
			else
			if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE)
			{
				selectedImageUri = data.getData();
				selectedImagePath = getPath(selectedImageUri);
			}

			// getPath returns null for a null uri, so in effect this rejects only a missing uri. A
			// missing path alone is fine, because the check below reads through the uri.
			if ((selectedImagePath==null || selectedImagePath.length()==0) && selectedImageUri==null)
			{
				Helper.showMessage(this, "Problem to get image!");
			}
			else
			{
				boolean can_decode = false;

				BitmapFactory.Options options;
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try
				{
					// Only reads the bounds to check that the image can be decoded
					InputStream in = getContentResolver().openInputStream(selectedImageUri);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					// outWidth stays at or below 0 when the stream is not a decodable image. A
					// failed open or close also leaves can_decode false.
					can_decode = (options.outWidth>0);
				}
				catch (Exception e)
				{
				}

				if (!can_decode)
					Helper.showMessage(this, "Problem to get image!");
				else				
					startTheActivity(selectedImageUri, selectedImagePath, requestCode==CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}

    } 

	private void	startTheActivity(Uri imageUri, String imagePath, boolean from_camera)
	{

		// Set first, so onStart does not reopen the incoming intent once this screen is shown
		// again.
		mActivityEnded = true;
		mCaptureUri = imageUri;

		String folder = PreferenceManager.getDefaultSharedPreferences(this).getString("folder", Environment.getExternalStorageDirectory().toString());

		// Handed to the crop screen as EXTRA_OUTPUT, which writes no file: it returns the square,
		// and the viewer cuts it out of the source, so the original stays untouched.
		if (from_camera)
			mFinalUri = imageUri;
		else
			mFinalUri = Helper.getOutputMediaFileUri(folder, 1);


		// use_square defaults to true, so cropping happens unless it is turned off in the
		// preferences.
		boolean do_crop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_square", true);
		if (do_crop && doCrop(imageUri, mFinalUri))
		{
			// Stored so that onActivityResult can pass the source uri and path to the viewer when
			// the crop returns.
			mCaptureUri = imageUri;
			mCapturePath = imagePath;
		}
		else
		{
			Intent i = new Intent(this, ViewActivity.class);
			i.putExtra("filename", imagePath);
			if (imageUri!=null)
				i.putExtra("uri", imageUri.toString());
			// Started for a result, so the viewer's return sets mActivityEnded.
			startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return Helper.processMenu(this, item);
	}


	private boolean doCrop(Uri imageUri, Uri outputUri)
	{
		// Requests a 1:1 frame. onActivityResult reads the result as a RectF stored in the extras
		// under "data".
		Intent intent = new Intent(this, CropImage.class);
		intent.setData(imageUri);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 0);
		intent.putExtra("outputY", 0);

		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("setWallpaper", false);
		intent.putExtra("noFaceDetection", true);

		// The crop result arrives later in onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		// The true returned here only means the screen was launched.
		startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);

		return true;
	}
	public String getPath(Uri uri)
	{
		String res = null;
		if (uri!=null)
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor's lifetime to this activity, which is why it is not
			// closed here.
			Cursor c = managedQuery(uri, proj, null, null, null);
			if (c != null) {
				try {
					int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// On an empty cursor or a missing column, the exception is caught and the
					// uri's raw path is used instead.
					c.moveToFirst();
					return c.getString(column_index);
				} catch (Exception e) {
				}
			}
			// Fall back to the raw path of the uri
			res = uri.getPath();
		}
		return res;
	}


}
