package com.pellazo.sdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *	This is the public class of the SDK.
 *	<br />It provides many useful methods to integrate ads in Android applications.
 *	<br />The SDK currently supports 3 types of ads : banner, fullscreen and locker
 */
public class BMA {

	/** Version of the BMA SDK */
	public static final String BMA_VERSION = "0.0.34";

	/** This is the default URL of the ad server */
	protected static final String BMA_HOST = "http://network.adnet.example/iphone";

	/**	Template for the user agent string. Api requests will have the User-Agent HTTP header set to this */
	protected static final String BMA_TEMPLATE_USER_AGENT = "%1$s/%2$s (Linux; Android)";

	/**	Identifier of the banner view in the layout */
	public static final int BMA_BANNER_ID = 2457;

	/**	HTTP status of a successful response */
	protected static final int HTTP_STATUS_OK = 200;

	/**	Value for targeting the external browser when the ad is clicked */
	protected static final int BMA_EXTERNAL = 0;

	/**	Value for targeting the internal web view when the ad is clicked */
	protected static final int BMA_INTERNAL = 1;

	/**	TAG used in the log */
	private static final String TAG = "BMA";

	/** Defines the action when ad is clicked. Defaults to {@value #BMA_EXTERNAL} */
	protected static int BMA_DISPLAY_TARGET = BMA_EXTERNAL;

	/** Application key defined in the developer console */
	protected static String BMAAPPKEY = "demoBMA";

	/** Url of the current ad */
	protected static String BMA_TARGET_URL = "http://www.adnet.example";

	/** Device identifier, prefixed with "android-" */
	protected static String BMA_UDID = "";

	/** Context of the application */
	private static Context context;

	/** True to display log messages */
	private static boolean BMA_DEBUG = false;

	/**	Time to consider before new FS display (in milliseconds) */
	private static long BMA_FS_RATE = 900000;

	/**	Time to consider before a new banner request (in seconds) */
	protected static long BMA_BANNER_RATE = 120;

	/**	Animate the banner when displayed */
	protected static boolean BMA_BANNER_ANIMATED = true;

	/**	Banner creation status */
	protected static boolean BMA_BANNER_CREATED = false;

	/** Fullscreen rotation flag */
	protected static boolean BMA_ROTATE_FS = false;

	/** True if a fullscreen is displayed */
	protected static boolean BMA_FS_DISPLAYED = false;

	/** True if a banner is displayed */
	protected static boolean BMA_BANNER_DISPLAYED = false;

	/** True if the internal web browser is displayed */
	protected static boolean BMA_IWB_DISPLAYED = false;

	/** Banner no-text option. Defaults to {@code false} */
	protected static boolean BMA_BANNER_NOTXT = false;

	/** Reverses the banner. Defaults to {@code false} */
	protected static boolean BMA_BANNER_REVERSED = false;

	/** True if a banner is expanded */
	protected static boolean BMA_BANNER_EXPANDED = false;

	/** Banner margin in density-independent pixels */
	protected static int BMA_BANNER_MARGIN = 0;

	/** True once the application has been registered with the ad server */
	protected static boolean BMA_APP_REGISTERED = false;

	/** True if the SDK should lock the application */
	protected static boolean BMA_APP_LOCKER = false;

	/**	If app locker is active this tells where audience should be redirected */
	protected static String BMA_LOCKER_URL = "";

	/**	If app locker is active this tells which message to display */
	protected static String BMA_LOCKER_MESSAGE = "";

	/**	If app locker is active this tells which text to display on the button */
	protected static String BMA_LOCKER_BUTTON = "";

	/** True if the app lock is on screen */
	protected static boolean BMA_LOCKER_DISPLAYED = false;

	/** User-Agent string that will be used in HTTP requests */
	protected static String userAgent = null;

	/** Buffer for storing the response when we stream it */
	private static byte[] buffer = new byte[512];

	/**	Listener notified of SDK events */
	protected static BMAListener bmaListener = null;

	/**	When a banner request is launched this value becomes true. We can't launch another simultaneous banner request */
	protected static boolean bannerRequestInProgress = false;

	/** Stores the HTML content of a banner */
	private String bannerHTML = "";

	/**	Pointer to the banner container in the layout of the activity */
	private LinearLayout bannerContainer = null;

	/**	Banner view */
	private BMABannerView bannerView = null;

	/**	Used for passing a reference to the current object in anonymous members */
	private BMA self = this;

	/** Time of the last fullscreen display */
	private long BMA_FS_LAST_DISPLAY = 0;

	/**	Used to preserve preferences between application launch */
	private SharedPreferences prefs;

	/** Runnable that requests a new banner from time to time */
	private Runnable bannerLoop = new Runnable() {
		public void run() {
			mHandler.removeCallbacks(bannerLoop);
			if(!BMA_LOCKER_DISPLAYED) {
				if(BMA_UDID.equals("")) {
					debug("UDID not defined, waiting for to launch banner");
					mHandler.postDelayed(bannerLoop, 6000);
				} else if(BMA_FS_DISPLAYED) {
					debug("FS is displayed, waiting for dismiss to launch banner");
					mHandler.postDelayed(bannerLoop, 6000);
				} else {
					self.requestBanner();
				}
			}
		}
	};

	/** Runnable that triggers the fullscreen display */
	private Runnable fsLoop = new Runnable(){
		public void run() {
			mHandler.removeCallbacks(fsLoop);
			if(!BMA_LOCKER_DISPLAYED) {
				if(BMA_UDID.equals("")) {
					debug("UDID not defined, waiting for to launch fullscreen");
					mHandler.postDelayed(fsLoop, 1000);
				} else {
					self.displayFullscreen();
				}
			}
		}
	};

	private static Handler mHandler;

	/**
	 *	Creates the API. If applicationKey is null the developer must define it using setBMAAppKey().<br />
	 *	BMA won't work properly w/out knowing the application key.
	 * @param applicationKey	Application key
	 * @param c	Context of the application
	 */
	public BMA(String applicationKey, Context c) {
		context = c;
		BMA_BANNER_DISPLAYED = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		BMA_FS_LAST_DISPLAY = prefs.getLong("bma_fs_last_display", 0);
		BMA_APP_REGISTERED = prefs.getBoolean("bma_app_registered", false);
		mHandler = new Handler();
		debug(String.format("Starting BMA SDK v%s", BMA_VERSION));
		// set application key if differs from default
		if(applicationKey != null){
			setBMAAppKey(applicationKey);
		}
		debug("Application Key: " + BMAAPPKEY);
		prepareUserAgent(context);
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(status == ConnectionResult.SUCCESS) {
			debug("Using Google Play Services to create UDID");
			new GooglePlayServicesUDID().start();
		} else {
			debug("No Google Play Services, using old method");
			getUDID();
		}
	}

	/**
	 *	Adds a listener to the SDK and allows developers to react to events.
	 * @param listener	Listener that will receive SDK events
	 */
	public void setBMAListener(BMAListener listener) {
		bmaListener = listener;
	}

	/**	Returns the context of the current activity
	 * @return	context of current activity
	 */
	protected static Context getActivityContext(){
		return context;
	}

	/**
	 * Generate a UDID for the device from the Android ID.
	 * Used when Google Play Services can't provide the advertising ID.
	 */
	private static void getUDID() {
		ContentResolver cr = getActivityContext().getContentResolver();
		BMA_UDID = String.format("android-%s", Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));
		debug("UDID: " + BMA_UDID);
	}

	/**
	 *	Similar to {@link #openInternalBrowser(String)} but this method opens the URL in user's default browser.
	 * @param url	URL to open
	 */
	private void openBrowser(String url) {
		if (!Patterns.WEB_URL.matcher(url).matches()) {
			debug("Not a valid URL: " + url);
		} else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				debug(e.getMessage());
			}
		}
	}

	/**
	 *	Opens the specified URL in an internal browser window
	 * @param url	URL to open
	 */
	private void openInternalBrowser(String url) {
		if (!Patterns.WEB_URL.matcher(url).matches()) {
			debug("Not a valid URL: " + url);
		} else {
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("url", url);
			i.setClass(context, BMAInternalBrowser.class);
			context.startActivity(i);
		}
	}

	/**
	 *	Generates the control key that is added to each API request
	 * @return	String that will be appended to API requests
	 */
	protected static String mkControlKey() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String date = sdf.format(d);
		String s = String.format("%s/%s/%s", BMAAPPKEY, BMA_UDID, date);
		return md5sum(s);
	}

	/**
	 *	Returns MD5 sum of a string
	 * @param from	Input string
	 * @return	MD5 sum of string
	 */
	protected static String md5sum(String from) {
		String sum = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(from.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			sum = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sum;
	}

	/**
	 *	This method should be called when a banner is clicked to trigger a tracking request and perform action.
	 */
	protected void click() {
		String bmaTrackUrl = String.format("%s/link.php?appid=%s&udid=%s&xs=%s&v=%s&s=bn",
				BMA_HOST, BMAAPPKEY, BMA_UDID, mkControlKey(), BMA_VERSION);
		debug("Banner click");
		new trackTask().execute(bmaTrackUrl);
		switch(BMA_DISPLAY_TARGET) {
		case BMA_EXTERNAL:
			self.openBrowser(BMA_TARGET_URL);
			break;
		case BMA_INTERNAL:
			self.openInternalBrowser(BMA_TARGET_URL);
			break;
		}
		return;
	}

	@SuppressLint("DefaultLocale")
	private String requestBanner() {
		if(!bannerRequestInProgress) {
			debug("BMA_APP_REGISTERED " + BMA_APP_REGISTERED);
			int exp = BMA_BANNER_ANIMATED ? 1 : 0;
			int noTxt = BMA_BANNER_NOTXT ? 1 : 0;
			int rev = BMA_BANNER_REVERSED ? 1 : 0;
			int reg = BMA_APP_REGISTERED ? 0 : 1;
			String bmaBannerUrl = String.format("%s/ad.php?appid=%s&udid=%s&xs=%s&v=%s&rev=%d&exp=%d&reg=%d&notxt=%d",
					BMA_HOST, BMAAPPKEY, BMA_UDID, mkControlKey(), BMA_VERSION, rev, exp, reg, noTxt);
			debug(bmaBannerUrl);
			File inputFile;
			File cacheDir = context.getCacheDir();
			inputFile = new File(cacheDir + "/" + md5sum(bmaBannerUrl) + ".html");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, -1000*60*60*24);
			if(inputFile.exists() && new Date(inputFile.lastModified()).compareTo(cal.getTime()) > 0) {
				try {
					FileInputStream is = new FileInputStream(inputFile);
					InputStreamReader inputreader = new InputStreamReader(is);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					bannerHTML = "";
					while(( line = buffreader.readLine()) != null) {
						bannerHTML += line;
					}
					debug("Loading banner from cache");
					is.close();
					self.displayBanner(bannerHTML);
				} catch (Exception e){
				}
			}
			String bmaBannerUrls[] = new String[1];
			bmaBannerUrls[0] = bmaBannerUrl;
			new DisplayBannerTask().execute(bmaBannerUrls);
		} else {
			debug("Banner request already in progress");
		}
		return null;
	}

	/**
	 *	Banner request task to run off the UI thread
	 */
	private class DisplayBannerTask extends AsyncTask <String, Void, String> {
		@Override
		protected String doInBackground(String... bmaBannerUrl) {
			bannerRequestInProgress = true;
			try {
				bannerHTML = getUrlContent(bmaBannerUrl[0]);
				if(BMA_APP_REGISTERED == false) {
					BMA_APP_REGISTERED = true;
					SharedPreferences.Editor pe = prefs.edit();
					pe.putBoolean("bma_app_registered", BMA_APP_REGISTERED);
					pe.apply();
				}
				// Write into cache
				File outputFile;
				File cacheDir = context.getCacheDir();
				outputFile = new File(cacheDir + "/" + md5sum(bmaBannerUrl[0]) + ".html");
				try {
					FileOutputStream os = new FileOutputStream(outputFile);
					os.write(bannerHTML.getBytes());
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bannerHTML;
			} catch (ApiException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(bmaListener != null)
				bmaListener.onApplicationLinked(result != null && result.length() > 10);
			if(result != null && result.length() > 10) {
				self.displayBanner(result);
			} else {
				mHandler.postDelayed(bannerLoop, BMA_BANNER_RATE*1000);
			}
			bannerRequestInProgress = false;
		}
	}

	/**
	 *	Builds the User-Agent string from the application package name and version; it will be attached to HTTP requests
	 *	@param context
	 */
	public static void prepareUserAgent(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			userAgent = String.format(BMA_TEMPLATE_USER_AGENT, info.packageName, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			debug("Couldn't find package information in PackageManager");
		}
	}

	/**
	 *	Performs a GET request to URL and returns the response body
	 * @param url	URL to request
	 */
	@SuppressLint("DefaultLocale")
	protected static synchronized String getUrlContent(String url) throws ApiException {
		HttpClient client;
		HttpGet request;
		HttpResponse response;
		HttpEntity entity;
		InputStream inputStream;
		ByteArrayOutputStream content;
		if (userAgent == null) {
			throw new ApiException("User-Agent string must be prepared");
		}
		client = new DefaultHttpClient();
		request = new HttpGet(url);
		debug("User-Agent: " + userAgent);
		request.setHeader("User-Agent", userAgent);
		try {
			response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HTTP_STATUS_OK) {
				throw new ApiException("Invalid response from server: "
						+ status.toString());
			}
			entity = response.getEntity();
			inputStream = entity.getContent();
			content = new ByteArrayOutputStream();
			int readBytes = 0;
			while ((readBytes = inputStream.read(buffer)) != -1) {
				content.write(buffer, 0, readBytes);
			}
			return new String(content.toByteArray());
		} catch (IOException e) {
			throw new ApiException("Problem communicating with API", e);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void displayBanner(String bannerHTML) {
		// Check if HTML loaded
		if(bannerContainer != null && bannerHTML.length() != 0) {
			debug("Banner HTML loaded");
			// Create the banner view if needed
			if(BMA_BANNER_CREATED == false || bannerView == null) {
				if(bannerContainer.findViewById(BMA_BANNER_ID) != null) {
					debug("Banner exists in layout");
					bannerView = (BMABannerView) bannerContainer.findViewById(BMA_BANNER_ID);
				} else {
					debug("New banner");
					bannerView = new BMABannerView(context);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
				bannerContainer.setPadding(0, 0, 0, 0);
				ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) bannerContainer.getLayoutParams();
				containerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				containerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
				// Margins
				if(BMA_BANNER_MARGIN > 0) {
					// Bottom
					if(BMA_BANNER_REVERSED) {
						containerParams.setMargins(0, 0, 0, (int)(BMA_BANNER_MARGIN * context.getResources().getDisplayMetrics().density));
					// Top
					} else {
						containerParams.setMargins(0, (int)(BMA_BANNER_MARGIN * context.getResources().getDisplayMetrics().density), 0, 0);
					}
				}
				bannerContainer.setLayoutParams(containerParams);

				bannerView.setLayoutParams(params);
				bannerView.setWebViewClient(new internalWebViewClient());
				bannerView.setVerticalScrollBarEnabled(false);
				bannerView.setHorizontalScrollBarEnabled(false);
				if(bannerContainer.getChildCount() >= 1) {
					bannerContainer.removeAllViews();
				}
				bannerContainer.addView(bannerView);
				bannerView.getSettings().setJavaScriptEnabled(true);
				
				// Banner created
				if(bmaListener != null) {
					bmaListener.onBannerCreated();
				}
			}
			if (bannerView != null) {
				if(bannerHTML.contains("<meta name=\"IWV\" content=\"1\" />")) {
					debug("Banner click use Internal Web Browser");
					BMA_DISPLAY_TARGET = BMA_INTERNAL;
				}
				bannerView.loadData(bannerHTML, "text/html", "utf-8");
			}
		} else {
			debug("No banner");
			if (BMA_APP_LOCKER == true) {
				debug("Application should be locked");
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClass(context, BMALocker.class);
				context.startActivity(i);
			}
		}
	}

	private void displayFullscreen() {
		Date d = new Date();
		Long t = d.getTime();
		debug("FS last display: " + (t - BMA_FS_LAST_DISPLAY));
		debug("FS rate: " + BMA_FS_RATE);
		if(BMA_FS_LAST_DISPLAY == 0 || (t - BMA_FS_LAST_DISPLAY >= BMA_FS_RATE)) {
			BMA_FS_LAST_DISPLAY = t;
			SharedPreferences.Editor pe = prefs.edit();
			pe.putLong("bma_fs_last_display", BMA_FS_LAST_DISPLAY);
			pe.apply();
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClass(context, BMAFs.class);
			context.startActivity(i);
		}
	}

	/**
	 * Display log messages on LogCat when debug is enabled.
	 * 
	 * @param msg
	 *            Message that will be logged
	 */
	protected static void debug(String msg) {
		if (BMA_DEBUG == true)
			Log.i(TAG, msg);
	}

	/**
	 * Enable verbose mode. Logs will be written in LogCat
	 * 
	 * @param choice
	 *            <code>true</code> to enable verbose mode
	 */
	public static void enableVerboseMode(boolean choice) {
		BMA_DEBUG = choice;
	}

	/**
	 *	Define the application key
	 * @param key	Application key defined in the developer console
	 */
	public static void setBMAAppKey(String key) {
		BMAAPPKEY = key;
	}

	/**
	 *	Define the minimal amount of time (in seconds) between two fullscreen. Minimum value is 60 seconds
	 * @param fsrate	Time between two fullscreen (in seconds)
	 */
	public static void setFsRate(long fsrate) {
		if(fsrate >= 60) {
			BMA_FS_RATE = fsrate*1000;
		}
	}

	/**
	 * <code>getFullscreen</code> method is here to display a fullscreen ad. The
	 * implementation is only 1 line of code. It's recommended to put this code
	 * after the creation of the user interface (therefore in onResume). When
	 * the activity is loaded you can then call the ad at the start, the
	 * middle of unload of the activity. We advise you to make a variation of
	 * call according to the type of your application. You can as well wait for
	 * your user to save time for his experience.
	 */
	public void getFullscreen() {
		fsLoop.run();
	}

	/**
	 * Define display mode of banner (from top or bottom)
	 * 
	 * @param params
	 *            optional flag, the banner is reversed when omitted or <code>true</code>
	 */
	public static void reverseBanner(boolean ...params) {
		debug("call to BMA.reverseBanner");
		BMA_BANNER_REVERSED = (params.length > 0 ? params[0] : true);
		debug("SET BMA_BANNER_REVERSED " + BMA_BANNER_REVERSED);
	}

	/**
	 * Defines the time between 2 requests to the server for a new ad
	 * 
	 * @param value
	 *            Banner refresh rate in seconds
	 */
	public static void setBannerTimeout(long value) {
		if(value > 30) {
			BMA_BANNER_RATE = value;
		}
	}

	/**
	 * Adds top or bottom margins to banner
	 * 
	 * @param value
	 *            Banner margin
	 */
	public static void setBannerMargin(int value) {
		BMA_BANNER_MARGIN = value;
	}

	/**
	 *	Requests banners without text; also disables banner animation when enabled
	 * @param choice	If <code>true</code> banners will be requested without text
	 */
	public static void setBannerNoText(boolean choice) {
		BMA_BANNER_NOTXT = choice;
		BMA_BANNER_ANIMATED = (choice == true ? false : BMA_BANNER_ANIMATED);
	}

	/**
	 * 	If <code>true</code> banners will be animated and the no-text option is turned off
	 * 	If <code>false</code> banners will not be animated
	 * @param choice
	 */
	public static void setBannerAnimated(boolean choice) {
		BMA_BANNER_ANIMATED = choice;
		BMA_BANNER_NOTXT = (choice == true ? false : BMA_BANNER_NOTXT);
	}

	/**
	 *	Locks the application and redirects to another application/website.
	 * @param message	Message that will be displayed to the user
	 * @param linkUrl	Link where the user will be redirected when clicking the button
	 * @param buttonText	Text that will be displayed on the button
	 */
	public static void useAppLocker(String message, String linkUrl, String buttonText) {
		BMA_APP_LOCKER = true;
		BMA_LOCKER_URL = linkUrl;
		BMA_LOCKER_MESSAGE = message;
		BMA_LOCKER_BUTTON = buttonText;
	}

	/**
	 *	You must have a LinearLayout included in your layout xml to call this fonction.
	 *	This LinearLayout will be the container of the banner
	 *
	 * @param bannerContainer	Container that will display the banner
	 */
	public void getBanner(LinearLayout bannerContainer) {
		BMA_BANNER_EXPANDED = false;
		BMA_BANNER_DISPLAYED = false;
		this.bannerContainer = bannerContainer;
		mHandler.postDelayed(bannerLoop, 2000);
	}

	/**
	 * Stops the banner refresh loop
	 */
	public void onPause() {
		debug("call to BMA.onPause");
		if(bannerContainer != null) {
			mHandler.removeCallbacks(bannerLoop);
		}
	}

	/**	The caller can get hold of the banner view to perform specific operations on it
	 * @return	view containing the banner
	 */
	public BMABannerView getBannerView(){
		return bannerView;
	}

	/**	Sends the click tracking request when user taps on the banner */
	protected static class trackTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... bmaTrackUrl) {
			debug("Traker url: " + bmaTrackUrl[0]);
			HttpClient client;
			HttpGet request;
			client = new DefaultHttpClient();
			request = new HttpGet(bmaTrackUrl[0]);
			request.setHeader("User-Agent", userAgent);
			try {
				client.execute(request);
			} catch (Exception e) {
				debug("Error on tracking click");
			}
			return null;
		}
	}

	/**	Handles banner clicks and schedules the next banner request once a banner is loaded */
	protected class internalWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BMA_TARGET_URL = url;
			self.click();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			debug("Banner loaded " + url);
			debug("BMA_BANNER_ANIMATED " + BMA_BANNER_ANIMATED);
			if(!BMA_BANNER_ANIMATED && BMA_BANNER_DISPLAYED) {
				// Contract
				bannerView.shrink();
			} else {
				debug("Animating expand banner");
				// Expand
				bannerView.unshrink();
			}
			mHandler.postDelayed(bannerLoop, BMA_BANNER_RATE*1000);
			debug("BMA_BANNER_DISPLAYED " + BMA_BANNER_DISPLAYED);
		}
	}

	/**	Collect the UDID from Google Play Services, falling back to the Android ID */
	private static class GooglePlayServicesUDID extends Thread {
		@Override
		public void run() {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivityContext());
			} catch (IOException e) {
				debug(e.getMessage());
				getUDID();
			} catch (GooglePlayServicesNotAvailableException e) {
				debug(e.getMessage());
				getUDID();
			} catch (IllegalStateException e) {
				debug(e.getMessage());
				getUDID();
			} catch (GooglePlayServicesRepairableException e) {
				debug(e.getMessage());
				getUDID();
			}
			try {
				BMA_UDID = String.format("android-%s", adInfo.getId());
			}
			catch(Exception e) {
				debug(e.getMessage());
				getUDID();
			}
			debug("UDID: " + BMA_UDID);
		}
	}

	/**	Exception raised by API requests */
	public static class ApiException extends Exception {
		private static final long serialVersionUID = -6055659733254682277L;

		/**
		 *	Creates an API exception with a useful message and a cause
		 * @param message	Message describing the cause
		 * @param cause	Throwable describing the original exception
		 */
		public ApiException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 *	Creates an API exception with a useful message
		 * @param message	Message describing the cause
		 */
		public ApiException(String message) {
			super(message);
		}
	}
}
