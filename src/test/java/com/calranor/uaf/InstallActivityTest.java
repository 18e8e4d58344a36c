/*
 * Drives the app from its launcher activity through the licence check and the package install to
 * the start of GameActivity. Each test gets a DownloadServer on port 18765 over DATA; tests
 * needing other behaviour stop or replace it. Device state set through TestSupport, such as
 * storage, free blocks, network and Wi-Fi, decides which path the install takes. The dialog each
 * path shows is read through ShadowAlertDialog, whose latest dialog is reset between steps so a
 * wait sees the new one.
 */
package com.calranor.uaf;

import static com.calranor.uaf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.adventure.valiant_hearts_trial.R;
import com.calranor.uaf.install.FileUtility;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.install.GamePackage;
import com.calranor.uaf.licensing.PlayLicensingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import downloadserver.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest
{
	/**
	 * Main OBB name for version 1 of this app's package, expected under obbDir() once installed.
	 */
	private static final String MAIN_FILE = "main.1.com.calranor.adventure.valiant_hearts_trial.obb";
	private static final String MD5 = "c2e82714cd6dff61a41b4ada539bd69a";

	private DownloadServer server;

	@Before
	public void setUp() throws Exception
	{
		// A new server per test, because several tests stop or swap it.
		server = new DownloadServer(18765, DATA);
	}

	@After
	public void tearDown()
	{
		// Stopping frees port 18765 for the next test's server, including a replacement a test put
		// in place.
		server.stop();
	}

	/** Starts the launcher as the host does: the activity the manifest's MAIN/LAUNCHER names. */
	private static Activity launch() throws Exception
	{
		// Class.forName resolves the launcher named by the manifest's launch intent, so the test
		// never hard-codes which activity it is.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** The licence check the launcher asks for. */
	private static PlayLicensingActivity licenceCheck(Activity launcher)
	{
		// The launcher's first started activity must be the licence check, which is then built
		// from that same intent.
		Intent asked = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PlayLicensingActivity.class.getName(), asked.getComponent().getClassName());
		PlayLicensingActivity licensing = Robolectric.buildActivity(PlayLicensingActivity.class, asked).setup().get();
		// The check shows its verdict as an alert dialog; waiting for it ensures the check has
		// run.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return licensing;
	}

	/** Past the check, as only a test may: result 10 handed to the launcher. */
	private static Activity startBehindCheck() throws Exception
	{
		Activity launcher = launch();
		// The licence dialog is reset so later waits do not mistake it for an install dialog. The
		// launcher then receives ACTIVITY_START_CODE as the result code.
		licenceCheck(launcher).finish();
		ShadowAlertDialog.reset();
		shadowOf(launcher).receiveResult(new Intent(launcher, PlayLicensingActivity.class), PlayLicensingActivity.ACTIVITY_START_CODE, null);
		return launcher;
	}

	private static Intent waitForGame(Activity launcher)
	{
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes each started intent, so the array keeps the first one
		// for the assertion; a different activity started first fails it.
		waitFor(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private static AlertDialog waitForDialog()
	{
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling runs the work the click handlers post, so their effects are visible when click
		// returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsTheUnlicensedDialogAndItsButtonsWork() throws Exception
	{
		Activity launcher = launch();
		PlayLicensingActivity licensing = licenceCheck(launcher);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		// Printed for reading only; nothing is asserted on this line.
		System.out.println("First screen: [" + title + "] " + message(dialog) + " ["
				+ dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		assertEquals(app().getString(R.string.unlicensed_dialog_title), title);
		assertEquals(app().getString(R.string.unlicensed_dialog_body), message(dialog));

		// The positive button opens a view intent ending in this package's id and leaves the check
		// running.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(licensing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().endsWith("id=" + app().getPackageName()));
		assertFalse(licensing.isFinishing());

		// The negative button finishes the check with ACTIVITY_EXIT_CODE; passed on to the
		// launcher, that code makes it finish too.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(licensing.isFinishing());
		assertEquals(PlayLicensingActivity.ACTIVITY_EXIT_CODE, shadowOf(licensing).getResultCode());
		shadowOf(launcher).receiveResult(new Intent(launcher, PlayLicensingActivity.class), shadowOf(licensing).getResultCode(), null);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void installDownloadsVerifiesAndStartsTheGameThenSkipsTheDownloadNextTime() throws Exception
	{
		device(1000);
		Activity launcher = startBehindCheck();
		// The game starts only after download and verification, so the OBB and a marker named by
		// package id and MD5 are checked afterwards.
		waitForGame(launcher);
		File obb = new File(obbDir(), MAIN_FILE);
		assertEquals(MD5, FileUtility.calcFileMD5(obb.getPath()));
		assertTrue(new File(obbDir(), "markers/ww1." + MD5).isFile());
		// The progress views finish on the finishing text, "100% finishing.." and a full bar.
		assertEquals(app().getString(R.string.FINISHING_PACKAGE) + ".", ((TextView) launcher.findViewById(R.id.txtProgress)).getText().toString());
		assertEquals("100% finishing..", ((TextView) launcher.findViewById(R.id.txtpourcentage)).getText().toString());
		assertEquals(100, ((ProgressBar) launcher.findViewById(R.id.progressBar1)).getProgress());
		assertTrue(launcher.isFinishing());

		// With the server stopped, a second launch can only reach the game by skipping the
		// download. A null txtProgress shows the progress layout was never shown.
		server.stop();
		Activity second = startBehindCheck();
		waitForGame(second);
		assertNull(second.findViewById(R.id.txtProgress));
	}

	@Test
	public void withoutWifiTheDownloadIsAskedFirst() throws Exception
	{
		// With Wi-Fi switched off, the install asks before downloading; declining finishes the
		// launcher.
		device(1000);
		((WifiManager) app().getSystemService(Activity.WIFI_SERVICE)).setWifiEnabled(false);
		Activity declined = startBehindCheck();
		AlertDialog prompt = waitForDialog();
		assertEquals(app().getString(R.string.DOWNLOAD_PROMPT), message(prompt));
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());

		// Wi-Fi on but not connected
		((WifiManager) app().getSystemService(Activity.WIFI_SERVICE)).setWifiEnabled(true);
		// Wi-Fi enabled but unconnected also leads to the prompt; accepting it proceeds to the
		// game.
		wifiNotConnected();
		Activity accepted = startBehindCheck();
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForGame(accepted);
	}

	@Test
	public void progressIsShownWhileThePackageSizeIsUnknown() throws Exception
	{
		device(1000);
		((WifiManager) app().getSystemService(Activity.WIFI_SERVICE)).setWifiEnabled(false);
		InstallActivity launcher = (InstallActivity) startBehindCheck();
		waitForDialog();
		GameInstaller unsized = new GameInstaller(launcher, launcher);
		// A size of 0 gives no total, so progress shows a kilobyte count ending in "4 KB..." and
		// the percentage view keeps only "%".
		GamePackage pkg = unsized.addPackage("ww1", "ww1.zip", 0, "http://localhost:18765/ww1.zip", MD5, false);
		assertTrue(unsized.downloadCurrentPackage(pkg));
		waitFor(() -> ((TextView) launcher.findViewById(R.id.txtProgress)).getText().toString().endsWith("4 KB..."));
		assertEquals("%", ((TextView) launcher.findViewById(R.id.txtpourcentage)).getText().toString());
	}

	@Test
	public void errorsShowTheirDialogs() throws Exception
	{
		// no network
		device(1000);
		// No active network gives the NO_CONNECTION dialog.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		startBehindCheck();
		assertEquals(app().getString(R.string.NO_CONNECTION), message(waitForDialog()));

		// storage not mounted
		ShadowAlertDialog.reset();
		// The network is still missing here, so this expects the storage message rather than the
		// connection one.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		startBehindCheck();
		assertEquals(app().getString(R.string.UNMOUNT_MEDIA), message(waitForDialog()));

		// a package larger than the free space
		ShadowAlertDialog.reset();
		// device(0) remounts storage and restores the network but leaves no free blocks.
		device(0);
		((WifiManager) app().getSystemService(Activity.WIFI_SERVICE)).setWifiEnabled(false);
		InstallActivity launcher = (InstallActivity) startBehindCheck();
		waitForDialog();
		ShadowAlertDialog.reset();
		GameInstaller big = new GameInstaller(launcher, launcher);
		// 3 << 20 is 3145728 bytes, more than zero free blocks can hold.
		big.addPackage("big", "big.zip", 3 << 20, "http://localhost:18765/big.zip", MD5, false);
		// Only the full execute flow runs the space check that leads to NO_SPACE.
		big.execute((String[]) null);
		String noSpace = app().getString(R.string.NO_SPACE);
		// All shown dialogs are scanned, not just the latest, for one carrying the NO_SPACE
		// message.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d instanceof AlertDialog && noSpace.equals(message((AlertDialog) d))));
	}

	@Test
	public void aPackageWhoseMd5DoesNotMatchIsDeletedAndReported() throws Exception
	{
		// The shared server is replaced by one serving a ww1.zip of 4304 zero bytes, whose MD5
		// cannot match.
		server.stop();
		File bad = Files.createTempDirectory("bad").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(bad, "ww1.zip")))
		{
			out.write(new byte[4304]);
		}
		server = new DownloadServer(18765, bad);
		device(1000);
		Activity launcher = startBehindCheck();
		AlertDialog error = waitForDialog();
		assertEquals(app().getString(R.string.DOWNLOAD_ERROR), message(error));
		// The error offers retry and quit.
		assertEquals(app().getString(R.string.retry_button), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app().getString(R.string.quit_button), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// After the failed check, neither the temp download nor the final OBB is left.
		assertFalse(new File(obbDir(), MAIN_FILE + ".tmp").exists());
		assertFalse(new File(obbDir(), MAIN_FILE).exists());
		click(error, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(launcher.isFinishing());
	}
}
