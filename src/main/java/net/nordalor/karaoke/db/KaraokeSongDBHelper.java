/*
 * Stores a song catalogue and a favourites list in SQLite through one shared helper, and runs song
 * searches on a background thread. getInstance picks the database file from the battle-mode flag
 * and builds the helper once; the instance methods then go through mInstance, so getInstance must
 * run first. The insert, update, remove and query methods read and write the song table and the
 * favourites table, both keyed by song number. SongListTask builds a SQL query for each search
 * type, or reads recording file names instead, pages the rows and hands the lists to
 * OnSongListListener unless StopTask ran. CreateSongInfoByCursor turns one row into a SongInfo for
 * every reader.
 */
package net.nordalor.karaoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.data.FavoriteSongData;
import net.nordalor.karaoke.data.OTTRecordData;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.util.Utils;

/**
 * Singleton SQLiteOpenHelper. The public methods take the database from mInstance, not from this,
 * so they work on whatever helper getInstance last created.
 */
public class KaraokeSongDBHelper extends SQLiteOpenHelper
{
	private final static String TAG = "KaraokeSongDBHelper";
	
	private static final int DATABASE_VERSION_1 = 1;
	private static final int DATABASE_VERTION_LATEST = DATABASE_VERSION_1; 
	
	public static final String DATABASE_NAME = "karaoke.db";
	public static final String DATABASE_BATTLE_NAME = "karaoke_game_20200611.db";
	/**
	 * Static and written by getInstance before the constructor reads it. The name only takes
	 * effect when a new helper is built.
	 */
	public static String db_name;
	public static final String TABLE_NAME_ALL_SONGS = "Thai";							// TABLE 이름
	public static final String TABLE_NAME_FAVORITE_SONGS = "favorite_songs";
	
	/**
	 * These select the query branch in SongListTask.doInBackground. GetSong builds a query only
	 * for NUMBER, TITLE and SINGER.
	 */
	public static final int SEARCH_KEYWORD_TYPE_ALL = 1;
	public static final int SEARCH_KEYWORD_TYPE_NUMBER = 2;
	public static final int SEARCH_KEYWORD_TYPE_TITLE = 3;
	public static final int SEARCH_KEYWORD_TYPE_SINGER = 4;
	public static final int SEARCH_KEYWORD_TYPE_NEW_SONG = 5;
	public static final int SEARCH_KEYWORD_TYPE_FAVORITE_SONG = 6;
	public static final int SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER = 7;
	public static final int SEARCH_KEYWORD_TYPE_SONG_YEAR = 8;
	public static final int SEARCH_KEYWORD_TYPE_SONG_GENRE = 9;
	public static final int SEARCH_KEYWORD_TYPE_RECORD = 10;
	public static final int SEARCH_KEYWORD_TYPE_OTT_RECORD = 11;
	
	/**
	 * Song_Year is stored as text, so year values are strings and the year search compares them
	 * with '=' as text.
	 */
	public static final String SONG_YEAR_60 = "60";
	public static final String SONG_YEAR_70 = "70";
	public static final String SONG_YEAR_80 = "80";
	public static final String SONG_YEAR_90 = "90";
	public static final String SONG_YEAR_2000 = "2000";
	public static final String SONG_YEAR_2010 = "2010";
	public static final String SONG_YEAR_2020 = "2020";
	
	private final int COLUMN_SINGING_DATE = 1;
	
	/**
	 * Three-digit text codes. The genre search matches Genre_Code with LIKE '%code', so any stored
	 * code that ends with the given value is a match.
	 */
	public static final String SONG_GENRE_LOVE = "001";
	public static final String SONG_GENRE_SAD = "002";
	public static final String SONG_GENRE_TROT = "003";
	public static final String SONG_GENRE_DANCE = "004";
	public static final String SONG_GENRE_LUK_TUNG = "005";
	public static final String SONG_GENRE_PUA_CHIWIT = "006";
	public static final String SONG_GENRE_SOONTARAPHON = "007";
	public static final String SONG_GENRE_LUK_KRUNG = "008";
	
	/**
	 * Top_Song flag. The year and genre searches keep only rows with 'Y', and
	 * CreateSongInfoByCursor falls back to "N" when the column cannot be read.
	 */
	public static final String TOP_SONG_Y = "Y";
	public static final String TOP_SONG_N = "N";
	
	/**
	 * Column names shared by CREATE TABLE, ContentValues keys and the hand-built SQL, so renaming
	 * one changes all three.
	 */
	public static final String KEY_NUMBER = "SongNo";
	public static final String KEY_TITLE = "Index_Title";
	public static final String KEY_SINGER = "Index_Singer";	
	public static final String KEY_LYRICIST = "Index_Writer";
	public static final String KEY_COMPOSER = "Index_Composer";
	public static final String KEY_NATIONAL_CODE = "National_Code";
	public static final String KEY_COPYRIGHT_CODE = "Copyright_Code";
	public static final String KEY_UPDATE_DATE = "UpdateDate";
	
	public static final String KEY_SONG_TYPE = "SongType";
	public static final String KEY_GENRE_CODE = "Genre_Code";
	public static final String KEY_BANJUGI_KEY = "Banjugi_key";
	public static final String KEY_GENDER_CODE = "Gender_Code";
	public static final String KEY_VCD_MELODY_YN = "VCD_Melody_YN";
	public static final String KEY_VCD_VOLUME = "VCD_Volume";
	public static final String KEY_VCD_LR = "VCD_LR";
	public static final String KEY_VOLUME_INDEX = "Volume_Index";
	public static final String KEY_VOLUME_CODE = "Volume_Code";
	public static final String KEY_TOP_SONG = "Top_Song";
	public static final String KEY_SONG_YEAR = "Song_Year";
	/**
	 * CreateAllSongTable creates neither YouTube_ID nor singing_date. CreateSongInfoByCursor reads
	 * YouTube_ID inside a try.
	 */
	public static final String KEY_YOUTUBE_ID = "YouTube_ID";
	public static final String KEY_SINGING_DATE = "singing_date";
	
	public static final String KEY_SKIP_CALIBRATE = "Skip_Calibrate";
	

	/**
	 * Set by getInstance and cleared by CloseInstance. Instance methods dereference it directly,
	 * so calling one after CloseInstance and before the next getInstance throws
	 * NullPointerException.
	 */
	private static KaraokeSongDBHelper mInstance = null;
	
	/**
	 * Passes the static db_name to SQLiteOpenHelper, so the file is chosen by whatever getInstance
	 * stored just before. The schema version is fixed at 1.
	 */
	private KaraokeSongDBHelper(Context context)
	{
		super(context, db_name, null, DATABASE_VERSION_1);
	}
	
	/**
	 * Writes db_name on every call, but the name is used only when mInstance is null. Toggling
	 * battle mode after the first call therefore keeps the old file open until CloseInstance runs.
	 * Synchronized, so two threads cannot both create a helper.
	 */
	public static synchronized KaraokeSongDBHelper getInstance(Context context)
	{
		if(GlobalDefine.GetBattleMode())
		{
			db_name = DATABASE_BATTLE_NAME;
		}
		else
		{
			db_name = DATABASE_NAME;
		}
		
		if (mInstance == null)
		{
			mInstance = new KaraokeSongDBHelper(context);
		}
		return mInstance;
	}
	
	/**
	 * Closes the open database and drops the helper, so the next getInstance builds a new one with
	 * the current battle-mode file name. Unlike getInstance it is not synchronized.
	 */
	public static void CloseInstance()
	{
		if(mInstance != null)
		{
			mInstance.close();
			mInstance = null;
		}
	}

	// Doubles single quotes so a value can sit inside a SQL string literal
	private static String EscapeSqlText(String text)
	{
		if (text == null)
			return null;
		
		// For example, "Don't Go" becomes "Don''t Go", which SQLite reads back as the original
		// text inside '...'.
		return text.replace("'", "''");
	}

	/**
	 * Looks the name up in sqlite_master. getCount is what decides the result; moveToFirst does
	 * not change it.
	 */
	public boolean IsExistTable(SQLiteDatabase db, String tableName)
	{
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='" + tableName + "'", null);
		cursor.moveToFirst();
		boolean isExist = cursor.getCount() > 0;
		cursor.close();
		return isExist;
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the file has no schema yet, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "onCreate()");
	
		CreateAllSongTable(db);
		CreateFavoriteSongTable(db);
	}

	/**
	 * Only logs the two versions; no schema change is made here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(TAG, "onUpgrade(), oldVersion : " + oldVersion + ", newVersion : " + newVersion);
		
	}
	
	
	/**
	 * SongNo is the integer primary key and every other column is text. Any failure, such as the
	 * table already existing, is printed and swallowed, so onCreate still goes on to create the
	 * favourites table.
	 */
	public void CreateAllSongTable(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME_ALL_SONGS + "("+
					KEY_NUMBER + " integer primary key not null, "+
					KEY_TITLE + " text, "+
					KEY_SINGER + " text, "+
					KEY_COPYRIGHT_CODE + " text, "+
					KEY_LYRICIST + " text, "+
					KEY_COMPOSER + " text, "+
					KEY_NATIONAL_CODE + " text, "+
					KEY_SONG_TYPE + " text, "+
					KEY_GENRE_CODE + " text, "+
					KEY_BANJUGI_KEY + " text, "+
					KEY_GENDER_CODE + " text, "+
					KEY_VCD_MELODY_YN + " text, "+
					KEY_VCD_VOLUME + " text, "+
					KEY_VCD_LR + " text, " +
					KEY_VOLUME_INDEX + " text, " +
					KEY_VOLUME_CODE + " text, " +
					KEY_SKIP_CALIBRATE + " text, " +
					KEY_TOP_SONG + " text, " +
					KEY_SONG_YEAR + " text" +
					");");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * SongNo is the primary key, so a song can be a favourite at most once. UpdateDate is text
	 * that the favourite queries sort on.
	 */
	public void CreateFavoriteSongTable(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME_FAVORITE_SONGS + "("+
					KEY_NUMBER + " integer primary key not null, "+
					KEY_UPDATE_DATE + " text"+
					");");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Writes 14 columns. Volume_Index, Volume_Code, Skip_Calibrate, Top_Song and Song_Year are
	 * left NULL. SQLiteDatabase.insert returns -1 on failure, such as a SongNo that already
	 * exists, and that case becomes false.
	 */
	public boolean InsertSong(SongInfo songInfo)
	{	
		Log.i(TAG, "InsertSong(), songinfo : " + songInfo.GetSongNumber());
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, songInfo.GetSongNumber());
		values.put(KEY_TITLE, songInfo.GetTitle());
		values.put(KEY_SINGER, songInfo.GetSinger());
		values.put(KEY_COPYRIGHT_CODE, songInfo.GetCopyRightCode());
		values.put(KEY_LYRICIST, songInfo.GetLyricist());
		values.put(KEY_COMPOSER, songInfo.GetComposer());
		values.put(KEY_NATIONAL_CODE, songInfo.GetNationalCode());		
		values.put(KEY_SONG_TYPE, songInfo.GetSongType());
		values.put(KEY_GENRE_CODE, songInfo.GetGenreCode());
		values.put(KEY_BANJUGI_KEY, songInfo.GetBanjugiKey());		
		values.put(KEY_GENDER_CODE, songInfo.GetGenderCode());
		values.put(KEY_VCD_MELODY_YN, songInfo.GetVCDMelodyYN());
		values.put(KEY_VCD_VOLUME, songInfo.GetVCDVolume());
		values.put(KEY_VCD_LR, songInfo.GetVCDLeftRight());	

		long nRes = db.insert(TABLE_NAME_ALL_SONGS, null, values);
		if (nRes != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * Matches the row by SongNo through a bound argument and rewrites the same 13 descriptive
	 * columns that InsertSong sets. Returns false when no row has that number.
	 */
	public boolean UpdateSong(SongInfo songInfo)
	{
		Log.i(TAG, "UpdateSong(), songinfo : " + songInfo.GetSongNumber());
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, songInfo.GetTitle());
		values.put(KEY_SINGER, songInfo.GetSinger());
		values.put(KEY_COPYRIGHT_CODE, songInfo.GetCopyRightCode());
		values.put(KEY_LYRICIST, songInfo.GetLyricist());
		values.put(KEY_COMPOSER, songInfo.GetComposer());
		values.put(KEY_NATIONAL_CODE, songInfo.GetNationalCode());
		values.put(KEY_SONG_TYPE, songInfo.GetSongType());
		values.put(KEY_GENRE_CODE, songInfo.GetGenreCode());	
		values.put(KEY_BANJUGI_KEY, songInfo.GetBanjugiKey());	
		values.put(KEY_GENDER_CODE, songInfo.GetGenderCode());
		values.put(KEY_VCD_MELODY_YN, songInfo.GetVCDMelodyYN());
		values.put(KEY_VCD_VOLUME, songInfo.GetVCDVolume());
		values.put(KEY_VCD_LR, songInfo.GetVCDLeftRight());

		int result = db.update(TABLE_NAME_ALL_SONGS, values, KEY_NUMBER + "=?", new String[] {songInfo.GetSongNumber() + ""});
		if (result > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Deletes the favourite row first and then the catalogue row, so no favourite is left pointing
	 * at a removed song. Returns nothing whether or not rows existed.
	 */
	public void RemoveSong(SongInfo songInfo)
	{
		Log.i(TAG, "RemoveSongs(), songinfo : " + songInfo.GetSongNumber());
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		
		db.delete(TABLE_NAME_FAVORITE_SONGS, KEY_NUMBER + "=?", new String[] {songInfo.GetSongNumber() + ""});
		db.delete(TABLE_NAME_ALL_SONGS, KEY_NUMBER + "=?", new String[] {songInfo.GetSongNumber() + ""});
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows. Otherwise it returns the
	 * distinct numbers in ascending order.
	 */
	public ArrayList<Integer> GetSongNumberList(Context context)
	{
		ArrayList<Integer> songNumberList = null;
		
		SQLiteDatabase db = mInstance.getReadableDatabase();		
		String sql = "SELECT distinct SongNo from Thai order by SongNo";
		
		Cursor cursor = db.rawQuery(sql, null);		
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				songNumberList = new ArrayList<Integer>();
				
				int nTemp = 0;				
				cursor.moveToFirst();
		
				while (!cursor.isAfterLast())
				{									
					nTemp = cursor.getInt(cursor.getColumnIndex(KEY_NUMBER));
					songNumberList.add(nTemp);
					
					cursor.moveToNext();					
				}	
			}
			cursor.close();
		}
			
		return songNumberList;
	}
	
	/**
	 * Returns a song only when exactly one row matches. For NUMBER the keyword goes through
	 * Integer.parseInt, so non-numeric text throws NumberFormatException. For TITLE or SINGER it
	 * is a prefix LIKE: "Lo" matching both "Love" and "Lonely" gives two rows and therefore null.
	 */
	public SongInfo GetSong(Context context, int searchType, String searchKeyword)
	{
		SongInfo songInfo = null;
		String sql = null;
		
		SQLiteDatabase db = mInstance.getReadableDatabase();		
		
		if (searchType == SEARCH_KEYWORD_TYPE_NUMBER)
		{
			sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_NUMBER + "=" + Integer.parseInt(searchKeyword);
		}
		else if (searchType == SEARCH_KEYWORD_TYPE_TITLE)
		{		
			// SQLite's LIKE is case-insensitive for ASCII letters, so "lo%" also matches "Love".
			sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_TITLE + " LIKE '" + EscapeSqlText(searchKeyword) + "%'";
		}
		else if (searchType == SEARCH_KEYWORD_TYPE_SINGER)
		{			
			sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_SINGER + " LIKE '" + EscapeSqlText(searchKeyword) + "%'";
		}
		
		Cursor cursor = db.rawQuery(sql, null);			
		if(cursor != null)
		{
			// Zero rows and several rows both leave songInfo null.
			if(cursor.getCount() == 1)
			{
				cursor.moveToFirst();
	
				songInfo = CreateSongInfoByCursor(context, cursor);	
			}			
			cursor.close();
		}
			
		return songInfo;
	}
	
	/**
	 * Loads every catalogue row into memory. It returns an empty list, not null, when there are no
	 * rows.
	 */
	public ArrayList<SongInfo> GetAllSongList(Context context)
	{
		Log.i(TAG, "GetSongList(), start");
		
		ArrayList<SongInfo> infoList = new ArrayList<SongInfo>();
		
		SQLiteDatabase db = mInstance.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS;
		
		Cursor cursor = db.rawQuery(sql, null);		
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				SongInfo songInfo = null;
				cursor.moveToFirst();
		
				while (!cursor.isAfterLast())
				{					
					songInfo = CreateSongInfoByCursor(context, cursor);

					infoList.add(songInfo);
					
					cursor.moveToNext();
					
				}
			}
			
			cursor.close();
		}

		Log.i(TAG, "GetSongList(), end");
		
		return infoList;
	}
	
	public int GetAllSongDBSize()
	{
		int dbSize = 0;
		
		SQLiteDatabase db = mInstance.getReadableDatabase();
		
		// count(*) always yields one row. dbSize stays 0 only if rawQuery returns null.
		String sql = "SELECT count(*) FROM " + TABLE_NAME_ALL_SONGS;
		
		Cursor cursor = db.rawQuery(sql, null);	
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
		
				dbSize = cursor.getInt(0);
			}			
			cursor.close();
		}
		
		return dbSize;
	}
	
	/**
	 * Stamps the favourite with the current local time. The fixed-width, zero-padded fields make
	 * text order match time order, which the ORDER BY UpdateDate queries depend on.
	 */
	public boolean InsertFavoriteSong(int songNumber)
	{
		Log.i(TAG, "InsertFavoriteSong(), songInfo : " + songNumber);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String currentDate = sdf.format(new Date(System.currentTimeMillis()));
		
		return InsertFavoriteSong(songNumber, currentDate);
	}

	/**
	 * Fails with false if the song is already a favourite, because SongNo is the primary key. The
	 * date is stored exactly as given.
	 */
	public boolean InsertFavoriteSong(int songNumber, String updateDate)
	{
		Log.i(TAG, "InsertFavoriteSong(), songInfo : " + songNumber);
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, songNumber);
		values.put(KEY_UPDATE_DATE, updateDate);

		long nRes = db.insert(TABLE_NAME_FAVORITE_SONGS, null, values);
		if (nRes != -1)
			return true;
		else
			return false;
	}
	
	public void RemoveFavoriteSong(int songNumber)
	{
		Log.i(TAG, "RemoveFavoriteSong(), songInfo : " + songNumber);
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		
		// Deleting a number that is not present is not an error; nothing is returned.
		db.delete(TABLE_NAME_FAVORITE_SONGS, KEY_NUMBER + "=?", new String[] {songNumber + ""});
	}
	
	/**
	 * Null gives false. Non-numeric text throws NumberFormatException from parseInt.
	 */
	public boolean HasFavoriteSong(Context context, String song_no_str)
	{
		if (song_no_str != null)
			return HasFavoriteSong(context, Integer.parseInt(song_no_str));
		else
			return false;
	}
	
	/**
	 * The inner join means a favourite whose song is missing from the catalogue table counts as
	 * not found. The ORDER BY does not affect the row count used here.
	 */
	public boolean HasFavoriteSong(Context context, int song_no)
	{
		boolean hasSong = false;
	
		SQLiteDatabase db = mInstance.getReadableDatabase();

		String sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " inner join " + TABLE_NAME_FAVORITE_SONGS + " ON Thai.["+ KEY_NUMBER +"]="
				+ TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_NUMBER + "]"
				+ " AND " + TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_NUMBER + "]=" + song_no
				+ " ORDER BY " + TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_UPDATE_DATE + "] DESC";

		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor != null)
		{
			if (cursor.getCount() > 0)
				hasSong = true;
			else
				hasSong = false;
			
			cursor.close();
		}
	
		return hasSong;
	}
	
	/**
	 * Reads only the favourites table, with no join, so entries for songs missing from the
	 * catalogue are kept. Returns null when there are no rows or the query fails. isDesc lists the
	 * newest first.
	 */
	public ArrayList<FavoriteSongData> GetAllFavoriteSongList(Context context, boolean isDesc)
	{
		ArrayList<FavoriteSongData> songList = null;

		SQLiteDatabase db = mInstance.getReadableDatabase();

		String sql = "SELECT * FROM " + TABLE_NAME_FAVORITE_SONGS + " ORDER BY " + KEY_UPDATE_DATE;
		
		if (isDesc)
			sql += " DESC";

		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery(sql, null);
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					songList = new ArrayList<FavoriteSongData>();

					cursor.moveToFirst();

					int count = cursor.getCount();

					for (int i = 0; i < count; i++)
					{
						int number = cursor.getInt(cursor.getColumnIndex(KEY_NUMBER));
						String date = cursor.getString(cursor.getColumnIndex(KEY_UPDATE_DATE));

						songList.add(new FavoriteSongData(number, date));
						
						cursor.moveToNext();
					}
				}

				cursor.close();
				
			}

		}
		catch (Exception e)
		{
			// Closes the cursor here too, because an exception skips the close inside the try.
			e.printStackTrace();
			if(cursor != null) 
				cursor.close();
		}
				
		return songList;
	}
	
	/**
	 * Joins with the catalogue so each entry carries full song data, sorted oldest first by
	 * UpdateDate. Favourites without a catalogue row are dropped. Returns null when there are none
	 * or on error.
	 */
	public ArrayList<SongInfo> GetAllFavoriteSongList(Context context)
	{
		ArrayList<SongInfo> songList = null;
		
		SQLiteDatabase db = mInstance.getReadableDatabase();		

		String sql = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " inner join " + TABLE_NAME_FAVORITE_SONGS + " ON Thai.["+ KEY_NUMBER +"]="
					+ TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_NUMBER + "]"
					+ " ORDER BY " + TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_UPDATE_DATE + "]";
		
		Cursor cursor = null;
		
		try
		{
			cursor = db.rawQuery(sql, null);			
			
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					songList = new ArrayList<SongInfo>();
					cursor.moveToFirst();
		
					int count = cursor.getCount();
					
					for (int i=0; i<count; i++)
					{
						SongInfo songInfo = CreateSongInfoByCursor(context, cursor);
				
						songList.add(songInfo);
						
						cursor.moveToNext();
					}
				}			
			
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(cursor != null) cursor.close();
		}
		
		return songList;
	}
	
	/**
	 * Each SongList overload builds a task and starts it on the shared thread pool, so several
	 * searches can run at once. The returned task is the handle for StopTask. Here nationCode is
	 * passed before keyword to match the constructor order.
	 */
	public static SongListTask SongList(Context context, int start, int count, int searchType, String keyword, String nationCode, boolean isDesc, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
	{
		SongListTask songListTask = new SongListTask(context, start, count, searchType, nationCode, keyword, isDesc, changeFocus, moveToLast, listener);
		songListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return songListTask;
	}
	
	/**
	 * Lookup by a list of song numbers. start and count are fixed at 0 because the list path reads
	 * every matching row.
	 */
	public static SongListTask SongList(Context context, int searchType, ArrayList<Integer> songNumberList, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
	{
		SongListTask songListTask = new SongListTask(context, searchType, songNumberList, nationCode, changeFocus, moveToLast, listener);
		songListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return songListTask;
	}
	
	/**
	 * Paged variant that also carries a number list and keyword. The genre list path uses the
	 * keyword as the genre code.
	 */
	public static SongListTask SongList(Context context, int start, int count, int searchType, ArrayList<Integer> songNumberList, String keyword, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
	{
		SongListTask songListTask = new SongListTask(context, start, count, searchType, songNumberList, keyword, nationCode, changeFocus, moveToLast, listener);
		songListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return songListTask;
	}
	
	/**
	 * No keyword, nation code or count. mCount stays 0, and doInBackground reads no rows from a
	 * query in that case and reports only mTotal.
	 */
	public static SongListTask SongList(Context context, int searchType, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
	{
		SongListTask songListTask = new SongListTask(context, searchType, changeFocus, moveToLast, listener);
		songListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return songListTask;
	}
	

	/**
	 * Recording list built from the given file records instead of a query on file names from disk.
	 */
	public static SongListTask SongList(Context context, int searchType, ArrayList<OTTRecordData> recordFileInfoList, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
	{
		SongListTask songListTask = new SongListTask(context, searchType, recordFileInfoList, changeFocus, moveToLast, listener);
		songListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return songListTask;
	}
	
	/**
	 * doInBackground fills mSongList, mTotal and mIsSuccess, plus the date and path lists for
	 * recording searches. onPostExecute then passes them to the listener on the main thread.
	 * Everything is held in fields because doInBackground always returns null.
	 */
	public static class SongListTask extends AsyncTask<Void, Void, Void>
	{
		private final String TAG = "SongListTask";
		
		private Context mContext = null;
		/**
		 * Row offset for paging in the keyword path. The list path starts at row 0.
		 */
		private int mStart = 0;
		/**
		 * Number of rows the query matched, or the number of recordings found. It is not the page
		 * size.
		 */
		private int mTotal = 0;
		/**
		 * Page size. It is clamped to the rows left after mStart before the paging loop.
		 */
		private int mCount = 0;
		private int mSearchType = -1;
		private String mKeyword = null;
		private String mNationCode = null;
		private boolean mIsDesc = false;
		private OnSongListListener mListener = null;
		private boolean mChangeFocus = true;
		private boolean mMoveToLast = false;
		
		private boolean mIsSuccess = false;
		private ArrayList<SongInfo> mSongList = null;
		
		/**
		 * When non-empty, it selects the list path in doInBackground: IN/ordering for NUMBER and
		 * exclusion for SONG_GENRE.
		 */
		private ArrayList<Integer> mSongNumberList = null;
		
		private ArrayList<OTTRecordData> mRecordFileInfoList = null;
		/**
		 * Recording timestamps, index-aligned with mSongList. They are filled only by the RECORD
		 * and OTT_RECORD searches.
		 */
		private ArrayList<String> mSongInfoDateList = null;
		
		/**
		 * Song numbers excluded from most queries with a "not in" clause. Taken from GlobalDefine
		 * when the task is constructed.
		 */
		private ArrayList<Integer> mBanSongList = null;
		/**
		 * Set by StopTask and checked between steps in doInBackground. It also stops onPostExecute
		 * from calling the listener.
		 */
		private boolean mIsCanceled = false;
		/**
		 * Created in doInBackground and passed to rawQuery, so StopTask can abort a query that is
		 * already running.
		 */
		private CancellationSignal mCancellationSignal = null;
		
		/**
		 * File paths index-aligned with mSongList for recording searches. An empty string means no
		 * local file.
		 */
		private ArrayList<String> mRecordFilePathList = null;
		
		/**
		 * Keyword search constructor. The nation code comes before the keyword here, unlike the
		 * list-based constructor below.
		 */
		public SongListTask(Context context, int start, int count, int searchType, String nationCode, String keyword, boolean isDesc, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			mContext = context;
			mListener = listener;
			mStart = start;
			mCount = count;
			mSearchType = searchType;
			mNationCode = nationCode;
			mKeyword = keyword;
			mIsDesc = isDesc;
			
			mChangeFocus = changeFocus;
			mMoveToLast = moveToLast;
			
			mBanSongList = GlobalDefine.GetBanSongList();
			
			mIsSuccess = false;
			mIsCanceled = false;
		}
		
		public SongListTask(Context context, int start, int count, int searchType, ArrayList<Integer> songNumberList, String keyword, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			mContext = context;
			mListener = listener;
			mStart = start;
			mCount = count;
			mSearchType = searchType;
			mSongNumberList = songNumberList;
			mNationCode = nationCode;
			mKeyword = keyword;
			
			mChangeFocus = changeFocus;
			mMoveToLast = moveToLast;
			
			mBanSongList = GlobalDefine.GetBanSongList();
			
			mIsSuccess = false;
			mIsCanceled = false;
		}
		
		public SongListTask(Context context, int searchType, ArrayList<Integer> songNumberList, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			mContext = context;
			mListener = listener;
			mStart = 0;
			mCount = 0;
			mSearchType = searchType;
			mSongNumberList = songNumberList;
			mNationCode = nationCode;
			
			mChangeFocus = changeFocus;
			mMoveToLast = moveToLast;
			
			mBanSongList = GlobalDefine.GetBanSongList();
			
			mIsSuccess = false;
			mIsCanceled = false;
		}

		/**
		 * mStart and mCount stay 0. The OTT_RECORD branch does not use them and reads
		 * mRecordFileInfoList, which must be non-null.
		 */
		public SongListTask(Context context, int searchType, ArrayList<OTTRecordData> recordFileInfoList, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			mContext = context;
			mListener = listener;
			
			mSearchType = searchType;
			mRecordFileInfoList = recordFileInfoList;

			mChangeFocus = changeFocus;
			mMoveToLast = moveToLast;
			
			mBanSongList = GlobalDefine.GetBanSongList();
			
			mIsSuccess = false;
			mIsCanceled = false;
		}
		
		public SongListTask(Context context, int searchType, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			mContext = context;
			mListener = listener;
			mSearchType = searchType;
			mChangeFocus = changeFocus;
			mMoveToLast = moveToLast;
			
			mBanSongList = GlobalDefine.GetBanSongList();
			
			mIsSuccess = false;
			mIsCanceled = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}

		/**
		 * Takes one of two paths. A non-empty mSongNumberList uses the list path, which handles
		 * ALL, NUMBER and SONG_GENRE. Otherwise the keyword path builds a query from mKeyword,
		 * mNationCode and the ban list, or for recording types reads file names. The result is
		 * left in fields.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.i(TAG, "doInBackground()");
			
			KaraokeSongDBHelper db = KaraokeSongDBHelper.getInstance(mContext);
			
			SQLiteDatabase database = db.getReadableDatabase();
			
			// If StopTask runs before this line, the signal is still null and only mIsCanceled
			// stops the work.
			mCancellationSignal = new CancellationSignal();
			
			StringBuffer sbQuery = new StringBuffer();
			
			String key = "";
			
			if (mSongNumberList != null  && mSongNumberList.size() > 0)
			{				
				switch(mSearchType)
				{
					// In the list path ALL ignores the numbers in mSongNumberList; only the ban
					// list filters.
					case SEARCH_KEYWORD_TYPE_ALL:
						sbQuery.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS);
						
						if (mBanSongList != null && mBanSongList.size() > 0)
						{
							// With ban list [5, 9] this appends " WHERE SongNo not in (5, 9)". The
							// separator goes between items only.
							sbQuery.append(" WHERE " + KEY_NUMBER + " not in (");
						
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));
								
								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
							
							sbQuery.append(")");
						}
						break;
					
					case SEARCH_KEYWORD_TYPE_NUMBER:
						// With list [30, 12] and ban list [12] the query becomes "SELECT * FROM
						// Thai WHERE SongNo in (30, 12) AND SongNo not in (12)".
						sbQuery.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE ");					
						
						sbQuery.append(KEY_NUMBER + " in (");
						
						for (int i=0; i<mSongNumberList.size(); i++)
						{
							sbQuery.append(mSongNumberList.get(i));
							
							if (i < mSongNumberList.size() - 1)
								sbQuery.append(", ");
						}	
						
						sbQuery.append(")");
						
						if (mBanSongList != null && mBanSongList.size() > 0)
						{
							sbQuery.append(" AND " + KEY_NUMBER + " not in (");
						
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));
								
								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
							
							sbQuery.append(")");
						}					
						break;
						
					// The given numbers and the ban list go into one "not in" list, with random
					// order. With list [3, 4] and ban list [7]: 3 gets ", ", 4 gets ", " from the
					// else-if because bans follow, then 7, giving "not in (3, 4, 7)". The genre
					// code is a suffix match.
					case SEARCH_KEYWORD_TYPE_SONG_GENRE:
						key = mKeyword;
						if(key != null)
						{
							key = key.trim();
						}

						sbQuery.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_GENRE_CODE + " like '%"
								+ EscapeSqlText(key) + "' AND " + KEY_TOP_SONG + "='" + TOP_SONG_Y + "'" + " AND " + KEY_NUMBER + " not in (");

						for (int i = 0; i < mSongNumberList.size(); i++)
						{
							sbQuery.append(mSongNumberList.get(i));

							if (i < mSongNumberList.size() - 1)
								sbQuery.append(", ");
							else if (mBanSongList != null && mBanSongList.size() > 0)
								sbQuery.append(", ");
						}

						if (mBanSongList != null && mBanSongList.size() > 0)
						{
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));

								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
						}

						sbQuery.append(") ORDER BY random()");
						break;
				}
				
				// Checked before any query runs, so a task stopped while the SQL was being built
				// exits without touching the database.
				if (mIsCanceled)
				{
					return null;
				}
				
				Cursor cursor = null;
				
				try
				{
					// If the signal is cancelled during the query, rawQuery throws
					// OperationCanceledException, and the generic catch below handles it.
					cursor = database.rawQuery(sbQuery.toString(), null, mCancellationSignal);	
					
					if(cursor != null)
					{
						if (cursor.getCount() > 0)
						{
							mSongList = new ArrayList<SongInfo>();
							
							if (mIsCanceled)
							{
								cursor.close();
								return null;
							}
							
							mTotal = cursor.getCount();
							
							cursor.moveToPosition(0);

							if (mIsCanceled)
							{
								cursor.close();
								return null;
							}
							
							// mCount is clamped, but the list path loops below read all mTotal
							// rows regardless.
							if (mTotal < mCount)
								mCount = mTotal;
							
							mSongList = new ArrayList<SongInfo>();
							
							// The IN query returns rows in SQLite's order. The rows are first
							// collected and then reordered to follow mSongNumberList.
							if(mSearchType == SEARCH_KEYWORD_TYPE_NUMBER)
							{
								ArrayList<SongInfo> songInfoList = new ArrayList<SongInfo>();
								
								for (int i=0; i<mTotal; i++)
								{
									if (mIsCanceled)
									{
										cursor.close();
										return null;
									}
									
									SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);
									
									songInfoList.add(songInfo);
									
									if (mIsCanceled)
									{
										cursor.close();
										return null;
									}
	
									cursor.moveToNext();
									
									if (mIsCanceled)
									{
										cursor.close();
										return null;
									}
								}
								
								// keep the order of the requested song numbers
								for(int index=0; index < mSongNumberList.size(); index++)
								{
									int songNumber = mSongNumberList.get(index);
									
									for(int j=0; j<songInfoList.size(); j++)
									{
										SongInfo songInfo = songInfoList.get(j);
										
										if(songNumber == songInfo.GetSongNumber())
										{
											mSongList.add(songInfo);
											break;
										}
									}
								}
							}
							else
							{
								
								// numberList holds only partner numbers added so far, so a later
								// row whose number was already pulled in as a partner is skipped.
								// Row 40005 brings partner 5 in front of it, giving [5, 40005],
								// and row 5 later is dropped.
								if(mSearchType == SEARCH_KEYWORD_TYPE_SONG_GENRE)
								{
									ArrayList<Integer> numberList = new ArrayList<>();
									int idx = 0;

									while (!cursor.isAfterLast())
									{

										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}

										SongInfo GenreSongInfo = CreateSongInfoByCursor(mContext, cursor);
										boolean bAdd = true;
										if (numberList.size() > 0)
										{
											for (int j = 0; j < numberList.size(); j++)
											{
												// numberList holds Integer objects. The comparison
												// with an int unboxes, so it compares values.
												if (numberList.get(j) == GenreSongInfo.GetSongNumber())
												{
													bAdd = false;
												}
											}
										}
										// Same pairing as in the paged genre loop further down.
										// idx counts added songs, partners included; the loop
										// runs over every cursor row.
										if (bAdd)
										{
											mSongList.add(GenreSongInfo);
											idx++;
											// songs 1-40000 and 40001-80000 come in pairs
											int nSongNum = GenreSongInfo.GetSongNumber();
											int nOther = 0;
											if (nSongNum >= 1 && nSongNum <= 40000)
											{
												nOther = nSongNum + 40000;
											}
											else if (nSongNum >= 40001 && nSongNum <= 80000)
											{
												nOther = nSongNum - 40000;
											}

											if(nOther > 0)
											{
												KaraokeSongDBHelper dbHelper = KaraokeSongDBHelper.getInstance(mContext);
												// GetSong returns the partner only if exactly one
												// row has that number. The partner is also dropped
												// if it is on the ban list.
												SongInfo OtherSong = dbHelper.GetSong(mContext, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "" + nOther);
												if(OtherSong != null && (mBanSongList == null || !mBanSongList.contains(nOther)))
												{
													if (nOther >= 1 && nOther <= 40000)
													{
														// A partner in the lower range goes just before the
														// song that produced it. An upper-range partner is
														// appended after it. Either way the lower number
														// comes first, e.g. row 7 gives [7, 40007].
														mSongList.add(mSongList.size() - 1, OtherSong);
													}
													else
													{
														mSongList.add(OtherSong);
													}

													numberList.add(nOther);
													idx++;
												}
											}
										}

										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}

										cursor.moveToNext();

										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}
									}
								}
								else
								{
									for (int i=0; i<mTotal; i++)
									{
										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}
										
										SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);
										
										mSongList.add(songInfo);
										
										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}
		
										cursor.moveToNext();
										
										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}
									}	
									
									mSongList = mSongList;
								}
							}
						}
						
						// mIsSuccess is set even when the query matched nothing. In that case
						// mSongList stays null and mTotal 0.
						cursor.close();

						mIsSuccess = true;
					}
				}
				catch(SQLiteException e)
				{
					e.printStackTrace();
					if (cursor != null)
						cursor.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if (cursor != null)
						cursor.close();
				}
			}
			else
			{
				// Keyword path. Each case appends its WHERE and ORDER BY to this base. The second
				// switch may then add ASC or DESC before the query runs.
				sbQuery.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS);
				
				String spacedKeyword = null;
				char[] keywordArray = null;
				String[] selectionArgs = null;
				String nationCode = mNationCode;
				// The escaped code is spliced into literals by most cases. The unescaped copy in
				// nationCode is bound as a parameter by TITLE_AND_SINGER.
				mNationCode = EscapeSqlText(mNationCode);
				if (mKeyword != null)
				{
					// The keyword is trimmed, and the per-character searches split it into single
					// characters.
					spacedKeyword = mKeyword.trim(); 
					keywordArray = spacedKeyword.toCharArray();
				}
				
				switch (mSearchType)
				{
					case SEARCH_KEYWORD_TYPE_NUMBER:
						if ((spacedKeyword != null && spacedKeyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
						{
							sbQuery.append(" WHERE ");				
							
							if (spacedKeyword != null && spacedKeyword.length() > 0)
							{
								sbQuery.append("(");
								
								// Same per-character rule as the title search, applied to
								// SongNo.
								for (int i=0; i<keywordArray.length; i++)
								{
									// Keyword "12" gives "(SongNo LIKE '%1%' AND SongNo LIKE
									// '%2%')", which matches 12, 21 and 102 alike.
									sbQuery.append(KEY_NUMBER + " LIKE '%" + EscapeSqlText(String.valueOf(keywordArray[i])) + "%'");
									
									// spacedKeyword.length() equals keywordArray.length, so " AND
									// " goes between terms only.
									if (i < spacedKeyword.length() - 1)
										sbQuery.append(" AND ");
								}
								
								sbQuery.append(")");
							}
							
							if (mNationCode != null && mNationCode.length() > 0)
							{
								if (spacedKeyword != null && spacedKeyword.length() > 0)
								{
									sbQuery.append(" AND ");
								}
								
								sbQuery.append(KEY_NATIONAL_CODE + "='" + mNationCode + "'");
							}						
						}
						
						if (mBanSongList != null && mBanSongList.size() > 0)			
						{
							// Uses " AND " if a keyword or nation condition was already written,
							// otherwise " WHERE ". In this case the ban filter applies even with
							// no keyword or nation code.
							sbQuery.append((((spacedKeyword != null && spacedKeyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0)) ? " AND " : " WHERE ") + KEY_NUMBER + " not in (");
						
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));
								
								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
							
							sbQuery.append(")");
						}
						
						// Direction is added by the second switch, so mIsDesc controls whether
						// numbers run up or down.
						sbQuery.append(" ORDER BY " + KEY_NUMBER);
						break;
					
					// Unlike NUMBER, the ban filter is added only inside the keyword/nation block.
					// With neither present, every song is listed ordered by title.
					case SEARCH_KEYWORD_TYPE_TITLE:					
						if ((spacedKeyword != null && spacedKeyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
						{
							sbQuery.append(" WHERE ");				
							
							if (spacedKeyword != null && spacedKeyword.length() > 0)
							{
								sbQuery.append("(");
								
								for (int i=0; i<keywordArray.length; i++)
								{
									// Keyword "ab" gives "(Index_Title LIKE '%a%' AND Index_Title
									// LIKE '%b%')": a title needs both letters anywhere, in any
									// order.
									sbQuery.append(KEY_TITLE + " LIKE '%" + EscapeSqlText(String.valueOf(keywordArray[i])) + "%'");
									
									if (i < spacedKeyword.length() - 1)
										sbQuery.append(" AND ");
								}
								
								sbQuery.append(")");
							}
							
							if (mNationCode != null && mNationCode.length() > 0)
							{
								if (spacedKeyword != null && spacedKeyword.length() > 0)
								{
									sbQuery.append(" AND ");
								}
								
								sbQuery.append(KEY_NATIONAL_CODE + "='" + mNationCode + "'");
							}					
						
							if (mBanSongList != null && mBanSongList.size() > 0)			
							{
								sbQuery.append(" AND " + KEY_NUMBER + " not in (");
							
								for (int i=0; i<mBanSongList.size(); i++)
								{
									sbQuery.append(mBanSongList.get(i));
									
									if (i < mBanSongList.size() - 1)
										sbQuery.append(", ");
								}
								
								sbQuery.append(")");
							}
						}
						
						sbQuery.append(" ORDER BY " + KEY_TITLE);					
						break;
						
					// Same structure as TITLE applied to Index_Singer. The ban filter again
					// applies only when a keyword or nation code is present.
					case SEARCH_KEYWORD_TYPE_SINGER:
						if ((spacedKeyword != null && spacedKeyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
						{
							sbQuery.append(" WHERE ");				
							
							if (spacedKeyword != null && spacedKeyword.length() > 0)
							{
								sbQuery.append("(");
								
								for (int i=0; i<keywordArray.length; i++)
								{
									
									sbQuery.append(KEY_SINGER + " LIKE '%" + EscapeSqlText(String.valueOf(keywordArray[i])) + "%'");
									
									if (i < spacedKeyword.length() - 1)
										sbQuery.append(" AND ");
								}
								
								sbQuery.append(")");
							}
							
							if (mNationCode != null && mNationCode.length() > 0)
							{
								if (spacedKeyword != null && spacedKeyword.length() > 0)
								{
									sbQuery.append(" AND ");
								}
								
								sbQuery.append(KEY_NATIONAL_CODE + "='" + mNationCode + "'");
							}						
						
							if (mBanSongList != null && mBanSongList.size() > 0)			
							{
								sbQuery.append(" AND " + KEY_NUMBER + " not in (");
							
								for (int i=0; i<mBanSongList.size(); i++)
								{
									sbQuery.append(mBanSongList.get(i));
									
									if (i < mBanSongList.size() - 1)
										sbQuery.append(", ");
								}
								
								sbQuery.append(")");
							}
						}
						
						sbQuery.append(" ORDER BY " + KEY_SINGER);					
						break;
						
					case SEARCH_KEYWORD_TYPE_FAVORITE_SONG:
						// The ban condition is added to the join's ON clause with AND, which for
						// an inner join drops those rows just as a WHERE would.
						sbQuery.append(" inner join " + TABLE_NAME_FAVORITE_SONGS + " ON Thai.["+ KEY_NUMBER +"]="
								+ TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_NUMBER + "]");
						
						if (mBanSongList != null && mBanSongList.size() > 0)			
						{
							sbQuery.append(" AND Thai.[" + KEY_NUMBER + "] not in (");
						
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));
								
								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
							
							sbQuery.append(")");
						}
						
						// Newest favourites first. The second switch skips this type, so no ASC or
						// DESC follows.
						sbQuery.append(" ORDER BY " + TABLE_NAME_FAVORITE_SONGS + ".[" + KEY_UPDATE_DATE + "] DESC");
						break;
						
					case SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER:
						if ((spacedKeyword != null && spacedKeyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
						{
							sbQuery.append(" WHERE ");				
							
							if (spacedKeyword != null && spacedKeyword.length() > 0)
							{
								// The whole keyword is matched as one substring against singer or
								// title, not character by character.
								sbQuery.append("((" + KEY_SINGER + " LIKE '%" + EscapeSqlText(spacedKeyword) + "%')" + " OR " + "(" + KEY_TITLE + " LIKE '%" + EscapeSqlText(spacedKeyword) + "%'))");
							}
							
							if (mNationCode != null && mNationCode.length() > 0)
							{
								if (spacedKeyword != null && spacedKeyword.length() > 0)
								{
									sbQuery.append(" AND ");
								}
								
								// The nation code is bound through selectionArgs rather than
								// spliced in, which is why the unescaped nationCode is used.
								sbQuery.append(KEY_NATIONAL_CODE + "=?");
								selectionArgs = new String[] { nationCode };
							}
						
							if (mBanSongList != null && mBanSongList.size() > 0)			
							{
								sbQuery.append(" AND Thai.[" + KEY_NUMBER + "] not in (");
							
								for (int i=0; i<mBanSongList.size(); i++)
								{
									sbQuery.append(mBanSongList.get(i));
									
									if (i < mBanSongList.size() - 1)
										sbQuery.append(", ");
								}
								
								sbQuery.append(")");
							}
						}					
						
						if (spacedKeyword != null && spacedKeyword.length() > 0)
						{
							// Rows whose singer or title starts with the keyword rank 1, other
							// substring matches rank 2, and each group is then sorted by title and
							// singer ignoring case. Keyword "lo": "Love Song" ranks before
							// "Hello".
							sbQuery.append(" ORDER BY case when (" + KEY_SINGER + " LIKE '" + EscapeSqlText(spacedKeyword) + "%')" + " OR " + "(" + KEY_TITLE + " LIKE '" + EscapeSqlText(spacedKeyword) + "%')" + " then 1 else 2 end, " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");
						}
						else
						{
							sbQuery.append(" ORDER BY " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");
						}
						break;
					
					// 연대별 순위
					case SEARCH_KEYWORD_TYPE_SONG_YEAR:
						// Exact text match on Song_Year, limited to top songs. The second switch
						// skips this type, so no direction is added.
						sbQuery.append(" WHERE " + KEY_SONG_YEAR + "='" + EscapeSqlText(spacedKeyword) + "'" + " AND " + KEY_TOP_SONG + "='" + TOP_SONG_Y + "'");
						
						if (mBanSongList != null && mBanSongList.size() > 0)			
						{
							sbQuery.append(" AND Thai.[" + KEY_NUMBER + "] not in (");
						
							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));
								
								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}
							
							sbQuery.append(")");
						}
						
						sbQuery.append(" ORDER BY " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");					
						break;
						
					// 장르별 순위
					case SEARCH_KEYWORD_TYPE_SONG_GENRE:
						// Genre code suffix match among top songs, shuffled by random(). The
						// second switch still appends ASC or DESC, which SQLite accepts after
						// random().
						sbQuery.append(" WHERE " + KEY_GENRE_CODE + " like '%" + EscapeSqlText(spacedKeyword) + "' AND " + KEY_TOP_SONG + "='" + TOP_SONG_Y + "'");

						if (mBanSongList != null && mBanSongList.size() > 0)
						{
							sbQuery.append(" AND Thai.[" + KEY_NUMBER + "] not in (");

							for (int i=0; i<mBanSongList.size(); i++)
							{
								sbQuery.append(mBanSongList.get(i));

								if (i < mBanSongList.size() - 1)
									sbQuery.append(", ");
							}

							sbQuery.append(")");
						}

						sbQuery.append(" ORDER BY random()");
						break;
						
					case SEARCH_KEYWORD_TYPE_RECORD :
						// Builds the list from recording file names instead of a query. sbQuery is
						// nulled afterwards so the query block below is skipped.
						File recordlDir = new File(GlobalDefine.GetRecordlDirectory());
						
						if(recordlDir.exists())
						{
							File[] recordFileList = recordlDir.listFiles();
							
							if(recordFileList != null && recordFileList.length > 0)
							{
								recordFileList = Utils.SortFileList(recordFileList, 0, 1);
								
								mSongList = new ArrayList<SongInfo>();
								mSongInfoDateList = new ArrayList<String>();
								
								mRecordFilePathList = new ArrayList<String>();
								
								for(int idx=0; idx < recordFileList.length; idx++)
								{
									File recordFile = recordFileList[idx];
									
									// Names ending in "dat" or "dav" are parsed, with no dot
									// required by this check. Other files are ignored.
									if (recordFile.getName().endsWith("dat") || recordFile.getName().endsWith("dav"))
									{
										try
										{
											String[] recordInfo = null;
												
											if(recordFile.getName().endsWith("dat"))
											{
												recordInfo = recordFile.getName().replace(".dat", "").split("_");
											}
											else if(recordFile.getName().endsWith("dav"))
											{
												recordInfo = recordFile.getName().replace(".dav", "").split("_");
											}
												
											if(recordInfo != null)
											{
												// date_time_songNo
												if(recordInfo.length == 3)
												{
													// From a name shaped YYYYMMDD_HHMMSS_N.dat,
													// substrings 0-4, 4-6 and 6-8 of the first part give
													// "YYYY-MM-DD", the second part gives "HH:MM:SS",
													// and N is the song number.
													String date = recordInfo[0].substring(0, 4) 
														+ "-" + recordInfo[0].substring(4, 6) 
														+ "-" + recordInfo[0].substring(6, 8);
			
													String time = recordInfo[1].substring(0, 2) 
														+ ":" + recordInfo[1].substring(2, 4) 
														+ ":" + recordInfo[1].substring(4, 6);
														
													String dateAndTime = date + " " + time;
			
													int songNo = Integer.parseInt(recordInfo[2]);
			
													KaraokeSongDBHelper dbHelper = KaraokeSongDBHelper.getInstance(mContext);
													
													SongInfo songInfo = dbHelper.GetSong(mContext, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "" + songNo);
													
													// A recording is listed only if GetSong finds
													// exactly one row for its number. The three lists
													// are appended together so they stay index-aligned.
													if(songInfo != null)
													{
														mSongList.add(songInfo);
														mSongInfoDateList.add(dateAndTime);
														mRecordFilePathList.add(recordFile.getAbsolutePath());
													}
												}
												else if(recordInfo.length == 4) // prefix_date_time_songNo
												{
													// Same parse shifted by one part, for names that
													// begin with an extra underscore-separated prefix.
													String date = recordInfo[1].substring(0, 4) 
														+ "-" + recordInfo[1].substring(4, 6) 
														+ "-" + recordInfo[1].substring(6, 8);
			
													String time = recordInfo[2].substring(0, 2) 
														+ ":" + recordInfo[2].substring(2, 4) 
														+ ":" + recordInfo[2].substring(4, 6);
														
													String dateAndTime = date + " " + time;
			
													int songNo = Integer.parseInt(recordInfo[3]);
			
													KaraokeSongDBHelper dbHelper = KaraokeSongDBHelper.getInstance(mContext);
													
													SongInfo songInfo = dbHelper.GetSong(mContext, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "" + songNo);
													
													if(songInfo != null)
													{
														mSongList.add(songInfo);
														mSongInfoDateList.add(dateAndTime);
														mRecordFilePathList.add(recordFile.getAbsolutePath());
													}
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
											if(GlobalDefine.IsDebugMode()) Log.i("JDOE", "is not support record file : " + recordFile.getAbsolutePath());
										}
									}
								}
								
								// mTotal counts recordings that matched a song, not all files.
								mTotal = mSongList.size();
								mIsSuccess = true;
							}
							else
							{
								mTotal = 0;
								mSongList = null;
							}
						}
						else
						{
							mTotal = 0;
							mSongList = null;
						}
						
						// Success is reported for every outcome, including a missing directory, in
						// which case mSongList is null and mTotal 0.
						mIsSuccess = true;
						sbQuery = null;
						break;
						
					// Builds the list from mRecordFileInfoList instead of disk, attaching the
					// remote URL and size to each SongInfo.
					case SEARCH_KEYWORD_TYPE_OTT_RECORD :
						mSongList = new ArrayList<SongInfo>();
						mSongInfoDateList = new ArrayList<String>();
						
						mRecordFilePathList = new ArrayList<String>();
						
						for(int idx=0; idx < mRecordFileInfoList.size(); idx++)
						{
							OTTRecordData recordFileInfo = mRecordFileInfoList.get(idx);
							
							String fileName = recordFileInfo.GetFileName();
							
							String date, time, songNoStr, dateAndTime;
							int songNo;
							try
							{
								// Turning dots into slashes and splitting keeps only the text
								// before the first dot. "YYYYMMDD_HHMMSS_45.mp4" gives
								// "YYYYMMDD_HHMMSS_45", whose underscore parts are the date, the
								// time and 45.
								String[] recordInfo = fileName.replace(".", "/").split("/");
								
								date = recordInfo[0].split("_")[0];
								time = recordInfo[0].split("_")[1];
								songNoStr = recordInfo[0].split("_")[2];
								songNo = Integer.parseInt(songNoStr);
								
								dateAndTime = date.substring(0, 4) 
										+ "-" + date.substring(4, 6) 
										+ "-" + date.substring(6, 8)
										+ " " + time.substring(0, 2) 
										+ ":" + time.substring(2, 4) 
										+ ":" + time.substring(4, 6);
							}
							catch (Exception e)
							{
								// A name without date, time and song number parts is skipped.
								e.printStackTrace();
								continue;
							}
							
							KaraokeSongDBHelper dbHelper = KaraokeSongDBHelper.getInstance(mContext);
							SongInfo songInfo = dbHelper.GetSong(mContext, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "" + songNo);
							if(songInfo != null)
							{
								songInfo.SetRecordFileURL(recordFileInfo.GetFilePath());
								songInfo.SetRecordFileSize(recordFileInfo.GetFileSize());
								
								if(songInfo != null)
								{
									mSongList.add(songInfo);
									mSongInfoDateList.add(dateAndTime);
									
									// Looks for a local copy named prefix_date_time_songNo.dat,
									// the four-part layout the RECORD branch parses, using the
									// connected OTT id as the prefix.
									String recordFilePath = GlobalDefine.GetRecordlDirectory() + File.separator + Mqtt.GetConnectOTTID() + "_" + date + "_" + time + "_" + songNoStr + ".dat";
									File recordFile = new File(recordFilePath);
									if(recordFile.exists())
									{
										mRecordFilePathList.add(recordFilePath);
									}
									else
									{
										// An empty string keeps mRecordFilePathList index-aligned
										// with mSongList when no local file exists.
										mRecordFilePathList.add("");
									}
								}
							}
							else
							{
								if (GlobalDefine.IsDebugMode()) Log.i("JDOE", "not exist : " + mRecordFileInfoList.get(idx));
							}
						}
						
						mTotal = mSongList.size();
						mIsSuccess = true;
						sbQuery = null;
						break;

					default :
						// Reached by ALL and any other unlisted type: no WHERE and no ban filter,
						// ordered by SongNo.
						sbQuery.append(" ORDER BY " + KEY_NUMBER);
						break;
				}
				
				// Adds a direction only where the ORDER BY ends in a single key. The listed types
				// either write their own complete ordering or have no query.
				switch (mSearchType)
				{
					case SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER:
					case SEARCH_KEYWORD_TYPE_SONG_YEAR:
					case SEARCH_KEYWORD_TYPE_FAVORITE_SONG:
					case SEARCH_KEYWORD_TYPE_RECORD:
					case SEARCH_KEYWORD_TYPE_OTT_RECORD:
						break;
						
					default :
						if (mIsDesc)
							sbQuery.append(" DESC");
						else
							sbQuery.append(" ASC");
						break;
				}				
				
				if (mIsCanceled)
				{
					return null;
				}
				
				Cursor cursor = null;
				
				try
				{
					// sbQuery is null for the recording types, which have already set their
					// results.
					if(sbQuery != null && sbQuery.length() > 0)
					{
						cursor = database.rawQuery(sbQuery.toString(), selectionArgs, mCancellationSignal);	
						
						if(cursor != null)
						{
							if (cursor.getCount() > 0)
							{
								mSongList = new ArrayList<SongInfo>();
								
								if (mIsCanceled)
								{
									cursor.close();
									return null;
								}
								
								mTotal = cursor.getCount();
								
								// Jumps to the page start. Rows before mStart are never turned
								// into SongInfo.
								cursor.moveToPosition(mStart);
		
								if (mIsCanceled)
								{
									cursor.close();
									return null;
								}
								
								// mTotal 8, mStart 0 and mCount 10 give a count of 8. mTotal 25,
								// mStart 20 and mCount 10 give 5, covering rows 20-24. mCount 0
								// stays 0, so no rows are read.
								if (mTotal < mCount && mStart == 0)
									mCount = mTotal;
								else if (mTotal - mStart < mCount)
									mCount = mTotal - mStart;
								
								ArrayList<Integer> numberList = new ArrayList<>();

								int i = 0;
								// i counts songs added, partners included, while the cursor moves
								// one row per pass. A skipped duplicate adds nothing, and a song
								// plus its partner adds two, so the genre page can end one over
								// mCount.
								while (i < mCount)
								{
									if (mIsCanceled)
									{
										cursor.close();
										return null;
									}
									
									SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);

									if(mSearchType == SEARCH_KEYWORD_TYPE_SONG_GENRE)
									{
										boolean bAdd = true;
										if(numberList.size() > 0)
										{
											for(int j=0; j<numberList.size(); j++)
											{
												if(numberList.get(j) == songInfo.GetSongNumber())
												{
													bAdd = false;
												}
											}
										}
										if(bAdd)
										{
											mSongList.add(songInfo);
											i++;
											// songs 1-40000 and 40001-80000 come in pairs
											int nSongNum = songInfo.GetSongNumber();
											int nOther = 0;
											if (nSongNum >= 1 && nSongNum <= 40000)
											{
												nOther = nSongNum + 40000;
											}
											else if (nSongNum >= 40001 && nSongNum <= 80000)
											{
												nOther = nSongNum - 40000;
											}

											if(nOther > 0)
											{
												KaraokeSongDBHelper dbHelper = KaraokeSongDBHelper.getInstance(mContext);
												SongInfo OtherSong = dbHelper.GetSong(mContext, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "" + nOther);
												if(OtherSong != null && (mBanSongList == null || !mBanSongList.contains(nOther)))
												{
													if (nOther >= 1 && nOther <= 40000)
													{
														mSongList.add(mSongList.size() - 1, OtherSong);
													}
													else
													{
														mSongList.add(OtherSong);
													}

													numberList.add(nOther);
													i++;
												}
											}
										}

									}
									else
									{
										mSongList.add(songInfo);
										i++;

										if (mIsCanceled)
										{
											cursor.close();
											return null;
										}
									}
									
									cursor.moveToNext();
									
									if (mIsCanceled)
									{
										cursor.close();
										return null;
									}
								}
							}
							
							// As in the list path, mIsSuccess is true even for zero rows, with
							// mSongList left null.
							cursor.close();
	
							mIsSuccess = true;
						}
					}
				}
				catch(SQLiteException e)
				{
					e.printStackTrace();
					if (cursor != null)
						cursor.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if (cursor != null)
						cursor.close();
				}
			}
			
			// The result is always null; the listener receives the fields instead.
			return null;
		}

		/**
		 * Runs on the main thread after doInBackground. Nothing is delivered if StopTask set
		 * mIsCanceled, and AsyncTask itself calls onCancelled instead of this once cancel() has
		 * been called.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			Log.i(TAG, "onPostExecute()");
			
			if (!mIsCanceled && mListener != null)
				mListener.OnSongListResult(mIsSuccess, mTotal, mChangeFocus, mMoveToLast, mSongList, mSongInfoDateList, mRecordFilePathList);		
		}
		
		/**
		 * Three steps: cancel(true) marks the task and interrupts its thread, the signal aborts a
		 * running query, and the flag makes the loops exit at their next check and blocks the
		 * listener call.
		 */
		public void StopTask()
		{
			Log.e(TAG, "StopTask()");
			
			if (getStatus() != AsyncTask.Status.FINISHED)
			{
				cancel(true);
			}

			if (mCancellationSignal != null)
				mCancellationSignal.cancel();
			
			mIsCanceled = true;
		}
	}
	
	public interface OnSongListListener
	{
		/**
		 * total is the full match count, not the page size. songInfoList can be null when nothing
		 * matched. The date and path lists are non-null only for recording searches and are
		 * index-aligned with songInfoList.
		 */
		public void OnSongListResult(boolean success, int total, boolean changeFocus, boolean moveToLast, ArrayList<SongInfo> songInfoList, ArrayList<String> songInfoDateList, ArrayList<String> recordFilePathList);
	}

	/**
	 * Reads the cursor's current row without moving it. The 14 core columns are read without a
	 * guard, so a cursor lacking one throws. The optional columns are read inside try blocks with
	 * fallbacks, so the same code serves plain and joined queries.
	 */
	public static SongInfo CreateSongInfoByCursor(Context context, Cursor cursor)
	{
		String strYoutubeID = "";

		int nSongNumber = cursor.getInt(cursor.getColumnIndex(KEY_NUMBER));
		String strTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		String strSinger = cursor.getString(cursor.getColumnIndex(KEY_SINGER));
		String strLyricist = cursor.getString(cursor.getColumnIndex(KEY_LYRICIST));
		String strComposer = cursor.getString(cursor.getColumnIndex(KEY_COMPOSER));
		String strNationalCode = cursor.getString(cursor.getColumnIndex(KEY_NATIONAL_CODE));
		String strCopyRightCode = cursor.getString(cursor.getColumnIndex(KEY_COPYRIGHT_CODE));
		String strSongType = cursor.getString(cursor.getColumnIndex(KEY_SONG_TYPE));
		String strGenreCode = cursor.getString(cursor.getColumnIndex(KEY_GENRE_CODE));
		String strGenderCode = cursor.getString(cursor.getColumnIndex(KEY_GENDER_CODE));
		String strBanjugikKey = cursor.getString(cursor.getColumnIndex(KEY_BANJUGI_KEY));
		String strVCD_MelodyYN = cursor.getString(cursor.getColumnIndex(KEY_VCD_MELODY_YN));
		String strVCD_Volume = cursor.getString(cursor.getColumnIndex(KEY_VCD_VOLUME));
		String strVCD_LR = cursor.getString(cursor.getColumnIndex(KEY_VCD_LR));
		String strVolume_Index = "";
		try
		{
			// A failed read keeps "". A column that exists but holds NULL returns null, not this
			// default.
			strVolume_Index = cursor.getString(cursor.getColumnIndex(KEY_VOLUME_INDEX));
		}
		catch (Exception e)
		{

		}
		String strVolume_Code = "";
		try
		{
			strVolume_Code = cursor.getString(cursor.getColumnIndex(KEY_VOLUME_CODE));
		}
		catch (Exception e)
		{

		}

		// song numbers 40001-80000 form the second range
		boolean isSecondStart = nSongNumber>=40001 && nSongNumber<=80000 ;

		// The fallback "0" applies only when the read throws. A stored NULL still comes back as
		// null.
		String strSkipCalibrate = "0";
		try
		{
			strSkipCalibrate = cursor.getString(cursor.getColumnIndex(KEY_SKIP_CALIBRATE));
		}
		catch (Exception e)
		{

		}
		String strTopSong = "N";
		try
		{
			strTopSong = cursor.getString(cursor.getColumnIndex(KEY_TOP_SONG));
		}
		catch (Exception e)
		{

		}

		String strSongYear = "";
		try
		{
			strSongYear = cursor.getString(cursor.getColumnIndex(KEY_SONG_YEAR));
		}
		catch (Exception e)
		{

		}
		try
		{
			strYoutubeID = cursor.getString(cursor.getColumnIndex(KEY_YOUTUBE_ID));
		}
		catch (Exception e)
		{

		}

		// Arguments are positional. The empty strings fill parameters this table has no column
		// for, and isSecondStart is true only for numbers 40001-80000.
		SongInfo songInfo = new SongInfo(nSongNumber, strTitle, strSinger, strLyricist, strComposer, "", "", "", "", strCopyRightCode, strNationalCode, strSongType, strGenreCode, strBanjugikKey, strGenderCode, strVCD_MelodyYN, strVCD_Volume, strVCD_LR, strVolume_Index, strVolume_Code, isSecondStart, strSkipCalibrate, strTopSong, strSongYear, strYoutubeID, "");

		return songInfo;
	}
}
