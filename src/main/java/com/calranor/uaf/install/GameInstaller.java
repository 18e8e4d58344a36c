/*
 * Downloads, verifies, unpacks and records a list of game data packages on a background thread.
 * Callers queue packages with addPackage and then execute the task. doInBackground either only
 * checks each package or runs it through a fixed sequence: download, verify, unpack, finish. A
 * package counts as installed only when both its marker file and its package file exist, so the
 * marker is written last. Progress, errors and completion go to the optional listener, and the
 * task shares the package list, the two storage directories and error_sub_no across these steps.
 */
package com.calranor.uaf.install;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The first parameter string is only read for "Checkonly". doInBackground returns "OK" when it
 * runs to the end and null when it stops on cancellation or on an error.
 */
public class GameInstaller extends AsyncTask<String, String, String>
{	
	/**
	 * These codes are passed as the stage argument of onPackageError, with error_sub_no as the
	 * finer sub-code. DOWNLOAD is also used when the .nomedia file cannot be created.
	 */
	public final static int GAME_INSTALLER_ERROR_DOWNLOAD = 1;
	public final static int GAME_INSTALLER_ERROR_VERIFY = 2;
	public final static int GAME_INSTALLER_ERROR_UNPACK = 3;
	public final static int GAME_INSTALLER_ERROR_FINISH = 4;
	
	private final static String class_tag = "AsyncDownloader";
	
	private Context context;
	private GameInstallerProgressListener listener;
	private ArrayList<GamePackage> packages;
	
	/**
	 * Set by each failing step just before returning false, and read by doInBackground when it
	 * reports the error. doInBackground resets it to 0 at the start of an install run.
	 */
	private int error_sub_no;
	
	/**
	 * Each package goes to one of these two directories, chosen by whether its file name contains
	 * ".obb". Each directory has its own "markers" subdirectory.
	 */
	private String gameDirectoryData;
	private String gameDirectoryObb;
	
	/**
	 * Set only in install mode, when a package fails checkCurrentPackage. It is passed to
	 * onInstallFinished.
	 */
	private	boolean bInstallOccured; //true if an install has been attempted

	
	/**
	 * Used only by tryToFindPrevObb to build the ".<name>.obb" suffix of expansion files. It is
	 * static, so setManifestPackageName changes it for every instance.
	 */
	private static String mManifestPackageName = "com.calranor.adventure.valiant_hearts";
	
	
	/**
	 * Builds a package whose full path is its file name placed under the directory matching its
	 * type, queues it, and returns it so the caller can adjust it further.
	 */
	public GamePackage addPackage(String _packageName, String _packageFile, int _packageSize, String _packageURL, String _filemd5, boolean _bUnpack)
	{
		  String packageDirectory;
		
		  // For example, "main.3.x.obb" goes under the obb directory, while "data.zip" goes under
		  // the data "files" directory.
		  packageDirectory = _packageFile.contains(".obb")?gameDirectoryObb:gameDirectoryData;
		  GamePackage pkg = new GamePackage(_packageName, _packageURL, _packageFile, _packageSize, _filemd5);
		  pkg.setFullPath(packageDirectory + '/' + _packageFile);
		  pkg.setUnpack(_bUnpack);
		  addPackage(pkg);
		  return pkg;
	}
	
	
	/**
	 * When there is no active network, getActiveNetworkInfo returns null and this reports offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo == null ? false : netInfo.isConnected();
	}
	
	/**
	 * Compares the free bytes on external storage with a size given in whole megabytes.
	 */
	static public boolean isSpaceAvailable(int megaBytes)
	{
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long nBlocks = statFs.getAvailableBlocks();
		int iBlockSize = statFs.getBlockSize();
		// Both factors are multiplied as long. For example, 1000 blocks of 4096 bytes gives
		// 4,096,000 bytes, which meets a 3 MB request (3,145,728 bytes).
		long lSize = nBlocks * iBlockSize;
		return lSize >= megaBytes * 1024L*1024;
	}
		
	/**
	 * Both directory paths are fixed here from the external storage root and the app's package
	 * name. createRequiredDirectories builds the same paths.
	 */
	public GameInstaller(Context context, GameInstallerProgressListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.packages = new ArrayList<GamePackage>(10);
		this.gameDirectoryData = Environment.getExternalStorageDirectory() + "/Android/data/" + this.context.getPackageName() + "/files";
		this.gameDirectoryObb = Environment.getExternalStorageDirectory() + "/Android/obb/" + this.context.getPackageName();
		this.bInstallOccured = false;
	}

	/**
	 * Null packages are ignored. Duplicates are not filtered, so adding a package twice processes
	 * it twice.
	 */
	public void addPackage(GamePackage gamePackage)
	{
		if (packages != null && gamePackage != null)
			packages.add(gamePackage);
	}
	
	public void start()
	{
	}
		
	public void stop()
	{
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED. Every other state, including ones not named here, is
	 * passed to onSdCardError and gives false.
	 */
	public final boolean checkSdCard() {
		boolean ret = false;
		String status = Environment.getExternalStorageState();       
		if (status.equals(Environment.MEDIA_MOUNTED)) {
		  ret = true;
		} else if (status.equals(Environment.MEDIA_UNMOUNTED) || status.equals(Environment.MEDIA_REMOVED)) {
		  if (listener != null)
			  listener.onSdCardError(status);
		} else if (status.equals(Environment.MEDIA_BAD_REMOVAL)) {
		  if (listener != null)
			  listener.onSdCardError(status);
		} else if (status.equals(Environment.MEDIA_CHECKING)) {
			if (listener != null)
				  listener.onSdCardError(status);
		} else if (status.equals(Environment.MEDIA_SHARED)) {
			if (listener != null)
				  listener.onSdCardError(status);
		} else {
			if (listener != null)
				  listener.onSdCardError(status);
		}
		 
		return ret;
	}
		
	/**
	 * Returns false if either argument is null. The hash comparison ignores case, so upper- and
	 * lower-case hex digests both match.
	 */
	private boolean checkPackageMd5(String _file, String _md5)
	{
		boolean result = false;
		
		if (_file != null && _md5 != null)
		{
			String computedHash = FileUtility.calcFileMD5(_file);
			if (computedHash.equalsIgnoreCase(_md5))
				result = true;
		}
		return result;
	}
	

	/**
	 * Tests only that the full path exists as a regular file. A directory at that path counts as
	 * missing, and the flag argument is not read.
	 */
	public boolean checkCurrentPackageFile(GamePackage currentPackage, boolean _noMd5check)
	{
		boolean result = false;
		
		if (currentPackage  != null)
		{	
			/* Check file */
			File testFile = new File(currentPackage.getFullPath());
			if (testFile.exists() && testFile.isFile())
				result = true;
		}
		return result;
	}
	

	
	/**
	 * Looks for the package's marker file in the "markers" subdirectory of its data or obb
	 * directory. It does not look at the package file itself.
	 */
	public boolean checkCurrentPackageMarker(GamePackage currentPackage, boolean _noMd5check)
	{
		boolean result = false;
		
		if (currentPackage  != null)
		{	
			/* Find related marker*/	
			String packageDirectory = currentPackage.getFile().contains(".obb")?gameDirectoryObb:gameDirectoryData;
			String gameDirectory = packageDirectory + "/markers";
					
			File fMarker = new File(gameDirectory, currentPackage.getFileMarker());
			if (fMarker == null || fMarker.exists() == false || fMarker.isFile() == false) 
				return false;
			
			result = true;
			}
		return result;
	}

	/**
	 * Requires the marker first and the package file second, logging which check failed. Because
	 * the marker is written last by finishCurrentPackage, an install that was interrupted fails
	 * this check and is redone.
	 */
	public boolean checkCurrentPackage(GamePackage currentPackage, boolean _noMd5check)
	{
		boolean result = false;
		
		if (currentPackage != null)
		{
			String packageDirectory;
			String gameDirectory;
			/* Find related marker*/	
			packageDirectory = currentPackage.getFile().contains(".obb")?gameDirectoryObb:gameDirectoryData;
			gameDirectory = packageDirectory + "/markers";
			
			File fMarker = new File(gameDirectory, currentPackage.getFileMarker());
			if (fMarker == null || fMarker.exists() == false || fMarker.isFile() == false)
			{
				Log.i("checkCurrentPackage()", String.format("==> package check failed for %s", currentPackage.getName()));
				return false;
			}
			Log.i("checkCurrentPackage()", String.format("file %s markers found: %s", currentPackage.getName(), currentPackage.getFileMarker()));
			
			/* Check file */
			File testFile = new File(currentPackage.getFullPath());
			if (testFile.exists() && testFile.isFile())
			{
				result = true;
			}   else 
				Log.i("checkCurrentPackage()", String.format("==> package check failed for %s", currentPackage.getName()));
		}
		return result;
	}
	
	
	/**
	 * Downloads into the package's temporary file, resuming a partial one with an HTTP Range
	 * request. It returns true when the file is already valid or the stream is read in full. On
	 * failure it sets error_sub_no (10 to 16) and returns false. verifyCurrentPackage later moves
	 * the temporary file to the full path.
	 */
	public boolean downloadCurrentPackage(GamePackage currentPackage)
	{
		//APK packages are not downloaded; their assets are extracted in unpackCurrentPackage
		if (currentPackage.getUrl().equals("APK"))
		{
			// For APK packages the file name itself becomes the archive path that
			// unpackCurrentPackage opens.
			currentPackage.setFullPath(currentPackage.getFile());
			return true;
		}
		
		File testFile = new File(currentPackage.getFullPath());
		// A file already at the full path is kept only if both its length and its MD5 match.
		// Otherwise the download goes ahead.
		if (testFile.exists() && testFile.isFile() && testFile.length() == currentPackage.getSize())
		{
			String computedHash = FileUtility.calcFileMD5(currentPackage.getFullPath());
			if (computedHash.equalsIgnoreCase(currentPackage.getMD5()))
			{
				Log.i(class_tag, String.format("file %s found, no need for download", currentPackage.getName()));
				return true;
			}
		}
		
		
		// The connection must open within 30 s, and each socket read may wait up to 60 s.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		 
		HttpGet getRequest = new HttpGet(currentPackage.getUrl());
		File dwnldFile = new File(currentPackage.getDownloadTempName());
		InputStream input = null;
		FileOutputStream fos = null;
		boolean resuming_download = false;
		long already_downloaded = 0;
		long package_size = currentPackage.getSize();
		
		// A missing temporary file is created together with its parent directories, so the write
		// loop can open it.
		if (!dwnldFile.exists())
		{
			try {
				//Assume ext path is already correctly formatted (i.e. /path/to/folder/ or /path/no/folder)
				new File(dwnldFile.getParent()).mkdirs();
			    dwnldFile.createNewFile();
			} catch (IOException e1) {
				error_sub_no = 10;
				e1.printStackTrace();
				return false;
			}
		} else
		{
			//Partial download already present: resume from its current length
			already_downloaded = (int)dwnldFile.length();
			Log.d("download.dbg", "1:" + already_downloaded);
			// The download resumes only if the partial file has data and the expected size is
			// known. An empty temporary file is downloaded from the start.
			resuming_download = (already_downloaded > 0 && package_size > 0);
		}
		
		try
		{
			//Resume download
			if (resuming_download)
			{
				// For example, 400,000 bytes already on disk gives "bytes=400000-". The listener
				// is first told how much is already there.
				getRequest.addHeader("Range", "bytes=" + already_downloaded + "-");
				if (listener != null)
					listener.onPackageDownload(currentPackage, (int)already_downloaded);
			}
			
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 and 206 are accepted. Any other status ends the download with sub-code 11.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)
			{
			    Log.e("FileDownloader", "Error " + statusCode + " while retrieving " + currentPackage.getUrl());
			    error_sub_no = 11;
			    return false;
			}
			 
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				try 
				{
					long remaining_bytes  = entity.getContentLength();
					if (resuming_download)
					{
						long totalBytes = already_downloaded + remaining_bytes;
						// The partial bytes plus the announced remainder must equal the package
						// size. For example, 400,000 + 600,000 = 1,000,000 passes. A server that
						// ignores the Range and sends the whole file fails this test, and the
						// partial file is deleted.
						if (totalBytes != package_size)
						{
							Log.e("FileDownloader", String.format("downloadfile resume mismatch ( %d != %d) %s", totalBytes, package_size, currentPackage.getDownloadTempName()));
							dwnldFile.delete();
							error_sub_no = 12;
							return false;
						}
					}
					
					long readBytes = 0;
					
					
					//Download file (a length of -1 is unknown: read to the end of the stream)
					if (remaining_bytes != 0)
					{
						input = entity.getContent();
						BufferedInputStream bis = new BufferedInputStream(input);
						byte data[] = new byte[512 * 1024];
						boolean bAppendFile = false;
						if (resuming_download)
						{
							bAppendFile = true;
							readBytes = already_downloaded;
						}
						// Appends only when resuming. Otherwise the temporary file is truncated,
						// so any stale data is overwritten.
						fos = new FileOutputStream(dwnldFile, bAppendFile);
						long totalBytes = already_downloaded + remaining_bytes;
						int count;
						Log.e("FileDownloader", String.format("readBytes %d / %d (start)", readBytes, totalBytes));
						do {
							count = bis.read(data, 0, data.length);
							if (count > 0)
							{
								readBytes += count;
								
								fos.write(data, 0, count);
								// The count passed to the listener includes the bytes resumed from
								// disk, so progress is measured against the full package size.
								if (listener != null)
									listener.onPackageDownload(currentPackage, (int)readBytes);
							}
							// Cancellation is checked after every read. The request is aborted,
							// which also makes the finally block skip closing the input.
							if (isCancelled())
							{
								getRequest.abort();
								error_sub_no = 13;
								Log.e("FileDownloader", String.format("canceled readBytes %d", readBytes));
								return false;
							}
						} while (count != -1);
						Log.e("FileDownloader", String.format("readBytes %d / %d (end)", readBytes, totalBytes));
						bis.close();
						fos.flush();
						long totalSize = already_downloaded + remaining_bytes;
						// A stream that ends before the expected total returns false without
						// setting error_sub_no.
						if (readBytes < totalSize)
						{
							return false;
						}
					}
				} finally {
					if (fos != null)
						fos.close();
		
					// After an abort the input is left alone. Otherwise the input is closed and
					// the entity's remaining content is consumed.
					if(input != null && !getRequest.isAborted()) {
						try {
							input.close();
							entity.consumeContent();
						} catch (IOException e) {
							Log.e("FileDownloader", "Failed to close input stream");
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			getRequest.abort();
			Log.e("FileDownloader", "I/O error while retrieving file from " + currentPackage.getUrl(), e);
			error_sub_no = 14;
			return false;
		}
		 catch (IllegalStateException e) {
			 //Invalid link, abort
			 getRequest.abort();
			 Log.e("FileDownloader", "Incorrect URL: " + currentPackage.getUrl());
			 error_sub_no = 15;
			 return false;
		 } catch (Exception e)
		 {
			 getRequest.abort();
			 Log.e("FileDownloader", "Error while retrieving file from " + currentPackage.getUrl(), e);
			 error_sub_no = 16;
			 return false;
		 } finally
		 {
			// Runs on every path after the request is built, including the early returns, so the
			// client's connections are always shut down.
			client.getConnectionManager().shutdown();
			System.gc();
		 }
		return true;
	
}
	/**
	 * Extracts a zip package into its directory. The entries are counted first for percentage
	 * progress. A first pass creates directories, and a second pass writes files. Packages not
	 * marked for unpacking succeed at once. It returns false on an I/O error or cancellation.
	 */
	public boolean unpackCurrentPackage(GamePackage currentPackage)
	{
		if (currentPackage == null)
			return false;
		
		if (currentPackage.getUnpack() == false)
			return true;
		
		/**
		  * Unzip file 
		  */	
		String filePath = currentPackage.getFullPath();
		String gameDirectory = currentPackage.getFile().contains(".obb")?gameDirectoryObb:gameDirectoryData;
		
		try {
			
			if (listener != null)
				listener.onPackageUnpack("", 0);
						
			//Count zip entries
			ZipFile zf = new ZipFile(filePath);
			int nEntries = 0;
			Enumeration<?> entries = zf.entries();
			while (entries.hasMoreElements())
			{
				entries.nextElement();
				nEntries ++;
			} 
			zf.close();
			int nProcessedEntries = 0;

			//First pass: create the directories of the archive
			InputStream listFileIn = new FileInputStream(
					filePath);
			BufferedInputStream listBuffered = new BufferedInputStream(listFileIn);
			ZipInputStream listZipIn = new ZipInputStream(listBuffered);
			
			ZipEntry ze;
			try {
				while ((ze = listZipIn.getNextEntry()) != null) {
					if (ze.isDirectory())
					{
						nProcessedEntries ++;
						String filename = ze.getName();
						if (listener != null)
							listener.onPackageUnpack(filename, (nProcessedEntries*100)/nEntries);
						
						File fDir = new File(gameDirectory + "/" + filename);
						// Entries whose canonical path falls outside the target directory are
						// skipped, for example a name starting with "../".
						if (!isInsideDirectory(new File(gameDirectory), fDir))
							continue;
						fDir.mkdirs();
						// Each extracted directory gets an empty .nomedia file.
						new File(fDir, ".nomedia").createNewFile();
						if (isCancelled())
						{
							return false;
						}
					}
				}
 
			} catch (IOException e) {
				// An I/O error in the directory pass is only printed. The file pass still runs,
				// and it creates parent directories itself.
				e.printStackTrace();
			} finally {
				listZipIn.close();
			}

			InputStream fileIn = new FileInputStream(
					filePath);
			BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
			ZipInputStream zipIn = new ZipInputStream(bufferedIn);
			byte data[] = new byte[1024 * 256];
			try {
			while (true)
			{
				ze = zipIn.getNextEntry();
				if (ze == null)
					break;
				

					if (ze.isDirectory()) continue;
					// Counted before the APK filter, so skipped non-asset entries still move the
					// percentage forward.
					nProcessedEntries ++;
					String filename = ze.getName();

					if (currentPackage.getUrl().equals("APK"))
					{
						//Only assets content
						if (!filename.startsWith("assets/"))
							continue;
						// Removes the 7-character "assets/" prefix, so "assets/data/x.dat" is
						// written as "data/x.dat".
						filename = filename.substring(7);
					}
					  
					int lastSeparator = filename.lastIndexOf('/');
					String fName = "";
					if (lastSeparator != -1)
						fName = filename.substring(lastSeparator + 1);
					else
						fName = filename;
					
					if (listener != null)
						listener.onPackageUnpack(fName, (nProcessedEntries*100)/nEntries);
					
					if (isCancelled())
					{
						return false;
					}

					//A single .obb entry goes to the obb directory
					if (nEntries == 1 && filename.contains(".obb"))
						gameDirectory = this.gameDirectoryObb;

					File fFile = new File(gameDirectory + "/" + filename);
					if (!isInsideDirectory(new File(gameDirectory), fFile))
						continue;
					// An existing file of the same length as the entry is kept. ZipInputStream
					// often reports -1 for the size, and then the file is deleted and rewritten.
					if (fFile.exists())
					{
						if (fFile.length() == ze.getSize())
							continue;
						else
							fFile.delete();
					}
					
					// an archive may list files without entries for their folders
					fFile.getParentFile().mkdirs();
					fFile.createNewFile();
					
					FileOutputStream fout = new FileOutputStream(gameDirectory + "/"
							+ filename);
					BufferedOutputStream bos = new BufferedOutputStream(fout, 64 * 1024);
					try {
					int count;
					// Copies the current entry until zipIn signals its end. The file is closed
					// before the next entry.
					while ((count = zipIn.read(data)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
					fout.flush();
					} finally {
					bos.close();
					fout.close();
					}
				
				zipIn.closeEntry();
				if (isCancelled())
				{
					return false;
				}
			}
			} finally {
			zipIn.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		// A cancellation that arrives after the last entry still reports failure.
		return !isCancelled();
	}

	/**
	 * Compares canonical paths. The base gets a trailing separator first, so "/sd/data2/f" is not
	 * treated as inside "/sd/data".
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Replaces the package's marker: it deletes markers sharing the package name's stem, creates
	 * the new marker, and, for unpacked packages, removes a file with the package's file name from
	 * the markers directory. It returns whether the marker was newly created.
	 */
	public boolean finishCurrentPackage(GamePackage currentPackage)
	{
		/**
		  * Delete 'old' marker for the same package
		  *  
		  */			
		String markersDirectory = currentPackage.getFile().contains(".obb")?gameDirectoryObb:gameDirectoryData;			
		markersDirectory+="/markers";
		String fileNameWithOutExt = FilenameUtils.removeExtension(currentPackage.getName());
		File dir = new File(markersDirectory);
		// The stem comes from the package name, not the file. For example, name "data.zip" gives
		// "data.*", which matches "data.v1" and "data.v2".
		FilenameFilter fileFilter = new WildcardFileFilter(fileNameWithOutExt + ".*");
		File[] files = dir.listFiles(fileFilter);
		Log.w("GameInstaller", String.format("**** delete previous file marker (%d) ****", files.length));
		for (int i=0;i<files.length;i++)
		{
			Log.w("GameInstaller", String.format("==> [%d] (%s) ****", i, files[i].getName()));
			try{
				files[i].delete();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		File fMarker = new File(markersDirectory, currentPackage.getFileMarker());
		
		boolean bResult = false;
		try {
			// createNewFile returns false, and so does this method, when the marker already exists
			// and was not matched by the wildcard above.
			bResult = fMarker.createNewFile();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// This deletes from the markers directory, not from the full path of the package.
		if (currentPackage.getUnpack()) {
			//Erase the package file from the markers directory
			try{
				File fZip = new File(markersDirectory, currentPackage.getFile());
				fZip.delete();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bResult;
	}
	
	
	/**
	 * Moves a downloaded temporary file into place after it passes the MD5 check. A failed check
	 * deletes the temporary file and returns false.
	 */
	public boolean verifyCurrentPackage(GamePackage currentPackage)
	{
		boolean result = false;
		if (currentPackage != null) {
			// With no MD5 given, the temp file is renamed into place if present, and the package
			// is accepted without any check unless that rename fails.
			if (currentPackage.getMD5() == null || currentPackage.getMD5().isEmpty())
			{
				File dwnldFile = new File(currentPackage.getDownloadTempName());
				if (dwnldFile.exists())
				{
					try {
						FileUtility.renameFile(currentPackage.getDownloadTempName(), currentPackage.getFullPath());
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				result = true;
			}
			else
			{
				 // A hash of the temporary download, compared ignoring case as in checkPackageMd5.
				 String computedHash = FileUtility.calcFileMD5(currentPackage.getDownloadTempName());
				 
				 if (computedHash == null)
				 {
					 //No hash for the temp download: check the file already at the full path
					 File dwnldFile = new File(currentPackage.getDownloadTempName());
					 if (dwnldFile.exists())
						 dwnldFile.delete();
					 // When no hash is produced for the temporary file, the file already at the
					 // full path may satisfy the MD5, as when downloadCurrentPackage kept an
					 // existing file.
					 computedHash = FileUtility.calcFileMD5(currentPackage.getFullPath());
					 if (computedHash != null && computedHash.equalsIgnoreCase(currentPackage.getMD5()))
					 {
						 return true;
					 }
				 }
				 else
				 {
					if (computedHash.equalsIgnoreCase(currentPackage.getMD5()))
					{
						try {
							// If this rename throws, the method falls through to delete the
							// temporary file and return false.
							FileUtility.renameFile(currentPackage.getDownloadTempName(), currentPackage.getFullPath());
							return true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				 }
					
				
				File dwnldFile = new File(currentPackage.getDownloadTempName());
				// md5 check failed: delete the invalid download
				if (dwnldFile.exists())
				{
					// The first line logs the file length against getFileSize, not the two hashes.
					Log.e("FileDownloader", String.format("computedHash %d <> %d", dwnldFile.length(), currentPackage.getFileSize()));
					Log.e("FileDownloader", String.format("computedHash %s <> %s", computedHash, currentPackage.getMD5()));
					Log.e("FileDownloader", String.format("delete invalid dwnldFile %s", currentPackage.getDownloadTempName()));
					dwnldFile.delete();
				}
			}
			
		}
			
		return result;
	}
	
	
	/**
	 * mkdir creates only one level, so the parents are made before their children in this order.
	 * The list includes both "markers" directories and "files/saves".
	 */
	public final void createRequiredDirectories() {
	      File directory = new File(Environment.getExternalStorageDirectory() + "/Android");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/obb");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + this.context.getPackageName());
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + this.context.getPackageName() + "/markers");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/data");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + this.context.getPackageName());
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + this.context.getPackageName() + "/files");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + this.context.getPackageName() + "/files/saves");
	      if( !directory.exists() )
	         directory.mkdir();
	      
	      directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + this.context.getPackageName() + "/files/markers");
	      if( !directory.exists() )
	         directory.mkdir();
	 }
	
	/**
	 * Returns true only if every queued package has its marker and file, and true for an empty
	 * list. It stops at the first failure.
	 */
	public final boolean checkGameInstallation()
	{
		boolean result = true;
		
		//Create required directories
		createRequiredDirectories();
		
		//Test each package
		for (GamePackage currentPackage : packages)
		{
			if (checkCurrentPackage(currentPackage, true) == false) {
				result = false;
				break;
			}
		}
		
		return result;
	}
		
	/**
	 * Check mode reports each package through onPackageExist and stops at the first missing one.
	 * Install mode processes the packages in order and returns at the first failure or
	 * cancellation, after reporting any error through the listener.
	 */
	@Override
	protected String doInBackground(String... params) {
			
		String result = null;
		boolean bCheckonly = false;

		createRequiredDirectories();
		
		// Compared ignoring case, so "checkonly" also selects check mode. Any other first
		// parameter, or none, runs the install.
		if (params != null && params.length > 0)
			bCheckonly = params[0].equalsIgnoreCase("Checkonly");

		if (bCheckonly) {
			for (GamePackage currentPackage : packages)
			{
				if (isCancelled())
				{
					return result;
				}
				 boolean check_result = checkCurrentPackage(currentPackage, false);
				 if (listener != null)
					 listener.onPackageExist(currentPackage, check_result);
				 
				if (check_result == false)
				{
					Log.i("GameInstaller", "STOP PACKAGES CHECK ! " + currentPackage.getUrl());
					break;
				}
			}
			// In check mode the list is cleared even when a package was missing. Callers must add
			// the packages again before the next run.
			packages.clear();
			return "OK";
		}
		
		
		// Reset here so that a sub-code left by an earlier run is not carried over.
		error_sub_no = 0;
		//Test each package
		for (GamePackage currentPackage : packages)
		{
			/* Create .nomedia if needed */
			String gameDirectory = currentPackage.getFile().contains(".obb")?gameDirectoryObb:gameDirectoryData;
			File fNoMedia = new File(gameDirectory, ".nomedia");
			try {
				// A .nomedia file is written in the package's target directory before anything is
				// downloaded.
				if (!fNoMedia.exists()) fNoMedia.createNewFile();
			} catch (IOException e) {
				error_sub_no = 1;
				e.printStackTrace();
				if (listener != null)
					listener.onPackageError(currentPackage, GAME_INSTALLER_ERROR_DOWNLOAD, error_sub_no);
				return result;
			}
			
			if (listener != null)
				listener.onPackageBegin(currentPackage, currentPackage.getSize());
			
			if (isCancelled())
			{
				return result;
			}
			
			//Check if package is already downloaded
			if (checkCurrentPackage(currentPackage, false) == false)
			{
				// Everything below runs only for packages that fail the marker-and-file check.
				// Installed packages skip straight to the next one.
				bInstallOccured = true;
				if (isCancelled())
				{
					return result;
				}
				
				//Check network
				if (isOnline() == false)
				{
					if (listener != null)
						listener.onNoInternetError();
					return result;
				}
			
				
				//Check if enough free space available
				if (isCancelled())
				{
					return result;
				}
				// Integer division rounds down. For example, 150,000,000 bytes gives 143 MB, which
				// doubles to 286 for packages that are unpacked. Packages under 1 MB ask for 0.
				int packageSize = currentPackage.getSize() / (1024 * 1024);
				if (currentPackage.getUnpack())
					packageSize *= 2;
				
				if (isSpaceAvailable(packageSize) == false)
				{
					if (listener != null)
						listener.onNoFreeSpaceError(packageSize);
					return result;
				}
				
				//Start download package
				try
				{
					// Exceptions that escape downloadCurrentPackage are reported as sub-code 19
					// instead of aborting the task.
					if (downloadCurrentPackage(currentPackage) == false)
					{
						if (listener != null)
							listener.onPackageError(currentPackage, GAME_INSTALLER_ERROR_DOWNLOAD, error_sub_no);
						return result;
					}
				} catch (Exception e)
				{
					error_sub_no = 19;
					if (listener != null)
						listener.onPackageError(currentPackage, GAME_INSTALLER_ERROR_DOWNLOAD, error_sub_no);
					return result;
				}
				
						
				//Verify package
				if (isCancelled())
				{
					return result;
				}
				
				if (listener != null)
					listener.onPackageVerify();
				// onPackageVerify is called first so the listener can show this stage. A failure
				// is reported with sub-code 21.
				if (verifyCurrentPackage(currentPackage) == false)
				{
					error_sub_no = 21;
					if (listener != null)
						listener.onPackageError(currentPackage, GAME_INSTALLER_ERROR_VERIFY, error_sub_no);
					return result;
				}
				
				//Start package unpacking
				if (isCancelled())
				{
					return result;
				}
									
				// A failed or cancelled unpack is reported with sub-code 22.
				if (unpackCurrentPackage(currentPackage) == false)
				{
					error_sub_no = 22;
					if (listener != null)
						listener.onPackageError(currentPackage, GAME_INSTALLER_ERROR_UNPACK, error_sub_no);			
					return result;
				}
				
				
				//Delete old marker and install markers file
				if (isCancelled())
				{
					return result;
				}
				
				// The marker is written only after every earlier step succeeded. Its result is not
				// checked.
				finishCurrentPackage(currentPackage);
				
				if (listener != null)
				{	
					listener.onPackageDone(currentPackage);
				}
			}
		}
		
		//Package done, clear package list
		packages.clear();
		
		// The list is cleared only on this success path. Failed runs return null and keep their
		// packages.
		return "OK";
	}

	/**
	 * onInstallFinished is called with or without a null result, since the string is not
	 * inspected. It is not called when the task was cancelled.
	 */
	@Override
	protected void onPostExecute(String string) {

		if (!isCancelled() && listener != null)
		{
			listener.onInstallFinished(bInstallOccured);
		}
	}

	/**
	 * Indices are valid only while the list is filled. doInBackground clears it when it completes.
	 */
	public GamePackage getPackageByIndex(int index) {
		return packages.get(index);
	}
	
	public int getPackagesNb() {
		return packages.size();
	}
	
	
	/**
	 * Must be set before tryToFindPrevObb runs, because it determines which obb files are matched.
	 */
	static public void setManifestPackageName(String _manifestPackageName)
	{
		mManifestPackageName = _manifestPackageName;
	}
	
	// a previous obb file whose md5 matches can be renamed to the target
	public void tryToFindPrevObb()
	{
		// For each "main." or "patch." obb package whose marker exists but whose file is missing,
		// searches the obb directory for other versions of the same kind. A candidate whose MD5
		// matches is renamed to the package's full path, and every other candidate is deleted.
		for (GamePackage currentPackage : packages)
		{
			// get obb type of the main or the patch 
			String pack_main_path = null;
			// For "main." or "patch." obb files, other versions matching "main.*" or "patch.*"
			// plus this suffix are searched. The brace-less suffix test governs the whole if/else
			// below it.
			String obb_string = "." + mManifestPackageName + ".obb";
			// For example, "main.7.<name>.obb" gives the pattern "main.*.<name>.obb", which also
			// matches "main.5.<name>.obb".
			if (currentPackage.getFile().endsWith(obb_string))
				
				if (currentPackage.getFile().startsWith("main."))
				{
					pack_main_path = "main.*" + obb_string;
				} else if (currentPackage.getFile().startsWith("patch."))
				{
					pack_main_path = "patch.*" + obb_string;
				}
			
			if (pack_main_path != null)
			{
				boolean check_marker = checkCurrentPackageMarker(currentPackage, false);
				boolean check_file = checkCurrentPackageFile(currentPackage, false);
				// Runs only when the install was recorded but its obb file is gone. Otherwise no
				// files are touched.
				if (check_marker && !check_file) // marker exists, obb file missing
				{
					Log.i("GameInstaller", "TRY TO FIND PREVIOUS OBB ! " + currentPackage.getUrl());
					
					File dir = new File(gameDirectoryObb);
					FilenameFilter fileFilter = new WildcardFileFilter(pack_main_path);
					File[] files = dir.listFiles(fileFilter);
					Log.w("GameInstaller", String.format ("**** previous obb found <%d> files ****", files.length));
					for (int i=0;i<files.length;i++)
					{
						Log.w("GameInstaller", String.format (" prev obb [%d] (%s) ****", i, files[i].getName()));
						
						// Candidates are handled in listing order, so each one is either renamed
						// or deleted.
						if (checkPackageMd5 (files[i].getPath(), currentPackage.getMD5()) == true)
						{ // if md5 does match -> rename it
							boolean done = files[i].renameTo(new File(currentPackage.getFullPath()));
							Log.w("GameInstaller", String.format("==> MD5 does match (%s) rename  it to %s res=%b ", files[i].getName(), currentPackage.getFile(), done));
						}
						else
						{
							Log.w("GameInstaller", String.format("==> MD5 doesn't match delete it "));
							files[i].delete();
						}
					}
				}
			}
		}	
	}
	
}
