/*
 * Holds the song metadata and lyric lines that TBLDefine.ParseTBLLyricsFile fills through the
 * setters, for callers to read back through the getters. Fields that are never set keep null, 0 or
 * false, and ClearData returns every field to that state.
 */
package net.ixnenex.lyrics.tbl;

import java.util.ArrayList;

import net.ixnenex.lyrics.LyricsObject;

public class TBLEventData 
{
	/*
	 * 음원
	 * */
	private int mVersion;
	private String mTitle;
	private String mSinger;
	private String mComposer;
	private String mWriter;
	private String mCopyright;
	private String mNational;
	private String mKey;
	private String mGenre;
	private String mGender;
	private int mVocalDelayTime;
	private boolean mSupportVocal;
	/**
	 * Filled from the int "skipcalibrate" key; the constructor does not assign it, so it starts at
	 * the int default 0.
	 */
	private int mSkipCalibrateValue;
	
	/*
	 * 가사
	 * */
	private ArrayList<LyricsObject> mLyricsObjectList;
	
	/**
	 * Starts with every string null, the numbers at 0, the flag false and no lyric list, the same
	 * state ClearData produces.
	 */
	public TBLEventData()
	{
		mVersion = 0;
		mTitle = null;
		mSinger = null;
		mComposer = null;
		mWriter = null;
		mCopyright = null;
		mNational = null;
		mKey = null;
		mGenre = null;
		mGender = null;
		mVocalDelayTime = 0;
		mSupportVocal = false;
		
		mLyricsObjectList = null;
	}
	
	public void SetVersion(int nVersion)
	{
		mVersion = nVersion;
	}
	
	public void SetTitle(String strTitle)
	{
		mTitle = strTitle;
	}
	
	public void SetSinger(String strSinger)
	{
		mSinger = strSinger;
	}
	
	public void SetComposer(String strComposer)
	{
		mComposer = strComposer;
	}
	
	public void SetWriter(String strWriter)
	{
		mWriter = strWriter;
	}
	
	public void SetCopyright(String strCopyright)
	{
		mCopyright = strCopyright;
	}

	public void SetNational(String strNational)
	{
		mNational = strNational;
	}

	public void SetKey(String strKey)
	{
		mKey = strKey;
	}

	public void SetGenre(String strGenre)
	{
		mGenre = strGenre;
	}
	
	public void SetGender(String strGender)
	{
		mGender = strGender;
	}

	public void SetVocalDelayTime(int nVocalDelayTime)
	{
		mVocalDelayTime = nVocalDelayTime;
	}
	
	public void SetSupportVocal(boolean bSupportVocal)
	{
		mSupportVocal = bSupportVocal;
	}
	
	public void SetSkipCalibrateValue(int nSkipTime)
	{
		mSkipCalibrateValue = nSkipTime;
	}
	
	/**
	 * The previously held list is cleared in place before the new one is stored, so any other code
	 * still holding the old list sees it empty.
	 */
	public void SetLyricsObjectList(ArrayList<LyricsObject> arLyricsObjectList)
	{
		if(mLyricsObjectList != null)
		{
			mLyricsObjectList.clear();
			mLyricsObjectList = null;
		}
		
		mLyricsObjectList = arLyricsObjectList;
	}

	public int GetVersion()
	{
		return mVersion;
	}
	
	public String GetTitle()
	{
		return mTitle;
	}
	
	public String GetSinger()
	{
		return mSinger;
	}
	
	public String GetComposer()
	{
		return mComposer;
	}
	
	public String GetWriter()
	{
		return mWriter;
	}
	
	public String GetCopyright()
	{
		return mCopyright;
	}

	public String GetNational()
	{
		return mNational;
	}
	
	public String GetKey()
	{
		return mKey;
	}
	
	public String GetGenre()
	{
		return mGenre;
	}
	
	public String SetGender()
	{
		return mGender;
	}
	
	public int GetVocalDelayTime()
	{
		return mVocalDelayTime;
	}
	
	public boolean GetSupportVocal()
	{
		return mSupportVocal;
	}
	
	public int GetSkipCalibrateValue()
	{
		return mSkipCalibrateValue;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller show here; it is null until
	 * SetLyricsObjectList runs and again after ClearData.
	 */
	public ArrayList<LyricsObject> GetLyricsObjectList()
	{
		return mLyricsObjectList;
	}
	
	/**
	 * Besides resetting the metadata, it clears the lyric list in place before dropping it, so
	 * lists obtained earlier from GetLyricsObjectList become empty too.
	 */
	public void ClearData()
	{
		mVersion = 0;
		mTitle = null;
		mSinger = null;
		mComposer = null;
		mWriter = null;
		mCopyright = null;
		mNational = null;
		mKey = null;
		mGenre = null;
		mGender = null;
		mVocalDelayTime = 0;
		mSupportVocal = false;
		mSkipCalibrateValue = 0;
		
		if(mLyricsObjectList != null)
		{
			mLyricsObjectList.clear();
			mLyricsObjectList = null;
		}
	}
}
