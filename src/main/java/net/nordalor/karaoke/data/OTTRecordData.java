/*
 * Describes one recorded file by name, path and size. It is built either from explicit values or
 * from a JSON object with the keys fileName, filePath and fileSize.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

public class OTTRecordData {

	private String mFileName;
	private String mFilePath;
	private long mFileSize = 0;

	public OTTRecordData(String fileName, String filePath, long fileSize) {
		mFileName = fileName;
		mFilePath = filePath;
		mFileSize = fileSize;
	}

	/**
	 * Unlike the other parsers in this package, this constructor never throws. On any failure it
	 * prints the stack trace, and the fields read before the failure keep their values.
	 */
	public OTTRecordData(JsonObject jsonObject) {
		try {
			mFileName = jsonObject.get("fileName").getAsString();
			mFilePath = jsonObject.get("filePath").getAsString();
			// If filePath is missing, for example, mFileName is set, mFilePath stays null and
			// mFileSize stays 0.
			mFileSize = jsonObject.get("fileSize").getAsLong();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String GetFileName() {
		return mFileName;
	}

	public String GetFilePath() {
		return mFilePath;
	}

	public long GetFileSize() {
		return mFileSize;
	}
}
