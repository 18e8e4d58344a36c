package com.calranor.uaf;

import android.app.Activity;
import android.content.Intent;

/**
 * The Java side of the native game engine (library "uaf").
 */
public class UAFJNILib
{
	static
	{
		System.loadLibrary("uaf");
	}

	public static native void InitGlobal(Activity activity);
	public static native void InitMobileSDK();

	/**
	 * Sets the engine up on a GL surface of this size, with the main data package file.
	 */
	public static native void init(int width, int height, String mainPackageFile);

	/**
	 * Runs and draws one frame.
	 */
	public static native void step();

	public static native void pause();
	public static native void resume();
	public static native void exitsystem();
	public static native void onActivityResult(int requestCode, int resultCode, Intent data);
	public static native void setDeviceBackPressed();
	public static native void setGamePadConnected(boolean connected);
	public static native void nativeSetPadAxisValues(int pad, float x, float y);

	public static native void onPackageExist(int downloadId, String name, boolean exist);
	public static native void onDLCTaskEnd(int dlcId, boolean errorOccurred);
	public static native void onDownloadError(int downloadId, String name, int receivedSize, int error);
	public static native void onDownloadBegin(int downloadId, String name, int size);
	public static native void setDownladProgress(int downloadId, String name, int received);
	public static native void onDownloadDone(int downloadId, String name, int size);
	public static native void onDownloadStopped(int dlcId);
}
