package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licence client (outside code, not served by the registries). No licence
 * server can be reached here: every check hands the policy a refusal, and the callback gets what
 * the policy then decides.
 */
public class LicenseChecker
{
	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
		mPolicy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		mPolicy.processServerResponse(Policy.NOT_LICENSED, null);
		if (mPolicy.allowAccess())
			callback.allow(Policy.LICENSED);
		else
			callback.dontAllow(Policy.NOT_LICENSED);
	}

	/**
	 * The stand-in holds no connection to the licensing service, so there is nothing to release.
	 */
	public synchronized void onDestroy()
	{
	}
}
