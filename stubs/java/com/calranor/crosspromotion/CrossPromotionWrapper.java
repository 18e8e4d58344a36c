package com.calranor.crosspromotion;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the cross-promotion SDK (an ad service, not served by the registries). It shows
 * nothing: each call is logged under the tag "CrossPromotion" with the ids it was given.
 */
public class CrossPromotionWrapper
{
	private static final String TAG = "CrossPromotion";
	private static String sInfoBadgeId;

	public static void init(Activity activity, String infoBadgeId)
	{
		sInfoBadgeId = infoBadgeId;
		Log.i(TAG, "init " + infoBadgeId);
	}

	public static void showWebNews(String webNewsId)
	{
		Log.i(TAG, "showWebNews " + webNewsId);
	}

	public static void showUrgentNews(String urgentNewsId)
	{
		Log.i(TAG, "showUrgentNews " + urgentNewsId);
	}

	public static void showInfoBadge()
	{
		Log.i(TAG, "showInfoBadge " + sInfoBadgeId);
	}

	public static void hideInfoBadge()
	{
		Log.i(TAG, "hideInfoBadge " + sInfoBadgeId);
	}
}
