package com.calranor.uaf.install;

/**
 * Receives GameInstaller's progress and errors. The callbacks come from the installer's
 * background thread, except onInstallFinished, which comes on the UI thread.
 */
public interface GameInstallerProgressListener
{
	void onNoInternetError();
	void onNoFreeSpaceError(int mb);
	void onSdCardError(String errorState);
	void onPackageBegin(GamePackage gamePackage, int size);
	void onPackageDownload(GamePackage gamePackage, int bytes);
	void onPackageVerify();
	void onPackageUnpack(String zipEntryFileName, int percent);
	void onPackageError(GamePackage gamePackage, int error_no, int error_sub_no);
	void onPackageDone(GamePackage gamePackage);
	void onPackageExist(GamePackage gamePackage, boolean check_result);
	void onInstallFinished(boolean bInstallOccured);
}
