package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MobileAppTracker SDK (an install and purchase tracking service, not served by
 * the registries). It sends nothing: each measure and setting is logged under the tag
 * "MobileAppTracker".
 */
public class MobileAppTracker
{
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker sInstance;

	private MobileAppTracker()
	{
	}

	public static synchronized void init(Context context, String advertiserId, String conversionKey)
	{
		sInstance = new MobileAppTracker();
		Log.i(TAG, "init " + advertiserId);
	}

	public static synchronized MobileAppTracker getInstance()
	{
		return sInstance;
	}

	public void setReferralSources(Activity activity)
	{
		Log.i(TAG, "setReferralSources " + activity.getLocalClassName());
	}

	public void measureSession()
	{
		Log.i(TAG, "measureSession");
	}

	public void measureEvent(MATEvent event)
	{
		Log.i(TAG, "measureEvent " + event);
	}

	public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking)
	{
		Log.i(TAG, "setGoogleAdvertisingId " + advertisingId + " " + limitAdTracking);
	}

	public void setAndroidId(String androidId)
	{
		Log.i(TAG, "setAndroidId " + androidId);
	}
}
