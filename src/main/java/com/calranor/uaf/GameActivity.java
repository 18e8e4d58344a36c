/*
 * Hosts a native game engine in one full-screen landscape activity: a GL view drawn over a
 * VideoView, with engine calls going through UAFJNILib. It also exposes public methods for movies,
 * dialogs, downloads, preferences, connectivity and gamepad state; playMovie, for one, is called
 * from JNI. onCreate must run its steps in order: window flags, layout (which creates the GL
 * view), properties, tracker setup, then engine init, which sets installed so the lifecycle
 * methods start forwarding to the view and queue engine calls on its render thread. Rendering is
 * driven by a timer that posts to the UI thread at about 30 Hz and also polls gamepad connection
 * on each tick. Gamepad input comes from static state in BluetooothReceiver and, below API 21 and
 * off TV, from a Moga controller that answers key and axis queries only while it is marked active.
 */
package com.calranor.uaf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.amazon.device.gamecontroller.GameController;
import com.bda.controller.Controller;
import com.bda.controller.StateEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.calranor.adventure.valiant_hearts_trial.R;
import com.calranor.crosspromotion.CrossPromotionWrapper;
import com.calranor.uaf.crosspromo.CrosspromoHandler;
import com.calranor.uaf.dwnload.DwnloadLauncher;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.pad.BluetooothReceiver;
import com.calranor.uaf.pad.InputDeviceState;
import com.calranor.uaf.pad.MogaControllerListener;
import com.calranor.uaf.pad.MogaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GameActivity extends Activity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Name of both the shared-preferences file and the key that hold the persisted identifier
     * returned by GetMacAddress.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID"; 
	/**
	 * GL view created in initLayout; it renders the engine, receives lifecycle forwarding, and its
	 * queueEvent runs engine calls on the render thread instead of the UI thread.
	 */
	GL2JNIView mView;
	private FrameLayout			frameLayout;
    /**
     * Static, so it keeps its value across activity objects in the same process; when true,
     * initLayout builds the VideoView and initEngine hooks up its completion listener.
     */
    private static boolean useVideo = true;
    /**
     * Playback position in milliseconds, saved by onPause and restored by onResume; static, so it
     * survives the activity object being recreated in the process.
     */
    private static int 	videoPosition = 0;
    private VideoView mVideoView;
    
    /**
     * Set by callbackAssertMessage and read later on the UI thread by the dialog runnable in
     * invokeAssert, so they are fields rather than locals.
     */
    private static String       assertTitle;
    private static String       assertMessage;

    /**
     * In-memory cache for GetMacAddress: null until the first call, then reused for the life of
     * the process.
     */
    private static String uniqueID = null;

    /**
     * Becomes true at the end of initEngine; the lifecycle methods check it before touching mView,
     * mVideoView or the engine.
     */
    boolean installed = false;
    /**
     * Set once an assert is raised; onWindowFocusChanged then ends the process on the next focus
     * gain.
     */
    private boolean errorMustExit = false;
    /**
     * Last value passed to onAudioFocusChange; it starts as a gain, so no re-request happens
     * before the first change.
     */
    private int mCurrentFocus = android.media.AudioManager.AUDIOFOCUS_GAIN;
    
    boolean support_gamepad_controller = true;
    /**
     * Field initializers run in textual order, so support_gamepad_controller is already true when
     * this line runs and the receiver gets created.
     */
    private final BluetooothReceiver m_bluetooothReceiver = support_gamepad_controller ? new BluetooothReceiver() : null;
    /**
     * Filters for Bluetooth ACL connect and disconnect broadcasts, kept in fields so onResume can
     * register the same receiver again.
     */
    private IntentFilter filter1;
    private IntentFilter filter2;
    
    boolean support_moga_controller = false; // set to true in onCreate below API 21 when not on a TV
    /**
     * Public and static, so it can be reached without an activity reference; it stays null unless
     * support_moga_controller is set in onCreate.
     */
    public static Controller mMogaController = null;
    MogaControllerListener mMogaListener = null;
    MogaPlayer mMogaPlayer = null; 
    
    /**
     * Selects the Amazon controller init in onCreate and is passed to BluetooothReceiver whenever
     * pads are scanned or mapped.
     */
    private boolean IsAmazonStreamingBox = false;
    /**
     * Configuration last seen, compared with the new one in onConfigurationChanged.
     */
    private Configuration mPrevConfig;
    
    private boolean bFocus = true;
    
    // drive rendering from a fixed rate timer instead of continuous rendering
    private boolean using_timer_to_fix_30fps = true;
    
    /**
     * Drives rendering when the 30 fps timer path is used; cancelled in onDestroy.
     */
    private Timer fixedRateTimer = null;
    
    /**
     * Switched on by InitMobileAppTracker from the mobileapptracker.enable property; every tracker
     * call in this class checks it first.
     */
    public boolean support_mobileAppTracker = false;
    public MobileAppTracker mobileAppTracker = null;
    
    /**
     * Created in loadProperties; InitMobileAppTracker reads from it directly, so loadProperties
     * must run first.
     */
    private GameProperties gameProperties;
    
    /**
     * Copied from gameProperties in loadProperties; prop_magnet is read by initEngine, and
     * prop_advertiser_ID and prop_conversion_key by InitMobileAppTracker.
     */
    public String prop_app_name;
    public int prop_days_until_prompt;
    public int prop_launches_until_prompt;
    protected boolean prop_Play_Licensing;
    protected boolean prop_get_more_games;
    protected boolean prop_AnalyticsEnabled;
    String prop_AnalyticsId;
    protected boolean prop_software_notification_system;
    protected boolean prop_third_party_offerwall;
    protected boolean prop_facebook_post;
    protected boolean prop_pushwoosh;
    protected boolean prop_magnet;
    public String prop_advertiser_ID;
    public String prop_conversion_key;
    
    /**
     * Created in onCreate; the dlc_ methods, onStop and onDestroy check it for null before
     * delegating.
     */
    protected DwnloadLauncher downloadLauncher = null;
    
    /**
     * Handle used by the static IsGGTV, which has no other way to reach a Context.
     */
    private static Activity activity_instance = null;
    
    /*
     * Callback method called just after the constructor
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        // Must be set before the IsGGTV call below, which returns false while this is null.
        activity_instance = this;
        
        Log.i("ACTIVITY", String.format("##### android.os.Build.VERSION.SDK_INT : %d", android.os.Build.VERSION.SDK_INT));

        // Moga support is turned on only off TV and below API 21; the listener and player are
        // created here but wired to the controller only after engine init.
        if (IsGGTV() == false && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	support_moga_controller = true;
	        mMogaListener = new MogaControllerListener();
	        mMogaPlayer = new MogaPlayer(0.f, 1.f, 0.f);
        }
        
        // Stays 0 if the package lookup fails; the value is only logged.
        int versionCode = 0;
        try {
        	PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        	versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Log.i("ACTIVITY", String.format("##### Vesion Code :: %d", versionCode));        
                        
        WindowManager.LayoutParams lWindowParams = getWindow().getAttributes();
        // Keeps the screen on, turns it on, and hides the status bar while the game runs.
        lWindowParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
        					   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                               WindowManager.LayoutParams.FLAG_FULLSCREEN;
        
        getWindow().setAttributes(lWindowParams);

        // Set orientation specifics here
        initLayout(); 
        
        // Must come before InitMobileAppTracker and initEngine, which read the properties it
        // loads.
        loadProperties();
        
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        Log.i("ACTIVITY: device info", manufacturer + " - " + model);
       
        // Needs gameProperties and the advertiser properties set by loadProperties.
        InitMobileAppTracker();
        
        downloadLauncher = new DwnloadLauncher(this);
                
        // Uses the VideoView built by initLayout and the prop_magnet flag; it sets installed when
        // it finishes.
        initEngine();

        // this workflow is only for Amazon Streamer
        if (IsAmazonStreamingBox) {
        	GameController.init(this);
        }
        
        if (support_gamepad_controller)
        {
	        // check if game pad has been connected;
	        // don't forget to check again when activity onResume ... 
	        BluetooothReceiver.checkBtdeviceConnected(IsAmazonStreamingBox);
	        // One receiver handles both the connect and the disconnect broadcasts.
	        filter1 = new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
	        filter2 = new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        this.registerReceiver(m_bluetooothReceiver, filter1);
	        this.registerReceiver(m_bluetooothReceiver, filter2);
        }
                
        if (support_moga_controller)
        {
	        // The listener gets the player before the controller is created and starts sending
	        // events to it.
	        mMogaListener.mMogaPlayer = mMogaPlayer;
	        mMogaController = Controller.getInstance(this);
	        mMogaController.init();
	        mMogaController.setListener(mMogaListener, null);
        }
        
        // Saved so onConfigurationChanged has something to compare against.
        mPrevConfig = getResources().getConfiguration();
        Log.i("ACTIVITY: initConfig", mPrevConfig.toString());
        	
        
        if (using_timer_to_fix_30fps == true) {
        	// In WHEN_DIRTY mode the view draws only on requestRender, so the timer below sets the
        	// frame rate.
        	mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        	
        	fixedRateTimer = new Timer();
    		   	
        	long delay = 100;  // wait 100ms before begin
        	// 33 ms gives about 30.3 frames per second; scheduleAtFixedRate runs late ticks sooner
        	// to catch up rather than drifting.
        	long period = 33;  // sync at 30Hz
        	
    		// The Timer thread cannot touch views, so each tick posts to the UI thread, which then
    		// checks the pads and requests a frame.
    		fixedRateTimer.scheduleAtFixedRate(new TimerTask() { 
    			  @Override
    			  public void run() {
    			    // render on the UI thread
    			    runOnUiThread(new Runnable() {
    			      @Override
    			      public void run() {
    			    	  // stopJNI is set by invokeAssert, so after an assert both pad polling
    			    	  // and rendering stop while the timer itself keeps running.
    			    	  if (mView != null && GL2JNIView.stopJNI == false) {
	    			    	  checkGamePad();
    			    	      mView.requestRender();
    			    	  }
    			      }
    			    });
    			  }
    			}, delay, period);
	    	}

    }
    
    /**
     * Reports one purchase with quantity 1, using the unit price as both item and event revenue: a
     * price of 0.99 in EUR gives item revenue 0.99 and event revenue 0.99 in EUR. Does nothing
     * when the tracker is off.
     */
    public void PurchaseTracking(String itemid, float unitprice, String currency){
    	if (support_mobileAppTracker) {
   	        Log.i("MAT-itemid", ""+itemid);
   	        Log.i("MAT-unitprice", ""+unitprice);
   	        Log.i("MAT-currency", ""+currency);
    		List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
    		MATEventItem eventItem1 = new MATEventItem(itemid)
    		.withQuantity(1)
    		.withUnitPrice(unitprice)
    		.withRevenue(unitprice);
    		eventItems.add(eventItem1);
    		
    		// The advertiser reference id is sent as an empty string.
    		MATEvent purchase0 = new MATEvent("purchase")
    				.withEventItems(eventItems)
    				.withRevenue(unitprice)
    				.withCurrencyCode(currency)
    				.withAdvertiserRefId("");
    		
    		mobileAppTracker.measureEvent(purchase0);
    	}
    }
    
    /**
     * Uses the tracker singleton to record referral sources and a session; InitMobileAppTracker
     * calls it from its worker thread once the advertising id is set.
     */
    public void InstallEventTracking(){
    	if (support_mobileAppTracker) {
	        MobileAppTracker mat = MobileAppTracker.getInstance();
	        mat.setReferralSources(this);
	        mat.measureSession();
	        Log.i("MAT", "Installation Tracking Finished");
    	}
    }
    
    /**
     * Turns tracking on only when the property is true, then initializes the tracker with the
     * advertiser id and conversion key read by loadProperties.
     */
    public void InitMobileAppTracker(){
   	    boolean isMobileAppTrackerEnable = gameProperties.getBooleanProperty("mobileapptracker.enable");
   	    if (isMobileAppTrackerEnable) 
   	    	support_mobileAppTracker = true;
   	    
   	    if (support_mobileAppTracker) {
		    MobileAppTracker.init(getApplicationContext(), prop_advertiser_ID, prop_conversion_key);
		    
		    mobileAppTracker = MobileAppTracker.getInstance();
		    
		    // fetch the Google Play Services advertising info on a background thread
		    new Thread(new Runnable() {
		    	public void run() { 
			    	try {
			    		// getAdvertisingIdInfo blocks and must not run on the main thread, hence
			    		// the worker thread; on success the install session is measured.
			    		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			    		mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
			    		InstallEventTracking();
			    	}catch (Exception e) {
			    		// Any failure, such as Play Services being unavailable, falls back to the
			    		// Android ID; on this path InstallEventTracking is not called.
			    		mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			    	}
		        }
		    }).start();
   	    }   	    
    }
    
    /**
     * True only when the current UI mode type is television; false when no activity has been
     * created yet.
     */
    public static boolean IsGGTV()
    {
    	boolean isGGTV = false;
    	if (activity_instance != null)
    	{
    		UiModeManager uiModeManager = (UiModeManager) activity_instance.getSystemService(UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			{
				isGGTV = true;
			}
    	}
    	return isGGTV;
    }
    
    /**
     * Runs on the UI thread from the render timer every 33 ms. mCheckBtdeviceConnected counts
     * ticks down, and each value divisible by 15 triggers a rescan: starting from 150, rescans
     * happen at 135, 120 and so on down to 15 and 0, ten in about 5 seconds. A change in device
     * count ends the countdown at once. The connected flag goes to the engine on every tick.
     */
    protected void checkGamePad() {
        
        synchronized(this) {
            if (BluetooothReceiver.mCheckBtdeviceConnected > 0) {

                BluetooothReceiver.mCheckBtdeviceConnected--;
                
                if (BluetooothReceiver.mCheckBtdeviceConnected % 15 == 0) {              
                    
                    int devices_nb_before = BluetooothReceiver.mInputDeviceStates.size();
    
                    BluetooothReceiver.checkBtdeviceConnected(IsAmazonStreamingBox);
                    
                    int devices_nb_after = BluetooothReceiver.mInputDeviceStates.size();
                    if (devices_nb_after != devices_nb_before) {
                        // Setting 0 stops further rescans until onResume or onConfigurationChanged
                        // sets the counter back to 150.
                        BluetooothReceiver.mCheckBtdeviceConnected = 0;
                    }
               
                }
            }
            
            UAFJNILib.setGamePadConnected(isGamePadConnected());
            

        }
    }
    
    /**
     * Builds the root FrameLayout with the VideoView added before the GL view, then locks the
     * activity to landscape.
     */
    private void initLayout()
    {
    	frameLayout = new FrameLayout(this);
        
        // Assigned before the GL view is constructed.
        GL2JNIView.sMainPackageFile = InstallActivity.getMainPackageFile();
        
        // The view is built with the Application context, not the activity.
        mView = new GL2JNIView(getApplication());

        FrameLayout.LayoutParams flv = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, 
        		FrameLayout.LayoutParams.MATCH_PARENT);
        
        frameLayout.setLayoutParams(flv);
        
        if (useVideo == true)
        {
	        mVideoView = new VideoView(this);
	        FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(
	        		android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
	        		android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
	        lv.gravity = Gravity.CENTER;
	        
	        boolean videoIs43 = false;
	        
	        // When enabled, the width is the longer display side and the height is that width
	        // divided by 4/3: a 1080 by 1920 display gives 1920 by 1440.
	        if (videoIs43 == true)
	        {
	        	float rap = 4.f/3.f;
	        	
	        	int displayW = this.getResources().getDisplayMetrics().widthPixels;
	        	int displayH = this.getResources().getDisplayMetrics().heightPixels;
	        	
	        	// use the longest side as the video width
	        	if (displayW <= displayH)
	        	{
	        		displayW = displayH;
	        	}
        	
	        	int computedHeight = (int)(displayW / rap);
        	
	        	lv.width = displayW;
	        	lv.height = computedHeight;
	        }
	        
	        mVideoView.setLayoutParams(lv);
	        mVideoView.requestLayout();
        }
        
        
        

        // The video view goes in first and the GL view second, so the GL view is the later, upper
        // child.
        frameLayout.addView(mVideoView);
        frameLayout.addView(mView);
        
        setContentView(frameLayout);
        
        // Landscape either way round, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


    }
    
    public FrameLayout getFrameLayout(){
    	return frameLayout;
    }
    
	/**
	 * Points the VideoView at a file and starts it; it must run on the UI thread, which is why
	 * playMovie posts it. Only the branch picked by method runs, and 2 serves the file through
	 * ZipFileContentProvider.
	 */
	private void launchVideo(String _file)
	{
		int method = 2;
		
		if (0 == method)
		{
			String path = Environment.getExternalStorageDirectory() + "/Android/data/" + getApplication().getPackageName() + "/Video/" + _file; 
			mVideoView.setVideoPath(path);
		}
		else if (1 == method)
		{
			// NOT SUPPORTED
		} 
		else if (2 == method)
		{
			String path = "/video/" + _file;
			String AUTHORITY = getPackageName() + ".provider.ZipFileContentProvider";
			final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
			// The provider is told the authority before the URI is handed to the view.
			ZipFileContentProvider.setAuthority(AUTHORITY);
			try {
				mVideoView.setVideoURI(Uri.parse(CONTENT_URI + path));
			
			} catch (Exception e) {
				e.printStackTrace();
				// A URI that cannot be set ends the app with a RuntimeException instead of
				// carrying on without video.
				throw new RuntimeException("Unable to locate Video File, aborting...");
			}
		}
		else if (3 == method)
		{
			// Strips the last extension, then everything up to the first underscore, to get a raw
			// resource name: vh_intro.mp4 becomes intro.
			String name = _file.replaceFirst("[.][^.]+$", "");
			int firstUnderscore = name.indexOf('_');
			if (firstUnderscore != -1)
			{
				name = name.substring(firstUnderscore + 1);
			}
			String path = "android.resource://" + getApplication().getPackageName() +  "/raw/" + name;
			Uri uri = Uri.parse(path);
			mVideoView.setVideoURI(uri);
		}
		
		// These three clips play in a band as wide as the display and 60% of its height, raised 22
		// pixels from the bottom, and they loop. On 1920 by 1080 the band is 1920 by 648.
		if (("comingnext_chapter2.mp4".equals(_file) == true) || 
				("comingnext_chapter3.mp4".equals(_file) == true) ||		
				("comingnext_chapter4.mp4".equals(_file) == true) )
		{
			FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(
	        		android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
	        		android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			lv.gravity = Gravity.CENTER;
			lv.setMargins(0, 0, 0, 22);
	        
        	float rap = 1.f;
        	
        	int displayW = this.getResources().getDisplayMetrics().widthPixels;
        	int displayH = this.getResources().getDisplayMetrics().heightPixels;
        	 
        	float ratio = (float)(1.7 * displayH / displayW);
	    	
    		lv.width = displayW;
    		lv.height = (int)(displayH * 0.6 / rap);
	        
			mVideoView.setLayoutParams(lv);
						
			// setZOrderMediaOverlay applies when the surface view is attached, so the view is
			// removed and added again to put the video surface above the GL surface.
			frameLayout.removeView(mVideoView);
			mVideoView.setZOrderMediaOverlay(true);
			frameLayout.addView(mVideoView);
			
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// A looping player does not fire onCompletion, so these clips end only through
					// stopMovie.
					mp.setLooping(true);
				}
			});
		}
		else if ("vh_video_end_trial.mp4".equals(_file) == true)
		{
			// The end-of-trial clip keeps the full-screen layout but is also moved above the GL
			// surface.
			frameLayout.removeView(mVideoView);
			mVideoView.setZOrderMediaOverlay(true);
			frameLayout.addView(mVideoView);
		}
		
			
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.requestFocus();
		mVideoView.start();
		
		
	}

	/**
	 * Prepares the VideoView once at engine init: no media controls, not on top of the window, and
	 * a completion listener that hides it and sets the view's flags the same way stopMovie does.
	 */
	private void initVideo()
	{
		// disable media controller (progress)
		mVideoView.setMediaController(null);
		mVideoView.setZOrderOnTop(false);
		
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
		    public void onCompletion(MediaPlayer mp)
		    {
		    	mVideoView.stopPlayback();
				mVideoView.clearFocus();
				mVideoView.setVisibility(View.INVISIBLE);
				// isMovieStop and onResume read these flags.
				mView.setPlayingVideo(false);
				mView.setVideoStoped(true);
		    }
		});		
	}
	// --------------------------------------------------------------------------
	// INITIALIZE THE ENGINE
	// --------------------------------------------------------------------------
	private void initEngine() 
	{
		Log.i("ACTIVITY", "ACTIVITY: INIT ENGINE");
        
        if (useVideo == true)
        {
        	initVideo();
        }
		// Native setup runs after the video setup and before installed is set, so lifecycle
		// callbacks do not reach the engine earlier.
		UAFJNILib.InitGlobal(this); 
        UAFJNILib.InitMobileSDK();

		
		// The path is only logged; nothing here creates it.
		String direxist = Environment.getExternalStorageDirectory() + "/Android/data/" + getApplication().getPackageName();
		Log.i("ACTIVITY", String.format("CREATE DIRECTORY TO: %s", direxist));
		
		Log.i("ACTIVITY", "ACTIVITY: CREATE ACTIVITY");
		installed = true;
		
         // Magnet cross-promotion starts only when the magnet.enable property is true.
         if(prop_magnet)
         {
             CrosspromoHandler.initMagnetCrosspromo(this);
         }
	}
	
	/**
	 * Fills every prop_ field from GameProperties; the getter used decides whether a value is read
	 * as a string, integer or boolean.
	 */
	private final void loadProperties() {
        gameProperties = new GameProperties(this);
        
        prop_app_name = gameProperties.getProperty("app_name");
        prop_days_until_prompt = gameProperties.getIntegerProperty("days_until_prompt");
        prop_launches_until_prompt = gameProperties.getIntegerProperty("launches_until_prompt");
        prop_Play_Licensing = gameProperties.getBooleanProperty("play_licensing.enable");
        prop_get_more_games = gameProperties.getBooleanProperty("get_more_games.enable");
        prop_AnalyticsEnabled = gameProperties.getBooleanProperty("analytics.enable");
        prop_AnalyticsId = gameProperties.getProperty("analytics.id");
        prop_software_notification_system = gameProperties.getBooleanProperty("software_notification_system.enable");
        prop_third_party_offerwall = gameProperties.getBooleanProperty("third_party_offerwall.enable");
        prop_facebook_post = gameProperties.getBooleanProperty("facebook_post.enable");
        prop_pushwoosh = gameProperties.getBooleanProperty("pushwoosh.enable");
        prop_magnet = gameProperties.getBooleanProperty("magnet.enable");
        prop_advertiser_ID = gameProperties.getProperty("advertiser_ID");
        prop_conversion_key = gameProperties.getProperty("conversion_key");
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// After an assert, errorMustExit is already true, so the first focus gain after the dialog
    	// closes, or any later one, ends the process.
    	if(hasFocus)
    	{
    		if(errorMustExit)
    		{
    			System.exit(0);
    		}
    	}
    	
        super.onWindowFocusChanged(hasFocus);
        // Check if in immersive mode (only handled on android 4.4 and later)
        if (hasFocus && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	handleImmersiveMode();
        }
        
        // The Moga controller follows window focus as well as onPause and onResume.
        if (support_moga_controller)
        {
	        if (hasFocus)
	        	mMogaController.onResume();
	        else
	        	mMogaController.onPause();
        }
        
        // After a permanent loss, music focus is requested again on any window focus change,
        // gained or lost.
        if(mCurrentFocus == AudioManager.AUDIOFOCUS_LOSS) 
        {
        	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	audioManager.requestAudioFocus(this, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
        }
        
        this.bFocus = hasFocus;
    }
    
    /**
     * In immersive mode (only handled on android 4.4 and later), you can hide all system bars and content features will respond on touch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImmersiveMode() {
        //System ui affects divers feature of the OS (notification bar, menu bar, gesture,...). With flags we can enable/disable some of them
		getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            /*
                             * following flag makes sure the notification bar or the menu bar will only be shown if you swipe to the bottom or the top.
                             * Otherwise it will not be shown
                             */                  
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
   }
        
	@Override
    protected void onPause() 
    {
    	Log.i("ACTIVITY", "ACTIVITY: PAUSE ACTIVITY");
    	

		// The Moga controller is paused before the framework's onPause.
		if (support_moga_controller)
		{
			mMogaController.onPause();
		}
        super.onPause();

        // Before initEngine finishes there is nothing to pause.
        if (installed == true)
        {
	        mView.onPause();
	    	// A playing video is suspended and its position kept for onResume.
	    	if (mVideoView.isPlaying())
	    	{
				videoPosition = mVideoView.getCurrentPosition();
				mVideoView.suspend();
	    	}
	        // Engine calls go through queueEvent so they run on the GL render thread rather than
	        // the UI thread.
	        mView.queueEvent(new Runnable() 
	        {
	            public void run() 
	            {
	                synchronized(this)
	                {
	                	UAFJNILib.pause();
	                }
	            }
	        }); // Pause the engine
        }
    }
    
    @Override
    protected void onResume() 
    {
    	Log.i("ACTIVITY", "ACTIVITY: RESUME ACTIVITY");
    	
    	 super.onResume();    	
    	 
         // Only after init are the view, the video and the engine resumed.
         if (installed == true)
         {
         	mView.onResume();
	    	// onPause suspended a playing video, so a movie that is not stopped is reopened at the
	    	// saved position.
	    	if (!mView.isVideoStoped())
	    	{
				mVideoView.resume();
				mVideoView.requestFocus();
				mVideoView.seekTo(videoPosition);
				mVideoView.start();
	    	}
			
	        mView.queueEvent(new Runnable() 
	        {
	        	public void run() 
	        	{
	        		synchronized(this)
	        		{
	        			UAFJNILib.resume();
	        		}
	        	} 
	        }); // Resume the engine
         }

         // force refresh on resume to rebuild mInputDeviceStates
         BluetooothReceiver.mCheckBtdeviceConnected = 150;
         
         // Snapshot of connection state, product version and four axes, so queries right after
         // resuming see current values instead of those from before the pause.
         if (support_moga_controller)
         {
	         mMogaController.onResume();
	         
	         mMogaPlayer.mConnection = mMogaController.getState(StateEvent.STATE_CONNECTION);
	         mMogaPlayer.mControllerVersion = mMogaController.getState(StateEvent.STATE_CURRENT_PRODUCT_VERSION);      
	         mMogaPlayer.mAxisX = mMogaController.getAxisValue(MotionEvent.AXIS_X);
	         mMogaPlayer.mAxisY = mMogaController.getAxisValue(MotionEvent.AXIS_Y);
	         mMogaPlayer.mAxisZ = mMogaController.getAxisValue(MotionEvent.AXIS_Z);
	         mMogaPlayer.mAxisRZ = mMogaController.getAxisValue(MotionEvent.AXIS_RZ);
         }
         
         if (support_gamepad_controller && m_bluetooothReceiver != null)
         {
        	 // registered in onCreate or the last resume: dropped first so each filter is held once
        	 this.unregisterReceiver(m_bluetooothReceiver);
        	 this.registerReceiver(m_bluetooothReceiver, filter1);
        	 this.registerReceiver(m_bluetooothReceiver, filter2);
        }
         
         // A session is measured on every resume while tracking is enabled.
         if (support_mobileAppTracker)
         {
        	 mobileAppTracker.setReferralSources(this); 
        	 mobileAppTracker.measureSession();
         }
         
         // Music focus is requested on each resume; later changes come back through
         // onAudioFocusChange.
         AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         audioManager.requestAudioFocus(this, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The diff is only logged; what matters is restarting the gamepad rescan countdown, since
        // configuration changes include keyboard and navigation changes.
        super.onConfigurationChanged(newConfig);
           
        Log.i("ACTIVITY: mPrevConfig", mPrevConfig.toString());
        Log.i("      ==> newConfig", newConfig.toString());
        
        int diff = newConfig.compareTo( mPrevConfig );
        
        Log.i("ACTIVITY", String.format("diff %x %d", diff, diff));

        mPrevConfig = newConfig;
        BluetooothReceiver.mCheckBtdeviceConnected = 150;
    }
    
    
    @Override
    protected void onDestroy() 
    {
    	// Moga, downloads, the render timer and the Bluetooth receiver are released before
    	// super.onDestroy; the engine shutdown is queued to the render thread after it.
    	Log.i("ACTIVITY", "ACTIVITY: DESTROY ACTIVITY " + isFinishing());
    	
        if (support_moga_controller)
        {
	    	mMogaController.exit();
        }
    	if (downloadLauncher != null)
    		downloadLauncher.cancelAll();
    	if (fixedRateTimer != null)
    		fixedRateTimer.cancel();
    	if (support_gamepad_controller && m_bluetooothReceiver != null)
    		this.unregisterReceiver(m_bluetooothReceiver);
    	
		super.onDestroy();
		
    	if (installed == true)
    	{
    		mView.onDestroy();
			mView.queueEvent(new Runnable() 
			{
                public void run() 
                {
                    synchronized(this)
                    {
                    	UAFJNILib.exitsystem();
                    	System.gc(); // force gc() to clean up resources
                    }
                }
            }); // Shut down the engine
    	}

    	finish();
    }
    
    @Override
    protected void onStart() 
    {
     	// The view is told about the start before the framework's onStart.
     	Log.i("ACTIVITY", "START ACTIVITY");
     	
     	if (installed == true)
     	{
     		mView.onStart();
     	}
    	
    	super.onStart(); 
     }
    
    @Override
    protected void onStop() 
    {
    	// Pending downloads are stopped, and a video still playing is stopped outright rather than
    	// suspended.
    	Log.i("ACTIVITY", "ACTIVITY: STOP ACTIVITY (is finishing = "+isFinishing()+")");
  
    	if (downloadLauncher != null)
    		downloadLauncher.stopDownload();
    	
     	if (installed == true)
     	{
     		mView.onStop();
     		
	    	if (mVideoView.isPlaying())
	    	{
				mVideoView.stopPlayback();
				mVideoView.clearFocus();
	    	}
     	}
     	
    	super.onStop();
    }
    
    @Override
    protected void onRestart() 
    {
     	Log.i("ACTIVITY", "RESTART ACTIVITY");
     	
     	// The view is told about the restart before the framework's onRestart.
     	if (installed == true)
     	{
     		mView.onRestart();
     	}
    	
    	super.onRestart();
    }    

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
        Log.d("ACTIVITY", "ACTIVITY: onActivityResult called");
        
        // Results reach the engine only after init.
        if (installed == true)
        {
	        UAFJNILib.onActivityResult(requestCode, resultCode, data); 
        }
    }
    
    
    /**
     * Returns 0 when storage is mounted but _size does not fit, 1 when it fits, and 2 when the
     * card is not mounted; the free-space test is skipped when unmounted.
     */
    public int checkSpaceDisk(int _size)
    {
    	int storage_errcode = 0; //SAMBS_NONE;
    	boolean statusSDCARD = PackInstaller.s_checkSdCardState();
    	
    	if(statusSDCARD == true)
    	{
    		if(PackInstaller.isSpaceAvailableBytes(_size) == true)
    			storage_errcode = 1; //SAMBS_AVAILABLE
    	}
    	else
    	{
    		storage_errcode = 2; //SAMBS_UNMOUNTED;
    	}
    	
    	return storage_errcode;
    }

	//--------------------------------------------------------------------------
	// Open the specified URL (in java String)
    //--------------------------------------------------------------------------
    public int openURL(String _name) 
    {
    	// If no app handles the URI, startActivity throws, so a return of 1 means the intent was
    	// sent.
    	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_name));
    	startActivity(myIntent);
        return 1;
    }
    // --------------------------------------------------------------------------
    // called by JNI : playMovie callback
    // --------------------------------------------------------------------------
    public int playMovie(final String _name) 
    {
    	// An empty name returns 0 and changes nothing. Otherwise the view flags are set on the
    	// calling thread before the UI thread starts the clip, so isMovieStop reports 0 straight
    	// away.
    	int ret = 0;
    	
    	if(!_name.isEmpty())
    	{
	        mView.setPlayingVideo(true);
			mView.setVideoStoped(false);	
			
	    	runOnUiThread(new Runnable() 
	    	{
	    		public final void run()
	    		{
	    			launchVideo(_name);
	    			Log.i("ACTIVITY", String.format("playMovie: %S", _name));
	    		}
	        });
	    	
			ret = 1;
	    }
    	
    	return ret;
    }
    
    public int stopMovie() 
    {
    	// Returns 1 at once; the stop and the flag changes happen later on the UI thread, so
    	// isMovieStop can briefly still return 0.
    	runOnUiThread(new Runnable() 
    	{
    		public final void run()
    		{
    			mVideoView.stopPlayback();
    			mVideoView.clearFocus();
    			mVideoView.setVisibility(View.INVISIBLE);
    			mView.setPlayingVideo(false);
    			mView.setVideoStoped(true);
    			
    			Log.i("ACTIVITY", "Stop Movie: ");
    		}
        });
    	
		return 1;
    }   
    
    public int isMovieStop() 
    {
    	// 1 once a movie has ended or been stopped, 0 while one is set to play.
    	return (mView.isVideoStoped() == true) ? 1 : 0;
    }
    
    // --------------------------------------------------------------------------
    // returns 1 for wifi, 2 for mobile, 0 when not connected
    // --------------------------------------------------------------------------
    public int getConnectionType()
    {
    	int ret = 0;
    	
		// Wi-Fi wins when both are connected; a null NetworkInfo counts as not connected.
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	
    	if (mWifi == null || !mWifi.isConnected())
    	{
			NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobile != null && mMobile.isConnected())
	    	{
	    		ret = 2;
	    	}
    	}
    	else
    	{
    		ret = 1;
    	}
    	
    	return ret;
    }
    
    public int callbackAssertMessage(final String _title, final String _message)
    {
    	// Stored in static fields so the UI-thread dialog in invokeAssert can read them.
    	assertTitle = _title;
		assertMessage = _message;
    	
    	invokeAssert();
    	
    	return 1;
    }
    

    
    /**
     * Shows the assert message on the UI thread and, without waiting for the dialog, marks the
     * process for exit and sets stopJNI, which halts the timer's rendering and pad polling. The
     * title goes only to the log; the dialog shows just the message. Closing the dialog by its
     * button or by cancelling also sets errorMustExit, and the next window focus gain ends the
     * process.
     */
    public int invokeAssert()
    {			
    	
		try
		{
			runOnUiThread(new Runnable() 
	    	{
	    		public final void run()
	    		{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
	    			builder.setMessage(assertMessage)
	    					.setCancelable(true)
	    			       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			        	  errorMustExit = true;
	    			           }
	    			       });
	    			
	    			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    			{
	    				  public void onCancel(DialogInterface dialog) {
	    					  errorMustExit = true;
	    					  }
	    			});
	    			
	    			// create alert dialog
	    			AlertDialog alert = builder.create();
	    		
	    			alert.show();
	    			
	    		 }
	        });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	     
		// %S prints the title in upper case.
		Log.i("UAF_JAVA", String.format("ASSERT: %S: %s", assertTitle, assertMessage));
		
		errorMustExit = true;
		
		GL2JNIView.stopJNI = true;
				
    	return 1;
    }
	
	private void showMessage(String message) {
        // A long toast; it needs a thread with a Looper, such as the UI thread.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when there is no launcher; otherwise whatever the launcher reports for the id.
     */
    public boolean dlc_createDownloadContent(int download_id){
    	boolean dlc_created = false;
    	if (downloadLauncher != null) {
    		dlc_created = downloadLauncher.createDownloadContent(download_id);
    	}
    	return dlc_created;
    }
    
    public void dlc_addDownloadContent(int download_id, String dwnldurl, String filename, String filemd5, int filesize){
    	if (downloadLauncher != null) {
    		downloadLauncher.addDownloadContent(download_id, dwnldurl, filename, filemd5, filesize);
    	}
    }
    
    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which is taken
     * as not installed.
     */
    private boolean FbAppInstalled() {
	  boolean app_installed = false;
	  try {
		  PackageManager pm = getPackageManager();
		  pm.getApplicationInfo("com.facebook.katana", 0);
	      app_installed = true;
	  }
	  catch (PackageManager.NameNotFoundException e) {
	    app_installed = false;
	  }
	  return app_installed;
	}
    
    /**
     * AppRater runs on the UI thread with this activity and the app name from the properties.
     */
    public void ShowRateDialog(){
    	final Activity activity = this;
   	    runOnUiThread(new Runnable() 
   	    {
		    public final void run()
		    {
	    	    AppRater.app_launched(activity, prop_app_name);
		    }
	    });
    }

    /**
     * Returns a random UUID created on first use and stored in private shared preferences, so the
     * same value comes back across launches until app data is cleared; later calls in the process
     * use the static cache.
     */
    public String GetMacAddress()
    {
    	  if (uniqueID == null) {
    	        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(
    	                PREF_UNIQUE_ID, MODE_PRIVATE);
    	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
    	        if (uniqueID == null) {
    	            uniqueID = UUID.randomUUID().toString();
    	            SharedPreferences.Editor editor = sharedPrefs.edit();
    	            editor.putString(PREF_UNIQUE_ID, uniqueID);
    	            editor.commit();
    	        }
    	    }
    	    return uniqueID;
    }
    
    
    /**
     * Only the check-only flag reaches the launcher.
     */
    public void dlc_startDownloadContent(int download_id, boolean _checkonly){
    	if (downloadLauncher != null) {
    		downloadLauncher.startDownloadContent(_checkonly);
    	}
    }
    
    /**
     * Delegates to GameInstaller with the size in megabytes.
     */
    public boolean dlc_isSpaceAvailable(final int megaBytes){
    	return GameInstaller.isSpaceAvailable(megaBytes);
    }
    
    /**
     * Each Magnet method does nothing until CrosspromoHandler.instance is set.
     */
    public void Magnet_showWebNewsDialog()
    {
        Log.i("GameActivity", "Magnet_showWebNewsDialog()");
        if(CrosspromoHandler.instance != null)
            CrosspromoHandler.instance.showWebNewsDlg();
    }
    public void Magnet_showUrgentNewsDialog()
    {
        if(CrosspromoHandler.instance != null)
            CrosspromoHandler.instance.showUrgentNewsDlg();
    }
    /**
     * The badge calls go through CrossPromotionWrapper but are guarded by the same handler
     * instance.
     */
    public void Magnet_showInfoBadge()
    {
        if(CrosspromoHandler.instance != null)
            CrossPromotionWrapper.showInfoBadge();
    }
    
    public void Magnet_hideInfoBadge()
    {
        if(CrosspromoHandler.instance != null)
            CrossPromotionWrapper.hideInfoBadge();
    }
    
    
    /**
     * Back is always consumed, on both down and up, so the system never sees it; the engine is
     * told only on up, which gives one callback per press. Other keys go to the Bluetooth device
     * state when the device is known, and anything it does not handle goes to the framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean retValue = false;
    
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
    	{
    		if (event.getAction() == KeyEvent.ACTION_UP)
    		{
		        mView.queueEvent(new Runnable()
		        {
		            public void run() 
		            {
		                synchronized(this)
		                {
		                	UAFJNILib.setDeviceBackPressed();
		                }
		            } 
		        });
    		}
    		retValue = true;
    	}
    	else 
    	{
    		InputDeviceState state = getInputDeviceState(event);
    		
	        if (state != null) 
	        {
        		// A key from a known pad makes that pad, not the Moga, the active source for key
        		// and axis queries.
        		if (support_moga_controller)
        			mMogaPlayer.mIsTheActiveController = false;
        		
	            switch (event.getAction()) {
	                case KeyEvent.ACTION_DOWN:
	                    if (state.onKeyDown(event)) {
	                        retValue = true;
	                    }
	                    break;
	                case KeyEvent.ACTION_UP:
	                    if (state.onKeyUp(event)) {
	                        retValue = true;
	                    }
	                    break;
	            }
	        }
	        if (retValue == false)
	        {
	        	retValue = super.dispatchKeyEvent(event);
	        }
    	}
    	
    	return retValue;
    	
    }
    
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
    	// Joystick moves from a known device update its state and clear the Moga active flag; the
    	// event is always passed on.
    	if (InputDeviceState.isJoystickAxis( ev.getSource()) && (ev.getAction() == MotionEvent.ACTION_MOVE) ) 
        {
            InputDeviceState state = getInputDeviceState(ev);
            if (state != null) 
            {
                if (state.onJoystickMotion(ev) == true ) 
                {
                	if (support_moga_controller)
                		mMogaPlayer.mIsTheActiveController = false;
                }
            }
            // Do not eat the ACTION_MOVE event, we need it in other components
        }
    	return super.dispatchGenericMotionEvent(ev);
    }
    
    /**
     * Looks the state up by device id and returns it even when not checked, but only a checked
     * device becomes InputDeviceState.mLastId.
     */
    private InputDeviceState getInputDeviceState(InputEvent event) 
    {
        int deviceId = event.getDeviceId();
	    InputDeviceState state = BluetooothReceiver.mInputDeviceStates.get(deviceId);
	    if ((state != null) && (state.mIsChecked == true)) {
	    	InputDeviceState.mLastId = deviceId;
        }
        return state;
    }
    
    /**
     * Uses the connection state last stored in mMogaPlayer, not a fresh query.
     */
    public boolean isMogaControllerConnected()
    {
    	boolean isConnected = false;

    	if ((support_moga_controller == true) && (mMogaController != null))
    		isConnected = mMogaPlayer.mConnection == StateEvent.ACTION_CONNECTED;
    	
    	return isConnected;
    }
    
    public boolean isMogaControllerActive()
    {
    	return isMogaControllerConnected() ? mMogaPlayer.mIsTheActiveController : false;
    }
    
    
    /**
     * True whenever the Moga is connected; otherwise true only if BluetooothReceiver tracks at
     * least one input device.
     */
    public boolean isGamePadConnected()
    {
    	// check the effective return value on sony TV
    	boolean device_connected = false;
		   
    	device_connected = true;

    	if (!isMogaControllerConnected())
        {
        	if ( BluetooothReceiver.mInputDeviceStates.size() > 0 )
        		device_connected = true;
        	else 
        		device_connected = false;
		}
    	
    	return device_connected;
    	
	}

    /**
     * The Moga answers first when active, and a key found in its list decides the result, false
     * for a key that is up. If the key is not listed there, the Bluetooth pad mapped to _pad is
     * asked. A mapped index past the end of the device list, an unchecked device or an unknown key
     * all give false.
     */
    public boolean isGamePadKeyPressed(int _pad, int _button)
    {
    	boolean pressed = false;
    	
    	if (true == isMogaControllerActive())
		{
			for(int idx = 0; idx < mMogaPlayer.mKeys.size(); idx++)
			{
				if(mMogaPlayer.mKeys.keyAt(idx) == _button)
				{
				    pressed = (mMogaPlayer.mKeys.valueAt(idx) == KeyEvent.ACTION_DOWN) ? true : false;
				    return pressed;
				}
			}
		}
    	
        // getGameControllerIdx turns the engine pad number into a position in mInputDeviceStates,
        // and keyAt turns that position into a device id.
        int current_pad = BluetooothReceiver.getGameControllerIdx(IsAmazonStreamingBox, _pad);
        
        if ( current_pad < BluetooothReceiver.mInputDeviceStates.size())
        {
                int device_key = BluetooothReceiver.mInputDeviceStates.keyAt(current_pad);
                
                InputDeviceState state = BluetooothReceiver.mInputDeviceStates.get(device_key);
                
                if ((state != null) && (state.mIsChecked == true))
                {
                	for(int idx = 0; idx < state.getKeyCount(); idx++)
        			{
        				if(state.getKeyCode(idx) == _button)
        				{
        					return state.isKeyPressed(idx);
        				}
        			}
                }
        }
        
        return pressed;
    	
    }

    /**
     * Writes its result to the engine instead of returning it. The pad starts at 0,0; the Moga may
     * overwrite that, then a checked Bluetooth pad with its d-pad pressed overwrites it again, so
     * the last writer wins.
     */
    public void getGamePadAxisValues(int _pad, int _axisNum) 
    {
    	UAFJNILib.nativeSetPadAxisValues(_pad, 0.f, 0.f);
    	
    	if (true == isMogaControllerActive())
    	{
    		// a current product version of 1 reports the axis values directly
    		if(mMogaController.getState(StateEvent.STATE_CURRENT_PRODUCT_VERSION) == 1)
    			UAFJNILib.nativeSetPadAxisValues(_pad, mMogaPlayer.mAxisX, mMogaPlayer.mAxisY);
    		else if(mMogaPlayer.isDPadPressed() == true)
    			UAFJNILib.nativeSetPadAxisValues(_pad, mMogaPlayer.mAxisX, mMogaPlayer.mAxisY);
    	}
    	
        int current_pad = BluetooothReceiver.getGameControllerIdx(IsAmazonStreamingBox, _pad);
        
        if ( current_pad < BluetooothReceiver.mInputDeviceStates.size())
        {
                int device_key = BluetooothReceiver.mInputDeviceStates.keyAt(current_pad);
                InputDeviceState state = BluetooothReceiver.mInputDeviceStates.get(device_key);
                
                if ((state != null) && (state.mIsChecked == true))
                {
                	// The stored axis values 0 and 1 from the last event are sent only while the
                	// d-pad is pressed.
                	if(state.isDpadPressed())
                		UAFJNILib.nativeSetPadAxisValues(_pad, state.mLastEvtAxisValues[0], state.mLastEvtAxisValues[1]);
                }
        }        
    }    
    
    public static void setResourcesInAsset(boolean p_isAsset)
    {
	}
    
    /**
     * A dismissible dialog with title and message, posted to the UI thread so any thread can call
     * it; unlike the assert dialog, closing it has no further effect.
     */
    public void displayWarningDialog(String _str_title, String _str_msg)
    {
    	final String title_str = _str_title;
    	final String message_str = _str_msg;
    	
    	runOnUiThread(new Runnable() {
    		public final void run()
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
       			builder.setTitle(title_str)
       				.setMessage(message_str)
       				.setCancelable(true)
       			   .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
       			       public void onClick(DialogInterface dialog, int id) {
       			    	   dialog.cancel();
       			       }
       			   });
       			
       			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
   				  public void onCancel(DialogInterface dialog) {
   					}
   			   });
       			
       			AlertDialog alert = builder.create();
    			alert.show();
    		 }
    	});
    	
    }

    /**
     * Posts finish to the UI thread, so the call works from threads other than the UI thread.
     */
    public void exitTheGame(){
    	
    	runOnUiThread(new Runnable() 
    	{
    		public final void run()
    		{
    			finish();
    		}
    	});
    }
    
    /**
     * Only records the change; onWindowFocusChanged acts on a permanent loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        mCurrentFocus = focusChange;
    }

    /**
     * Stored in the same preferences file as the push notification flag; defaults to 0.
     */
    public int getiSaveForGameHeadPhones() {
    	SharedPreferences pref = getSharedPreferences("com.calranor.ValiantUAF", MODE_PRIVATE);
    	
    	int ret = pref.getInt("GameHeadPhones", 0);
    	
    	return ret;
    }
    
    /**
     * True until stopLaunchAppRating stores dontshowagain in the apprater preferences.
     */
    public boolean canLaunchAppRating()
    {
    	SharedPreferences pref = getSharedPreferences("apprater", MODE_PRIVATE);
    	boolean canRate = !pref.getBoolean("dontshowagain", false);
        return canRate;
    }
    
    /**
     * commit writes to disk before returning.
     */
    public void stopLaunchAppRating()
    {
    	SharedPreferences pref = getSharedPreferences("apprater", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("dontshowagain", true); 
        editor.commit(); 
        
    }
    
    /**
     * False until stopPushNotification has run once.
     */
    public boolean isPushNotificationDone()
    {
    	SharedPreferences pref = getSharedPreferences("com.calranor.ValiantUAF", MODE_PRIVATE);
    	return pref.getBoolean("isPushNotif", false);
    }
    
    public void stopPushNotification()
    {
    	SharedPreferences pref = getSharedPreferences("com.calranor.ValiantUAF", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("isPushNotif", true); 
        editor.commit();   
    }
    
    /**
     * Overwrites the value that getiSaveForGameHeadPhones reads; commit writes it to disk before
     * returning.
     */
    public void setiSaveForGameHeadPhones(int iValue) {
    	
    	SharedPreferences pref = getSharedPreferences("com.calranor.ValiantUAF", MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = pref.edit();
    	
    	editor.putInt("GameHeadPhones", iValue); 
        editor.commit();   
    }
    
}
