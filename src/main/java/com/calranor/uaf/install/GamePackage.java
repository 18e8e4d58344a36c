package com.calranor.uaf.install;

import org.apache.commons.io.FilenameUtils;

/**
 * One package for GameInstaller: where it comes from, where it goes and how it is checked.
 */
public class GamePackage
{
	private final String name;
	private final String url;
	private final String file;
	private final int size;
	private final String md5;
	private String fullPath;
	private boolean unpack;
	private int downloadId;

	public GamePackage(String _name, String _url, String _file, int _size, String _md5)
	{
		name = _name;
		url = _url;
		file = _file;
		size = _size;
		md5 = _md5;
	}

	public String getName() { return name; }
	public String getUrl() { return url; }
	public String getFile() { return file; }
	public int getSize() { return size; }
	public long getFileSize() { return size; }
	public String getMD5() { return md5; }
	public String getFullPath() { return fullPath; }
	public void setFullPath(String _fullPath) { fullPath = _fullPath; }
	public boolean getUnpack() { return unpack; }
	public void setUnpack(boolean _unpack) { unpack = _unpack; }
	public int getDownloadId() { return downloadId; }
	public void setDownloadId(int _downloadId) { downloadId = _downloadId; }

	/**
	 * The download is written here and renamed to the full path once verified.
	 */
	public String getDownloadTempName()
	{
		return fullPath + ".tmp";
	}

	/**
	 * "<name without extension>.<md5>": the same content keeps its marker when the file is
	 * renamed for a new version, and finishCurrentPackage's "<name without extension>.*" removes
	 * the markers of older contents.
	 */
	public String getFileMarker()
	{
		return FilenameUtils.removeExtension(name) + "." + md5;
	}
}
