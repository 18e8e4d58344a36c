/*
 * Counts game launches in the private "apprater" preferences and shows a three-button rating
 * dialog once both the launch threshold and the day threshold from GameActivity are met.
 * app_launched increments the counter, records the first-launch time and commits before it
 * decides. showRateDialog reuses that same editor, so its "never" button can set the opt-out flag
 * that makes later app_launched calls return at once.
 */
package com.calranor.uaf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calranor.adventure.valiant_hearts_trial.R;

/**
 * Asks for a rating once the game has been launched prop_launches_until_prompt times and
 * prop_days_until_prompt days have passed since its first launch, until the player rates it or
 * says no ("dontshowagain" in the "apprater" preferences).
 */
public class AppRater
{
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public static void app_launched(Activity activity, String appName)
	{
		SharedPreferences prefs = activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		// The count is incremented before the check, so with prop_launches_until_prompt 5 the
		// dialog can first appear on the fifth launch.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is stored yet, so this launch's time becomes the start of the
		// day window.
		if (firstLaunch == 0)
		{
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		// The caller must be a GameActivity; any other Activity throws ClassCastException here,
		// after the count has already been committed.
		GameActivity game = (GameActivity) activity;
		// Example: with prop_days_until_prompt 3, the window ends at firstLaunch + 259,200,000 ms.
		if (launchCount >= game.prop_launches_until_prompt
				&& System.currentTimeMillis() >= firstLaunch + game.prop_days_until_prompt * DAY_MILLIS)
		{
			showRateDialog(activity, appName, editor);
		}
	}

	private static void showRateDialog(final Activity activity, String appName, final SharedPreferences.Editor editor)
	{
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.rate_title, appName))
				.setMessage(activity.getString(R.string.rate_message, appName))
				.setPositiveButton(R.string.rate_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this package's store page through a market: URI.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only this button writes the opt-out; after it, app_launched returns
						// before counting anything.
						editor.putBoolean("dontshowagain", true);
						editor.commit();
						dialog.dismiss();
					}
				})
				.show();
	}
}
