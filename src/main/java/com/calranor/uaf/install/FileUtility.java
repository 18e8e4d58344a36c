/*
 * File helpers for the installer: an MD5 hex digest computed by streaming the file, and a rename
 * that replaces an existing target.
 */
package com.calranor.uaf.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtility
{
	/**
	 * Lower-case hex MD5 of the file, or null when it can't be read.
	 */
	public static String calcFileMD5(String path)
	{
		try (InputStream in = new FileInputStream(path))
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Reads in 64 KiB chunks, so large packages are hashed without being loaded whole.
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * Moves from onto to, replacing what is there.
	 */
	public static void renameFile(String from, String to) throws IOException
	{
		File target = new File(to);
		// The target is deleted first because File.renameTo can fail when the target exists.
		if (target.exists() && !target.delete())
			throw new IOException("cannot replace " + to);
		if (!new File(from).renameTo(target))
			throw new IOException("cannot rename " + from + " to " + to);
	}
}
