/*
 * Runs the startup flow that makes sure the game's main data package is present before
 * GameActivity opens. onCreate reads settings through GameProperties, then either starts a
 * licensing activity, whose result may replace the package URL and file name, or goes straight to
 * installPackage. installPackage registers one package with a GameInstaller. launchGameInstaller
 * then opens the game at once, starts the download on Wi-Fi, or asks the user first. GameInstaller
 * reports back through the listener methods below, which update the progress views or show error
 * dialogs. bErrorOccured, set by those dialogs and read by onPause and launchNextActivity, stops
 * the game from opening after an error.
 */
package com.calranor.uaf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.adventure.valiant_hearts_trial.R;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.install.GameInstallerProgressListener;
import com.calranor.uaf.install.GamePackage;
import com.calranor.uaf.licensing.GameLicensingPolicy;
import com.calranor.uaf.licensing.PlayLicensingActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InstallActivity extends Activity implements GameInstallerProgressListener
{
    private static final String mTag = "InstallActivity";
    private static final boolean launchUnpacker = true;

    protected boolean bErrorOccured = false;

    private GameInstaller gameInstaller = null;
    /**
     * Static so that the static getVersionCode can reach a PackageManager; onCreate sets it before
     * loadProperties, which depends on it.
     */
    private static Activity activity_instance = null;

    private String propMainPackageName;
    private String propMainPackageURL;
    /**
     * Static so that other classes can read the chosen file name through getMainPackageFile
     * without holding this activity.
     */
    private static String propMainPackageFile;
    private String propMainPackageMd5;
    private int propMainPackageSize;
    private boolean prop_isAmazonVersion = false;
    private boolean prop_Play_Licensing;
    private boolean prop_show_dbg_info = false;

    // progress indicator
    protected TextView txtProgress;
    protected TextView txtpourcentage;
    protected ProgressBar progressBar;
    private int packageSize;
    private GameProperties gameProperties;

    /**
     * True once execute has been called on the current GameInstaller; launchGameInstaller checks
     * it so the same installer is never started twice.
     */
    private boolean bInstallerRunning;
    /**
     * Copied from bInstallerRunning in onPause so that onRestart knows whether to start a new
     * download after the cancel done there.
     */
    private boolean bInstallerWasRunning = false;
    private boolean activity_has_been_stopped = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(mTag, "onCreate");
        super.onCreate(savedInstanceState);
        // load properties of downloadManager
        activity_instance = this;
        loadProperties();
        GameInstaller.setManifestPackageName(getPackageName());
        
        setVisible(true);
        
        // if Play Licensing
        if(prop_isAmazonVersion == false && prop_Play_Licensing) {
        	loadPlayLicensingKey();
        	int requestCode = 1;
        	// The branch is only entered when prop_Play_Licensing is true, so requestCode ends up
        	// 0 here.
        	if(prop_Play_Licensing) requestCode = 0;
	    	// launch Play Licensing
			Intent intent = new Intent(this, PlayLicensingActivity.class);
			intent.putExtra("requestCode", requestCode);
			startActivityForResult(intent, requestCode);
        } else {
            installPackage();
        }
    }

    @Override
    protected void onStart()
    {
        Log.i(mTag, " onStart() " + bInstallerWasRunning);
        super.onStart();
    }
    
    @Override
    protected void onRestart()
    {
    	Log.i(mTag, " onRestart() " + bInstallerWasRunning);
        super.onRestart();
        // installPackage builds a new GameInstaller instead of reusing the one onPause cancelled.
        if(bInstallerWasRunning) installPackage();
    }
    
    @Override
    protected void onPause()
    {
    	Log.i(mTag, "onPause() " + bInstallerRunning);
    	
    	// This flag is never cleared. After the first pause, onPackageError() only logs and never
    	// shows its dialog for the rest of this instance. The installer is then not cancelled, so the
    	// failed run still ends in onInstallFinished(), which shows the same DOWNLOAD_ERROR dialog.
    	activity_has_been_stopped = true;
        // quit downloader
        try {
            if(gameInstaller != null) {
            	bInstallerWasRunning = bInstallerRunning;
            	gameInstaller.cancel(true);
           		// An installer that exists but was never executed (for example, while the download
           		// prompt is open) makes the activity finish on pause instead of waiting to resume.
           		if(!bInstallerRunning) finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An error dialog that was already acknowledged leaves nothing to come back to, so the
        // activity closes.
        if(bErrorOccured) finish();
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	Log.i(mTag, "onResume()");
        super.onResume();
    }
    
    @Override
    protected void onStop()
    {
    	Log.i(mTag, "onStop()");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(mTag, "DESTROY ACTIVITY " + isFinishing());
        // quit downloader
        try {
            // Stops any download that is still running so that it cannot call back into a
            // destroyed activity.
            if(gameInstaller != null) gameInstaller.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void loadPlayLicensingKey() {
		byte[] xorOperands = { 0, 0, 0, 0, 0 }; // placeholder key
    	int curOperand = 0;
	    AssetManager am = getResources().getAssets();
	    try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// If the asset is missing, open throws IOException, the catch logs it, and
	    	// Consts.PLAY_LICENSING_KEY keeps its previous value.
	    	InputStream is = am.open("vhgooglkey.bin");
	    	if(is != null) {
	    		byte[] buffer = new byte[1024];
				// Copies the whole stream in 1024-byte chunks, because a single read may return
				// fewer bytes than the asset holds.
				while(true) {
					int read = is.read(buffer);
					if(read == -1) break;
					bos.write(buffer, 0, read);
				}
				is.close();
				byte[] bytesKey = bos.toByteArray();
				// xorCipher
				for(int i=0; i<bytesKey.length; i++) {
					byte prev = bytesKey[i];
					bytesKey[i] = (byte) (prev ^ xorOperands[curOperand]);
					// Walks the operand array cyclically: with 5 operands, byte 0 uses operand 0,
					// byte 5 uses operand 0 again, and so on.
					curOperand = (curOperand + 1) % xorOperands.length;
				}
				// Decodes the bytes with the platform default charset.
				Consts.PLAY_LICENSING_KEY = new String(bytesKey);
	    	}
	    } catch (IOException e) {
	    	Log.e(mTag, "Google Play Licensing Key not found");
	    }
	}
	    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(mTag, "onActivityResult = " + resultCode);
        // Only results 10 and 11 are handled; any other result code leaves the activity open with
        // nothing started.
        if(resultCode == 10) {
	    	// override lock application
			WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
			// Keeps the screen on and turns it on, so a long download is not cut off by the device
			// locking.
			attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			attributes.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			this.getWindow().setAttributes(attributes);
	        
	        // Make sure the application package can be resolved
	        PackageManager packMgr = this.getApplication().getPackageManager();
	
	        try
	        {
	            packMgr.getApplicationInfo(this.getApplication().getPackageName(), 0);
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
	            e.printStackTrace();
	            // Without a resolvable own package there is nothing to install from, so startup
	            // aborts with an exception.
	            throw new RuntimeException("Unable to locate assets, aborting...");
	        }
		    
	        if (prop_Play_Licensing) {
	            // check Google Play Data
	        	String gMainPackageURL = PlayLicensingActivity.getAPKMainExpansionURL();
	        	String gMainPackageFile = PlayLicensingActivity.getAPKMainExpansionFileName();
	        	int gMainPackageSize =  (int)PlayLicensingActivity.getAPKMainExpansionFileSize();
	        	
	        	String gPatchPackageURL = PlayLicensingActivity.getAPKPatchExpansionURL();
	        	String gPatchPackageFile = PlayLicensingActivity.getAPKPatchExpansionFileName();
	        	int gPatchPackageSize =  (int)PlayLicensingActivity.getAPKPatchExpansionFileSize();
	        	
	        	Log.i(mTag, "gMainPackageURL = " + gMainPackageURL);
	        	Log.i(mTag, "gMainPackageFile = " + gMainPackageFile);
	        	Log.i(mTag, "gMainPackageSize = " + gMainPackageSize);
	        	Log.i(mTag, "gPatchPackageURL = " + gPatchPackageURL);
	        	Log.i(mTag, "gPatchPackageFile = " + gPatchPackageFile);
	        	Log.i(mTag, "gPatchPackageSize = " + gPatchPackageSize);
	        	{
		        	PackageManager pm = getPackageManager();
		        	PackageInfo packInfo = null;
		        	// Content provider authority built from this app's package name; its manifest
		        	// meta-data can carry the main file name and version.
		        	String AUTHORITY = getPackageName() + ".provider.ZipFileContentProvider";
	
		            try
		            {
		                packInfo = pm.getPackageInfo(getPackageName(), 0);
		            }
		            catch (PackageManager.NameNotFoundException e)
		            {
		                e.printStackTrace();
		            }
	
	
		            ProviderInfo pi = pm.resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
		            
		            if(gMainPackageURL != null && gMainPackageSize > 0) {
		            	// The URL reported by the licensing activity is used only when its size
		            	// equals package.ww1.filesize. For example, a local size of 1000 and a
		            	// reported size of 1200 keep the local URL and file name and only log the
		            	// mismatch.
		            	if(propMainPackageSize == gMainPackageSize) {
		            		// GoogleFile Installed =  Use Newest file
		            		propMainPackageURL = gMainPackageURL;
		            		if(pi.metaData != null) {
				            	int appVersionCode = packInfo.versionCode;
	                // The version and the name read here are only logged; the file name actually
	                // used comes from the licensing activity below.
	                int mainFileVersion = pi.metaData.getInt("mainVersion", appVersionCode);
	                Log.i(mTag, "pi.metaData = " + pi.metaData.toString());
	                Log.i(mTag, String.format("mainFileVersion = %d (%d)", mainFileVersion, appVersionCode));
				            	String mainFileName = pi.metaData.getString("mainFilename","N");
				            	if("N" != mainFileName) {
	                    Log.i(mTag, String.format("mainFileName = %s", mainFileName));
				            	}
				            	// The reported expansion file name replaces the
				            	// main.<version>.<package>.obb name that loadProperties built.
				            	propMainPackageFile = gMainPackageFile;
		            		} else {
		            			Log.i(mTag, "pi.metaData is null so keep local obb name");
		    	        	}
		            	} else {
		            		Log.i(mTag, "game.propreties & google files mismatch ");
		            	}
		            }
	        	}
	
			    installPackage();
	        }
	        else {
	        	installPackage();
	        }
	    } else if(resultCode == 11) {
	    	// quit activity
	    	finish();
	    	// Result 11 closes this activity and moves the task to the background instead of
	    	// installing.
	    	moveTaskToBack(true);
	        Log.i(mTag, "PlayLicensingActivity.ACTIVITY_EXIT_CODE");
		}
    }

    private void installPackage() {
        // create AssetDownloader
        gameInstaller = new GameInstaller(this, this);

        // Passed to addPackage as false for the single main package registered here.
        boolean merge = false;

        // add packages to download
        gameInstaller.addPackage(propMainPackageName, propMainPackageFile, propMainPackageSize, propMainPackageURL, propMainPackageMd5, merge);

        // start download
        bInstallerRunning = false;
        launchGameInstaller();
    }

  	private boolean resourcesInAsset() {
      boolean found = false;
      AssetManager am = getResources().getAssets();
      try {
          // The mere presence of this asset marks the game data as bundled inside the APK; its
          // content is never read.
          InputStream is = am.open("assets_flag.txt");
          if (is != null) {
              is.close();
              found = true;
          }
      } catch (IOException e) {
      }

      return found;
  }

    private void launchGameInstaller() {
    	// Bundled resources skip every check and the download entirely.
    	if(resourcesInAsset()) {
			GameActivity.setResourcesInAsset(true);
			launchNextActivity(GameActivity.class);
    	} else {
    	  	if(gameInstaller != null && bInstallerRunning == false) {
          // GameInstaller checks and view setup run on the UI thread, because this method is also
          // reached from onActivityResult and onRestart.
          runOnUiThread(new Runnable() {
              public final void run() {
                  // check SDCard
                  gameInstaller.checkSdCard();
                  // check if an installation exists
                  if (gameInstaller.checkGameInstallation() == false) {
                      // The progress layout is only set when the installation is missing;
                      // otherwise the views stay unbound and the game opens directly.
                      setContentView(R.layout.launch);
                      /* progress bar */
                      txtProgress = findViewById(R.id.txtProgress);
                      txtpourcentage = findViewById(R.id.txtpourcentage);
                      progressBar = findViewById(R.id.progressBar1);
                      // Called before the second check so that an older package found on the
                      // device can make that check pass without a download.
                      gameInstaller.tryToFindPrevObb();
                  }
                  // and retry to check
                  if (gameInstaller.checkGameInstallation() == false) {
                      // check if we have to display a dialog box
                      boolean display_dialog_box = true;
                      // check Wifi
                      WifiManager wfm = (WifiManager) getSystemService(WIFI_SERVICE);
                      WifiInfo wfi = null;
                      String ssid = null;
                      boolean bWifi = wfm.isWifiEnabled();
                      if (bWifi) {
                          wfi = wfm.getConnectionInfo();
                          if (wfi != null) {
                              ssid = wfi.getSSID();
                          }
                      }
                      // The download starts without asking only when Wi-Fi is enabled and reports
                      // connection info with an SSID (not the placeholder of a Wi-Fi that is not
                      // connected). In every other case the user is prompted first.
                      if (bWifi && wfi != null && ssid != null && !WifiManager.UNKNOWN_SSID.equals(ssid)) {
                          bInstallerRunning = true;
                          // execute takes varargs; the cast passes a null array instead of an
                          // empty one.
                          gameInstaller.execute((String[]) null);
                          display_dialog_box = false;
                      }
                      // if we have to display a dialog box ?
                      if(display_dialog_box)
                      {
                          // alert dialog box
                          try {
                              runOnUiThread(new Runnable() {
                                  public final void run() {
                                      AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
                                      builder.setMessage(R.string.DOWNLOAD_PROMPT)
                                              .setCancelable(false)
                                              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int id) {
                                                      bInstallerRunning = true;
                                                      // Starts the download only after the user agrees;
                                                      // since the dialog cannot be cancelled, the user
                                                      // must choose one of the two buttons.
                                                      gameInstaller.execute((String[]) null);
                                                  }
                                              })
                                              .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int id) {
                                                      Log.i(mTag, "on click NO");
                                                      InstallActivity.this.finish();
                                                      // Refusing the download closes the activity and
                                                      // sends the task to the background.
                                                      InstallActivity.this.moveTaskToBack(true);
                                                  }
                                              });
                                      AlertDialog alert = builder.create();
                                      alert.show();
                                  }
                              });
                          } // end try
                          catch (Exception e) {
                          }
                      } // end if display_dialog_box
                  } // end if check_result == false
                  else {
                      // launch next activity : "GameActivity"
                      launchNextActivity(GameActivity.class);
                  }
              } // end final void run())
          });
      	}
    	}
  	}
  
    private void launchNextActivity(final Class<GameActivity> nextClass) {
        // get size of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics are filled in but not used by the runnable below.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // run on ui thread: start next activity
        runOnUiThread(new Runnable() {
            public final void run() {
                // After an error the target activity is not started, but this activity still
                // finishes.
                if (bErrorOccured == false) {
                    Intent i = new Intent(InstallActivity.this, nextClass);
                    startActivity(i);
                }
                finish();
            }
        });
    }


    private void loadProperties()
    {
        gameProperties = new GameProperties(this);

        propMainPackageURL = gameProperties.getProperty("package.ww1.url");
        propMainPackageName = gameProperties.getProperty("package.ww1.name");
        int version_code = getVersionCode();
        if(version_code == 0)
        	propMainPackageFile = gameProperties.getProperty("package.ww1.filename");
        else
        	propMainPackageFile = String.format("main.%d.%s.obb", version_code, getPackageName());
        propMainPackageMd5 = gameProperties.getProperty("package.ww1.md5");
        // Compared in onActivityResult with the size reported by the licensing activity to decide
        // whether the reported URL replaces this one.
        propMainPackageSize = gameProperties.getIntegerProperty("package.ww1.filesize");

        prop_Play_Licensing = gameProperties.getBooleanProperty("play_licensing.enable");
        prop_isAmazonVersion = gameProperties.getBooleanProperty("amazon_version.enable");
        prop_show_dbg_info = gameProperties.getBooleanProperty("show_dbg_info.enable");
    }
    
    public static int getVersionCode() {
        // Stays 0 when no instance exists yet or the package cannot be found, and loadProperties
        // treats 0 as "use the filename property".
        int versionCode = 0;
        try {
        	if (activity_instance != null)
        	{
        		PackageInfo pinfo;
        		pinfo = activity_instance.getPackageManager().getPackageInfo(activity_instance.getPackageName(), 0);
        		versionCode = pinfo.versionCode;	
        	}
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return versionCode;
    }
    
    public static String getMainPackageFile() {
    	return propMainPackageFile;
    }

    public void onPackageExist(GamePackage gamePackage, boolean check_result) {
    }

    public void onNoInternetError() { 
    	try {
    		runOnUiThread(new Runnable() {
    			public final void run() {    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
    				builder.setMessage(R.string.NO_CONNECTION)
    				.setCancelable(true)
    				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						// Both OK and cancel set the flag, so the next onPause finishes the
    						// activity and the game is never opened.
    						bErrorOccured = true; 						
    					}
    				});
    				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						Log.i("DialogInterface", "onCancel(" + dialog.toString() + ")");
        					bErrorOccured = true;
    					}
    				});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}
    		});
    	}
    	catch (Exception e) { e.printStackTrace(); }
        try {
        	// Cancels with false, unlike the other error handlers, which pass true.
        	gameInstaller.cancel(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onNoFreeSpaceError(int mb) {
    	try {
    		runOnUiThread(new Runnable() {
    			public final void run() {
    				AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
    				// Cancelable, so back or a tap outside the dialog also reaches the cancel
    				// listener and sets the error flag.
    				builder.setMessage(R.string.NO_SPACE)
    				.setCancelable(true)
    				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						bErrorOccured = true;
    					}
    				});
    				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						Log.i("DialogInterface", "onCancel(" + dialog.toString() + ")");
        					bErrorOccured = true;
    					}
    				});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}
    		});
    	}
    	catch (Exception e) { }
        try {
            if(gameInstaller != null) gameInstaller.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSdCardError(String errorState) { 
    	try {
    		runOnUiThread(new Runnable() {
    			public final void run() {    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
    				builder.setMessage(R.string.UNMOUNT_MEDIA)
    				.setCancelable(true)
    				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						bErrorOccured = true; 						
    					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						bErrorOccured = true;
					}
				});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}
    		});
    	}
    	catch (Exception e) { }
        try {
            if(gameInstaller != null) gameInstaller.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePackageName(String text) {
    }


    public void onPackageBegin(GamePackage gamePackage, int size)                      
    {
        // Kept for onPackageDownload, which divides by it; a size of 0 or less means no percentage
        // can be computed.
        this.packageSize = size;
        if(packageSize > 0) {
            
            String msg = 0 + " KB...";
            // This always evaluates to "(0%)"; the multiply-then-divide form matches the one in
            // onPackageDownload.
            String pourcentage = "(" + (int) (0 * 100L / packageSize) + "%)";
            String downloading = this.getString(R.string.downloading);
            updateProgressText((downloading + " : " + msg), pourcentage);
            updateProgressBar((int) (0 * 100L / packageSize));
        }
    }

    public void onPackageDownload(GamePackage gamePackage, int bytes)
    {
        // For 512000 bytes of a 2048000-byte package, this gives "500 KB..." and "25%" and sets
        // the bar to 25.
        String msg = (bytes / 1024) + " KB...";
        // While the size is still 0 (unknown) no percentage is shown.
        String pourcentage = packageSize > 0 ? ((int) (bytes * 100L / packageSize)) + "%" : "%";
        String downloading = this.getString(R.string.downloading);
        updateProgressText((downloading + " : " + msg), pourcentage);

        if(packageSize > 0) {
            updateProgressBar((int) (bytes * 100L / packageSize));
        }
    }

    public void onPackageVerify() {
        String pourcentage  = "%";
        String verifyPackage = this.getString(R.string.VERIFY);
        updateProgressText(verifyPackage, pourcentage);
    }

    public void onPackageUnpack(String zipEntryFileName, int percent) {
        String pourcentage  = "%";
        String unpacking = this.getString(R.string.UNPACKING);
        updateProgressText(unpacking + " : " + zipEntryFileName, pourcentage);
        // The percent comes straight from GameInstaller; updateProgressBar clamps it to 0..100.
        updateProgressBar(percent);
    }

    public void onPackageError(GamePackage gamePackage, int error_no, int error_sub_no) { 
        Log.d(mTag, String.format("onPackageError(%d, %d)", error_no, error_sub_no));
    	// skiped in following cases
    	if(isFinishing())   {
    		Log.d(mTag, "onPackageError() skiped & isFinishing()");
    		return;
    	}
    	if(activity_has_been_stopped) {
    		Log.d(mTag, "onPackageError() skiped & activity_has_been_stopped");
    		return;
    	}
    	try {
    		
    		final String message;
    		// With show_dbg_info.enable set, both error numbers are appended to the message, for
    		// example "... *** error: (3,  1)".
    		if(prop_show_dbg_info)
    			message = String.format("%s *** error: (%d,  %d)", getString(R.string.DOWNLOAD_ERROR), error_no, error_sub_no);
    		else
    			message = getString(R.string.DOWNLOAD_ERROR);
    		runOnUiThread(new Runnable() {
    			public final void run() {    				
    				AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
    				builder.setMessage(message)
    				.setCancelable(false)
    				.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						Log.i(mTag, "Download error: restart app !");
        					Intent intent = getIntent();
        			    	finish();
        			    	// Retry restarts this activity with its original intent, so the whole
        			    	// flow, including the licensing step, runs again.
        			    	startActivity(intent);
    					}
    				})
    				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						Log.i(mTag, "Download error: quit app !");
    				    	finish();
    				    	moveTaskToBack(true);
    					}
    				});
				AlertDialog alert = builder.create();
				alert.show();
    			}
    		});
    	}
    	catch (Exception e) { }

    	try {
    		// If cancelling throws, the error flag is set so that the next onPause closes the
    		// activity.
    		gameInstaller.cancel(true);
    	} catch (Exception e) { 
    		e.printStackTrace();
    		bErrorOccured = true;
    	}
    }

    public void onPackageDone(GamePackage gamePackage) {
        String pourcentage  = "100% finishing..";
        String finishing = this.getString(R.string.FINISHING_PACKAGE);
        updateProgressText(finishing + ".", pourcentage);
    }

    public void onInstallFinished(boolean bInstallOccured) {
    	// The installation is checked again here instead of trusting bInstallOccured, which this
    	// method never reads.
    	boolean check_result = gameInstaller.checkGameInstallation();
    	// Dropping the reference lets the finished installer be collected, and marks that no
    	// installer is running for onPause and onDestroy.
    	if(gameInstaller != null) { gameInstaller = null; System.gc(); }
    	if(check_result) {
    		// update Policy Cache
    		GameLicensingPolicy.setDownloaded(getApplicationContext());
    		launchNextActivity(GameActivity.class);
    	} else if(!isFinishing()) {
    		// Set before the dialog is shown, so that a pause while the dialog is open finishes
    		// the activity.
    		bErrorOccured = true;
    		try {
        		final String message = getString(R.string.DOWNLOAD_ERROR);
        		runOnUiThread(new Runnable() {
        			public final void run() {      			
        				AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
        				builder.setMessage(message)
        				.setCancelable(false)
        				.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						Log.i(mTag, "Download error: restart & try again !");
            					Intent intent = getIntent();
            			    	finish();
            			    	startActivity(intent);
        					}
        				})
        				.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						Log.i(mTag, "Download error: exit app !");
        				    	finish();
        				    	moveTaskToBack(true);
        					}
        				});
        				AlertDialog alert = builder.create();
        				alert.show();
        			}
        		});
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}        
    }



    private void updateProgressBar(final int percent) {
        runOnUiThread(new Runnable() {
            public final void run() {
                int progress_value = percent;
                // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
                if(percent > 100) {
                    progress_value = 100;
                } else if(percent < 0) {
                    progress_value = 0;
                }
                // setProgress is skipped when the value has not changed, since download callbacks
                // often repeat the same percentage.
                if(progress_value != progressBar.getProgress()) {
                    progressBar.setProgress(progress_value);
                }
            }
        });
    }


    private void updateProgressText(final String text, final String text2) {
        runOnUiThread(new Runnable() {
            public final void run() {
                // Assumes launchGameInstaller has already bound the views, which only happens when
                // the installation check failed and the launch layout was set.
                txtProgress.setText(text);
                txtpourcentage.setText(text2);
            }
        });
    }
}
