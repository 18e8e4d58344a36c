package com.calranor.uaf;

public final class Consts
{
	/**
	 * The Play licensing public key, read from the app's assets by InstallActivity.
	 */
	public static String PLAY_LICENSING_KEY;
}
