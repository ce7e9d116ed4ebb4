/*
 * Describes one file to download: the source URL, the target folder, the file name and a
 * registration time given as a long. The size is not known at construction and is filled in
 * afterwards.
 */
package net.nordalor.karaoke.data;

public class DownloadFileData {

	private String mDownloadFileURL;
	private String mDestinationFolderPath;
	private String mFileName;
	/**
	 * Stays 0 until SetFileSize is called, so a 0 size can also mean that it was never set.
	 */
	private long mFileSize;
	private long mRegDate;

	public DownloadFileData(String downloadFileURL, String destinationFolderPath, String fileName, long regDate) {
		mDownloadFileURL = downloadFileURL;
		mDestinationFolderPath = destinationFolderPath;
		mFileName = fileName;
		mRegDate = regDate;
	}

	public void SetFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public String GetDownloadFileURL() {
		return mDownloadFileURL;
	}

	public String GetDestinationFolderPath() {
		return mDestinationFolderPath;
	}

	public String GetFileName() {
		return mFileName;
	}

	public long GetRegDate() {
		return mRegDate;
	}

	public long GetFileSize() {
		return mFileSize;
	}
}
