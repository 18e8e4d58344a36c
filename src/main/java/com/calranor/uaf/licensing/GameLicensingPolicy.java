package com.calranor.uaf.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;

import java.util.Map;

/**
 * Allows access only after a licensed answer from the server, and keeps the expansion files
 * (index 0 main, 1 patch) that answer carried: extras "url.<i>", "name.<i>" and "size.<i>". Each
 * answer is written, obfuscated, to the policy preferences; until the first one, access is refused.
 */
public class GameLicensingPolicy implements Policy
{
	private static final String PREFS_FILE = "com.calranor.uaf.licensing.GameLicensingPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	private static final String PREF_DOWNLOADED = "downloaded";

	private final SharedPreferences mPreferences;
	private final Obfuscator mObfuscator;
	private int mLastResponse;
	private final String[] mExpansionURLs = new String[2];
	private final String[] mExpansionFileNames = new String[2];
	private final long[] mExpansionFileSizes = new long[2];

	public GameLicensingPolicy(Context context, Obfuscator obfuscator)
	{
		mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
		mLastResponse = RETRY;
	}

	public void processServerResponse(int response, Map<String, String> extras)
	{
		mLastResponse = response;
		if (response == LICENSED && extras != null)
		{
			for (int i = 0; i < 2; i++)
			{
				mExpansionURLs[i] = extras.get("url." + i);
				mExpansionFileNames[i] = extras.get("name." + i);
				String size = extras.get("size." + i);
				mExpansionFileSizes[i] = size != null ? Long.parseLong(size) : -1;
			}
		}
		mPreferences.edit().putString(PREF_LAST_RESPONSE, mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE)).commit();
	}

	public boolean allowAccess()
	{
		return mLastResponse == LICENSED;
	}

	public String getExpansionURL(int index)
	{
		return mExpansionURLs[index];
	}

	public String getExpansionFileName(int index)
	{
		return mExpansionFileNames[index];
	}

	public long getExpansionFileSize(int index)
	{
		return mExpansionFileSizes[index];
	}

	/**
	 * Records that the expansion files the licence named are now installed.
	 */
	public static void setDownloaded(Context context)
	{
		context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(PREF_DOWNLOADED, true).commit();
	}
}
