/*
 * Resolves a content URI's path to an entry of the main zip in the obb folder, extracts that entry
 * into the cache directory and returns a read-only descriptor on the copy. The zip's name is read
 * from this provider's own meta-data on every call. The query, insert, update, delete and type
 * operations do nothing.
 */
package com.calranor.uaf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves content://<authority>/<entry> from the main data package, the zip the launcher installed
 * in the obb folder under the name the manifest's "mainFilename" meta-data gives. The entry is
 * copied to the cache folder and handed out read-only (VideoView plays video/<file> this way).
 */
public class ZipFileContentProvider extends ContentProvider
{
	/**
	 * Null until setAuthority is called; while it is null, openFile accepts any authority.
	 */
	private static String sAuthority;

	public static void setAuthority(String authority)
	{
		sAuthority = authority;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		if (sAuthority != null && !sAuthority.equals(uri.getAuthority()))
			throw new FileNotFoundException("Unknown authority: " + uri);
		String entryName = uri.getPath().substring(1);
		try
		{
			String mainFile = getContext().getPackageManager().getProviderInfo(
					new ComponentName(getContext(), getClass()), PackageManager.GET_META_DATA).metaData.getString("mainFilename");
			File zip = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + getContext().getPackageName(), mainFile);
			// try-with-resources closes the zip after the copy; the returned descriptor is on the
			// cache copy, so it stays valid after the zip is closed.
			try (ZipFile zipFile = new ZipFile(zip))
			{
				ZipEntry entry = zipFile.getEntry(entryName);
				if (entry == null || entry.isDirectory())
					throw new FileNotFoundException("No entry " + entryName + " in " + zip);
				// The copy mirrors the entry's folders under the cache directory, so those folders
				// are created first; an earlier copy is overwritten on each open.
				File out = new File(getContext().getCacheDir(), entryName);
				out.getParentFile().mkdirs();
				Files.copy(zipFile.getInputStream(entry), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		catch (PackageManager.NameNotFoundException | IOException e)
		{
			// A missing entry is rethrown as it is and every other failure is wrapped, because
			// openFile may only throw FileNotFoundException.
			if (e instanceof FileNotFoundException)
				throw (FileNotFoundException) e;
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
