/*
 * Robolectric tests that drive GameActivity end to end. Engine calls and engine log lines are
 * checked through TestSupport's recorders, and downloads are served on port 18765 by a local
 * DownloadServer. Work posted to the UI thread runs only when a test idles the main looper by
 * hand. setUp builds a fresh activity for each test, and tearDown stops the server and clears the
 * engine stop flag.
 */
package com.calranor.uaf;

import static com.calranor.uaf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.calranor.adventure.valiant_hearts_trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import downloadserver.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/**
	 * The digest the served ww1.zip matches; the dlc helper gives it to package 2 in every task,
	 * and to package 1 unless the test passes another.
	 */
	private static final String MD5 = "c2e82714cd6dff61a41b4ada539bd69a";
	/**
	 * Both packages of a task download this same file, and the dlc helper declares 4304 bytes for
	 * each.
	 */
	private static final String URL = "http://localhost:18765/ww1.zip";

	private DownloadServer server;
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void setUp() throws Exception
	{
		device(1000);
		// The port must match URL; files are served from TestSupport's DATA folder.
		server = new DownloadServer(18765, DATA);
		// setup() runs create, start and resume, so the engine is already initialised when each
		// test starts.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
	}

	@After
	public void tearDown()
	{
		server.stop();
		// An engine assert (callbackAssertMessage) sets this static flag, and clearing it lets the
		// next test's engine calls go through.
		GL2JNIView.stopJNI = false;
	}

	private static void engineWasTold(String call)
	{
		// Waits instead of asserting at once, because some calls, such as download results, arrive
		// after the action that causes them.
		waitFor(() -> engineCalls().contains(call));
	}

	@Test
	public void startInitialisesTheEngineAndLifecycleAndBackKeyReachIt()
	{
		// The video view lies under the GL surface, at index 0 of the frame layout.
		assertTrue(game.getFrameLayout().getChildAt(0) instanceof VideoView);
		assertTrue(game.getFrameLayout().getChildAt(1) instanceof GL2JNIView);
		assertEquals("Adventure", game.prop_app_name);
		assertEquals(5, game.prop_launches_until_prompt);
		// InitGlobal must reach the engine before InitMobileSDK.
		assertEquals("InitGlobal", engineCalls().get(0));
		assertEquals("InitMobileSDK", engineCalls().get(1));
		// With no pad attached, the engine is told there is none; this is checked through the log,
		// not the recorded calls.
		waitFor(() -> logs("UAFEngine").contains("setGamePadConnected(false)"));

		// Back key down is consumed but reports nothing; only the up event after resume reaches
		// the engine as setDeviceBackPressed.
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		controller.pause();
		engineWasTold("pause");
		assertFalse(engineCalls().contains("setDeviceBackPressed"));
		controller.resume();
		engineWasTold("resume");
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		engineWasTold("setDeviceBackPressed");
		// Counts threads before teardown, so the end of the frame timer shows as one fewer.
		long timers = timerThreads();
		controller.pause().stop().destroy();
		engineWasTold("exitsystem");
		// the frame timer's thread ends with the screen
		waitFor(() -> timerThreads() == timers - 1);
	}

	private static long timerThreads()
	{
		// java.util.Timer names its threads Timer-N, which is what this filter counts.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void moviesPlayFromTheInstalledPackageAndStop() throws Exception
	{
		// This file name must match the manifest's mainFilename meta-data, which the provider
		// reads.
		File obb = new File(obbDir(), "main.1." + app().getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		Files.copy(new File(DATA, "ww1.zip").toPath(), obb.toPath());
		VideoView video = (VideoView) game.getFrameLayout().getChildAt(0);

		// An empty name starts nothing: playMovie returns 0 and the movie counts as stopped (1).
		assertEquals(0, game.playMovie(""));
		assertEquals(1, game.isMovieStop());
		assertEquals(1, game.playMovie("x.mp4"));
		assertEquals(0, game.isMovieStop());
		// Showing the video is posted to the UI thread, so the looper is idled before the view is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, video.getVisibility());
		Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
		// The URI combines the package name, .provider.ZipFileContentProvider and the entry path
		// video/x.mp4.
		assertEquals("content://" + app().getPackageName() + ".provider.ZipFileContentProvider/video/x.mp4", uri.toString());
		try (InputStream in = app().getContentResolver().openInputStream(uri); ZipFile zip = new ZipFile(obb))
		{
			// The provider's stream must equal the zip entry's own bytes.
			assertArrayEquals(zip.getInputStream(zip.getEntry("video/x.mp4")).readAllBytes(), in.readAllBytes());
		}
		try
		{
			// An entry that is not in the zip reaches the resolver's caller as
			// FileNotFoundException.
			app().getContentResolver().openInputStream(Uri.parse(uri + "-missing"));
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}

		// paused while it plays, the movie goes on from where it was
		video.seekTo(1500);
		controller.pause().resume();
		assertTrue(video.isPlaying());
		assertEquals(1500, video.getCurrentPosition());

		// Completion hides the view and marks the movie stopped, with nothing posted to wait for.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(1, game.isMovieStop());

		game.playMovie("x.mp4");
		game.stopMovie();
		// stopMovie's hiding is posted, so the looper is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(1, game.isMovieStop());
	}

	/**
	 * Each task lists two packages: package 1 from url1 with the given digest, and package 2
	 * always from URL with MD5, both declaring 4304 bytes.
	 */
	private void dlc(int id, String url1, String md5, boolean checkonly)
	{
		// create returns false while another task is still running, as task 6 shows below.
		assertTrue(game.dlc_createDownloadContent(id));
		game.dlc_addDownloadContent(1, url1, "dlc1.zip", md5, 4304);
		game.dlc_addDownloadContent(2, URL, "dlc2.zip", MD5, 4304);
		game.dlc_startDownloadContent(id, checkonly);
	}

	@Test
	public void dlcDownloadsReportEachPackageToTheEngine()
	{
		// A check-only task downloads nothing, and package 1 reports 0 because nothing is
		// installed yet.
		dlc(7, URL, MD5, true);
		engineWasTold("onDLCTaskEnd(7, false)");
		assertTrue(engineCalls().contains("onPackageExist(1, dlc1.zip, 0)"));

		// A real download reports begin, progress and done for each package, each with the
		// declared 4304 bytes.
		dlc(8, URL, MD5, false);
		engineWasTold("onDLCTaskEnd(8, false)");
		for (String name : new String[] { "1, dlc1.zip", "2, dlc2.zip" })
		{
			assertTrue(engineCalls().contains("onDownloadBegin(" + name + ", 4304)"));
			assertTrue(engineCalls().contains("setDownladProgress(" + name + ", 4304)"));
			assertTrue(engineCalls().contains("onDownloadDone(" + name + ", 4304)"));
		}

		// Task 8 has installed both packages, so this task finds them and package 2 reports 1.
		dlc(9, URL, MD5, false);
		assertTrue(engineCalls().contains("onDLCTaskEnd(9, false)"));
		assertTrue(engineCalls().contains("onPackageExist(2, dlc2.zip, 1)"));
	}

	@Test
	public void dlcErrorsEndTheTaskWithError() throws Exception
	{
		// A digest the file does not match fails verification after all 4304 bytes arrive,
		// reported as error 6.
		dlc(3, URL, "00000000000000000000000000000000", false);
		engineWasTold("onDLCTaskEnd(3, true)");
		assertTrue(engineCalls().contains("onDownloadError(1, dlc1.zip, 4304, 6)"));

		// A file the server lacks fails before any byte arrives, reported as error 5.
		dlc(4, "http://localhost:18765/missing.zip", MD5, false);
		engineWasTold("onDLCTaskEnd(4, true)");
		assertTrue(engineCalls().contains("onDownloadError(1, dlc1.zip, 0, 5)"));

		// a server that never answers keeps the download running until the activity stops
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Port 0 lets the system choose a free port, and nothing ever accepts or answers on
			// it.
			dlc(5, "http://localhost:" + silent.getLocalPort() + "/dlc1.zip", MD5, false);
			// Only one task may run at a time, so a second create is refused while task 5 hangs.
			assertFalse(game.dlc_createDownloadContent(6));
			// Stopping the activity cancels the hanging download, and the engine gets both
			// onDownloadStopped and an error end for task 5.
			controller.pause().stop();
			assertTrue(engineCalls().contains("onDownloadStopped(5)"));
			assertTrue(engineCalls().contains("onDLCTaskEnd(5, true)"));
		}

		// Wi-Fi not connected: the download is asked first; stopped while asking, the task ends and yes starts nothing
		controller.restart().resume();
		wifiNotConnected();
		dlc(10, URL, MD5, false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.DOWNLOAD_PROMPT), shadowOf(prompt).getMessage().toString());
		controller.pause().stop();
		assertTrue(engineCalls().contains("onDLCTaskEnd(10, true)"));
		// The create for task 11 succeeding is how the test shows that the late yes started no
		// task.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.dlc_createDownloadContent(11));
	}

	@Test
	public void storageAndNetworkAnswers()
	{
		assertTrue(game.dlc_isSpaceAvailable(1));
		assertFalse(game.dlc_isSpaceAvailable(10));
		assertEquals(1, game.checkSpaceDisk(4096));
		assertEquals(0, game.checkSpaceDisk(10 << 20));
		// With storage unmounted, checkSpaceDisk returns 2 whatever size is asked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(2, game.checkSpaceDisk(1));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
		// With Wi-Fi disconnected and no mobile network, the connection type is 0.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(0, game.getConnectionType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Mobile connected with Wi-Fi down gives 2; once Wi-Fi connects the answer is 1, even
		// though mobile is still up.
		assertEquals(2, game.getConnectionType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, game.getConnectionType());
	}

	@Test
	public void dialogsUrlsExitAndSettings()
	{
		game.displayWarningDialog("Warning", "Careful");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		assertEquals("Careful", shadowOf(warning).getMessage().toString());
		// The neutral button only closes a warning: the activity keeps running and the engine is
		// not stopped.
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(warning.isShowing());
		assertFalse(game.isFinishing());
		assertFalse(GL2JNIView.stopJNI);

		// Unlike a warning, an assert dialog sets GL2JNIView.stopJNI, so the renderer stops
		// calling the engine.
		game.callbackAssertMessage("Assert", "Broken");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Broken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(GL2JNIView.stopJNI);

		// openURL returns 1 after it starts an ACTION_VIEW intent for the address.
		assertEquals(1, game.openURL("http://localhost/news"));
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/news", view.getDataString());

		// The id is read before exit so it can be compared with the next activity's id.
		String id = game.GetMacAddress();
		game.setiSaveForGameHeadPhones(2);
		game.stopPushNotification();
		game.stopLaunchAppRating();
		game.exitTheGame();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());

		// A second activity must read back what the first one stored: the same id, headphone
		// setting 2, the push flag and the rating opt-out.
		GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(id, next.GetMacAddress());
		assertEquals(2, next.getiSaveForGameHeadPhones());
		assertTrue(next.isPushNotificationDone());
		assertFalse(next.canLaunchAppRating());
	}
}
