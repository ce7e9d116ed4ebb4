/*
 * Holds one song's metadata, media file paths, download URLs and recording details as plain
 * mutable fields with getters and setters. Each constructor that takes arguments stores them and
 * then replaces a lyricist or composer that is null, empty or "UNKNOWN" in any letter case with
 * the placeholder "-". Paths and URLs can be set at construction or later through setters, so
 * callers can fill an instance in stages. Clone builds a new instance through the widest
 * constructor and then copies the download URLs across.
 */
package net.ixnenex.song;

import android.util.Log;

public class SongInfo
{
	private final String TAG="SongInfo";
	/**
	 * Placeholder stored when a lyricist or composer is missing, so callers get "-" instead of
	 * null or an empty string.
	 */
	private final String UNKNOWN="-";
	private int mSongNumber;
	private String mTitle;
	private String mLyricist;
	private String mComposer;
	private String mSinger;
	private String mNationalCode;
	private String mCopyRightCode;
	private String mVCDMelodyYN;
	private String mYouTubeID;
	private String mVCDVolume;
	private String mVCDLeftRight;
	private String mBanjugiKey;
	private String mGenderCode;
	private String mGenreCode;
	private String mTopSong;
	private String mVolumeCode;
	private String mVolumeIndex;
	private String mSongYear;
	private String mSongType;
	private String mMidiFileURL;
	private String mVocalFileURL;
	private String mLyricsFileURL;
	private String mMidiFilePath;
	private String mVocalFilePath;
	private String mLyricsFilePath;
	private String mMovieFilePath;
	private String mRecordFileURL;
	/**
	 * Stays 0 until SetRecordFileSize is called; no constructor sets it.
	 */
	private long mRecordFileSize;
	private boolean mMovieSong;
	private String mSkipCalibrate;
	private String mEncryptionFilePath;
	private String mYouTubeStreamURL;

	/**
	 * Leaves every field at its Java default: null strings, 0 for number and size, and false for
	 * the movie flag.
	 */
	public SongInfo() {
		Log.i(TAG, "SongInfo constructor");
	}

	/**
	 * Sets only the number, the names and the four file paths. The paths start as empty strings
	 * rather than null, while codes and URLs stay null.
	 */
	public SongInfo(int iNumber, String szTitle, String szSinger, String szLyricist, String szComposer)
	{
		mSongNumber=iNumber;
		mTitle=szTitle;
		mSinger=szSinger;
		mLyricist=szLyricist;
		mComposer=szComposer;
		mMidiFilePath = "";
		mVocalFilePath = "";
		mLyricsFilePath = "";
		mMovieFilePath = "";
		// The argument is tested for null first, so toUpperCase is never reached with null. For
		// example "unknown" or "" becomes "-", while "Unknown Artist" is kept as given.
		if(szLyricist==null || szLyricist.length()<=0 || mLyricist.toUpperCase().equals("UNKNOWN"))
			mLyricist=UNKNOWN;
		if(mComposer==null || mComposer.length()<=0 || mComposer.toUpperCase().equals("UNKNOWN"))
			mComposer=UNKNOWN;
	}
	
	/**
	 * Stores download URLs instead of file paths, so the four file paths stay null here, unlike in
	 * the five-argument constructor. This form takes lyricist and composer before singer.
	 */
	public SongInfo(int iNumber, String szTitle, String szLyricist, String szComposer, String szSinger, String szNationalCode
			, String szMidiUrl, String szVocalUrl, String szLyricsUrl)
	{
		mSongNumber=iNumber;
		mTitle=szTitle;
		mSinger=szSinger;
		mLyricist=szLyricist;
		mComposer=szComposer;
		mNationalCode=szNationalCode;
		mMidiFileURL = szMidiUrl;
		mVocalFileURL = szVocalUrl;
		mLyricsFileURL = szLyricsUrl;
		if(szLyricist==null || szLyricist.length()<=0 || mLyricist.toUpperCase().equals("UNKNOWN"))
			mLyricist=UNKNOWN;
		if(szComposer==null || szComposer.length()<=0 || mComposer.toUpperCase().equals("UNKNOWN"))
			mComposer=UNKNOWN;
	}

	/**
	 * Widest constructor, also used by Clone. Like the five-argument form, it takes singer before
	 * lyricist and composer, which differs from the URL form.
	 */
	public SongInfo(int iNumber, String szTitle, String szSinger, String szLyricist, String szComposer
			, String szMidiFilePath, String szVocalFilePath, String szLyricsFilePath, String szMovieFilePath
			, String szCopyRightCode, String szNationalCode, String szSongType, String szGenreCode, String szBanjugiKey
			, String szGenderCode, String szVCDMelodyYN, String szVCDVolume, String szVCDLeftRight, String szVolumeIndex
			, String szVolumeCode, boolean bMovieSong, String szSkipCalibrate, String szTopSong, String szSongYear, String szYouTubeID
			, String szEncryptionFilePath)
	{
		mSongNumber=iNumber;
		mTitle=szTitle;
		mSinger=szSinger;
		mLyricist=szLyricist;
		mComposer=szComposer;
		mMidiFilePath = szMidiFilePath;
		mVocalFilePath = szVocalFilePath;
		mLyricsFilePath = szLyricsFilePath;
		mMovieFilePath = szMovieFilePath;
		mCopyRightCode = szCopyRightCode;
		mNationalCode = szNationalCode;
		mSongType = szSongType;
		mGenreCode = szGenreCode;
		mBanjugiKey = szBanjugiKey;
		mGenderCode = szGenderCode;
		mVCDMelodyYN = szVCDMelodyYN;
		mVCDVolume = szVCDVolume;
		mVCDLeftRight = szVCDLeftRight;
		mVolumeIndex = szVolumeIndex;
		mVolumeCode = szVolumeCode;
		mMovieSong = bMovieSong;
		mSkipCalibrate = szSkipCalibrate;
		mTopSong = szTopSong;
		mSongYear = szSongYear;
		mYouTubeID = szYouTubeID;
		mEncryptionFilePath = szEncryptionFilePath;
		if(szLyricist==null || szLyricist.length()<=0 || mLyricist.toUpperCase().equals("UNKNOWN"))
			mLyricist=UNKNOWN;
		if(szComposer==null || szComposer.length()<=0 || mComposer.toUpperCase().equals("UNKNOWN"))
			mComposer=UNKNOWN;
	}
	
	/**
	 * Resets only the number, names, file paths and URLs. Codes, flags, the YouTube fields and the
	 * record fields keep their values.
	 */
	public void ClearData()
	{
		mSongNumber = 0;
		mTitle = null;
		mSinger = null;
		mLyricist = null;
		mComposer = null;
		
		mMidiFilePath = null;
		mVocalFilePath = null;
		mLyricsFilePath = null;
		mMovieFilePath = null;
		
		mMidiFileURL = null;
		mVocalFileURL = null;
		mLyricsFileURL = null;
	}
	
	public void SetDownloadFileURL(String szMidiUri, String szVocalUri, String szLyricsUri)
	{
		mMidiFileURL = szMidiUri;
		mVocalFileURL = szVocalUri;
		mLyricsFileURL = szLyricsUri;
	}
	
	/**
	 * Expects at least four entries in the order lyrics, MIDI, vocal, movie. A shorter array
	 * throws ArrayIndexOutOfBoundsException after the earlier entries are already assigned, and a
	 * null array throws NullPointerException.
	 */
	public void SetMediaFilePath(String[] szFileNames)
	{
		mLyricsFilePath = szFileNames[0];
		mMidiFilePath = szFileNames[1];
		mVocalFilePath = szFileNames[2];
		mMovieFilePath = szFileNames[3];
	}
	
	public void SetMediaFilePath(String szLyricsPath, String szMidiPath, String szVocalPath, String szMoviePath)
	{
		mLyricsFilePath = szLyricsPath;
		mMidiFilePath = szMidiPath;
		mVocalFilePath = szVocalPath;
		mMovieFilePath = szMoviePath;
	}
	
	public void SetMidiFilePath(String szPath)
	{
		mMidiFilePath = szPath;
	}
	
	public void SetVocalFilePath(String szPath)
	{
		mVocalFilePath = szPath;
	}
	
	public void SetLyricsFilePath(String szPath)
	{
		mLyricsFilePath = szPath;
	}
	
	public void SetMovieFilePath(String szPath)
	{
		mMovieFilePath = szPath;
	}
	
	public int GetSongNumber()
	{
		return mSongNumber;
	}
	
	public String GetTitle()
	{
		return mTitle;
	}
	
	public String GetSinger()
	{
		return mSinger;
	}
	
	public String GetLyricist()
	{
		return mLyricist;
	}
	
	public String GetComposer()
	{
		return mComposer;
	}
	
	public String GetMidiFilePath()
	{
		return mMidiFilePath;
	}
	
	public String GetVocalFilePath()
	{
		return mVocalFilePath;
	}
	
	public String GetLyricsFilePath()
	{
		return mLyricsFilePath;
	}
	
	public String GetMovieFilePath()
	{
		return mMovieFilePath;
	}
	
	public String GetMidiFileURL()
	{
		return mMidiFileURL;
	}
	
	public String GetVocalFileURL()
	{
		return mVocalFileURL;
	}
	
	public String GetCopyRightCode()
	{
		return mCopyRightCode;
	}
	
	public String GetNationalCode()
	{
		return mNationalCode;
	}
	
	public String GetSongType()
	{
		return  mSongType;
	}

	/**
	 * Parses the stored type as a decimal int; null or non-numeric text falls back to 0. For
	 * example "201" gives 201 and "MV" gives 0, and 0 matches none of the SongDefine codes.
	 */
	public int GetSongTypeToInt(){
		int stoInt = 0;
		try{
			stoInt = Integer.parseInt(mSongType);
		}catch (Exception e){
			stoInt=0;
		}
		return  stoInt;
	}
	
	public String GetGenreCode()
	{
		return  mGenreCode;
	}
	
	public String GetBanjugiKey()
	{
		return  mBanjugiKey;	
	}
	
	public String GetGenderCode()
	{
		return  mGenderCode;
	}
	
	public String GetVCDMelodyYN()
	{
		return mVCDMelodyYN;
	}
	
	public String GetVCDVolume()
	{
		return mVCDVolume;
	}
	
	public String GetVCDLeftRight()
	{
		return mVCDLeftRight;
	}

	public String GetVolumeIndex()
	{
		return mVolumeIndex;
	}
	
	public String GetVolumeCode()
	{
		return mVolumeCode;
	}
	
	public boolean GetMovieSong()
	{
		return mMovieSong;
	}
	
	public String GetSkipCalibrate()
	{
		return mSkipCalibrate;
	}
	
	/**
	 * Returns the value stored from szTopSong.
	 */
	public String GetTopYear()
	{
		return mTopSong;
	}

	public String GetSongYear()
	{
		return mSongYear;
	}
	
	public String GetEncryptionFilePath() {
		return mEncryptionFilePath;
	}

	public void SetSongNumber(int iNumber)
	{
		mSongNumber = iNumber;
	}
	
	public void SetTitle(String szTitle)
	{
		mTitle = szTitle;
	}
	
	public void SetSinger(String szSinger)
	{
		mSinger = szSinger;
	}
	
	public void SetLyricist(String szLyricist)
	{
		mLyricist = szLyricist;
	}
	
	public void SetComposer(String szComposer)
	{
		mComposer = szComposer;
	}
	
	public void SetCopyRightCode(String szCode)
	{
		mCopyRightCode = szCode;
	}
	
	public void SetNationalCode(String szCode)
	{
		mNationalCode = szCode;
	}
	
	public void SetGenderCode(String szCode)
	{
		mGenderCode = szCode;
	}
	
	public void SetBanjugiKey(String szCode)
	{
		mBanjugiKey = szCode;
	}
	
	public void SetGenreCode(String szCode)
	{
		mGenreCode = szCode;
	}
	
	public void SetVCDMelodyYN(String szValue)
	{
		mVCDMelodyYN = szValue;
	}
	
	public void SetVCDVolume(String szValue)
	{
		mVCDVolume = szValue;
	}
	
	public void SetVCDLeftRight(String szValue)
	{
		mVCDLeftRight = szValue;
	}
	
	public void SetEncryptionFilePath(String szPath) {
		mEncryptionFilePath = szPath;
	}
	
	public void SetRecordFileURL(String szUrl) {
		mRecordFileURL = szUrl;
	}
	
	public String GetRecordFileURL() {
		return mRecordFileURL;
	}

	public void SetRecordFileSize(long lFileSize) {
		mRecordFileSize = lFileSize;
	}
	
	public long GetRecordFileSize() {
		return mRecordFileSize;
	}

	public String GetYouTubeID() {
		return mYouTubeID;
	}

	public void SetYouTubeID(String szValue) {
		mYouTubeID = szValue;
	}

	public void SetYouTubeStreamURL(String szUrl) {
		if(szUrl.startsWith("https:\\/\\/")) {
			szUrl = szUrl.replace("https:\\/\\/", "https://");
		}

		mYouTubeStreamURL = szUrl;
	}

	public String GetYouTubeStreamURL() {
		return mYouTubeStreamURL;
	}

	/**
	 * Copies every field the widest constructor accepts, plus the three download URLs. Record URL,
	 * record size and YouTube stream URL are not carried over and stay at their defaults in the
	 * copy. Lyricist and composer are normalized again, so a lyricist nulled by ClearData comes
	 * back as "-".
	 */
	public SongInfo Clone()
	{
		SongInfo cloneInfo = new SongInfo(mSongNumber, mTitle, mSinger, mLyricist, mComposer, mMidiFilePath, mVocalFilePath
				, mLyricsFilePath, mMovieFilePath, mCopyRightCode, mNationalCode, mSongType, mGenreCode, mBanjugiKey, mGenderCode
				, mVCDMelodyYN, mVCDVolume, mVCDLeftRight, mVolumeIndex, mVolumeCode, mMovieSong
				, mSkipCalibrate, mTopSong, mSongYear, mYouTubeID, mEncryptionFilePath);
		cloneInfo.SetDownloadFileURL(mMidiFileURL, mVocalFileURL, mLyricsFileURL);
		
		return cloneInfo;
	}
}
