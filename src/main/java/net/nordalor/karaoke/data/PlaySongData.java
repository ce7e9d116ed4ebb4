/*
 * Pairs a play type with a SongInfo obtained from SongInfo.Clone(), plus an optional recording
 * file path that is set later.
 */
package net.nordalor.karaoke.data;

import net.ixnenex.song.SongInfo;

public class PlaySongData {

	private int mType = 0;
	private SongInfo mSongInfo = null;
	private String mRecordingFilePath;

	public PlaySongData(int type, SongInfo songInfo) {
		mType = type;
		// Stores the result of songInfo.Clone() rather than the argument itself. A null songInfo
		// throws NullPointerException here.
		mSongInfo = songInfo.Clone();
	}

	public void SetRecordFilePath(String path) {
		mRecordingFilePath = path;
	}

	public int GetType() {
		return mType;
	}

	public SongInfo GetSongInfo() {
		return mSongInfo;
	}

	public String GetRecordingFilePath() {
		return mRecordingFilePath;
	}

	/**
	 * Passes an already cloned SongInfo to the constructor, which calls Clone on it again. It then
	 * copies the recording path, which the constructor does not take.
	 */
	public PlaySongData Clone() {
		PlaySongData playSongData = new PlaySongData(mType, mSongInfo.Clone());
		playSongData.SetRecordFilePath(mRecordingFilePath);
		return playSongData;
	}
}
