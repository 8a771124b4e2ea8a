/*
 * Hosts the game as one Android activity that moves through three content views: a throwaway GL
 * view that probes the GPU's texture-compression extensions, a resource download view, and the
 * game view. onCreate gathers screen size, locale, device ID and version, moves old save files and
 * loads the properties table, then shows the GL probe view. That view's renderer thread posts a
 * message, and the main thread then picks a native library by screen size, links it over JNI and
 * shows the resource view; a later start request swaps in the game view. View changes and the
 * modal dialog all run through m_viewManipulationHandler, so callers on other threads only post
 * message codes. Lifecycle callbacks suspend, resume and destroy the native side through
 * GluJNI.systemEvent, guarded by the m_JNIinit, suspend and destroy flags, and the static instance
 * field is how other classes reach this activity.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameLet extends Activity
		implements SensorEventListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Message.what codes posted to m_viewManipulationHandler by the wrapper methods below;
	 * handleMessage logs every code and acts on the start, movie, web view, resource view and
	 * modal dialog codes.
	 */
	public static final int HANDLER_MESSAGE_START_GAME = 				1;
	public static final int HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW = 	2;
	public static final int HANDLER_MESSAGE_END_MOVIE_VIEW = 		3;
	public static final int HANDLER_MESSAGE_OPEN_WEB_VIEW = 			4;
	public static final int HANDLER_MESSAGE_CLOSE_WEB_VIEW = 			5;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGIN = 			6;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGOUT = 		7;
	public static final int HANDLER_MESSAGE_FACEBOOK_REQUEST = 		8;
	public static final int HANDLER_MESSAGE_FACEBOOK_SENDFEED = 		9;
	public static final int HANDLER_MESSAGE_FACEBOOK_SENDINVITE = 	10;
	public static final int HANDLER_MESSAGE_IAP_OPEN_DIALOG = 		11;
	public static final int HANDLER_MESSAGE_IAP_DISMISS_DIALOG = 		12;
	public static final int HANDLER_MESSAGE_GNS_OPEN_DIALOG = 		13;
	public static final int HANDLER_MESSAGE_GNS_CLOSE_DIALOG = 		14;
	public static final int HANDLER_MESSAGE_OPEN_RES_VIEW = 			15;
	public static final int HANDLER_MESSAGE_OPEN_MODAL_DIALOG = 		16;

	public static final int GL_DEPTH_SIZE = 	16;
	public static final int GL_STENCIL_SIZE =	0;

	/**
	 * Event codes passed to onAdEvent, which maps each one to an ad state; any other value is only
	 * logged.
	 */
	public static final int AD_EVENT_HIDE = 			1;
	public static final int AD_EVENT_SHOW_SMALL = 	2;
	public static final int AD_EVENT_SHOW_LARGE = 	3;
	
	/**
	 * Minimum gap between closing one modal dialog and showing the next.
	 */
	private static final int DIALOG_LIMIT_TIMER =		1000; // ms
	// ---- Constants ----------
	public static final boolean ONLY_PROCESS_MENU_AND_BACK_KEYS = true;
	public static final boolean USE_ACCELEROMETER = true;
	public static final String SDCARD_RESOURCE_FILE_LOCATION = "/sdcard/glu/glyder2";
	public static final String NATIVE_PROPERTIES_FILENAME = "properties.dat";
	public static final String TEMP_FILENAME = "glyder2_temp";
	public static final String RESOURCE_FILENAME = "glyder2";
	public static final String RESOURCE_FILENAME_EXT = ".big";		// .big
	public static final String DOWNLOAD_STATUS_FILENAME = "dlstatus.dat";
	public static final boolean IAP_PAYPAL_SUPPORTED = true;
	public static final boolean IAP_GOOGLE_CHECKOUT_SUPPORTED = true;
	public static final String BUILD_STATUS_FILENAME = "buildstatus.dat";
	public static final boolean IAP_PAYPAL_USES_PAYPAL_API = false;
	
	// ---- Sets of constants, depending on target platform build ---------
	public static final String ADS_CHANNEL = "8532189143";
	public static final String ADS_APP_NAME = "Glyder2";
	public static final String[] ADS_GAME_SPECIFIC_KEYWORDS =
	{
		/* Generic game stuff */
		"Android+Market",
		"Free+Games",
		"Free+Game",
		"Android",
		"Android+Games",
		"Game",
		"Games",
		"Glu+Games",
		/* Interesting keywords */
		"Social",
		"Gaming",
		"Puzzle",
		"Strategy",
		"Action",
		"Adventure"
	};
	
	/**
	 * LIBRARY starts as the bare default file name. setLibraryAndChecksum may swap it for a
	 * screen-specific name and then rewrites it into an absolute path under the app's lib
	 * directory, which loadResourceMenu passes to the JNI link.
	 */
	public static final String LIBRARY_DEFAULT = "libglyder2.so";
	public static String LIBRARY = LIBRARY_DEFAULT;
	public static final String BIG_NAME_SUFFIX_DEFAULT = "wvga2";
	/**
	 * Indexed by the EXTENDED_LIBRARY_*_INDEX constants below: index 0 is hvga and index 1 is xga.
	 */
	public static final String[] BIG_NAME_SUFFIX =
		{
			"hvga",
			"xga"
		};
	public static final int EXTENDED_LIBRARY_HVGA_INDEX = 0;
	public static final int EXTENDED_LIBRARY_XGA_INDEX = 1;	
	  
	// ---- Additional global (maybe shouldn't be) -----
	public static String RES_FILE_URL_KEY_TO_USE = GameLet.KEY_RES_FILE_URL;
	/**
	 * Default checksum and size of the resource file; setLibraryAndChecksum overwrites both from
	 * GenSettings when it chooses a non-default library index.
	 */
	public static long RES_FILE_CHECKSUM_TO_USE = Checksum.RESOURCE_FILE_CHECKSUM;
	public static long RES_FILE_SIZE_TO_USE = Checksum.RESOURCE_FILE_SIZE;
	/**
	 * Singleton reference, set in onCreate and cleared in destroySingletons; the handlers, the GL
	 * probe view and setLibraryAndChecksum all reach the activity through it.
	 */
	public static GameLet instance = null;
	public GluView gameView = null;
	public ResFileDownloadView initialMenuView = null;

	/**
	 * nativeNotReady combines m_destroyQueued, both destroyed flags and m_JNIinit;
	 * m_nativeSuspended pairs each native suspend in onPause with exactly one resume in onResume.
	 */
	public boolean m_JNIinit = false;
	public boolean m_destroyQueued = false;
	public boolean destroyedFromAndroid = false;
	public boolean destroyedFromNative = false;
	public boolean m_nativeSuspended = false;
	public boolean m_appPaused = false;
	public DummyGLView dummyView = null;
	/**
	 * Set from the GL extension string by the probe view's renderer before it requests the
	 * resource view, so the value is known when loadResourceMenu passes it to native.
	 */
	public boolean m_supportsAtitcCompression = false;
	public boolean m_lowEndBuild = false;
	
	static
	{
		// Runs once when the class loads, before any GluJNI native call from this activity.
		System.loadLibrary("glujni");
	}
	
	/**
	 * Keys looked up in m_nativeProperties. onCreate fails without the resource URL key, and the
	 * upsell and demo URL keys feed moreGamesLaunch and upgradeLaunch.
	 */
	public static final String KEY_PREFIX_OPTIONAL_RES_URL = "Glu-Optional-Res-URL-";
	public static final String KEY_PREFIX_OPTIONAL_RES_FILE = "Glu-Optional-Res-File-";
	public static final String KEY_PREFIX_OPTIONAL_RES_SIZE = "Glu-Optional-Res-Size-";
	public static final String KEY_RES_FILE_URL = "Glu-Res-File-URL";
	public static final String KEY_UPSELL_ENABLED = "Glu-Upsell-Enabled";
	public static final String KEY_MORE_GAMES_URL = "Glu-Upsell-URL";
	public static final String KEY_UPGRADE_URL = "Glu-Demo-URL";
	public Hashtable<String, String> m_nativeProperties = null;
	
	/**
	 * Held while the activity is in the foreground: acquired in onResume through
	 * registerSystemServices, then released and nulled on pause and destroy.
	 */
	public PowerManager.WakeLock m_wakeLock = null;
	public GluWebView m_webView = null;
	/**
	 * Height given to the web view: 3/4 of the renderer height while open and 0 when closed.
	 * m_webViewOpen stops a second open or close from repeating the work.
	 */
	public int m_webViewOffset = 0;
	public boolean m_webViewOpen = false;
	
	/**
	 * Stay at 1 until onCreate reads the display; setLibraryAndChecksum picks the library from
	 * these values.
	 */
	public int m_screenWidth = 1;
	public int m_screenHeight = 1;
	
	public Hashtable<Integer, Drawable> m_imageStore =
		new Hashtable<Integer, Drawable>();
	/**
	 * Callers fill in the title, text and button labels, then call handlerOpenModalDialog; a null
	 * m_buttonTwoText gives a single-button dialog.
	 */
	public AlertDialog m_modalDialog = null;
	public String m_modalDialogTitle = null;
	public String m_modalDialogText = null;
	public String m_buttonOneText = null;
	public String m_buttonTwoText = null;
	/**
	 * Time the last modal dialog closed, compared against DIALOG_LIMIT_TIMER before the next one
	 * is shown.
	 */
	public long m_lastDialogCloseAt = -Long.MAX_VALUE;
	
	public String m_locale = null;
	public String m_language = null;
	public String m_deviceID = null;
	public String m_versionMajor = null;
	public String m_versionMinor = null;
	public String m_versionMicro = null;
	public String m_platformVersion = null;
	public int savedVersionMajor = 1;
	public int savedVersionMinor = 0;
	public int savedVersionMicro = 0;
	
	public String m_facebookParam = null;
	
	/**
	 * Created on the thread that constructs the activity, which is the main thread. Every view
	 * change below therefore runs there, even when the request comes from the GL or native thread.
	 */
	public Handler m_viewManipulationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			
			Debug.log("~~ handleMessage(" + what + ")");
			
			if (HANDLER_MESSAGE_START_GAME == what)
			{
				GameLet.this.loadGame();
			}
			else if (HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW == what)
			{
				DeviceMovie.instance.start();
			}
			else if (HANDLER_MESSAGE_END_MOVIE_VIEW == what)
			{
				DeviceMovie.instance.onPostDestroy();
			}
			else if (HANDLER_MESSAGE_OPEN_WEB_VIEW == what)
			{
				if (!m_webViewOpen)
				{
					// Example: a renderer height of 800 gives an offset of 600.
					m_webViewOffset = GameRenderer.instance.height * 3 / 4;
					m_webView.setVisibility(View.VISIBLE);
					m_webView.requestFocus();
					gameView.forceLayout();
					
					m_webViewOpen = true;
				}
			}
			else if (HANDLER_MESSAGE_CLOSE_WEB_VIEW == what)
			{
				if (m_webViewOpen)
				{
					m_webViewOffset = 0;
					m_webView.setVisibility(View.GONE);
					gameView.requestFocus();
					gameView.forceLayout();
					// Native is told to resume only when the view was actually open, so a
					// duplicate close message does nothing.
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_IAP_RESUME);
					m_webViewOpen = false;
					m_webView.onClosedByUser();
				}
			}
			else if (HANDLER_MESSAGE_OPEN_RES_VIEW == what)
			{
				GameLet.instance.loadResourceMenu();
			}
			else if (HANDLER_MESSAGE_OPEN_MODAL_DIALOG == what)
			{
				// Ignores the request while a dialog is already showing, so a repeated post never
				// stacks a second dialog.
				if (null == m_modalDialog || !m_modalDialog.isShowing())
				{
					// keep consecutive dialogs at least DIALOG_LIMIT_TIMER apart
					int timeSinceLastSleep = (int)(System.currentTimeMillis() - m_lastDialogCloseAt);
					if (timeSinceLastSleep < DIALOG_LIMIT_TIMER)
					{
						GluUtil.sleep(DIALOG_LIMIT_TIMER - timeSinceLastSleep);
					}
					
					AlertDialog.Builder adb = new AlertDialog.Builder(instance);
					adb.setCancelable(true);
					adb.setOnCancelListener(instance);
					m_modalDialog = adb.create();
					m_modalDialog.setTitle(m_modalDialogTitle);
					m_modalDialog.setMessage(m_modalDialogText);
					// With one label, the dialog gets a single neutral button. With two labels,
					// the positive button dismisses the dialog and the negative one finishes the
					// activity; see onClick.
					if (null == m_buttonTwoText)
					{
						m_modalDialog.setButton(DialogInterface.BUTTON3, m_buttonOneText, instance);
					}
					else
					{
						m_modalDialog.setButton(DialogInterface.BUTTON1, m_buttonOneText, instance);
						m_modalDialog.setButton(DialogInterface.BUTTON2, m_buttonTwoText, instance);
					}
					m_modalDialog.show();
				}
			}
		}
	};
	
	/**
	 * Applies ad state changes on the main thread; the message's what field carries an AD_EVENT
	 * code.
	 */
	public Handler m_adStateFromGameHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			onAdEvent(msg.what);
		}
	};
	
	/**
	 * Chooses the native library and resource file by screen size. A screen with both sides under
	 * 1024 and both over 320 keeps the default, e.g. 480x800. A side of 320 or less picks HVGA,
	 * e.g. 320x480 uses index 0 and the URL key gains the suffix -0. A side of 1024 or more picks
	 * XGA, e.g. 1280x800 uses index 1. Reads instance and its screen size, so it must run after
	 * onCreate.
	 */
	public static final void setLibraryAndChecksum()
	{
		// Statics outlive the activity, so a second create in the same process starts from the defaults.
		LIBRARY = LIBRARY_DEFAULT;
		RES_FILE_URL_KEY_TO_USE = KEY_RES_FILE_URL;
		if (GenSettings.LIBRARY_ARRAY != null)
		{
			int index = -1;
			if ((instance.m_screenWidth < 1024 && instance.m_screenHeight < 1024)
					|| GenSettings.LIBRARY_ARRAY.length < 1)
			{
				if ((instance.m_screenWidth > 320 && instance.m_screenHeight > 320)
						|| GenSettings.LIBRARY_ARRAY.length < 0)
				{
					Debug.log("Loading default library: WVGA");
				}
				else
				{
					Debug.log("Loading library: HVGA");
					index = EXTENDED_LIBRARY_HVGA_INDEX;
				}
			}
			else
			{
				Debug.log("Loading library: XGA");
				index = EXTENDED_LIBRARY_XGA_INDEX;
			}
			
			// An index of -1 keeps the default library and leaves the key, checksum and size as
			// they are.
			if (-1 != index)
			{
				LIBRARY = GenSettings.LIBRARY_ARRAY[index];
				RES_FILE_URL_KEY_TO_USE += "-" + index;
				RES_FILE_CHECKSUM_TO_USE = GenSettings.CHECKSUM_ARRAY[index];
				RES_FILE_SIZE_TO_USE = GenSettings.FILE_LENGTH_ARRAY[index];
			}
		}
		
		// Turns the cache path into the app lib path, e.g. ".../cache/" becomes ".../lib/" and
		// then the library file name is appended.
		LIBRARY = GluUtil.replaceAllNotRegex(
				GluUtil.filePathWithEnder(instance.getCacheDir().getAbsolutePath()),
				"/cache",
				"/lib") + LIBRARY;
	}

	/**
	 * Always false here; the value reaches native through setJavaGeneratedConstants in
	 * loadResourceMenu.
	 */
	public void determineLowEndBuild()
	{
		m_lowEndBuild = false;
	}
	
	// Moves save files from the old save directory into the current one
	public void fixDirectoryPaths()
	{
		// Runs in onCreate, before anything reads saves. Files ending in RESOURCE_FILENAME_EXT are
		// deleted, subdirectories are skipped, and every other file is copied under the same name
		// into the new directory. The old copy is deleted only when the copy reports success, so a
		// failed file stays put and the next onCreate tries again.
		File oldFilesDir = new File(GluUtil.getOldLocalSaveDirectory());
		File newFilesDir = new File(GluUtil.getLocalSaveDirectory());

		Debug.log("Save dir: " + GluUtil.getLocalSaveDirectory());
		
		// if the new directory is missing, do nothing
		if(!newFilesDir.exists()) {
			Debug.log("Serious error: Cannot create a local save directory!");
		} else {
			// listFiles returns null when the old directory does not exist: nothing to move then.
			File[] filesInOldDirectory = oldFilesDir.listFiles();
			if(filesInOldDirectory == null)
				return;

			if(filesInOldDirectory.length > 0)
				Debug.log("Old location for save files found. Moving...");

			int i, len;
			for(i=0, len = filesInOldDirectory.length; i<len; i++) {
				// only files please!
				if(!filesInOldDirectory[i].isDirectory()) {
					// rid ourselves of big files--no need to keep them around
					if(filesInOldDirectory[i].getAbsolutePath().endsWith(RESOURCE_FILENAME_EXT))
						filesInOldDirectory[i].delete();
					else {
						// otherwise, move it, make sure it moved, then delete the original
						String relativeFilename = GluUtil.getRelativeFilename(
								filesInOldDirectory[i].getAbsolutePath()
						);

						File new_file = new File(GluUtil.filePathWithEnder(GluUtil.getLocalSaveDirectory())
								+ relativeFilename);

						if(GluUtil.copyFile(filesInOldDirectory[i], new_file)) {
							filesInOldDirectory[i].delete();
						} else {
							Debug.log(relativeFilename + " copy failed somehow...");
						}
					}
				}
			}
		}
	}
	
	/**
	 * The locale is the lowercase language code, except Portuguese in Brazil, which becomes ptbr.
	 * For example, en_US gives en, pt_BR gives ptbr, and pt_PT stays pt.
	 */
	public void retrieveDeviceInformation()
	{
		String locale = Locale.getDefault().getLanguage().toLowerCase();
		if (locale.equals("pt"))
		{
			if (Locale.getDefault().getCountry().toLowerCase().equals("br"))
			{
				locale = "ptbr";
			}
		}
		Debug.log("Locale found: " + locale + "   country=" + Locale.getDefault().getCountry());
		m_locale = locale;
		m_language = Locale.getDefault().getDisplayLanguage();
		
		m_deviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null; the text null is stored instead, so the field is never null
		// after this method.
		if (m_deviceID == null)
		{
			m_deviceID = "null";
		}
		Debug.log("Device ID found: " + m_deviceID);
		
		// Get the app version
		m_versionMajor = "1";
		m_versionMinor = "0";
		m_versionMicro = "0";
		// The three parts are assigned only after all three are read. A version name with fewer
		// than three dot-separated parts, e.g. 2.1, throws inside the try and leaves the 1.0.0
		// defaults intact.
		try	{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), -1);
			Vector<String> v = GluUtil.simpleTokenizer(pi.versionName, ".");
			String ver1 = v.elementAt(0);
			String ver2 = v.elementAt(1);
			String ver3 = v.elementAt(2);
			m_versionMajor = ver1;
			m_versionMinor = ver2;
			m_versionMicro = ver3;
			Debug.log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		} catch (Exception e) {
			String version = m_versionMajor + "." + m_versionMinor + "." + m_versionMicro;
			Debug.log("Warning: Version string unexpected format. Version is: " + version);
		}
		
		// Get platform version info
		Debug.log("Platform version codename: " + Build.VERSION.CODENAME);
		Debug.log("Platform version incremental: " + Build.VERSION.INCREMENTAL);
		Debug.log("Platform version release: " + Build.VERSION.RELEASE);
		Debug.log("Platform version SDK: " + Build.VERSION.SDK);
		Debug.log("Platform version SDK (int): " + Build.VERSION.SDK_INT);
		// Stored as the integer SDK level in text form, e.g. 8.
		m_platformVersion = "" + Build.VERSION.SDK_INT;
	}

	/**
	 * Runs on the main thread from the START_GAME message and replaces the resource view with the
	 * game layout.
	 */
	public void loadGame() {
		new DeviceSound();

		Debug.printPathFiles();

		// full screen view
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// MODIFY LAYOUT XML TO CHANGE LAYOUT
		setContentView(R.layout.gameview);	
		// These lookups must follow setContentView, since initWebView and findViewById search the
		// layout that was just set.
		DeviceMovie.instance.initVideoView();
		initWebView();
		gameView = (GluView) findViewById(R.id.gameview);

		GluAds.createGameViewAds();
		gameView.init();
		gameView.requestFocus();
	}
	
	/**
	 * Shows the GL probe view; its renderer, not this method, moves on to the resource view once
	 * the GL surface exists.
	 */
	public void loadDummyView()
	{
		dummyView = new DummyGLView();
		setContentView(dummyView);
	}
	
	/**
	 * Runs on the main thread from the OPEN_RES_VIEW message. secondRoundCreate must come first
	 * because it sets LIBRARY, whose full path goes to initJNILinkJ. A nonzero link result aborts
	 * with a RuntimeException.
	 */
	public void loadResourceMenu()
	{
		Debug.log("~~ loadResourceMenu()");
		secondRoundCreate();
		
		int jniLinkRet = GluJNI.initJNILinkJ(GluUtil.stringToByteArray(LIBRARY));
		if (0 != jniLinkRet)
		{
			throw new RuntimeException("JNI link failed: " + jniLinkRet);
		}
		
		Configuration config = getResources().getConfiguration();
		
		Debug.log("Keyboard: " + ((config.keyboard == Configuration.KEYBOARD_NOKEYS) ? 0 : 1));
		// After the fixed 1 and 0, the arguments are flags: low-end build, ATITC support found by
		// the probe view, and 1 when the device reports a keyboard of any kind.
		GluJNI.setJavaGeneratedConstants(1, 0, (m_lowEndBuild) ? 1 : 0,
										 (m_supportsAtitcCompression) ? 1 : 0,
										 (config.keyboard == Configuration.KEYBOARD_NOKEYS) ? 0 : 1);
		setContentView(R.layout.resourceview);
		initialMenuView = (ResFileDownloadView) findViewById(R.id.resview);

		// if an update was performed, delete the existing resource file to
		// prepare for download of the new one (if it is needed)
		if (GluUtil.hasBuildBeenUpgraded())
		{
			GluDownloadResMgr.deleteFile();
			initialMenuView.deleteResFile();
		}
		
		GluAds.createAds();
		
		initialMenuView.init(
				GluUtil.getScreenWidth(),
				GluUtil.getScreenHeight());
		initialMenuView.requestFocus();
		// Drops the probe view reference now that the resource layout has replaced it.
		if (null != dummyView)
		{
			dummyView = null;
		}
	}
	
	/**
	 * Order matters here. instance is set before any helper reads it, screen size before
	 * setLibraryAndChecksum can use it, and the properties table is checked before the probe view
	 * starts. The key checked is RES_FILE_URL_KEY_TO_USE as it stands at this point; a missing
	 * table or key throws and stops the launch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("~~ onCreate");
		
		super.onCreate(savedInstanceState);
		System.err.println("FreeMemory: " + android.os.Debug.getNativeHeapFreeSize());
		// Save the ref of the singleton instance
		instance = this;
		// Counts the create time as a dialog close, so a dialog requested right after startup
		// still waits up to DIALOG_LIMIT_TIMER.
		m_lastDialogCloseAt = System.currentTimeMillis();
		
		// Gather screen size
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		m_screenWidth = display.getWidth();
		m_screenHeight = display.getHeight();

		fixDirectoryPaths();

		retrieveDeviceInformation();
		GluUtil.createRandomizer();
		
		// requestWindowFeature has to come before any setContentView, and the first one happens in
		// loadDummyView at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Copy our native properties files for later understanding
		GluUtil.copyPropertiesFileToNative();		
		m_nativeProperties = GluUtil.getNativeProperties();

		// create device-movie global
		new DeviceMovie();
		determineLowEndBuild();
		
		if (null == m_nativeProperties || null == m_nativeProperties.get(RES_FILE_URL_KEY_TO_USE))
		{
			throw new RuntimeException("Critical key: " + RES_FILE_URL_KEY_TO_USE + " missing!");
		}
		else
		{
			Debug.log("Resource URL: " + m_nativeProperties.get(RES_FILE_URL_KEY_TO_USE));
		}
		
		loadDummyView();
	}
	
	/**
	 * Second stage of start-up. It runs when the resource view opens rather than in onCreate, so
	 * the library choice and the download manager come after the GL probe.
	 */
	public void secondRoundCreate()
	{
		Debug.log("~~ secondRoundCreate()");
		setLibraryAndChecksum();
		new GluDownloadResMgr();			
	}

	/**
	 * Each of these methods only posts a message code; the work happens later in
	 * m_viewManipulationHandler on the main thread, so they may be called from any thread.
	 */
	public void startGame() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_START_GAME);
	}
	
	public void switchToMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW);
	}
	
	public void endMovieView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_END_MOVIE_VIEW);
	}
	
	public void openWebView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_WEB_VIEW);
	}
	
	public void closeWebView() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_CLOSE_WEB_VIEW);
	}
	
	public void openIAPDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_OPEN_DIALOG);
	}
	
	public void closeIAPDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_IAP_DISMISS_DIALOG);
	}
	
	public void openGNSDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_OPEN_DIALOG);
	}
	
	public void closeGNSDialog() {
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_CLOSE_DIALOG);
	}
	
	/**
	 * Called from the probe view's renderer thread. Below SDK level 8, the probe view is paused
	 * before the switch is posted.
	 */
	public void handlerSwitchToResView() {
		if(Build.VERSION.SDK_INT < 8) {
			dummyView.onPause();
		}
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_RES_VIEW);
	}
	
	public void handlerOpenModalDialog()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_MODAL_DIALOG);
	}
	
	/**
	 * Both close paths record this time, which sets the DIALOG_LIMIT_TIMER gap before the next
	 * dialog.
	 */
	private void handleModalDialogClosed()
	{
		m_lastDialogCloseAt = System.currentTimeMillis();
	}
	
	public void onCancel(DialogInterface dialog)
	{
		handleModalDialogClosed();
	}
	
	/**
	 * BUTTON1 and BUTTON3 only dismiss the dialog; BUTTON2 ends the activity through finishApp.
	 */
	public void onClick(DialogInterface dialog, int buttonClicked)
	{
		handleModalDialogClosed();
		if (DialogInterface.BUTTON1 == buttonClicked)
		{
			m_modalDialog.dismiss();
		}
		else if (DialogInterface.BUTTON2 == buttonClicked)
		{
			instance.finishApp();
		}
		else if (DialogInterface.BUTTON3 == buttonClicked)
		{
			m_modalDialog.dismiss();
		}
		else
		{
			Debug.log("Magical button pressed! wtf");
		}
	}
	
	public void onAdEvent(int eventType)
	{
		if (eventType == AD_EVENT_HIDE)
		{
			GluAds.setAdState(GluAds.ADSTATE_NONE);
		}
		else if (eventType == AD_EVENT_SHOW_SMALL)
		{
			GluAds.setAdState(GluAds.ADSTATE_AD_SMALL);
		}
		else if (eventType == AD_EVENT_SHOW_LARGE)
		{
			GluAds.setAdState(GluAds.ADSTATE_AD_LARGE);
		}
		else
		{
			Debug.log("Invalid ad event received.");
		}
	}
	
	@Override
	public void onStart() {
		Debug.log("~~ onStart");
		super.onStart();
	}
	
	/**
	 * Undoes registerSystemServices: frees the wake lock and stops accelerometer updates to
	 * onSensorChanged.
	 */
	public void releaseSystemServices()
	{
		releaseWakelock();
		
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
	}
	
	/**
	 * Nulling the field makes every call after the first do nothing until a new lock is taken.
	 */
	public void releaseWakelock()
	{
		if (m_wakeLock != null)
		{
			m_wakeLock.release();
			m_wakeLock = null;
		}
	}
	
	/**
	 * Creates and acquires a lock only when none is held, so repeated resumes never hold more than
	 * one lock.
	 */
	public void getWakelock()
	{
		if (m_wakeLock == null)
		{
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			// keeps the screen on at full brightness while the game runs
			m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Glyder2");
			m_wakeLock.acquire();
		}
	}
	
	public void registerSystemServices()
	{
		getWakelock();
		
		Debug.log("Registering sensor listeners...");
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// SENSOR_DELAY_GAME sets the update rate. A false return is only logged, and the game then
		// gets no accelerometer updates.
		boolean listenerRegistered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		if (!listenerRegistered)
		{
			Debug.log("Failed to register listener for ORIENTATION.");
		}
	}
	
	/**
	 * Android services are always released here. Native is suspended only when it is ready and not
	 * already suspended, and m_nativeSuspended tells onResume to resume it.
	 */
	@Override
	public void onPause() {
		Debug.log("~~ onPause");

		super.onPause();
		releaseSystemServices();
		m_appPaused = true;

		if(!nativeNotReady() && !nativeSuspended())
		{
			DeviceSound.instance.stop();
			if(null != GluView.instance) { // else called in res view
				GluView.instance.onPause();
			}
			m_nativeSuspended = true;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SUSPEND);
			releaseWakelock();
		}
	}
	
	/*
	 * Called when coming back to the application from anywhere else.
	 */
	@Override
	public void onResume()
	{
		Debug.log("~~ onResume");

		super.onResume();
		registerSystemServices();
		m_appPaused = false;
		// Mirrors onPause: sound, view and native resume only when onPause actually suspended
		// them.
		if(!nativeNotReady() && nativeSuspended()) {
			DeviceSound.instance.restart();
			// the game view does not exist yet while the resource view is shown
			if(null != GluView.instance) {
				GluView.instance.onResume();
			}
			m_nativeSuspended = false;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
		}
	}
	
	/**
	 * Order: the cache is cleared and services released first, download state is saved while
	 * GluDownloadResMgr.instance still exists, native is told to destroy, and only then are the
	 * singletons nulled.
	 */
	public void onDestroy() {
		Debug.log("~~ onDestroy");
		super.onDestroy();

		Debug.log("Deleting cache files. (i.e. web history)");
		GluUtil.rmrf(getCacheDir());
		releaseSystemServices();
		
		if(null != GluDownloadResMgr.instance) {
			GluDownloadResMgr.instance.saveFile();
		}
		
		// The event is sent only once. It is skipped when native already shut down through
		// onNativeDestroyed. destroyedFromAndroid is set first, so nativeNotReady is already true
		// while native handles the event.
		if( instance.m_JNIinit && !destroyedFromNative && !destroyedFromAndroid ) {
			destroyedFromAndroid = true;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
		}
		destroySingletons();
	}

	/**
	 * Clears every static instance listed here so a later create in the same process starts fresh;
	 * the activity's own instance is cleared last.
	 */
	public void destroySingletons() {
		ResFileDownloadView.instance = null;
		GameRenderer.instance = null;
		GluView.instance = null;
		GluAds.cleanup();
		DeviceMovie.instance = null;
		DeviceSound.instance = null;
		GluDownloadResMgr.instance = null;
		instance = null;
	}
	
	public void onStop() {
		Debug.log("~~ onStop");
		super.onStop();
	}
	
	public void onRestart() {
		Debug.log("~~ onRestart");
		super.onRestart();
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if ((null != instance) && !instance.nativeNotReady())
		{
			;
		}
	}
	
	/**
	 * Converts accelerometer values for native as fixed point. x and z are negated and divided by
	 * the sensor's maximum range, and y is divided by standard gravity. Example: a maxRange of
	 * 19.6 and values[0] of 9.8 give x as -0.5 before conversion.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		if ((null != instance) && !instance.nativeNotReady())
		{
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			if (sensorType == Sensor.TYPE_ACCELEROMETER)
			{
				float maxRange = event.sensor.getMaximumRange();
				// A non-positive maximum range falls back to standard gravity, so the divisor is
				// never zero.
				if (maxRange <= 0.0)
				{
					maxRange = SensorManager.GRAVITY_EARTH;
				}
				int x = GluUtil.floatToFixed(-values[0] / maxRange);
				int y = GluUtil.floatToFixed(values[1] / SensorManager.GRAVITY_EARTH);
				int z = GluUtil.floatToFixed(-values[2] / maxRange);
				GluJNI.reportAccelerometerPosition(x, y, z);
			}
		}
	}
	
	/**
	 * Every returning activity result, whatever its request or result code, sends the IAP resume
	 * event to native.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_IAP_RESUME);
	}
	
	/**
	 * Called after native has shut down. It marks that here so onDestroy sends no second destroy
	 * event, then finishes the activity.
	 */
	public void onNativeDestroyed() {
		Debug.log("~~ onNativeDestroyed");
		destroyedFromNative = true;
		finishApp();
	}
	
	/**
	 * Only sets the flag, which makes nativeNotReady true and stops sensor input and pause or
	 * resume events to native; the activity keeps running.
	 */
	public void queueDestroy() {
		Debug.log("~~ queueDestroy");
		m_destroyQueued = true;
	}
	
	public void finishApp() {
		Debug.log("finishApp() called");
		finish();
	}
	
	/**
	 * True until m_JNIinit is set, and true again once any destroy path starts; the callers here
	 * skip native calls while it holds.
	 */
	public boolean nativeNotReady() {
		return (m_destroyQueued || destroyedFromNative ||
				destroyedFromAndroid || !m_JNIinit);
	}
	
	public boolean nativeSuspended() {
		return m_nativeSuspended;
	}

	public void initWebView()
	{
		Debug.log("Initializing web subview.");
		m_webView = (GluWebView)GameLet.instance.findViewById(R.id.webview);
	}
	
	public void moreGamesLaunch()
	{
		// A missing property gives null, which platformRequest ignores.
		platformRequest(instance.m_nativeProperties.get(KEY_MORE_GAMES_URL), true);
	}
	
	public void upgradeLaunch()
	{
		platformRequest(instance.m_nativeProperties.get(KEY_UPGRADE_URL), true);
	}
	
	/**
	 * A null url does nothing. With exit set, or before the game view exists, the url opens in
	 * another activity as a new task, and start failures are only logged. Otherwise it loads in
	 * the in-game web view, which is then opened through the handler. exit never finishes this
	 * activity.
	 */
	public void platformRequest(String url, boolean exit) {
		if(null != url) {
			Debug.log("calling platorm request");
			
			if (exit || gameView == null)
			{
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch(Exception ex) {
					Debug.log("" + ex);
				}
			}
			else
			{
				m_webView.loadUrl(url);
				openWebView();
			}
		}
	}
	
	// Minimal GL view used to query GL extensions before the resource view is shown
	public class DummyGLView extends GLSurfaceView
	{
		/**
		 * Uses GameLet.instance as its context, so it must be built after onCreate has set
		 * instance.
		 */
		public DummyGLView()
		{
			super(GameLet.instance);
			setRenderer(new GLSurfaceView.Renderer() {
				public void onSurfaceCreated(GL10 gl, EGLConfig config)
				{
					// Runs on the GL thread once a context exists, the first point where the
					// extension string can be read. Afterwards it requests the switch to the
					// resource view.
					String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
					Debug.log("GL Extensions: " + extensions);
					GameLet.instance.m_supportsAtitcCompression =
						extensions.contains("GL_ATI_texture_compression_atitc");
					Debug.log("This phone " +
							  ((GameLet.instance.m_supportsAtitcCompression) ? "supports" : "doesn't support") +
							  " ATITC texture compression");
					GameLet.instance.handlerSwitchToResView();
				}
				
				public void onSurfaceChanged(GL10 gl, int width, int height)
				{
					gl.glViewport(0, 0, width, height);
				}
	
				public void onDrawFrame(GL10 gl)
				{
					// Clears to opaque black on every frame while the probe view is on screen.
					gl.glClearColor(0, 0, 0, 1);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
			});
			
			// Enable getting key presses
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}

}
