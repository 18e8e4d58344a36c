package com.calranor.uaf.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.calranor.adventure.valiant_hearts_trial.R;
import com.calranor.uaf.Consts;

/**
 * Checks the Google Play license before the game is started and exposes the
 * APK expansion file information returned by the licensing policy.
 */
public class PlayLicensingActivity extends Activity {
	
	/**
	 * Finishes with ACTIVITY_START_CODE when the license is allowed, or with ACTIVITY_EXIT_CODE
	 * when the user quits from the dialog.
	 */
	public static final String ACTIVITY_INTENT_NAME	= "requestCode";

	public static final int ACTIVITY_REQUEST_CODE = 0;
	public static final int ACTIVITY_REQUEST_NULL_CODE = 1;

	public static final int ACTIVITY_START_CODE = 10;
	public static final int ACTIVITY_EXIT_CODE = 11;
	
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private Handler mHandler;
    private LicenseChecker mChecker;
    /**
     * This is static so the expansion getters work after this activity has finished. It is null
     * until onCreate has run, and the getters then throw NullPointerException.
     */
    private static GameLicensingPolicy msPolicy;
    
    /**
     * Salt used by the AESObfuscator to obfuscate the cached license data.
     */
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    protected String class_tag = "PlayLicensingActivity";
        
 
	/**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.playlicensin);

        mHandler = new Handler();

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        // Library calls this when it's done.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Construct the LicenseChecker with a policy.
        msPolicy = new GameLicensingPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId));

        // This only constructs the checker; the license query starts in doCheck.
        mChecker = new LicenseChecker(this, msPolicy, Consts.PLAY_LICENSING_KEY);
        
        doCheck();
    }

    private void doCheck() {
        // The retry button calls this again with the same callback, so allow or dontAllow can fire
        // once per attempt.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    protected Dialog onCreateDialog(int id) {
        // Id 1 builds the retry dialog and any other id builds the buy dialog, matching the
        // mapping in displayDialog.
        final boolean bRetry = id == 1;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setPositiveButton(bRetry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
                    boolean mRetry = bRetry;

                    public void onClick(DialogInterface dialog, int which) {
                        if ( mRetry ) {
                            doCheck();
                        } else {
                            // Buying opens the store page for this package and leaves this
                            // activity open, so the result is set only by a later allowed check or
                            // by quitting.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(marketIntent);
                        }
                        
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(ACTIVITY_EXIT_CODE);
                        finish();
                    }
                })
                .create();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Releases the checker's connection to the licensing service when the activity goes away.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    	public void allow(int policyReason) {
            // A callback can arrive after the activity started finishing, and it is ignored then.
            if (!isFinishing()) {
                // Should allow user access.
              displayResult(getString(R.string.allow));
              
              startGame();
            }
        }

		protected void startGame()
        {
        	Handler handler = new Handler();
        	// The result and finish are posted rather than called inside the callback itself.
        	handler.post(new Runnable() {
        	    public void run() {
        	    	setResult(ACTIVITY_START_CODE);
        	          finish();
        	    }
        	});
        }

        public void dontAllow(int policyReason) {
            if (!isFinishing()) {
                displayResult(getString(R.string.dont_allow));
                // Should not allow access. The user is shown a dialog that
                // takes them to Market. If the reason for the lack of license
                // is that the service is unavailable or there is another
                // problem, a retry button and a different message are shown.
                displayDialog(policyReason == Policy.RETRY);
            }
        }

        public void applicationError(int errorCode) {
            if (!isFinishing()) {
                // This is a polite way of saying the developer made a mistake
                // while setting up or calling the license checker library.
                // Please examine the error code and fix the error.
            	String result = String.format(getString(R.string.application_error), errorCode);
                displayResult(result);
                // An application error shows the buy dialog, not the retry dialog.
                displayDialog(false);
            }
        }
    }
    
    /**
     * Logs the license check result.
     */
    private void displayResult(final String result) {
        // mHandler was created in onCreate, so posted work runs on the main thread.
        mHandler.post(new Runnable() {
            public void run() {
            	Log.e(class_tag, result);
              
            }
        });
    }
    
    /**
     * Shows a dialog that informs the user and gives them various options.
     * 
     * @param showRetry true if the dialog should show a retry button for failed 
     *      checks.
     */
    private void displayDialog(final boolean showRetry) {
        mHandler.post(new Runnable() {
            public void run() {
                // showDialog must run on the main thread, which this post through mHandler
                // provides.
                showDialog(showRetry ? 1 : 0);
            }
        });
    }
    
    //gestion de l'expension file pour les donnée du jeu

    public static final String getAPKMainExpansionURL()
    {
    	// Index 0 selects the main expansion file and index 1 the patch file in every getter
    	// below.
    	return msPolicy.getExpansionURL(0);
    }
    
    public static final String getAPKMainExpansionFileName()
    {
    	return msPolicy.getExpansionFileName(0);
    }

    public static final long getAPKMainExpansionFileSize()
    {
    	return msPolicy.getExpansionFileSize(0);
    }
    
    public static final String getAPKPatchExpansionURL()
    {
    	return msPolicy.getExpansionURL(1);
    }
    
    public static final String getAPKPatchExpansionFileName()
    {
    	return msPolicy.getExpansionFileName(1);
    }

    public static final long getAPKPatchExpansionFileSize()
    {
    	return msPolicy.getExpansionFileSize(1);
    }    
}
