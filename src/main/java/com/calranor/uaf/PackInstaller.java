/*
 * Answers storage questions: whether external storage is mounted, and whether its free bytes cover
 * a requested count.
 */
package com.calranor.uaf;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage checks for the engine's downloads.
 */
public final class PackInstaller
{
	public static boolean s_checkSdCardState()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSpaceAvailableBytes(int bytes)
	{
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return statFs.getAvailableBytes() >= bytes;
	}
}
