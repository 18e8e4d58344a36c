/*
 * Checks GameActivity's promotion hooks: purchase and session tracking, cross-promotion news and
 * badges, and the rating prompt. Each test builds a fresh activity, and effects are read from log
 * lines under the MobileAppTracker and CrossPromotion tags, from shadow dialogs and from started
 * intents.
 */
package com.calranor.uaf;

import static com.calranor.uaf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.calranor.uaf.crosspromo.CrosspromoHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest
{
	private GameActivity game;

	@Before
	public void setUp()
	{
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void purchasesAndSessionsReachTheTracker()
	{
		// The setAndroidId call marks tracker setup as done; tracking before it could race the
		// setup.
		waitFor(() -> logs("MobileAppTracker").stream().anyMatch(m -> m.startsWith("setAndroidId")));
		game.PurchaseTracking("item", 0.99f, "EUR");
		assertTrue(logs("MobileAppTracker").contains(
				"measureEvent purchase revenue=0.99 currency=EUR ref= items=[item x1 unitPrice=0.99 revenue=0.99]"));
		ShadowLog.reset();
		game.InstallEventTracking();
		assertTrue(logs("MobileAppTracker").contains("measureSession"));

		ShadowLog.reset();
		// With the flag off, neither purchases nor sessions reach the tracker.
		game.support_mobileAppTracker = false;
		game.PurchaseTracking("item", 0.99f, "EUR");
		game.InstallEventTracking();
		assertTrue(logs("MobileAppTracker").isEmpty());
	}

	private void showAllNews()
	{
		ShadowLog.reset();
		game.Magnet_showWebNewsDialog();
		game.Magnet_showUrgentNewsDialog();
		game.Magnet_showInfoBadge();
		game.Magnet_hideInfoBadge();
	}

	@Test
	public void crossPromotionGetsTheIdsOfThisDeviceType()
	{
		// Without a handler instance, the news calls log nothing.
		CrosspromoHandler.instance = null;
		showAllNews();
		assertTrue(logs("CrossPromotion").isEmpty());

		CrosspromoHandler.initMagnetCrosspromo(game);
		showAllNews();
		assertEquals(Arrays.asList("showWebNews web-news-google-phone", "showUrgentNews urgent-news-google-phone",
				"showInfoBadge infobadge-google-phone", "hideInfoBadge infobadge-google-phone"), logs("CrossPromotion"));

		// The xlarge qualifier makes the next initialisation pick the tablet ids instead of the
		// phone ones.
		RuntimeEnvironment.setQualifiers("xlarge");
		CrosspromoHandler.initMagnetCrosspromo(game);
		showAllNews();
		assertEquals("showWebNews web-news-google-tablet", logs("CrossPromotion").get(0));
	}

	private AlertDialog rate()
	{
		ShadowAlertDialog.reset();
		game.ShowRateDialog();
		// The prompt appears through the main looper, so idling is needed before the latest dialog
		// can be read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theRatingPromptShowsPastItsThresholdsUntilRefused()
	{
		// A fresh install is below the thresholds, so no prompt is shown.
		assertNull(rate());
		// Ten launches and a first launch 345600000 ms (4 days) ago put the prompt past its
		// thresholds.
		game.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 10)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		AlertDialog dialog = rate();
		assertEquals("Rate Adventure", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());
		// Accepting opens the store page but still allows later prompts.
		assertTrue(game.canLaunchAppRating());

		// Refusing turns prompting off for good, so the next request shows nothing.
		rate().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.canLaunchAppRating());
		assertNull(rate());
	}
}
