package com.google.android.vending.licensing;

import java.util.Map;

/**
 * Stand-in for the Play licence client's Policy (outside code, not served by the registries):
 * told each answer of the licence server, it decides whether the app may run.
 */
public interface Policy
{
	int LICENSED = 0;
	int NOT_LICENSED = 1;
	int RETRY = 2;

	/**
	 * @param extras what the server sent with a licensed answer (expansion files), or null
	 */
	void processServerResponse(int response, Map<String, String> extras);

	boolean allowAccess();
}
