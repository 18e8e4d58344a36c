package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the Play services advertising id client (an ad service, not served by the
 * registries). Play services are not on this machine, so the id can't be had: asking for it
 * fails as it does on a device without them.
 */
public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		throw new IOException("Google Play services not available");
	}

	public static final class Info
	{
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() { return mId; }
		public boolean isLimitAdTrackingEnabled() { return mLimitAdTracking; }
	}
}
