package net.nordalor.karaoke.data;

/**
 * Pairs a song number with the update date string it was given; both are fixed once built.
 */
public class FavoriteSongData {
	private int mSongNumber;
	private String mUpdateDate;

	public FavoriteSongData(int songNumber, String updateDate) {
		mSongNumber = songNumber;
		mUpdateDate = updateDate;
	}

	public int GetSongNumber() {
		return mSongNumber;
	}

	public String GetUpdateDate() {
		return mUpdateDate;
	}
}
