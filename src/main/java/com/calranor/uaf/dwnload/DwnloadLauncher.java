package com.calranor.uaf.dwnload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calranor.adventure.valiant_hearts_trial.R;
import com.calranor.uaf.GameActivity;
import com.calranor.uaf.UAFJNILib;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.install.GameInstallerProgressListener;
import com.calranor.uaf.install.GamePackage;

/**
 * Passes GameInstaller progress callbacks on to native code through UAFJNILib. It handles one DLC
 * task at a time, identified by m_dlc_id and guarded by bInstallerRunning.
 */
public class DwnloadLauncher implements GameInstallerProgressListener  {

	private static final String class_tag = "DwnloadLauncher";
	
	private GameInstaller gameInstaller=null;
	/**
	 * This is set only just before the installer executes. It is cleared by onInstallFinished and
	 * stopDownload, and by startDownloadContent when it has nothing to run. While it is true,
	 * create and add calls are rejected.
	 */
	private boolean bInstallerRunning = false;
	GameActivity main_activity = null;


	private int m_dlc_id;


	private int packageSize;

	private boolean mErrorOcurred;

	private int mReceivedSize;

	/**
	 * The context must be a GameActivity, or this cast throws ClassCastException.
	 */
	public DwnloadLauncher (Activity context)
	{
		main_activity = (GameActivity) context;
		loadProperties();

	}


	private void loadProperties ()
	{


	}

	/**
	 * Install packages
	 * 
	 * @param _dlc_id
	 */
	public boolean createDownloadContent (int _dlc_id)
	{
		// An idle installer that was never started is replaced here, and its declared packages are
		// dropped.
		if( bInstallerRunning == false )
		{
			m_dlc_id = _dlc_id;
			
			gameInstaller = new GameInstaller(main_activity, this);

			gameInstaller.createRequiredDirectories();
			
			return true;
		}
		else
		{
			Log.e(class_tag, "PackageDownloader is buzzy !!!");

			return false;
		}

	}

	/**
	 * This function will be called for each package to download/install.
	 * downloadID is an ID specific to the DLC component and will be saved in gamePackage object.
	 * 
	 * @param downloadId
	 * @param dwnldurl
	 * @param filename
	 */
	public void addDownloadContent (int downloadId, String dwnldurl, String filename, String filemd5, int filesize)
	{
		// Packages are accepted only between createDownloadContent and the start. A null URL is
		// skipped without any callback to native code.
		if( gameInstaller != null && !bInstallerRunning )
		{
			if( dwnldurl != null )
			{
				GamePackage gp = gameInstaller.addPackage(filename, filename, filesize, dwnldurl, filemd5, false);
				gp.setDownloadId(downloadId);
			}
		}
		else
		{
			Log.e(class_tag, "PackageDownloader is buzzy !!!");
		}
	}

	/**
	 * Start install packages that were previously declared
	 * 
	 * @param _checkonly
	 */
	public void startDownloadContent(final boolean _checkonly)
	{
		// When there is no installer or no package, the state is reset and no onDLCTaskEnd is
		// sent.
		if( ( gameInstaller != null ) && ( bInstallerRunning == false ) && (gameInstaller.getPackagesNb()>0) )
		{
			launchPackageDownload(_checkonly);
		}
		else
		{
			bInstallerRunning = false;
			gameInstaller = null;
			// force garbage collection
			System.gc();
		}
	}


	/**
	 * Download a content package
	 */
	private void launchPackageDownload (final boolean _checkonly)
	{
		// This is cleared per task, so onDLCTaskEnd reports only the errors from this run.
		mErrorOcurred = false;
		main_activity.runOnUiThread(new Runnable ()
		{
			public final void run ()
			{

				// The installer may have been cleared by stopDownload before this posted task
				// runs.
				if( gameInstaller != null )
				{
					gameInstaller.checkSdCard();
					
					if(_checkonly == true)
					{
						// Check-only mode skips the installed check and the Wi-Fi prompt.
						bInstallerRunning = true;
						gameInstaller.execute("CheckOnly");
						return;
					}
					// On vérifie si le jeu est déjà installé
					if( gameInstaller.checkGameInstallation() == true )
					{
						// Il n'y a rien à installer, on le notifie
						Log.i(class_tag, "!!! No download initiated !!!!");
						
						// When the game is already installed, every package is reported as
						// existing and the task ends without running the installer.
						// bInstallerRunning stays false.
						for(int i=0;i<gameInstaller.getPackagesNb(); i++)
						{
							GamePackage currentPackage = gameInstaller.getPackageByIndex(i);
							UAFJNILib.onPackageExist( currentPackage.getDownloadId(), currentPackage.getName(), true);
						}

						UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);
						
						gameInstaller = null;
						// force garbage collection
						System.gc();
						return;
					}
					WifiManager wfm = (WifiManager) main_activity.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wfi = null;
					String ssid = null;
					boolean bWifi = wfm.isWifiEnabled();

					if( bWifi )
					{
						wfi = wfm.getConnectionInfo();
						if (wfi != null) {
							ssid = wfi.getSSID();
						}
					}
					// A missing SSID or connection info, or the placeholder SSID of a Wi-Fi that is
					// not connected, counts the same as Wi-Fi being off, so the user must confirm in
					// the dialog before the download starts.
					if( bWifi && (wfi != null) && (ssid != null) && !WifiManager.UNKNOWN_SSID.equals(ssid) )
					{
						bInstallerRunning = true;
						gameInstaller.execute((String[])null);
					}
					else   //no Wifi
					{
						try
						{
							main_activity.runOnUiThread(new Runnable ()
							{
								public final void run ()
								{
									// pop d'un message pour avertir de la procédure de téléchargement du jeu
									AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
									builder.setMessage(R.string.DOWNLOAD_PROMPT) .setCancelable(false)
									.setPositiveButton(R.string.yes,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// A stopDownload while the dialog showed has already
											// ended the task and dropped the installer.
											if (gameInstaller == null)
												return;
											// This is set before execute so that onPackageError,
											// which reports only while running, sees the task as
											// active.
											bInstallerRunning = true;

											gameInstaller.execute((String[])null);
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											Log.i("InstallActivity", "on click NO");
											if (gameInstaller == null)
												return;
											UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);
											
											gameInstaller = null;
											// force garbage collection
											System.gc();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}



							});
						}
						catch( Exception ex )
						{
							// The prompt could not be shown: the task ends with an error.
							UAFJNILib.onDLCTaskEnd(m_dlc_id, true);
						}
					}
				}
			}
		});
	}

	private void updateProgressText(String text)
	{
	}

	private void updateProgressBar(int percent)
	{
	}



	@Override
	public void onNoInternetError()
	{
		Log.i(class_tag, "onNoInternetError()");
		// Generic error codes are 1 for no internet, 2 for free space and 3 for SD card. The
		// free-space error passes the missing amount instead of the received size.
		UAFJNILib.onDownloadError(m_dlc_id, null, mReceivedSize, 1);
	}


	@Override
	public void onNoFreeSpaceError(int manque)
	{
		Log.i(class_tag, "onNoFreeSpaceError()");
		UAFJNILib.onDownloadError(m_dlc_id, null, manque, 2);
	}

	@Override
	public void onSdCardError( String errorState )
	{
		Log.i(class_tag, "onSdCardError()");
		UAFJNILib.onDownloadError(m_dlc_id, null, mReceivedSize, 3);
	}


	@Override
	public void onPackageBegin(GamePackage gamePackage, int size) 
	{
		// These are reset per package, so progress and error sizes refer to the current package
		// only.
		packageSize = size;
		mReceivedSize = 0;
		UAFJNILib.onDownloadBegin( gamePackage.getDownloadId(), gamePackage.getName(), size );

	}

	@Override
	public void onPackageDownload(GamePackage gamePackage, int received) 
	{
		UAFJNILib.setDownladProgress(gamePackage.getDownloadId(), gamePackage.getName(), received);
		mReceivedSize = received;

		updateProgressText(gamePackage.getName() + " : " + received/1024 + " KB...");
		if (packageSize > 0)
		{
			// The 100L widens the product to long. For example, 30,000,000 received times 100 is
			// 3,000,000,000, which would overflow an int.
			int percentComplete = (int) ((received * 100L) / packageSize);

			updateProgressBar(percentComplete);
		}
	}

	@Override
	public void onPackageVerify() 
	{

	}

	@Override
	public void onPackageUnpack(String file_name, int percentUnpack) 
	{
	}

	@Override
	public void onPackageError(GamePackage gamePackage, int errorCode, int errorSubNo)
	{
		Log.i(class_tag, String.format("onPackageError(%d, %d)", errorCode, errorSubNo));
				
		// Errors that arrive outside a running task are only logged. Package error 0 is reported
		// as 4.
		if (bInstallerRunning == true)
		{
			mErrorOcurred = true;
			// package error codes are reported after the three generic download errors
			UAFJNILib.onDownloadError(gamePackage.getDownloadId(), gamePackage.getName(), mReceivedSize, errorCode + 4);
		}


	}

	@Override
	public void onPackageDone(GamePackage gamePackage) 
	{
		Log.i(class_tag, "package_size = "+mReceivedSize);
		UAFJNILib.onDownloadDone(gamePackage.getDownloadId(), gamePackage.getName(), mReceivedSize);
	}

	@Override
	public void onPackageExist(GamePackage gamePackage, boolean check_result) 
	{
		Log.i(class_tag, "onPackageExist()");
		
		UAFJNILib.onPackageExist( gamePackage.getDownloadId(), gamePackage.getName(), check_result);
	}

	@Override
	public void onInstallFinished(boolean result)
	{
		
		Log.i(class_tag, "onInstallFinished("+result+")");
		// Native code is told the task ended before the running flag and the installer are
		// cleared.
		UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);

		bInstallerRunning = false;

		gameInstaller = null;
		// force garbage collection
		System.gc();
	}


	public void cancelAll ()
	{
		Log.i(class_tag, "cancelAll() ");

		try
		{
			if (gameInstaller != null) {
				gameInstaller.cancel(true);
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	public void stopDownload ()
	{
		Log.i(class_tag, "stopDownload() ");

		try
		{
			if (gameInstaller != null) 
			{
				UAFJNILib.onDownloadStopped(m_dlc_id);
				// A stop always ends the task with the error flag true, even when nothing failed.
				UAFJNILib.onDLCTaskEnd(m_dlc_id, true);
				bInstallerRunning = false;
				gameInstaller.cancel(true);
				gameInstaller = null;
				// force garbage collection
				System.gc();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
