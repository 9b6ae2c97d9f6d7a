/*
 * Hosts the native game engine in one activity: it loads the native library, shows an
 * MDSurfaceView, and maps the activity lifecycle onto the engine's start, stop, pause, resume and
 * destroy calls. Optional plugins are created from Plugins.IsAvailable flags through
 * Utils.newPluginInstance and kept in fields that stay null when absent, so the wrappers around
 * them check for null first. Methods marked CalledByNativeCode are how the engine calls back into
 * Java; store results go the other way through runOnRenderThread, while dialog and purchase work
 * is posted with runOnUiThread. A static instance count decides when native setup and teardown
 * happen, and a one-byte marker file records whether the previous run reached a clean pause.
 */
package com.selvotro.warspear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import bolts.AppLinks;

import com.selvotro.annotations.CalledByNativeCode;
import com.selvotro.interfaces.AppodealInterface;
import com.selvotro.interfaces.AppsFlyerInterface;
import com.selvotro.interfaces.CallbackGooglePlay;
import com.selvotro.interfaces.CallbackHuawei;
import com.selvotro.interfaces.CallbackYandexStore;
import com.selvotro.interfaces.IAchievements;
import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.ICloudMessaging;
import com.selvotro.interfaces.ICrashlytics;
import com.selvotro.interfaces.IEventsLogger;
import com.selvotro.interfaces.IFyber;
import com.selvotro.interfaces.IGoogleApiHelper;
import com.selvotro.interfaces.IHuaweiApiHelper;
import com.selvotro.interfaces.IInAppReview;
import com.selvotro.interfaces.IRegistrationTokenListener;
import com.selvotro.interfaces.ISaveGame;
import com.selvotro.interfaces.IUserPlugin;
import com.selvotro.interfaces.IfreeSmsProcessorInterface;
import com.selvotro.interfaces.InterfaceTapJoy;
import com.selvotro.interfaces.PurchaseInterfaceAmazon;
import com.selvotro.interfaces.PurchaseInterfaceFortumo;
import com.selvotro.interfaces.PurchaseInterfaceGooglePlay;
import com.selvotro.interfaces.PurchaseInterfaceHuawei;
import com.selvotro.interfaces.PurchaseInterfaceYandexStore;
import com.selvotro.interfaces.PurchasesInterfaceSamsung;
import com.selvotro.interfaces.SamsungMultiWindowInterface;
import com.selvotro.interfaces.YandexAppMetricaInterface;
import com.selvotro.mobiledragon.AStream;
import com.selvotro.mobiledragon.BinaryLog;
import com.selvotro.mobiledragon.Native;
import com.selvotro.mobiledragon.RStream;
import com.selvotro.mobiledragon.diff.DirectorySelector;
import com.selvotro.mobiledragon.input.EventTimer;
import com.selvotro.utils.ErrorReporter;
import com.selvotro.utils.FullscreenSupport;
import com.selvotro.utils.Plugins;
import com.selvotro.utils.ReferrerHandler;
import com.selvotro.utils.SysServiceHelper;
import com.selvotro.utils.SystemHelper;
import com.selvotro.utils.ids.AdvertisingId;
import com.selvotro.utils.ids.AppInstallId;
import com.selvotro.utils.ids.UtmCampaign;
import com.selvotro.utils.permissions.DenialReporter;
import com.selvotro.utils.workarounds.Workarounds;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

//##############################################################################
public class MDActivity extends FragmentActivity
	implements CallbackGooglePlay, CallbackYandexStore, CallbackHuawei, IActivityWithRenderThread
{
	/**
	 * Runs once per process, before any instance exists, so the native library is loaded before
	 * onCreate calls into Native. Only Exception subclasses are caught and printed here; an Error
	 * thrown by System.loadLibrary propagates out of class initialization.
	 */
	static
	{
		Workarounds.ENABLE();
		
		try
		{
			Log.i(MDActivity.TAG, "Loading warspear");
			System.loadLibrary(Consts.LIB_NAME);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Starts the live-instance count that onCreate increments and onDestroy decrements.
		mInstanceCount = 0;
	}
	
	/**
	 * Creates the FullscreenSupport lazily on the first call and returns that same object on every
	 * later call. The final one-element array serves as the lock because the object it holds
	 * starts as null, which keeps two threads from each building their own instance.
	 */
	public FullscreenSupport getFullscreenSupport()
	{
		synchronized(mFullscreenSupport)
		{
			if (mFullscreenSupport[0] == null)
				mFullscreenSupport[0] = new FullscreenSupport(this);
			return mFullscreenSupport[0];
		}
	}
	
	@Override
	public void runOnRenderThread(Runnable r)
	{
		// Runs r on the GL view's render thread through queueEvent. Once saveExceptionAndExit has
		// dropped the view there is no render thread, and r is dropped too.
		MDSurfaceView view = mGLView;
		if (view != null)
			view.queueEvent(r);
	}
	
	public static final String TAG = "Warspear";
	
	/**
	 * Raw resource that rOpen opens for the native side.
	 */
	private static final int PACK_FILE_ID = com.selvotro.warspear.R.raw.warspear;
	/**
	 * Counts activities created but not yet destroyed in this process. A value of 1 after onCreate
	 * means the first live instance, which triggers native file system setup, and a return to 0 in
	 * onDestroy triggers Native.mdDestroy.
	 */
	static private int mInstanceCount;
	
	//fullscreen support must be initialized at first access
	private final FullscreenSupport[] mFullscreenSupport = { null };
	
	/**
	 * Set in onCreate and cleared by saveExceptionAndExit; the keyboard bridges and
	 * runOnRenderThread read it first and do nothing when it is null.
	 */
	public MDSurfaceView mGLView;
	/**
	 * Copy of the last applied configuration; isNightConfigChanged diffs the incoming
	 * configuration against it, so it must be updated only after that comparison.
	 */
	protected Configuration mPrevConfig;
	
	/**
	 * Each plugin field below stays null when its Plugins.IsAvailable flag is off or the instance
	 * cannot be created; the init methods also skip creation when a field is already set.
	 */
	private IGoogleApiHelper mGoogleApiHelper;
	private IHuaweiApiHelper mHuaweiApiHelper;
	private IAchievements mGoogleAchievements;
	private IInAppReview mGoogleInAppReview;
	private ISaveGame mGoogleSaveGame;
	private IUserPlugin mFacebook;
	private IEventsLogger mFacebookEventsLogger;
	private IUserPlugin mVkontakte;
	private IUserPlugin mYandex;
	private ICrashlytics mCrashlytics;
	private ICloudMessaging mCloudMessaging;
	
	private AppsFlyerInterface mAppsFlyer;
	private YandexAppMetricaInterface mYandexAppMetrica;
	private GoogleAnalyticsModule mGoogleAnalytics;
	private InterfaceTapJoy mTapjoy;
	private PurchaseInterfaceYandexStore mYandexStore;
	private PurchaseInterfaceAmazon mAmazon;
	private PurchaseInterfaceFortumo mFortumoManager;
	private PurchasesInterfaceSamsung mSamsungManager;
	private PurchaseInterfaceGooglePlay mGooglePlay;
	private PurchaseInterfaceHuawei mHuawei;
	private IfreeSmsProcessorInterface mIfreeSmsProcessor;
	private SamsungMultiWindowInterface mSamsungMultiWindow;
	private AppodealInterface mAppodeal;
	
	/**
	 * Request ids from an inbound notification link, held here until wsFacebookSdkInit passes them
	 * to the Facebook plugin and clears them.
	 */
	private String mFacebookAcceptedRequests;
	private IFyber fyber;
	
	//previous default exception handler
	private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	/**
	 * Creates the Crashlytics plugin once and registers it with ErrorReporter. It runs first in
	 * onCreate, before the post-mortem check and any other plugin setup.
	 */
	private void initCrashlytics()
	{
		if (Plugins.IsAvailable.CRASHLYTICS && mCrashlytics == null)
		{
			mCrashlytics = (ICrashlytics) Utils.newPluginInstance(Plugins.ClassName.CRASHLYTICS);
			if (mCrashlytics != null)
			{
				mCrashlytics.init(this);
				ErrorReporter.setCrashlyticsReporter(mCrashlytics);
			}
		}
	}
	
	/**
	 * Must run before initNativeSubsystems, which passes mAssetManager to Native.mdInitFileSystem.
	 */
	private void initHolders()
	{
		WeakActivityHolder.set(this);
		mAssetManager = getResources().getAssets();
	}
	
	/**
	 * Not gated by a plugin flag: it runs on every onCreate and sends one event each time. The
	 * exception handler installed just before it uses mGoogleAnalytics.
	 */
	private void initGoogleAnalytics()
	{
		mGoogleAnalytics = new GoogleAnalyticsModule(getApplicationContext(), Consts.GOOGLE_ANALYTICS_TRACKING_ID);    
        mGoogleAnalytics.sendEvent(Consts.GOOGLE_ANALYTICS_EVENT_CATEGORY, Consts.GOOGLE_ANALYTICS_EVENT_ACTION);
	}
	
	/**
	 * Creates and initializes the Huawei helper once; mHuaweiApiHelper stays null when the flag is
	 * off or creation fails.
	 */
	private void initHuaweiApiHelper()
	{
		if (Plugins.IsAvailable.HUAWEI_API_HELPER && mHuaweiApiHelper == null)
		{
			mHuaweiApiHelper = (IHuaweiApiHelper)Utils.newPluginInstance(Plugins.ClassName.HUAWEI_API_HELPER);
			if (mHuaweiApiHelper != null)
			{
				mHuaweiApiHelper.init(this);
			}
		}
	}
	
	/**
	 * Must run before initGoogleSaveGame and initGoogleAchievements, which both require a non-null
	 * mGoogleApiHelper and otherwise create nothing.
	 */
	private void initGoogleApiHelper()
	{
		if (Plugins.IsAvailable.GOOGLE_API_HELPER && mGoogleApiHelper == null)
		{
			mGoogleApiHelper = (IGoogleApiHelper) Utils.newPluginInstance(Plugins.ClassName.GOOGLE_API_HELPER);
			if (mGoogleApiHelper != null)
				mGoogleApiHelper.init(this);
		}
	}
	
	private void initGoogleSaveGame()
	{
		// Skipped silently if the API helper could not be created, so save-game support depends on
		// both flags and on the helper's creation.
		if (Plugins.IsAvailable.GOOGLE_CLOUD_SAVES && mGoogleApiHelper != null && mGoogleSaveGame == null)
		{
			mGoogleSaveGame = (ISaveGame) Utils.newPluginInstance(Plugins.ClassName.GOOGLE_CLOUD_SAVES);
			if (mGoogleSaveGame != null)
				mGoogleSaveGame.init(this, mGoogleApiHelper);
		}
	}
	
	private void initGoogleAchievements()
	{
		if (Plugins.IsAvailable.GOOGLE_ACHIEVEMENTS && mGoogleApiHelper != null && mGoogleAchievements == null)
		{
			mGoogleAchievements = (IAchievements) Utils.newPluginInstance(Plugins.ClassName.GOOGLE_ACHIEVEMENTS);
			if (mGoogleAchievements != null)
				mGoogleAchievements.init(this, mGoogleApiHelper);
		}
	}
	
	private void initFacebookEventsLogger()
	{
		if (Plugins.IsAvailable.FACEBOOK_EVENTS && mFacebookEventsLogger == null)
		{
			mFacebookEventsLogger = (IEventsLogger) Utils.newPluginInstance(Plugins.ClassName.FACEBOOK_EVENTS);
			if (mFacebookEventsLogger != null)
				mFacebookEventsLogger.Init(getApplication());
		}
	}
	
	/**
	 * Only constructs a RuntimeExecutionMode and drops the reference; whatever effect it has comes
	 * from its constructor.
	 */
	private void initDeveloperMode()
	{
        // Debug mode.
        @SuppressWarnings("unused")
		RuntimeExecutionMode runtimeExecutionMode = new RuntimeExecutionMode();
	}
	
	/**
	 * Replaces the process-wide default handler, which affects uncaught exceptions on every
	 * thread, not only this activity's. The handler reports to analytics first; the finally block
	 * makes sure the previous handler and saveExceptionAndExit still run if that report throws.
	 */
	private void initExceptionHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				try
				{
					// The description is the class name and message joined by " : ", for example
					// "java.lang.IllegalStateException : bad state"; the second argument is passed
					// as true.
					mGoogleAnalytics.sendExceptionEvent(e.getClass().getName()+" : "+e.getMessage(), true);
				}
				finally
				{
					// now pass the exception to the system handler
	                if (mDefaultExceptionHandler != null)
	                    mDefaultExceptionHandler.uncaughtException(t, e);
	                saveExceptionAndExit(e);
				}
			}
		});
	}
	
	/**
	 * The order matters: postErrorCheck reads the marker left by the previous run, and only then
	 * does postErrorStartApp overwrite it with 1. Reversed, the check would always see 1 and show
	 * the post-mortem screen on every launch.
	 */
	private void initPostMortemChecker()
	{
		if (!Plugins.IsAvailable.CRASHLYTICS) return;
		postErrorCheck();
		postErrorStartApp();
	}
	
	private void initAppsFlyer()
	{
		if (Plugins.IsAvailable.APPS_FLYER && mAppsFlyer == null )
		{
			mAppsFlyer = (AppsFlyerInterface) Utils.newPluginInstance(Plugins.ClassName.APPS_FLYER);
			if (mAppsFlyer != null)
				mAppsFlyer.init(this);
		}
	}
	
	private void initYandexAppMetrica()
	{
		if (Plugins.IsAvailable.YANDEX_APP_METRICA && mYandexAppMetrica == null)
		{
			mYandexAppMetrica = (YandexAppMetricaInterface) Utils.newPluginInstance(Plugins.ClassName.YANDEX_APP_METRICA);
			if (mYandexAppMetrica != null)
			{
				// A false result drops the plugin, which turns every wsYandexAppMetrica* bridge
				// and the pause and resume forwarding into no-ops.
				boolean success = mYandexAppMetrica.init(getApplicationContext());
				if (!success)
					mYandexAppMetrica = null;
			}
		}
	}
	
	private void initGoogleInAppReview() {
		if (Plugins.IsAvailable.GOOGLE_IN_APP_REVIEW && mGoogleInAppReview == null)
		{
			mGoogleInAppReview = (IInAppReview) Utils.newPluginInstance(Plugins.ClassName.GOOGLE_IN_APP_REVIEW);
			if (mGoogleInAppReview != null) {
				// Same pattern as AppMetrica: a failed init leaves the field null, so
				// mdIsInAppReviewAvailable returns false and mdShowInAppReview does nothing.
				boolean success = mGoogleInAppReview.init(this);
				if (!success)
					mGoogleInAppReview = null;
			}
		}
	}
	
	/**
	 * Writes the clean marker on teardown; postErrorStopApp itself skips the write without
	 * Crashlytics or after a reported program failure.
	 */
	private void shutdownPostMortemChecker()
	{
		postErrorStopApp();
	}
	
    private void initBatteryNotificator()
    {
    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
    	// state right after registration as well as later changes. Paired with the unregister in
    	// onDestroy.
    	registerReceiver(mBatteryInfoReceiver, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
    }
    
    private void shutdownBatteryNotificator()
    {
        unregisterReceiver(mBatteryInfoReceiver);
    }
    
    /**
     * Creates the Java-side Utils, hands it to native code with this activity, and sets its dump
     * file. The native file system is set up only for the first live instance, using the asset
     * manager from initHolders and the files and diff directories that Utils reports.
     */
    private void initNativeSubsystems(boolean firstInstance)
    {
    	Native.mdInitGlobalPtr(this, mUtils = new com.selvotro.mobiledragon.Utils(this));
		mUtils.SetJavaDumpFile(Consts.JAVA_DUMP_FILE);
		if (firstInstance)
		{
    		String dir = mUtils.getFilesDirectoryPath();
    		String diff = mUtils.getDiffDirectoryPath();
    		Native.mdInitFileSystem(mAssetManager, dir, diff);
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Workarounds.ENABLE();
		// Workarounds.ENABLE runs again here, and in onResume, ahead of the framework's own
		// onCreate work.
		super.onCreate(savedInstanceState);
		
		// The increment of mInstanceCount sits inside this log expression, so removing or changing
		// the log line would stop the count and break the first-instance and last-instance checks.
		Log.i(TAG, "onCreate (mInstanceCount = "+(++mInstanceCount)+")");
		
		initCrashlytics();
		// Needs to come before any code that could crash, so the marker for this run is set to 1
		// early.
		initPostMortemChecker();
		initHolders();
		initExceptionHandler();
		// The view is built with the application context and installed through FullscreenSupport,
		// which also creates the FullscreenSupport on this first call.
		mGLView = new MDSurfaceView(getApplicationContext());
		getFullscreenSupport().performSetContentView(mGLView);
		initGoogleAnalytics();
		initHuaweiApiHelper();
		initGoogleApiHelper();
		initGoogleSaveGame();
		initGoogleAchievements();
		initGoogleInAppReview();
		initFacebookEventsLogger();
		initDeveloperMode();
        initAppsFlyer();
		initYandexAppMetrica();
		
		initYandex();
		// True only when this is the first live instance in the process; a second activity created
		// while another is alive skips file system setup.
		initNativeSubsystems(mInstanceCount == 1);
		// The engine starts out not paused; onPause and onResume update this flag later.
		mIsPause = false;
        initBatteryNotificator();
        // Focus is requested for the music stream with mAudioFocus as the listener and is
        // abandoned in onDestroy with the same listener.
        SysServiceHelper.getAudioManager(getApplicationContext()).requestAudioFocus(mAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        EventTimer.update();
        // True when the activity is recreated from saved state; passed to the SMS processor's
        // onResume in onResume and mdIfreeSmsProcessorInit.
        mRestore = savedInstanceState != null;
        initSamsungMultiWindowInterface();
		
        // Only the launch intent is examined here, for notification request ids or campaign data.
        checkIncomingIntent(getIntent());
        checkInstallReferrer();
        getFullscreenSupport().performOnCreate();
        // The returned id is discarded; the call only creates an AdvertisingId once during
        // start-up.
        getAdvertisingId();
        // Takes a copy so that later changes to the live configuration object cannot alter the
        // saved baseline.
        mPrevConfig = new Configuration(getResources().getConfiguration());
	}
	
	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart");
		super.onStart();
		// The engine starts before the helpers and Tapjoy; onStop reverses this and stops the
		// engine last.
		Native.mdStart();
		if (mHuaweiApiHelper != null)
			mHuaweiApiHelper.onStart();
		if(mGoogleApiHelper != null)
			mGoogleApiHelper.onStart();
		if (mTapjoy != null)
			mTapjoy.onStart();
	}
	
	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop");
		super.onStop();
		if (mHuaweiApiHelper != null)
			mHuaweiApiHelper.onStop();
		if(mGoogleApiHelper != null)
			mGoogleApiHelper.onStop();
		if (mTapjoy != null)
			mTapjoy.onStop();
		// Called after the plugins have been told to stop, mirroring onStart.
		Native.mdStop();
	}
	
	@Override
	protected void onRestart()
	{
		Log.i(TAG, "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onPause()
	{
		Log.i(TAG, "mdPause");
		// Plugins are paused first, then the engine, then the GL view; onResume runs the reverse
		// order.
		if (mIfreeSmsProcessor != null)
			mIfreeSmsProcessor.onPause();
		if(mYandex != null)
			mYandex.OnPause(this);
		if(mFacebook != null)
			mFacebook.OnPause(this);
		if(mVkontakte != null)
			mVkontakte.OnPause(this);
		if (mYandexAppMetrica != null)
			mYandexAppMetrica.onPause(this);
		// Shares this activity's monitor with onResume and onDestroy, so the pause flag, the
		// native pause and the marker write happen as one step relative to those.
		synchronized (this)
		{
			mIsPause = true;
			Native.mdPause();
			// Writing 0 here means a run that reaches a pause counts as clean at the next launch,
			// even if the process is later killed in the background.
			postErrorStopApp();
		}
		if (null != mGLView)
			mGLView.onPause();
		
		// The listener registered in onResume is removed while paused, so a permission denial only
		// restarts the loader while this activity is in the foreground.
		DenialReporter.unregisterListener(this);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		Workarounds.ENABLE();
		Log.i(TAG, "onResume");
		super.onResume();
		// When DenialReporter fires, the game returns to LoaderActivity and this activity
		// finishes.
		DenialReporter.registerListener(this, new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = new Intent(MDActivity.this, LoaderActivity.class);
				startActivity(i);
				MDActivity.this.finish();
			}
		});
		if (null != mGLView)
			mGLView.onResume();
		synchronized (this)
		{
			mIsPause = false;
			Native.mdResume();
		}
		// Plugin resume calls come after the native resume, the reverse of onPause.
		if (mIfreeSmsProcessor != null)
			mIfreeSmsProcessor.onResume(this, mRestore);
		if(mYandex != null)
			mYandex.OnResume(this);
		if(mFacebook != null)
			mFacebook.OnResume(this);
		
		if(mVkontakte != null)
			mVkontakte.OnResume(this);
		if (mYandexAppMetrica != null)
			mYandexAppMetrica.onResume(this);
		// Fullscreen state is applied again on every resume.
		getFullscreenSupport().performOnResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Decremented first so that the check below sees whether any other instance is still
		// alive.
		mInstanceCount--;
		Log.i(TAG, "mInstanceCount="+mInstanceCount);
		Log.i(TAG, "onDestroy");
		// Once set, saveExceptionAndExit stops calling finish, since the activity is already being
		// torn down.
		mShuttingDown = true;
		
		synchronized (this)
		{
			// Native.mdDestroy runs only for the last live instance; an older activity destroyed
			// after a newer one was created leaves the engine running.
			if (mInstanceCount == 0)
			{
				Native.mdDestroy();
			}
		}
		// Undoes the registrations made in onCreate: the battery receiver, audio focus and the
		// post-mortem marker.
		shutdownBatteryNotificator();
		SysServiceHelper.getAudioManager(getApplicationContext()).abandonAudioFocus(mAudioFocus);
		shutdownPostMortemChecker();
		// The store and messaging plugins get explicit destroy calls before super.onDestroy; the
		// remaining plugin fields below are only set to null.
		if (mGooglePlay != null)
		{
			mGooglePlay.destroy();
			mGooglePlay = null;
		}
		if (mYandexStore != null)
		{
			mYandexStore.destroy();
			mYandexStore = null;
		}
		mHuawei = null;
		if (mCloudMessaging != null)
		{
			mCloudMessaging.destroy(getApplicationContext());
			mCloudMessaging = null;
		}
		if (mAmazon != null)
		{
			mAmazon.destroy();
			mAmazon = null;
		}
		super.onDestroy();
		mSamsungManager = null;
		mFortumoManager = null;
		mTapjoy = null;
		fyber = null;
		mAppsFlyer = null;
		mFacebook = null;
		mVkontakte = null;
		mYandex = null;
		mAppodeal = null;
		mCrashlytics = null;
		
		mUtils = null;
		mLoginDlg = null;
		mUserInputDlg = null;
		
		// Called in onCreate too, so the timer is updated at both ends of the activity's life.
		EventTimer.update();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i(TAG, "newConfig.orientation="+newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		// configurationChanged still sees the old mPrevConfig; it is replaced only afterwards,
		// otherwise the diff would always be empty.
		configurationChanged(newConfig);
		mPrevConfig = new Configuration(newConfig);
	}
	
	protected void configurationChanged(Configuration newConfig)
	{
		// Only logs; subclasses can override configurationChanged to react to the night-mode
		// switch.
		if (isNightConfigChanged(newConfig))
			Log.i(TAG, "newConfig.uiMode="+newConfig.uiMode);
	}
	
	protected boolean isNightConfigChanged(Configuration newConfig)
	{
		// Both parts must hold: the uiMode bit must appear in the diff and the night flag must
		// differ. A change only in the UI mode type, such as docking, sets the uiMode bit but
		// keeps the night value, so the result is false.
		return (newConfig.diff(mPrevConfig) & ActivityInfo.CONFIG_UI_MODE)!=0
				&& (isOnDarkMode(newConfig) != isOnDarkMode(mPrevConfig));
	}
	
	public static boolean isOnDarkMode(Configuration config)
	{
		// Compares only the night bits, so UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO both count
		// as not dark.
		return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}
	

	private final BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing status extra defaults to -1, which counts as not charging; both CHARGING
			// and FULL count as charging.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
			// The level goes to native code as the raw extra without dividing by EXTRA_SCALE; with
			// a scale of 100, a level of 57 means 57 percent. A missing extra gives 0.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			
			Native.mdOnBatteryStatusChange(level, isCharging);
		}
	};
	
	/** Pauses the engine while another app holds the sound, and resumes it on a gain. */
	private final AudioFocus mAudioFocus = new AudioFocus();
	
	/**
	 * Raw property text, or "NoManager"/"NoProperty", kept by the two audio getters so
	 * sendAudioSystemStatistics can report what the device returned.
	 */
	private String mFramesPerBufferStr = null, mSamplingRateStr = null;
	/**
	 * Written under the activity's lock in onPause and onResume; isPause reads it without that
	 * lock.
	 */
	private boolean mIsPause;
	private boolean mRestore = false;
	/**
	 * Set only in onDestroy, and read by saveExceptionAndExit.
	 */
	private boolean mShuttingDown = false;
	
	
	/**
	 * Created on first use by showUserInput and reused afterwards; closeUserInput checks it for
	 * null.
	 */
	public UserInputDialog mUserInputDlg;
	private EnterLoginAndPassword mLoginDlg;
	private com.selvotro.mobiledragon.Utils mUtils;
	private AssetManager mAssetManager;


	/**
	 * Reads the target URL from an App Links intent. A ref parameter equal to "notif" stores
	 * request_ids for Facebook and stops there, so such a link never reaches UtmCampaign. For a
	 * query of ref=notif&request_ids=12,34 the stored value is "12,34"; any other link is given to
	 * UtmCampaign.
	 */
	private void checkIncomingIntent(Intent intent)
	{
		if (intent == null)
			return;
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
		if (targetUrl == null)
			return;
		String ref = targetUrl.getQueryParameter("ref");
		// contentEquals is an exact, case-sensitive match, so "Notif" falls through to the
		// campaign branch.
		if (ref != null && ref.contentEquals("notif"))
		{
			mFacebookAcceptedRequests = targetUrl.getQueryParameter("request_ids");
			return;
		}
		new UtmCampaign(getApplicationContext(), intent);
	}
	
	private void checkInstallReferrer()
	{
		// The handler is constructed with the application context and null, and the object is not
		// kept.
		new ReferrerHandler(getApplicationContext(), null);
	}

    @CalledByNativeCode
    public String getAdvertisingId()
    {
        // Builds a new AdvertisingId on every call and returns its value for the argument 0L.
        return new AdvertisingId(getApplicationContext()).getValue(0L);
    }

    @CalledByNativeCode
    public String getUtmCampaign()
    {
        // Creates a new UtmCampaign reader on each call, using the constructor without an intent.
        return new UtmCampaign(getApplicationContext()).getValue();
    }

    @CalledByNativeCode
    public String getAppInstallId()
    {
        return new AppInstallId(getApplicationContext()).getValue();
    }


    /**
     * Saves the throwable through mUtils when it still exists, then drops the GL view so keyboard
     * calls and render-thread posts stop. finish is skipped once onDestroy has started.
     */
    public void saveExceptionAndExit(Throwable e)
	{
		Log.e(TAG, "saveExceptionAndExit");
		
		if(mUtils != null)
		{
			mUtils.saveException(e);
		}
		mGLView = null;
		if (!mShuttingDown)
			finish();
	}
	
	public boolean isPause()
	{
		// Read without synchronization, so it can lag a concurrent pause or resume by one call.
		return mIsPause;
	}
	

	@CalledByNativeCode
	public void showKeyboard(int aKeyboardType, String aInitString, int aMaxLength, int aImeOptions, boolean passwordInput, boolean multiline)
	{
		// Each keyboard bridge does nothing, or returns 0 for the height, once the GL view has
		// been dropped.
		if(mGLView == null)
			return;
		mGLView.showKeyboard(aKeyboardType, aInitString, aMaxLength, aImeOptions, passwordInput, multiline);
	}
	
	@CalledByNativeCode
	public void hideKeyboard()
	{
		if(mGLView == null)
			return;
		mGLView.hideKeyboard();
	}
	
	@CalledByNativeCode
	public void setKeyboardText(String aText, int aCursorPosition)
	{
		if(mGLView == null)
			return;
		mGLView.setKeyboardText(aText, aCursorPosition);
	}
	
	@CalledByNativeCode
	public void suppressKeyboardEditing(boolean suppressed)
	{
		if(mGLView == null)
			return;
		mGLView.suppressKeyboardEditing(suppressed);
	}
	
	@CalledByNativeCode
	public int getKeyboardHeight()
	{
		if(mGLView == null)
			return 0;
		return mGLView.getKeyboardHeight();
	}
	
/////////RStream
	@CalledByNativeCode
	Object rOpen()
	{
		// Each call opens a new stream on the packed raw resource and wraps it in an RStream; the
		// method is package-private but marked as called from native code.
		return new RStream(getResources().openRawResource(PACK_FILE_ID ));
	}
	
	/** Opens an asset file */
	@CalledByNativeCode
	public Object OpenAssetFile(String relativePath) throws IOException
	{
		// A new AStream is built for each request, and an IOException from it propagates to the
		// native caller.
		return new AStream(this, relativePath);
	}
	
	@CalledByNativeCode
	public int getHardwareKeyboardType()
	{
		// Returns Configuration.keyboard as is, for example KEYBOARD_NOKEYS (1) or KEYBOARD_QWERTY
		// (2).
		int keyboardType = getBaseContext().getResources().getConfiguration().keyboard;
		Log.i(TAG, "getConfiguration().keyboard=" + keyboardType);
		return keyboardType;
	}
	
	@CalledByNativeCode
	public boolean isEmulator()
	{
		// Debug builds always report false. When an emulator or BlueStacks is detected, the marker
		// is also cleared, so closing the game over this check does not show the post-mortem
		// screen at the next launch.
		boolean is = !isDebugBuild() && (Utils.isEmulator() || Utils.isBlueStacks());
		if(is) postErrorStopApp();
		return is;
	}
	
	@CalledByNativeCode
	public boolean isDebugBuild()
	{
		// Delegates to Utils.isDebugBuild.
		return Utils.isDebugBuild();
	}
	
	/**
	 * A first byte of 1 means the previous run never wrote the clean marker; a missing or empty
	 * file leaves err false, and any IOException is swallowed. On error, PostMessage starts with
	 * request code 1, and its result passes through the onActivityResult chain below.
	 */
	private void postErrorCheck()
	{
		boolean err = false;
		String path = getFilesDir().toString() + Consts.ERROR_FILE_MARKER;
		try
		{
			FileInputStream fis = new FileInputStream(path);
			byte[] byteData = new byte[1];
			int nRead = fis.read(byteData);
			if (nRead > 0)
				err = (byteData[0] == 1);
			fis.close();
		} catch (IOException e)
		{
		}
		
		if(err)
		{
			Intent it = new Intent(this, PostMessage.class);
			startActivityForResult(it, 1);
		}
	}
	
	/**
	 * Once set by mdAndroidProgramFail, postErrorStopApp stops writing 0, so the marker stays 1
	 * and the next launch shows the post-mortem screen.
	 */
	private boolean mApplicationFailed=false;
	
	/**
	 * Overwrites the marker with the single byte 1 for this run; only initPostMortemChecker calls
	 * it, after the previous value has been checked.
	 */
	private void postErrorStartApp()
	{
		FileOutputStream fos = null;
		String path = getFilesDir().toString() + Consts.ERROR_FILE_MARKER;
		try
		{
			byte[] byteData = {1};
			fos = new FileOutputStream(path);
			fos.write(byteData);
			fos.close();
		} catch (IOException e)
		{
			Log.d(TAG, "IOException: " + e.getMessage());
		}
	}
	
	/**
	 * Called from onPause, onDestroy and isEmulator; it overwrites the file with the single byte
	 * 0.
	 */
	private void postErrorStopApp()
	{
		// skip when built without Crashlytics or after a program failure was reported
		if (!Plugins.IsAvailable.CRASHLYTICS || mApplicationFailed) return;
		FileOutputStream fos = null;
		String path = getFilesDir().toString() + Consts.ERROR_FILE_MARKER;
		try
		{
			byte[] byteData = {0};
			fos = new FileOutputStream(path);
			fos.write(byteData, 0, byteData.length);
			fos.close();
		} catch (IOException e)
		{
			Log.d(TAG, "IOException: " + e.getMessage());
		}
	}
	
	@CalledByNativeCode
	public void mdAndroidProgramFail()
	{
		if (!Plugins.IsAvailable.CRASHLYTICS) {
			return;
		}
		// Has no effect without Crashlytics, because postErrorStopApp ignores the flag in that
		// build anyway.
		mApplicationFailed=true;
	}
	
	/// ACTIVITY RESULT
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// give each plugin a chance to handle the result
		if(fyber != null && fyber.onActivityResult(requestCode, resultCode, data))
		{
			// The first plugin that reports the result as handled ends the chain, so the order of
			// these checks decides which plugin wins for a shared request code.
			return;
		}
		if(mYandexStore != null && mYandexStore.handleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		if(mHuawei != null && mHuawei.handleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		if(mFortumoManager != null && mFortumoManager.handleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		if(mFacebook != null && mFacebook.HandleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		if(mYandex != null && mYandex.HandleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		if(mVkontakte != null && mVkontakte.HandleActivityResult(requestCode, resultCode, data))
			return;
		if(mHuaweiApiHelper != null && mHuaweiApiHelper.onActivityResult(requestCode, resultCode, data))
			return;
		if(mGoogleApiHelper != null && mGoogleApiHelper.onActivityResult(requestCode, resultCode, data))
			return;
		// Reached only when no plugin claimed the result; this includes request code 1 from
		// PostMessage unless a plugin takes it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//initializes cloud messaging
	@CalledByNativeCode
	public void mdInitCloudMessaging()
	{
		if (Plugins.IsAvailable.CLOUD_MESSAGING || Plugins.IsAvailable.HUAWEI_PUSH_MESSAGING)
		{
			if (mCloudMessaging != null)
			{
				//flush cached token if needed
				mCloudMessaging.flushToken();
				return;
			}
			// Google cloud messaging wins when both flags are set; the Huawei plugin is used only
			// when the Google flag is off.
			if (Plugins.IsAvailable.CLOUD_MESSAGING)
				mCloudMessaging = (ICloudMessaging) Utils.newPluginInstance(Plugins.ClassName.CLOUD_MESSAGING);
			else
				mCloudMessaging = (ICloudMessaging) Utils.newPluginInstance(Plugins.ClassName.HUAWEI_PUSH_MESSAGING);
			if(mCloudMessaging != null)
			{
				if (mAppsFlyer != null)
					mCloudMessaging.registerTokenListener((IRegistrationTokenListener)mAppsFlyer);
				mCloudMessaging.init(this);
			}
		}
	}
	
	@CalledByNativeCode
	public void showEnterLoginAndPassword(
			final String aLoginDialogCaption,
			final String aLoadingDialogCaption,
			final String aOkButtonCaption,
			final String aCancelButtonCaption,
			final String aLoginCaption,
			final String aLoginValue,
			final String aPasswordCaption,
			final int aMaxPasswordLength,
			final String aSavePasswordCaption,
			final boolean aSavePasswordValue,
			final String aAlternativeMethodsCaption,
			final String aFacebookButtonCaption,
			final boolean aFacebookAvailable,
			final String aSaveProgressCaption,
			final String aSavedProgressCaption,
			final String aSaveProgressHelpTitle,
			final String aSaveProgressHelpMessage,
			final String aRetryDialogTitle,
			final String aYesButtonCaption,
			final String aNoButtonCaption,
			final String aRestorePasswordCaption,
			final String aRestoreAccountCaption,
			final String aVkontakteCaption,
			final boolean aVkontakteAvailable,
			final String aYandexCaption,
			final boolean aYandexAvailable
			)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog is built once and reused, so mGoogleSaveGame is captured only on the
				// first call; later calls only reset values and captions before showing it.
				if(mLoginDlg == null)
					mLoginDlg = new EnterLoginAndPassword(mGoogleSaveGame);
				mLoginDlg.setMaxPasswordLength(aMaxPasswordLength);
				mLoginDlg.setLoginValue(aLoginValue);
				mLoginDlg.setSavePasswordValue(aSavePasswordValue);
				mLoginDlg.resetCaptions(
						aLoginDialogCaption,
						aOkButtonCaption,
						aLoginCaption,
						aPasswordCaption,
						aSavePasswordCaption,
						aAlternativeMethodsCaption,
						aFacebookButtonCaption,
						aSaveProgressCaption,
						aSavedProgressCaption,
						aRestorePasswordCaption,
						aRestoreAccountCaption,
						aVkontakteCaption,
						aYandexCaption
				);
				mLoginDlg.resetSaveSnapshotsHelpDialog(aSaveProgressHelpTitle, aSaveProgressHelpMessage);
				mLoginDlg.resetLoadingDialogCaptions(aLoadingDialogCaption, aCancelButtonCaption);
				mLoginDlg.resetRetryDialogCaptions(aRetryDialogTitle, aYesButtonCaption, aNoButtonCaption);
				mLoginDlg.setFacebookAvailable(aFacebookAvailable);
				mLoginDlg.setVkontakteAvailable(aVkontakteAvailable);
				mLoginDlg.setYandexAvailable(aYandexAvailable);
				mLoginDlg.show();
			}
		});
	}
	
	@CalledByNativeCode
	public void showDialogCaptcha(
			final String aOkButton,
			final String aCancelButton,
			final String aTitle,
			final String aInfoText,
			final int[] bitmap,
			final int imgWidth,
			final int imgHeight)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A new captcha dialog is built on the UI thread for each call from the pixel
				// array and its size.
				new DialogCaptcha(aOkButton, aCancelButton, aTitle, aInfoText, bitmap, imgWidth, imgHeight);
			}
		});
	}
	
	@CalledByNativeCode
	public void showChangeEmailDialog(final String aOkButton,
											  final String aCancelButton,
											  final String aTitle,
											  final String aEmailLabel,
											  final String aPasswordLabel,
											  final String aRepeatPasswordLabel,
											  final String aBadEmailString,
											  final String aPasswordNotLatinString,
											  final String aPasswordTooShortString,
											  final String aPasswordNotEqualsString,
											  final int aMaxPasswordLength)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A new dialog object is built for each call; nothing here keeps a reference to
				// it.
				new ChangeEmailDialog(aOkButton,
						aCancelButton,
						aTitle,
						aEmailLabel,
						aPasswordLabel,
						aRepeatPasswordLabel,
						aBadEmailString,
						aPasswordNotLatinString,
						aPasswordTooShortString,
						aPasswordNotEqualsString,
						aMaxPasswordLength);
			}
		});
	}
	
	@CalledByNativeCode
	public void showLoginConfirmDialog(
			final String aOkButton,
			final String aCancelButton,
			final String aTitle,
			final String aSavePasswordLabel,
			final boolean aSavePasswordValue,
			final int aMaxPasswordLength
	)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ConfirmLoginDialog(aOkButton, aCancelButton, aTitle, aSavePasswordLabel, aSavePasswordValue, aMaxPasswordLength);
			}
		});
	}
	
	@CalledByNativeCode
	public void showChangePasswordDialog(final String aOkButton,
										 final String aCancelButton,
										 final String aTitle,
										 final String aOldPasswordLabel,
										 final String aPasswordLabel,
										 final String aRepeatPasswordLabel,
										 final String aSavePasswordLabel,
										 final boolean aSavePasswordValue,
										 final String aPasswordsNotEqualsString,
										 final String aPasswordTooShortString,
										 final String aPasswordNotLatinString,
										 final String aWrongOldPasswordString,
										 final int aMaxPasswordLength)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ChangePasswordDialog(
						aOkButton,
						aCancelButton,
						aTitle,
						aOldPasswordLabel,
						aPasswordLabel,
						aRepeatPasswordLabel,
						aSavePasswordLabel,
						aSavePasswordValue,
						aPasswordsNotEqualsString,
						aPasswordTooShortString,
						aPasswordNotLatinString,
						aWrongOldPasswordString,
						aMaxPasswordLength
						);
			}
		});
	}
	
	@CalledByNativeCode
	public void showUserInput(final String aTitle, final String aMessage, final String aOkButtonCaption, final String aCancelButtonCaption, final int aMaxSymbols, final String aInitValue)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mUserInputDlg == null)
					mUserInputDlg = new UserInputDialog();
				// The single dialog instance is reused and shown again with the new texts and
				// limits.
				mUserInputDlg.show(aOkButtonCaption, aCancelButtonCaption, aTitle, aMessage, aMaxSymbols, aInitValue);
			}
		});
	}
	
	@CalledByNativeCode
	public void closeUserInput()
	{
		if (null != mUserInputDlg)
		{
			// close runs on the calling thread; the native side is then told on the render thread,
			// with an empty string and false, that the dialog closed. Nothing happens if the
			// dialog was never created.
			mUserInputDlg.close();
			runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					com.selvotro.client.Native.mdCloseUserInputDialog("", false);
				}
			});
		}
	}
	
	@CalledByNativeCode
	public boolean wsFyberConfigure(String appId, String securityId)
	{
		if(!Plugins.IsAvailable.FYBER) return false;
		// A repeat call returns true without calling configure again, so a later appId and
		// securityId are ignored.
		if(fyber != null) return true;
		fyber = (IFyber) Utils.newPluginInstance(Plugins.ClassName.FYBER);
		if(fyber != null) fyber.configure(appId, securityId);
		// Returns false only when the flag is on but the plugin cannot be created; the outcome of
		// configure is not checked.
		return fyber != null;
	}
	
	@CalledByNativeCode
	public void wsFyberShow(String userId, boolean gdprConsent)
	{
		if(fyber != null) fyber.show(this, userId, gdprConsent);
	}
	
	@CalledByNativeCode
	public boolean mdAppodealInit(String bundleId, String appKey, String placementName, int availableAdTypes)
	{
		if (!Plugins.IsAvailable.APPODEAL)
			return false;
		// Unlike Fyber, each call creates a new plugin and replaces any earlier one.
		mAppodeal = (AppodealInterface) Utils.newPluginInstance(Plugins.ClassName.APPODEAL);
		if (mAppodeal == null)
			return false;
		mAppodeal.init(this, bundleId, appKey, placementName, availableAdTypes, Utils.isDebugBuild());
		// The result reflects the plugin's state right after init, so a plugin that finishes
		// initializing later reports false here.
		return mAppodeal.isInitialized();
	}
	
	@CalledByNativeCode
	public void mdAppodealShow(int adType, int customData)
	{
		if (mAppodeal == null)
			return;
		mAppodeal.show(adType, customData);
	}

	@CalledByNativeCode
	public boolean mdAppodealIsInitialized()
	{
		return mAppodeal != null && mAppodeal.isInitialized();
	}

	@CalledByNativeCode
	public void mdAppodealSetRewardedVideoCallbacksMessages(
		String rvLoaded,
		String rvFailed,
		String rvShown,
		String rvFinished,
		String rvClosed
	)
	{
		// Messages are set only on an initialized plugin; calls made earlier are dropped, not
		// queued.
		if (mAppodeal != null && mAppodeal.isInitialized())
			mAppodeal.setRewardedVideoCallbacksMessages(rvLoaded, rvFailed, rvShown, rvFinished, rvClosed);
	}
	
	@CalledByNativeCode
	public boolean initTapjoy(String aSdkKey, String aPlacementName)
	{
		if(!Plugins.IsAvailable.TAPJOY) return false;
		// Each call replaces the plugin, and mTapjoy stays set even when init returns false, so
		// onStart and onStop still forward to it.
		mTapjoy = (InterfaceTapJoy) Utils.newPluginInstance(Plugins.ClassName.TAPJOY);
		if(mTapjoy==null) return false;
		return mTapjoy.init(this, aSdkKey, aPlacementName, Utils.isDebugBuild());
	}
	
	@CalledByNativeCode
	public void showTapjoy(String aTapjoyGuid)
	{
		if(mTapjoy == null) return;
		// Does not check isInitialized, unlike isTapjoyInited and mdTapjoySetMessages.
		mTapjoy.showTapjoy(aTapjoyGuid);
	}
	
	@CalledByNativeCode
	public void completeTapjoyAction(String aActionGuid)
	{
		if(mTapjoy == null) return;
		mTapjoy.completeTapjoyAction(aActionGuid);
	}
	
	@CalledByNativeCode
	public boolean isTapjoyInited()
	{
		return mTapjoy != null && mTapjoy.isInitialized();
	}
	
	@CalledByNativeCode
	public void mdTapjoySetMessages(String messages)
	{
		if(mTapjoy != null && mTapjoy.isInitialized())
			mTapjoy.setMessages(messages);
	}
	
	@CalledByNativeCode
	public void mdFortumoInit()
	{
		// Only creates the plugin; there is no init call, and later calls keep the first instance.
		if (Plugins.IsAvailable.FORTUMO && mFortumoManager == null)
			mFortumoManager = (PurchaseInterfaceFortumo)Utils.newPluginInstance(Plugins.ClassName.FORTUMO);
	}
	
	@CalledByNativeCode
	public void mdFortumoStart(String productID, String productName)
	{
		if(mFortumoManager == null) return;
		mFortumoManager.mdFortumoStart(this, productID, productName);
	}
	
	@CalledByNativeCode
	public int mdFortumoGetStatus()
	{
		// Native code gets 0 when the plugin is absent.
		if(mFortumoManager == null) return 0;
		return mFortumoManager.mdFortumoGetStatus();
	}
	
	@CalledByNativeCode
	public int mdFortumoAvailableStatus()
	{
		// Native code gets 3 when the plugin is absent, a different fallback from
		// mdFortumoGetStatus.
		if(mFortumoManager == null) return 3;
		return mFortumoManager.mdFortumoAvailableStatus(this);
	}
	
	//////////////////////////////////////////////SAMSUNG//////////////////////////////////////////////
	@CalledByNativeCode
	public Object mdSamsungInit()
	{
		if (Plugins.IsAvailable.SAMSUNG_PAYMENT && mSamsungManager == null)
		{
			mSamsungManager = (PurchasesInterfaceSamsung)Utils.newPluginInstance(Plugins.ClassName.SAMSUNG_PAYMENT);
			if(mSamsungManager != null)
			{
				// A failed create drops the plugin, so the returned object is null when Samsung
				// payments are unusable.
				if(!mSamsungManager.create(this))
					mSamsungManager = null;
			}
		}
		// Returns the plugin object itself, or null, and native code gets that reference back.
		return mSamsungManager;
	}
	
	@CalledByNativeCode
	public void mdSamsungRequestItems()
	{
		if(mSamsungManager == null) return;
		// The request runs on the UI thread; the null check happens before posting, not inside the
		// runnable.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mSamsungManager.requestItems();
			}
		});
	}
	
	@CalledByNativeCode
	public int mdSamsungIsInited()
	{
		if(mSamsungManager == null) return 0;
		// Returns the plugin's int state, or 0 when there is no plugin.
		return mSamsungManager.isInitialized();
	}
	
	@CalledByNativeCode
	public Object mdGetSamsungItemList()
	{
		if(mSamsungManager == null) return null;
		return mSamsungManager.GetItemInformationListRaw();
	}
	
	@CalledByNativeCode
	public void mdSamsungRequestPurchaseItem(final String aItemId)
	{
		if(mSamsungManager == null) return;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mSamsungManager.requestPurchaseItem(aItemId);
			}
		});
	}
	
	@CalledByNativeCode
	public int mdSamsungTransactionInProgress()
	{
		if(mSamsungManager == null) return 0;
		return mSamsungManager.transactionInProgress();
	}
	
	@CalledByNativeCode
	public Object mdSamsungGetPurchaseTicket()
	{
		if(mSamsungManager == null) return null;
		return mSamsungManager.GetPurchaseTicketRaw();
	}
	//////////////////////////////////////////////SAMSUNG END//////////////////////////////////////////////
	
	//////////////////////////////////////////////YANDEX STORE//////////////////////////////////////////////
	@Override
	public void onYandexStoreTransactionError(final boolean aIsCancel)
	{
		// Store callbacks reach native code only on the render thread; once the GL view is gone
		// the runnable is dropped with no error.
		runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.selvotro.client.Native.mdYandexStoreTransactionError(aIsCancel);
			}
		});
	}
	
	@Override
	public void onYandexStoreEndTransaction(final String aSignedData, final String aSignature)
	{
		runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.selvotro.client.Native.mdYandexStoreEndTransaction(aSignedData, aSignature);
			}
		});
	}
	
	@CalledByNativeCode
	public void mdYandexStoreInitEngine()
	{
		if(Plugins.IsAvailable.YANDEX_STORE)
		{
			// Each call creates and initializes a new plugin in place of any earlier one, without
			// destroying it.
			mYandexStore = (PurchaseInterfaceYandexStore) Utils.newPluginInstance(Plugins.ClassName.YANDEX_STORE);
			if(mYandexStore != null)
				mYandexStore.init(this);
		}
	}
	
	@CalledByNativeCode
	public void mdYandexStoreInit(final String[] aServerSkus)
	{
		// The plugin is checked on the UI thread when the runnable runs, so a plugin created after
		// this call but before the post executes is still used.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mYandexStore != null)
					mYandexStore.querySku(aServerSkus);
			}
		});
	}
	
	@CalledByNativeCode
	public int mdYandexStoreIsInited()
	{
		if(mYandexStore == null)
			return 0;
		return mYandexStore.getInitState();
	}
	
	@CalledByNativeCode
	public void mdYandexStoreRequestPurchase(final String aProductId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mYandexStore != null)
					mYandexStore.startPurchase(aProductId);
			}
		});
	}
	
	@CalledByNativeCode
	public void mdYandexStoreConsume(final String productId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mYandexStore != null)
					mYandexStore.consume(productId);
			}
		});
	}
	
	@CalledByNativeCode
	public boolean mdYandexStoreHasProduct(String aProductId)
	{
		return mYandexStore != null && mYandexStore.hasProduct(aProductId);
	}
	
	@CalledByNativeCode
	public String mdYandexStoreGetPrice(String aProductId)
	{
		if(mYandexStore != null)
		{
			return mYandexStore.getPrice(aProductId);
		}
		// An absent plugin gives an empty string here, while
		// mdYandexStoreGetAllOwnedJsonAndSignature gives null.
		return "";
	}
	
	@CalledByNativeCode
	public String mdYandexStoreGetTitle(String aProductId)
	{
		if(mYandexStore != null)
		{
			return mYandexStore.getTitle(aProductId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public String mdYandexStoreGetDescription(String aProductId)
	{
		if(mYandexStore != null)
		{
			return mYandexStore.getDescription(aProductId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public String[] mdYandexStoreGetAllOwnedJsonAndSignature()
	{
		if(mYandexStore != null)
			return mYandexStore.getAllOwnedJsonAndSignature();
		// Native callers must handle a null array when the store plugin is absent.
		return null;
	}
	
	//////////////////////////////////////////////YANDEX STORE END//////////////////////////////////////////////
	
	//////////////////////////////////////////////Crashlytics////////////////////////////
	@CalledByNativeCode
	public void mdCrashlyticsSetAccountId(int id)
	{
		if(mCrashlytics != null)
			mCrashlytics.setAccountId(id);
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSetEnabled(boolean aEnabled)
	{
		if(mCrashlytics != null)
			mCrashlytics.setEnabled(aEnabled);
	}
	
	@CalledByNativeCode
	public boolean mdCrashlyticsIsAvailable()
	{
		// True when the plugin exists, whether or not reporting is enabled.
		return mCrashlytics != null;
	}
	
	@CalledByNativeCode
	public boolean mdCrashlyticsIsEnabled()
	{
		if(mCrashlytics != null)
			return mCrashlytics.isEnabled();
		else
			return false;
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSetKeyValue(String key, String value)
	{
		if(mCrashlytics != null)
			mCrashlytics.setKeyValue(key, value);
	}
	
	/**
	 * Unlike its neighbours, this wrapper is not marked as called from native code.
	 */
	public void mdCrashlyticsTrackLogMessage(String aMessage)
	{
		if(mCrashlytics != null)
			mCrashlytics.trackLogMessage(aMessage);
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSendRegistration(int aAccountId)
	{
		if(mCrashlytics != null)
			mCrashlytics.sendRegistration(aAccountId);
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSendCreateHero(int aAccountId, int aHeroId)
	{
		if(mCrashlytics != null)
			mCrashlytics.sendCreateHero(aAccountId, aHeroId);
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSendLevelUp(int aAccountId, int aHeroId, int aNewLevel)
	{
		if(mCrashlytics != null)
			mCrashlytics.sendLevelUp(aAccountId, aHeroId, aNewLevel);
	}
	
	@CalledByNativeCode
	public void mdCrashlyticsSendJoinGuild(int aAccountId, int aGuildId, int aPlace)
	{
		if(mCrashlytics != null)
			mCrashlytics.sendJoinGuild(aAccountId, aGuildId, aPlace);
	}
	///////////////////////////Crashlytics END////////////////////////////
	

		
		
/// Huawei 		
	@Override
	public void onHuaweiTransactionError(final boolean aIsCancel)
	{
		// Same render-thread delivery as the Yandex store callbacks, with the Huawei native entry
		// points.
		runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.selvotro.client.Native.mdHuaweiTransactionError(aIsCancel);
			}
		});
	}
		
	@Override
	public void onHuaweiEndTransaction(final String aSignedData, final String aSignature)
	{
		runOnRenderThread(new Runnable()
		{
		@Override
		public void run()
		{
			com.selvotro.client.Native.mdHuaweiEndTransaction(aSignedData, aSignature);
		}
		});
	}
	

		
		@CalledByNativeCode
		public void mdHuaweiInitEngine()
		{
			if (Plugins.IsAvailable.HUAWEI)
			{
				// Each call replaces the purchase plugin; onDestroy later drops it without a
				// destroy call.
				mHuawei = (PurchaseInterfaceHuawei) Utils.newPluginInstance(Plugins.ClassName.HUAWEI);
				if (mHuawei != null)
					mHuawei.init(this);
			}
		}
		
	@CalledByNativeCode
	public void mdHuaweiInit(final String[] aServerSkus)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mHuawei != null)
					mHuawei.querySku(aServerSkus);
			}
		});
	}

	@CalledByNativeCode
	public int mdHuaweiIsInited()
	{
		if (mHuawei == null)
			return 0;
		// Native code gets 0 when the Huawei purchase plugin is absent.
		return mHuawei.getInitState();
	}
	
	@CalledByNativeCode
	public void mdHuaweiRequestPurchase(final String productId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mHuawei != null)
					mHuawei.startPurchase(productId);
			}
		});
	}
	
	@CalledByNativeCode
	public void mdHuaweiConsume(final String productId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mHuawei != null)
					mHuawei.consume(productId);
			}
		});
	}
	
	@CalledByNativeCode
	public final boolean mdHuaweiHasProduct(String productId)
	{
		// false when the plugin is absent; otherwise the plugin decides.
		return mHuawei != null && mHuawei.hasProduct(productId);
	}
	
	@CalledByNativeCode
	public final String mdHuaweiGetPrice(String productId)
	{
		if(mHuawei != null)
		{
			return mHuawei.getPrice(productId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public final String mdHuaweiGetTitle(String productId)
	{
		if(mHuawei != null)
		{
			return mHuawei.getTitle(productId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public final String mdHuaweiGetDescription(String productId)
	{
		if(mHuawei != null)
		{
			return mHuawei.getDescription(productId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public final String[] mdHuaweiGetAllOwnedJsonAndSignature()
	{
		if(mHuawei != null)
			return mHuawei.getAllOwnedJsonAndSignature();
		return null;
	}
/// Huawei END
	
	
/// GOOGLE PLAY
	@Override
	public void onGooglePlayTransactionError(final boolean aIsCancel)
	{
		// Google Play results go to native code on the render thread, the same way as the other
		// stores.
		runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.selvotro.client.Native.mdGooglePlayTransactionError(aIsCancel);
			}
		});
	}
		
	@Override
	public void onGooglePlayEndTransaction(final String aSignedData, final String aSignature)
	{
		runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				com.selvotro.client.Native.mdGooglePlayEndTransaction(aSignedData, aSignature);
			}
		});
	}
	
	@CalledByNativeCode
	public void mdGooglePlayInitEngine()
	{
		if (Plugins.IsAvailable.GOOGLEPLAY)
		{
			// Each call creates a new plugin; onDestroy destroys whichever instance is current.
			mGooglePlay = (PurchaseInterfaceGooglePlay) Utils.newPluginInstance(Plugins.ClassName.GOOGLEPLAY);
			if (mGooglePlay != null)
				mGooglePlay.init(this);
		}
	}
	
	@CalledByNativeCode
	public void mdGooglePlayInit(final String[] aServerProductId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Product ids are queried on the UI thread, and the null check runs there.
				if(mGooglePlay != null)
					mGooglePlay.queryProductIds(aServerProductId);
			}
		});
	}

	@CalledByNativeCode
	public int mdGooglePlayIsInited()
	{
		if (mGooglePlay == null)
			return 0;
		// 0 when the plugin is absent; otherwise the plugin's own state value.
		return mGooglePlay.getInitState();
	}
	
	@CalledByNativeCode
	public void mdGooglePlayRequestPurchase(final String aProductId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mGooglePlay != null)
					mGooglePlay.startPurchase(aProductId);
			}
		});
	}
	
	@CalledByNativeCode
	public void mdGooglePlayConsume(final String productId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mGooglePlay != null)
					mGooglePlay.consume(productId);
			}
		});
	}
	
	@CalledByNativeCode
	public boolean mdGooglePlayHasProduct(String aProductId)
	{
		return mGooglePlay != null && mGooglePlay.hasProduct(aProductId);
	}
	
	@CalledByNativeCode
	public String mdGooglePlayGetPrice(String aProductId)
	{
		if(mGooglePlay != null)
		{
			return mGooglePlay.getPrice(aProductId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public String mdGooglePlayGetTitle(String aProductId)
	{
		if(mGooglePlay != null)
		{
			return mGooglePlay.getTitle(aProductId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public String mdGooglePlayGetDescription(String aProductId)
	{
		if(mGooglePlay != null)
		{
			return mGooglePlay.getDescription(aProductId);
		}
		return "";
	}
	
	@CalledByNativeCode
	public String[] mdGooglePlayGetAllOwnedJsonAndSignature()
	{
		if(mGooglePlay != null)
			return mGooglePlay.getAllOwnedJsonAndSignature();
		return null;
	}
/// GOOGLE PLAY END

/// AMAZON
	@CalledByNativeCode
	public void mdAmazonInitEngine()
	{
		if (Plugins.IsAvailable.AMAZON)
		{
			mAmazon = (PurchaseInterfaceAmazon) Utils.newPluginInstance(Plugins.ClassName.AMAZON);
			if (mAmazon != null)
				mAmazon.init(this);
		}
	}
	
	@CalledByNativeCode
	public void mdAmazonQuerySKU(final String[] aServerSkus)
	{
		// The two log lines mark the call on the native thread and the later run on the UI thread.
		Log.i(TAG, "mdAmazonQuerySKU 0");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.i(TAG, "mdAmazonQuerySKU 1");
				if(mAmazon != null)
					mAmazon.querySKU(aServerSkus);
			}
		});
	}

	@CalledByNativeCode
	public int mdAmazonIsInited()
	{
		if (mAmazon == null)
			return 0;
		return mAmazon.getInitState();
	}
	
	@CalledByNativeCode
	public boolean mdAmazonHasProduct(String aProductId)
	{
		return mAmazon != null && mAmazon.hasProduct(aProductId);
	}
	
	@CalledByNativeCode
	public String mdAmazonGetPrice(String aProductId)
	{
		if(mAmazon == null) return "";
		return mAmazon.skuGetPrice(aProductId);
	}
	
	@CalledByNativeCode
	public String mdAmazonGetTitle(String aProductId)
	{
		if(mAmazon == null) return "";
		return mAmazon.skuGetTitle(aProductId);
	}
	
	@CalledByNativeCode
	public String mdAmazonGetDescription(String aProductId)
	{
		if(mAmazon == null) return "";
		return mAmazon.skuGetDescription(aProductId);
	}
	
	@CalledByNativeCode
	public boolean mdAmazonGetQuerySKUState()
	{
		if(mAmazon == null) return false;
		// false when the plugin is absent.
		return mAmazon.getQuerySKUState();
	}
	
	@CalledByNativeCode
	private void mdAmazonStartTransaction(String aSku)
	{
		// These private methods are reached from native code through JNI, which does not apply
		// Java access checks; they run on the calling thread with no UI post.
		if(mAmazon == null) return;
		mAmazon.startTransaction(aSku);
	}
	
	@CalledByNativeCode
	private int mdAmazonGetTransactionState()
	{
		if(mAmazon == null) return 0;
		return mAmazon.getTransactionState();
	}
	
	@CalledByNativeCode
	private String mdAmazonGetCompletedPurchasesJSON()
	{
		if(mAmazon == null) return "";
		return mAmazon.getCompletedPurchasesJSON();
	}
	
	@CalledByNativeCode
	private void mdAmazonConsume(String aSku)
	{
		if(mAmazon == null) return;
		mAmazon.consume(aSku);
	}
	
/// AMAZON END

	public String mdGetDiffAltName()
	{
		// Looks up a file through DirectorySelector and turns a null result into an empty string
		// for native callers.
		String name = new DirectorySelector(this).findFileFromObb();
		if (name != null)
			return name;
		return "";
	}
	
	@CalledByNativeCode
	public String mdAppsFlyerGetUID()
	{
		// An empty string stands for an absent plugin in every AppsFlyer getter here.
		if(mAppsFlyer != null)
			return mAppsFlyer.getUID();
		return "";
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSetChannelId(int aChannelId)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.setChannelId(aChannelId);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSetAccountId(int aAccountId)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.setAccountId(aAccountId);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSendRegistration(int aAccountId)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.sendRegistration(aAccountId);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSendCreateHero(int aAccountId, int aHeroId)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.sendCreateHero(aAccountId, aHeroId);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSendLevelUp(int aAccountId, int aHeroId, int aNewLevel)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.sendLevelUp(aAccountId, aHeroId, aNewLevel);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSendEnterLocationFirst(int aAccountId, int aLocationId)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.sendEnterLocationFirst(aAccountId, aLocationId);
	}
	
	@CalledByNativeCode
	public void mdAppsFlyerSendJoinGuild(int aAccountId, int aGuildId, int aPlace)
	{
		if(mAppsFlyer != null)
			mAppsFlyer.sendJoinGuild(aAccountId, aGuildId, aPlace);
	}

	public void mdShowInAppReview() {
		// Does nothing when the review plugin is absent or failed to initialize.
		if (mGoogleInAppReview == null)
			return;
		mGoogleInAppReview.showReview();
	}

	public boolean mdIsInAppReviewAvailable() {
		if (mGoogleInAppReview == null)
			return false;
		return mGoogleInAppReview.isReviewAvailable();
	}
	
	
	public boolean mdIfreeSmsProcessorInit()
	{
		// Returns true at once for an existing processor. A new one gets onResume straight away
		// with mRestore, because the activity's onResume only forwards to it once the field is
		// set.
		if(!Plugins.IsAvailable.IFREESMS)
			return false;
		
		if(mIfreeSmsProcessor != null)
			return true;
		
		mIfreeSmsProcessor = (IfreeSmsProcessorInterface) Utils.newPluginInstance(Plugins.ClassName.IFREESMS);
		if(mIfreeSmsProcessor != null)
			mIfreeSmsProcessor.onResume(this, mRestore);
		return mIfreeSmsProcessor != null;
	}

	public void initSamsungMultiWindowInterface()
	{
		// Called from onCreate; the null check keeps a later call from creating a second instance.
		if (Plugins.IsAvailable.SAMSUNG_MULTIWINDOW && mSamsungMultiWindow == null)
		{
			mSamsungMultiWindow = (SamsungMultiWindowInterface) Utils.newPluginInstance(Plugins.ClassName.SAMSUNG_MULTIWINDOW);
			if (mSamsungMultiWindow != null)
			{
				mSamsungMultiWindow.init(this);
			}
		}
	}
	
/// FACEBOOK

	@CalledByNativeCode
	public boolean wsFacebookSdkInit(final String aApiKey, final String aAppName)
	{
		if(!Plugins.IsAvailable.FACEBOOK) return false;
		// A repeat call returns true without calling Init again, so a later key and name are
		// ignored.
		if(mFacebook != null)
		{
			return true;
		}
		mFacebook = (IUserPlugin) Utils.newPluginInstance(Plugins.ClassName.FACEBOOK);
		if(mFacebook == null)
			return false;
			
		mFacebook.Init(this, aApiKey, aAppName);
		// Pending request ids from the launch link are handed over only once and then cleared.
		if (mFacebookAcceptedRequests != null)
		{
			mFacebook.HandleAcceptedRequests(mFacebookAcceptedRequests);
			mFacebookAcceptedRequests = null;
		}
		return true;
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkLogin()
	{
		if(mFacebook == null) return;
		// Locks the plugin object so calls from native code into these Facebook wrappers do not
		// overlap.
		synchronized(mFacebook)
		{
			mFacebook.Login();
		}
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkLogout()
	{
		if(mFacebook == null) return;
		synchronized(mFacebook)
		{
			mFacebook.Logout();
		}
	}
	
	@CalledByNativeCode
	public boolean wsFacebookSdkIsLoggedIn()
	{
		if(mFacebook == null) return false;
		synchronized(mFacebook)
		{
			return mFacebook.IsLoggedIn();
		}
	}
	
	@CalledByNativeCode
	public String wsFacebookSdkGetToken() 
	{
		if(mFacebook == null) return "";
		synchronized(mFacebook)
		{
			return mFacebook.GetToken();
		}	
	}
	
	@CalledByNativeCode
	public String wsFacebookSdkGetUserName()
	{
		if(mFacebook == null) return "";
		synchronized(mFacebook)
		{
			return mFacebook.GetUserName();
		}	
	}
	
	@CalledByNativeCode
	public String wsFacebookSdkGetUserId()
	{
		if(mFacebook == null) return "";
		synchronized(mFacebook)
		{
			return mFacebook.GetUserId();
		}
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkInviteFriends()
	{
		if(mFacebook == null) return;
		synchronized(mFacebook)
		{
			mFacebook.InviteFriends();
		}
	}
	
	@CalledByNativeCode
	public boolean wsFacebookSdkUserLikesPage(String aThisId) 
	{
		if(mFacebook == null) return false;
		synchronized(mFacebook)
		{
			return mFacebook.UserLikesPage(aThisId);
		}
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkOpenPage(String aThisId)
	{
		if(mFacebook == null) return;
		synchronized(mFacebook)
		{
			mFacebook.OpenPage(aThisId);
		}
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkShare(String aName, String aCaption, String aMessage, String aLink)
	{
		if(mFacebook == null) return;
		synchronized(mFacebook)
		{
			mFacebook.Share(aName, aCaption, aMessage, aLink);
		}
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkAppEvent(String aEventName)
	{
		// The events logger wrappers are not synchronized, unlike the login wrappers above.
		if(mFacebookEventsLogger != null)
			mFacebookEventsLogger.CreateAppEvent(aEventName);
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkAppEventAddParam(String aName, String aValue)
	{
		if(mFacebookEventsLogger != null)
			mFacebookEventsLogger.AddAppEventParam(aName, aValue);
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkAppEventFlush()
	{
		if(mFacebookEventsLogger != null)
			mFacebookEventsLogger.FlushAppEvent();
	}
	
	@CalledByNativeCode
	public void wsFacebookSdkAppEventSending(boolean aEnabled)
	{
		if(mFacebookEventsLogger != null)
			mFacebookEventsLogger.SetEnabled(aEnabled);
	}
/// FACEBOOK END


/// VKONTAKTE
	public boolean mdVkontakteInit(String aAppkey)
	{
		if(!Plugins.IsAvailable.VKONTAKTE) return false;
		// Repeat calls return true and keep the first key.
		if(mVkontakte != null)
		{
			return true;
		}
		mVkontakte = (IUserPlugin) Utils.newPluginInstance(Plugins.ClassName.VKONTAKTE);
		if(mVkontakte == null)
			return false;
		mVkontakte. Init(this, aAppkey);
		return true;
	}
	
	public void mdVkontakteLogin()
	{
		if(mVkontakte != null) mVkontakte.Login();
	}
	
	public void mdVkontakteLogout()
	{
		if(mVkontakte != null) mVkontakte.Logout();
	}
	
	public boolean mdVkontakteIsLoggedIn()
	{
		return mVkontakte != null && mVkontakte.IsLoggedIn();
	}
	
	public String mdVkontakteGetToken()
	{
		if(mVkontakte == null) return "";
		return mVkontakte.GetToken();
	}
	
	public String mdVkontakteGetUserId()
	{
		if(mVkontakte == null) return "";
		return mVkontakte.GetUserId();
	}
	
	public String mdVkontakteGetUserName()
	{
		if(mVkontakte == null) return "";
		return mVkontakte.GetUserName();
	}
	
	public void mdVkontakteRequestUserName()
	{
		if(mVkontakte != null) mVkontakte.RequestUserName();
	}
	
///VKONTAKTE END

/// YANDEX
	public void initYandex()
	{
		// Yandex login is set up in onCreate with an empty string, not from the native side.
		if (!Plugins.IsAvailable.YANDEX || mYandex != null)
			return;

		mYandex = (IUserPlugin) Utils.newPluginInstance(Plugins.ClassName.YANDEX);
		if (mYandex != null)
			mYandex.Init(this,"");
	}

	@CalledByNativeCode
	public boolean mdYandexSdkInit(String aClientId)
	{
		if (!Plugins.IsAvailable.YANDEX)
			return false;

		// The client id argument is not used; the result only says whether initYandex produced a
		// plugin.
		return mYandex != null;
	}

	@CalledByNativeCode
	public void mdYandexSdkLogin()
	{
		if (mYandex == null) {
			return;
		}

		// Same locking on the plugin object as the Facebook wrappers.
		synchronized (mYandex) {
			mYandex.Login();
		}
	}

	@CalledByNativeCode
	public void mdYandexSdkLogout()
	{
		if (mYandex == null) {
			return;
		}

		synchronized (mYandex) {
			mYandex.Logout();
		}
	}

	@CalledByNativeCode
	public boolean mdYandexSdkIsLoggedIn()
	{
		if (mYandex == null) {
			return false;
		}

		synchronized (mYandex) {
			return mYandex.IsLoggedIn();
		}
	}

	@CalledByNativeCode
	public String mdYandexSdkGetToken()
	{
		if (mYandex == null) {
			return "";
		}

		synchronized (mYandex) {
			return mYandex.GetToken();
		}
	}

	@CalledByNativeCode
	public String mdYandexSdkGetUserName()
	{
		if (mYandex == null) {
			return "";
		}

		synchronized (mYandex) {
			return mYandex.GetUserName();
		}
	}

	@CalledByNativeCode
	public String mdYandexSdkGetUserId()
	{
		if (mYandex == null) {
			return "";
		}

		synchronized (mYandex) {
			return mYandex.GetUserId();
		}
	}

	/// YANDEX END
	
/// GOOGLE SAVEGAME	
	public boolean wsIsGoogleSaveGameInitialized()
	{
		return mGoogleSaveGame != null;
	}
	
	public int wsLoadGoogleSaveGame(String aSnapshotName)
	{
		// Returns 0 without a save-game plugin; otherwise the plugin's result, with calls
		// serialized on the plugin object.
		if(mGoogleSaveGame != null)
		{
			synchronized (mGoogleSaveGame)
			{
				return mGoogleSaveGame.loadSnapshot(aSnapshotName);
			}
		}
		return 0;
	}
	
	public boolean wsSaveGoogleSaveGame(String aSnapshotName, String aCaption, String aData)
	{
		if(mGoogleSaveGame != null)
		{
			synchronized (mGoogleSaveGame)
			{
				return mGoogleSaveGame.saveSnapshot(aSnapshotName, aCaption, aData);
			}
		}
		// false when the save-game plugin is absent.
		return false;
	}
	
	public boolean wsRestoreGoogleSaveGame()
	{
		if(mGoogleSaveGame != null)
		{
			synchronized (mGoogleSaveGame)
			{
				return mGoogleSaveGame.restoreLastSnapshot();
			}
		}
		return false;
	}
	
	public void wsCancelLoadGoogleSaveGame(int aRequestId)
	{
		if(mGoogleSaveGame != null)
		{
			synchronized (mGoogleSaveGame)
			{
				mGoogleSaveGame.cancelLoadSnapshot(aRequestId);
			}
		}
	}
	/// GOOGLE SAVEGAME END
	
	
	/// GOOGLE ACHIEVEMENTS
	@CalledByNativeCode
	public boolean mdGoogleAchievementsIsAvailable()
	{
		return mGoogleAchievements != null;
	}
	
	@CalledByNativeCode
	public boolean mdUnlockGoogleAchievement(String aAchievementId)
	{
		// Stays false when the achievements plugin is absent.
		boolean result  = false;
		if(mGoogleAchievements != null)
		{
			synchronized(mGoogleAchievements)
			{
				result = mGoogleAchievements.unlockAchievement(aAchievementId);
			}
		}
		return result;
	}
	
	@CalledByNativeCode
	public boolean mdSetGoogleAchievementProgress(String aAchievementId, int aSteps)
	{
		boolean result  = false;
		if(mGoogleAchievements != null)
		{
			synchronized(mGoogleAchievements)
			{
				result = mGoogleAchievements.setAchievementProgress(aAchievementId, aSteps);
			}
		}
		return result;
	}
	
	@CalledByNativeCode
	public void mdShowGoogleAchievementsList()
	{
		if(mGoogleAchievements != null)
		{
			synchronized(mGoogleAchievements)
			{
				mGoogleAchievements.showAchievementsList();
			}
		}
	}
	
	@CalledByNativeCode
	public boolean mdIsGoogleAchievementsProgressEmpty()
	{
		boolean result = false;
		if(mGoogleAchievements != null)
		{
			// This query does not lock the plugin, unlike the other achievement calls.
			result = mGoogleAchievements.isAchievementsProgressEmpty();
		}
		return result;
	}
	/// GOOGLE ACHIEVEMENTS END

	///Huawei Api Helper	
	@CalledByNativeCode
	public boolean mdHuaweiApiIsAvailable()
	{
		// Requires both a created helper and its own availability report.
		return mHuaweiApiHelper != null && mHuaweiApiHelper.isAvailable();
	}

	
	@CalledByNativeCode
	public boolean mdHuaweiApiIsConnected()
	{
		// Returns false unless the helper is available; the Google counterpart below checks only
		// that its helper exists.
		if(mdHuaweiApiIsAvailable())
			return mHuaweiApiHelper.isSignedIn();
		return false;
	}

	
	@CalledByNativeCode
	public void mdHuaweiApiConnect()
	{
		if(mdHuaweiApiIsAvailable())
		{
			synchronized (mHuaweiApiHelper)
			{	
				mHuaweiApiHelper.signIn();
			}
		}
	}

	
	@CalledByNativeCode
	public String mdGetHuaweiAccessToken()
	{
		if(mdHuaweiApiIsAvailable())
		{
			synchronized (mHuaweiApiHelper)
			{
				return mHuaweiApiHelper.getAccessToken();
			}
		}
		return "";
	}
	
	@CalledByNativeCode
	public void mdRequestHuaweiAccessToken()
	{
		runOnUiThread(new Runnable()
		{
		    @Override
			public void run()
			{
				
				// Availability is checked on the UI thread when the runnable runs, not when the
				// request is made.
				if(mdHuaweiApiIsAvailable())
				{
					synchronized (mHuaweiApiHelper)
					{
						mHuaweiApiHelper.requestValidAccessToken();
					}
				}
			}
		});
	}
	/// Huawei Api Helper End

	/// GOOGLE API HELPER
	@CalledByNativeCode
	public boolean mdGoogleApiIsAvailable()
	{
		return mGoogleApiHelper != null && mGoogleApiHelper.isAvailable();
	}

	@CalledByNativeCode
	public boolean mdGoogleApiIsConnected()
	{
		// Only a null helper gives false; availability is not checked here.
		if(null!=mGoogleApiHelper) 
			return mGoogleApiHelper.isSignedIn();
		return false;
	}

	@CalledByNativeCode
	public void mdGoogleApiConnect()
	{
		if(null!=mGoogleApiHelper) 
		{
			synchronized (mGoogleApiHelper)
			{	
				// Sign-in runs on the calling thread with the helper object locked.
				mGoogleApiHelper.signIn(true);
			}
		}
	}

	@CalledByNativeCode
	public String mdGetGoogleAccessToken()
	{
		if(null!=mGoogleApiHelper) 
		{
			synchronized (mGoogleApiHelper)
			{
				return mGoogleApiHelper.getAccessToken();
			}
		}
		return "";
	}
	
	@CalledByNativeCode
	public void mdRequestGoogleAccessToken()
	{
		runOnUiThread(new Runnable()
		{
		    @Override
			public void run()
			{
				
				if(null!=mGoogleApiHelper) 
				{
					synchronized (mGoogleApiHelper)
					{
						// The token request runs on the UI thread with the helper locked.
						mGoogleApiHelper.requestValidAccessToken();
					}
				}
			}
		});
	}
	/// GOOGLE API HELPER END
		
		
	
	//// Framework
	@CalledByNativeCode
	public void mdKeepTheScreenOn(boolean isOn)
	{
		// Window flags are changed on the UI thread. While the screen is kept on the event timer
		// is disabled, and clearing the flag enables it again.
		if(isOn)
		{
			runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EventTimer.disable();
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					EventTimer.enable();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}
	
	@CalledByNativeCode
	public void mdSetFullscreen(boolean enabled)
	{
		// Delegates to the lazily created FullscreenSupport.
		getFullscreenSupport().enable(enabled);
	}
	
	@CalledByNativeCode
	public boolean mdIsFullscreenSupported()
	{
		// Always reports support; whether fullscreen works is left to FullscreenSupport.
		return true;
	}
	
	@CalledByNativeCode
	public void wsYandexAppMetricaSetStatisticsSending(boolean aEnabled)
	{
		// Uses the application context and does nothing without AppMetrica.
		if(mYandexAppMetrica != null)
			mYandexAppMetrica.setStatisticsSending(getApplicationContext(), aEnabled);
	}
	
	@CalledByNativeCode
	public void wsYandexAppMetricaSetAccountId(String aAccountId)
	{
		if(mYandexAppMetrica != null)
			mYandexAppMetrica.setAccountId(aAccountId);
	}
	
	@CalledByNativeCode
	public void wsYandexAppMetricaCreateEvent(String aName)
	{
		if(mYandexAppMetrica != null)
			mYandexAppMetrica.createEvent(aName);
	}
	
	@CalledByNativeCode
	public void wsYandexAppMetricaAddEventAttribute(String aName, String aValue)
	{
		if(mYandexAppMetrica != null)
			mYandexAppMetrica.addEventAttribute(aName, aValue);
	}
	
	@CalledByNativeCode
	public void wsYandexAppMetricaReportEvent()
	{
		if(mYandexAppMetrica != null)
			mYandexAppMetrica.reportEvent();
	}
	
	@CalledByNativeCode
	public void triggerBinaryLog()
	{
		// Logging is forced on before the flush.
		BinaryLog.forceEnable();
		BinaryLog.flush();
	}
	
	@CalledByNativeCode
	public void dbgDisplayLog(String message)
	{
		Log.i(TAG, message);
	}
	
	@CalledByNativeCode
	public void pushBinaryLog(String tag, String operation, String message)
	{
		BinaryLog.push(tag, operation, message);
	}
	
	@CalledByNativeCode
	public int getAudioSystemParameterFramesPerBuffer()
	{
		// Results are limited to 256..16384: a missing manager or property, or unparsable text,
		// gives 256; "192" gives 256, "480" stays 480 and "32768" becomes 16384. The raw text is
		// kept for sendAudioSystemStatistics.
		AudioManager am = SysServiceHelper.getAudioManager(getApplicationContext());
		if (null == am) {
			mFramesPerBufferStr = "NoManager";
			return DEFAULT_FRAMES_PER_BUFFER;
		}
		
		String result = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		mFramesPerBufferStr = result;
		
		if (result == null) {
			mFramesPerBufferStr = "NoProperty";
			return DEFAULT_FRAMES_PER_BUFFER;
		}
		
		try
		{
			int parsed = Integer.parseInt(result);
			if (parsed < DEFAULT_FRAMES_PER_BUFFER)
				return DEFAULT_FRAMES_PER_BUFFER;
			else
				return Math.min(parsed, MAX_FRAMES_PER_BUFFER);
		}
		catch (NumberFormatException e)
		{
			return DEFAULT_FRAMES_PER_BUFFER;
		}
	}
	
	@CalledByNativeCode
	public int getAudioSystemParameterSamplingRate()
	{
		// Returns 0 (DISABLED_RESAMPLING) when the rate is missing, not positive, unparsable or
		// not in AVAILABLE_SAMPLING_RATES. "48000" gives 48000, or 44100 on MIUI above 12; "47999"
		// is reported and gives 0.
		AudioManager am = SysServiceHelper.getAudioManager(getApplicationContext());
		if (null == am) {
			mSamplingRateStr = "NoManager";
			return DISABLED_RESAMPLING;
		}
		
		String result = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		mSamplingRateStr = result;
		
		if (result == null) {
			mSamplingRateStr = "NoProperty";
			return DISABLED_RESAMPLING;
		}
		
		try
		{
			int parsed = Integer.parseInt(result);
			if (parsed <= 0)
			{
				// A zero or negative rate is reported through ErrorReporter like an unparsable
				// one.
				ErrorReporter.report("Failed to parse system sampling rate from string \"" + mSamplingRateStr + "\"");
				return DISABLED_RESAMPLING;
			}
			else
			{
				// binarySearch gives a non-negative index only for an exact match, and it depends
				// on AVAILABLE_SAMPLING_RATES being sorted in ascending order.
				if (Arrays.binarySearch(AVAILABLE_SAMPLING_RATES, parsed) >= 0) {
					if (SystemHelper.isMIUIAbove(12))
						return DEFAULT_SAMPLING_RATE;
					else
						return parsed;
				} else {
					ErrorReporter.report("Failed to parse system sampling rate from string \"" + mSamplingRateStr + "\"");
					return DISABLED_RESAMPLING;
				}
			}
		}
		catch (NumberFormatException e)
		{
			ErrorReporter.report("Failed to parse system sampling rate from string \"" + mSamplingRateStr + "\"");
			return DISABLED_RESAMPLING;
		}
	}
	
	@CalledByNativeCode
	public void sendAudioSystemStatistics()
	{
		// Reports the texts recorded by the two audio getters; called before them, both attributes
		// are null. Without AppMetrica the whole event is dropped.
		wsYandexAppMetricaCreateEvent("Android - OpenSL Sound System Initialized");
		wsYandexAppMetricaAddEventAttribute("Sampling rate", mSamplingRateStr);
		wsYandexAppMetricaAddEventAttribute("Frames per buffer", mFramesPerBufferStr);
		wsYandexAppMetricaReportEvent();
	}
	
	/**
	 * Zero tells native code not to resample; the sampling-rate getter returns it for every
	 * rejected value.
	 */
	private static final int DISABLED_RESAMPLING = 0;
	/**
	 * Floor and fallback for frames per buffer.
	 */
	private static final int DEFAULT_FRAMES_PER_BUFFER = 256;
	/**
	 * Returned instead of a listed rate on MIUI above 12.
	 */
	private static final int DEFAULT_SAMPLING_RATE = 44100;
	/**
	 * Upper limit for frames per buffer.
	 */
	private static final int MAX_FRAMES_PER_BUFFER = 16384;
	
	/**
	 * Must stay sorted in ascending order, because the sampling-rate check uses
	 * Arrays.binarySearch on it.
	 */
	private static final int[] AVAILABLE_SAMPLING_RATES = new int[]
	{
			8000, 11025, 12000, 16000, 22050, 
			24000, 32000, 44100, 48000, 64000,
			88200, 96000
	};
}
//##############################################################################
