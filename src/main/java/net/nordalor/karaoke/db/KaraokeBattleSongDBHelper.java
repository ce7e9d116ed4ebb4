/*
 * Keeps a local SQLite catalog of karaoke songs, plus a favorites table keyed by song number, and
 * turns queries over them into SongInfo objects. One shared helper made by getInstance backs every
 * instance method, because they read mInstance rather than this. So getInstance must run first,
 * and CloseInstance drops that shared handle. Single lookups and edits run on the calling thread.
 * SongListTask builds a search from a search type, runs it on a background thread with
 * cancellation checks, and hands the page of results to an OnSongListListener.
 * CreateSongInfoByCursor is the one place where a song row becomes a SongInfo.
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
 * Extends SQLiteOpenHelper, so Android opens or creates the file and calls onCreate the first time
 * the database is opened.
 */
public class KaraokeBattleSongDBHelper extends SQLiteOpenHelper{
	/**
	 * Table holding every song row, keyed by SongNo; every query here uses this name verbatim, so
	 * changing it changes which table they all read.
	 */
	public static final String TABLE_NAME_ALL_SONGS = "Thai";
	/**
	 * Holds only SongNo and UpdateDate; song details come from joining it with the all-songs
	 * table.
	 */
	public static final String TABLE_NAME_FAVORITE_SONGS = "favorite_songs";
	
	public static String db_name;
	/**
	 * File name handed to SQLiteOpenHelper; a different name opens a separate database whose
	 * tables onCreate makes empty.
	 */
	public static final String DATABASE_NAME = "karaoke_game_20200611.db";

    private static final int DATABASE_VERSION_1 	= 1;
	/**
	 * Version handed to SQLiteOpenHelper; onUpgrade only logs, so raising it leaves existing
	 * tables and rows exactly as they are.
	 */
	private static final int DATABASE_VERTION_LATEST  	= DATABASE_VERSION_1;
	
	private static final String TAG = "KaraokeSongDBHelper";
	
	/**
	 * Column names are shared by the CREATE TABLE statements, the ContentValues writes and
	 * CreateSongInfoByCursor, which reads by name. A rename must hold for all three and for
	 * database files already built with the old name.
	 */
	public static final String KEY_NUMBER			= "SongNo";
	public static final String KEY_TITLE			= "Index_Title";
	public static final String KEY_SINGER			= "Index_Singer";
	public static final String KEY_COPYRIGHT_CODE	= "Copyright_Code";
	public static final String KEY_LYRICIST			= "Index_Writer";
	public static final String KEY_COMPOSER			= "Index_Composer";
	public static final String KEY_NATIONAL_CODE	= "National_Code";
	public static final String KEY_SONG_TYPE		= "SongType";
	public static final String KEY_GENRE_CODE		= "Genre_Code";
	public static final String KEY_BANJUGI_KEY		= "Banjugi_key";
	public static final String KEY_GENDER_CODE		= "Gender_Code";
	public static final String KEY_VCD_MELODY_YN	= "VCD_Melody_YN";
	public static final String KEY_VCD_VOLUME		= "VCD_Volume";
	public static final String KEY_VCD_LR			= "VCD_LR";
	public static final String KEY_VOLUME_INDEX		= "Volume_Index";
	public static final String KEY_VOLUME_CODE		= "Volume_Code";
	public static final String KEY_SKIP_CALIBRATE	= "Skip_Calibrate";
	public static final String KEY_TOP_SONG			= "Top_Song";
	public static final String KEY_SONG_YEAR		= "Song_Year";
	public static final String KEY_YOUTUBE_ID		= "YouTube_ID";
	public static final String KEY_UPDATE_DATE		= "UpdateDate";
	public static final String KEY_SINGING_DATE		= "singing_date";
	
	/**
	 * Search types choose the query in GetSong and SongListTask.doInBackground; GetSong builds a
	 * query only for NUMBER, TITLE and SINGER.
	 */
	public static final int SEARCH_KEYWORD_TYPE_ALL					= 1;
	public static final int SEARCH_KEYWORD_TYPE_NUMBER				= 2;
	public static final int SEARCH_KEYWORD_TYPE_TITLE				= 3;
	public static final int SEARCH_KEYWORD_TYPE_SINGER				= 4;
	public static final int SEARCH_KEYWORD_TYPE_NEW_SONG			= 5;
	public static final int SEARCH_KEYWORD_TYPE_FAVORITE_SONG		= 6;
	public static final int SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER	= 7;
	public static final int SEARCH_KEYWORD_TYPE_SONG_YEAR			= 8;
	public static final int SEARCH_KEYWORD_TYPE_SONG_GENRE			= 9;
	public static final int SEARCH_KEYWORD_TYPE_RECORD				= 10;
	public static final int SEARCH_KEYWORD_TYPE_OTT_RECORD			= 11;
	
	/**
	 * Single shared helper; getInstance creates it lazily under the class lock and CloseInstance
	 * clears it.
	 */
	private static KaraokeBattleSongDBHelper mInstance = null;
	private final int COLUMN_SINGING_DATE		 = 1;
	
	/**
	 * Top_Song flag values; the year and genre searches filter on the literal 'Y' in their SQL
	 * rather than on this constant.
	 */
	public static final String TOP_SONG_Y 				= "Y";
	public static final String TOP_SONG_N 				= "N";

	/**
	 * Genre codes; the genre searches match them as a suffix of Genre_Code with LIKE '%code', so a
	 * stored code ending in "003" matches SONG_GENRE_TROT.
	 */
	public static final String SONG_GENRE_LOVE 			= "001";
	public static final String SONG_GENRE_SAD 			= "002";
	public static final String SONG_GENRE_TROT 			= "003";
	public static final String SONG_GENRE_DANCE 		= "004";
	public static final String SONG_GENRE_LUK_TUNG 		= "005";
	public static final String SONG_GENRE_PUA_CHIWIT 	= "006";
	public static final String SONG_GENRE_SOONTARAPHON 	= "007";
	public static final String SONG_GENRE_LUK_KRUNG 	= "008";
	
	/**
	 * Year buckets compared by equality with Song_Year in the SONG_YEAR search, which also keeps
	 * only top songs.
	 */
	public static final String SONG_YEAR_60 			= "60";
	public static final String SONG_YEAR_70 			= "70";
	public static final String SONG_YEAR_80 			= "80";
	public static final String SONG_YEAR_90 			= "90";
	public static final String SONG_YEAR_2000 			= "2000";
	public static final String SONG_YEAR_2010 			= "2010";
	public static final String SONG_YEAR_2020 			= "2020";
	
	/**
	 * Private so that callers go through getInstance and share one open helper.
	 */
	private KaraokeBattleSongDBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERTION_LATEST);
	}
	
	/**
	 * synchronized static locks on the class, so two threads calling at once still get the same
	 * instance. Only the context of the first call is kept; contexts passed later are ignored
	 * until CloseInstance clears the field.
	 */
	public synchronized static KaraokeBattleSongDBHelper getInstance(Context context)
	{
		if(mInstance == null)	
		{
			mInstance = new KaraokeBattleSongDBHelper(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Closes the shared helper's database and nulls the field; instance methods called afterwards
	 * need getInstance to have run again, since they dereference mInstance.
	 */
	public static void CloseInstance()
	{
		if(mInstance != null)
		{
			mInstance.close();
			mInstance = null;
		}
	}
	
	/**
	 * Called by SQLiteOpenHelper when the database file is first created; both tables start empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(TAG, "onCreate()");
		CreateAllSongTable(db);
		CreateFavoriteSongTable(db);
	}

	/**
	 * Only logs, so a version bump neither alters tables nor copies data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.i(TAG, "onUpgrade(), oldVersion : " + oldVersion + ", newVersion : " + newVersion);
	}
	
	/**
	 * Asks sqlite_master whether a table of that name exists. The name is bound as a parameter,
	 * and any row count above zero gives true.
	 */
	public boolean IsExistTable(SQLiteDatabase db, String name) 
	{
		boolean result = false; 
		
		Cursor cursor = db.rawQuery( "select name from sqlite_master where type='table' and name = ?", new String[] { name });
		cursor.moveToFirst();
	
		if(cursor.getCount() > 0)	
			result = true;
		cursor.close();
		
		return result;
	}
	
	/**
	 * Builds the all-songs schema with SongNo as the integer primary key and every other column as
	 * text. An exception, such as the table already existing, is printed and swallowed, so callers
	 * get no failure signal.
	 */
	public void CreateAllSongTable(SQLiteDatabase database)
	{
		try 
		{
			// Column order here has no effect on reads, because CreateSongInfoByCursor looks each
			// column up by name.
			database.execSQL(
					"CREATE TABLE" + " " + TABLE_NAME_ALL_SONGS + "(" +
					KEY_NUMBER + " " + "integer primary key not null," +
					KEY_TITLE + " " +"text," +
					KEY_SINGER + " " +"text," +
					KEY_COPYRIGHT_CODE + " " + "text" + "," +
					KEY_LYRICIST + " " + "text" + "," +
					KEY_COMPOSER + " " + "text" + "," +
					KEY_NATIONAL_CODE + " " + "text" + "," +
					KEY_SONG_TYPE + " " + "text" + "," +
					KEY_GENRE_CODE + " " + "text" + "," +
					KEY_BANJUGI_KEY + " " + "text" + "," + 
					KEY_GENDER_CODE + " " + "text" + "," + 
					KEY_VCD_MELODY_YN + " " + "text" + "," + 
					KEY_VCD_VOLUME + " " + "text" + "," + 
					KEY_VCD_LR + " " + "text" + "," +
					KEY_VOLUME_INDEX + " " + "text" + "," + 
					KEY_VOLUME_CODE + " " + "text" + "," +
					KEY_SKIP_CALIBRATE + " " + "text" + "," + 
					KEY_TOP_SONG + " " + "text" + "," +
					KEY_SONG_YEAR + " " + "text" +
			");");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * One favorites row per song number, since SongNo is the primary key, plus the text time stamp
	 * that the favorite queries order by.
	 */
	public void CreateFavoriteSongTable(SQLiteDatabase database)
	{
		try 
		{
			database.execSQL(
					"CREATE TABLE" + " " + TABLE_NAME_FAVORITE_SONGS + "(" +
							KEY_NUMBER + " " + "integer primary key not null," +
							KEY_UPDATE_DATE + " " +"text" + 
							");");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts one all-songs row from a SongInfo. Volume_Index, Volume_Code, Skip_Calibrate,
	 * Top_Song and Song_Year are not set and stay null. Returns false when insert reports -1,
	 * which SQLiteDatabase.insert does on a constraint error such as a SongNo already present.
	 */
	public boolean InsertSong(SongInfo songinfo)
	{
		Log.i(TAG, "InsertSong(), songinfo : " + songinfo.GetSongNumber());
		
		boolean result = true;
		// Uses the shared instance, so getInstance must have run and CloseInstance must not have
		// run since.
		SQLiteDatabase database = mInstance.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, 			songinfo.GetSongNumber());
		values.put(KEY_TITLE, 			songinfo.GetTitle());
		values.put(KEY_SINGER, 			songinfo.GetSinger());
		values.put(KEY_COPYRIGHT_CODE, 	songinfo.GetCopyRightCode());
		values.put(KEY_LYRICIST, 		songinfo.GetLyricist());
		values.put(KEY_COMPOSER, 		songinfo.GetComposer());
		values.put(KEY_NATIONAL_CODE, 	songinfo.GetNationalCode());
		values.put(KEY_SONG_TYPE, 		songinfo.GetSongType());
		values.put(KEY_GENRE_CODE, 		songinfo.GetGenreCode());
		values.put(KEY_BANJUGI_KEY, 	songinfo.GetBanjugiKey());
		values.put(KEY_GENDER_CODE, 	songinfo.GetGenderCode());
		values.put(KEY_VCD_MELODY_YN, 	songinfo.GetVCDMelodyYN());
		values.put(KEY_VCD_VOLUME, 		songinfo.GetVCDVolume());
		values.put(KEY_VCD_LR, 			songinfo.GetVCDLeftRight());
		
		long rowID = database.insert(TABLE_NAME_ALL_SONGS, null, values);
		if(rowID == -1)
			result = false;
		
		return result;
	}
	
	/**
	 * Overwrites the thirteen descriptive columns of the row whose SongNo matches; the number
	 * itself is only the key. Returns false when no row matched, e.g. updating a number absent
	 * from the table gives rowCount 0.
	 */
	public boolean UpdateSong(SongInfo songinfo)
	{
		Log.i(TAG, "UpdateSong(), songinfo : " + songinfo.GetSongNumber());
		
		boolean result = true;
		SQLiteDatabase database = mInstance.getWritableDatabase();
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_TITLE, 			songinfo.GetTitle());
		updateValues.put(KEY_SINGER, 			songinfo.GetSinger());
		updateValues.put(KEY_COPYRIGHT_CODE, 	songinfo.GetCopyRightCode());
		updateValues.put(KEY_LYRICIST, 			songinfo.GetLyricist());
		updateValues.put(KEY_COMPOSER, 			songinfo.GetComposer());
		updateValues.put(KEY_NATIONAL_CODE, 	songinfo.GetNationalCode());
		updateValues.put(KEY_SONG_TYPE, 		songinfo.GetSongType());
		updateValues.put(KEY_GENRE_CODE, 		songinfo.GetGenreCode());
		updateValues.put(KEY_BANJUGI_KEY, 		songinfo.GetBanjugiKey());
		updateValues.put(KEY_GENDER_CODE, 		songinfo.GetGenderCode());
		updateValues.put(KEY_VCD_MELODY_YN, 	songinfo.GetVCDMelodyYN());
		updateValues.put(KEY_VCD_VOLUME, 		songinfo.GetVCDVolume());
		updateValues.put(KEY_VCD_LR, 			songinfo.GetVCDLeftRight());
		
		// The number is bound as text; the integer affinity of SongNo lets SQLite compare it with
		// the stored integer key.
		int rowCount = database.update(TABLE_NAME_ALL_SONGS, updateValues, KEY_NUMBER + "=?", new String[] { songinfo.GetSongNumber() + "" });
		if(rowCount <= 0)
			result = false;
		
		return result;
	}
	
	/**
	 * Deletes the favorites row before the song row, so no favorite is left pointing at a removed
	 * song. Both deletes do nothing when the number is absent.
	 */
	public void RemoveSong(SongInfo songinfo)
	{
		Log.i(TAG, "RemoveSongs(), songinfo : " + songinfo.GetSongNumber());
		SQLiteDatabase database = mInstance.getWritableDatabase();
		
		database.delete(TABLE_NAME_FAVORITE_SONGS, KEY_NUMBER + "=?", new String[] { songinfo.GetSongNumber() + "" });
		database.delete(TABLE_NAME_ALL_SONGS, KEY_NUMBER + "=?",  new String[] { songinfo.GetSongNumber() + "" });
	}
	
	/**
	 * Returns distinct song numbers in ascending order. When the table has no rows it returns null
	 * rather than an empty list, so callers must check for null.
	 */
	public ArrayList<Integer> GetSongNumberList(Context context)
	{
		ArrayList<Integer> array = null;
		
		SQLiteDatabase database = mInstance.getReadableDatabase();
        
        Cursor cursor = database.rawQuery("SELECT distinct " + KEY_NUMBER + " from " + TABLE_NAME_ALL_SONGS + " order by " + KEY_NUMBER, null);
        
        if(cursor != null)
        {
        	if(cursor.getCount() > 0)
        	{
        		array = new ArrayList<Integer>();
        		
        		cursor.moveToFirst();
        		
        		while(!cursor.isAfterLast())
            	{
        			array.add(cursor.getInt(cursor.getColumnIndex(KEY_NUMBER)));
        			cursor.moveToNext();
            	}
        	}
            
            cursor.close();
        }

		return array;
	}
	
	
	/**
	 * Looks up one song. NUMBER compares SongNo exactly after Integer.parseInt, which throws
	 * NumberFormatException on text such as "12a". TITLE and SINGER use a prefix LIKE with single
	 * quotes doubled. A SongInfo comes back only when exactly one row matches: zero or several
	 * rows give null, e.g. a title prefix shared by two songs returns null.
	 */
	public SongInfo GetSong(Context context, int type, String keyword)
	{
		SongInfo info 	= null;
		String query 	= null;
		
		SQLiteDatabase database = mInstance.getReadableDatabase();
		
		if(type == SEARCH_KEYWORD_TYPE_NUMBER)
			query = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_NUMBER + "=" + Integer.parseInt(keyword);
		else if(type == SEARCH_KEYWORD_TYPE_TITLE)
			query = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_TITLE + " LIKE '" + (keyword != null ? keyword.replace("'", "''") : null) + "%'";
		else if(type == SEARCH_KEYWORD_TYPE_SINGER)
			query = "SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_SINGER + " LIKE '" + (keyword != null ? keyword.replace("'", "''") : null) + "%'";
			
		Cursor cursor = database.rawQuery(query, null);
		
        if(cursor != null)
        {
        	if(cursor.getCount() == 1)
        	{
        		cursor.moveToFirst();
        		info = CreateSongInfoByCursor(context, cursor);
        	}
        	
            cursor.close();
        }
		
		return info;
	}

	/**
	 * Reads every row into memory; unlike GetSongNumberList it returns an empty list, not null,
	 * when the table is empty.
	 */
	public ArrayList<SongInfo> GetAllSongList(Context context)
	{
		Log.i(TAG, "GetSongList(), start");
		ArrayList<SongInfo> array = new ArrayList<>();
		
		SQLiteDatabase database = mInstance.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME_ALL_SONGS, null);
        
        if(cursor != null)
        {
        	if(cursor.getCount() > 0)
        	{
        		cursor.moveToFirst();
        		
        		while(!cursor.isAfterLast())
            	{
            			array.add(CreateSongInfoByCursor(context, cursor));
            			cursor.moveToNext();
            	}
        	}
            
            cursor.close();
        }
        
        Log.i(TAG, "GetSongList(), end");
		return array;
	}
	
	/**
	 * count(*) always yields one row, so size is the row count, 0 for an empty table.
	 */
	public int GetAllSongDBSize()
	{
		int size = 0;
		SQLiteDatabase database = mInstance.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT count(*) FROM " + TABLE_NAME_ALL_SONGS, null);
        
        if(cursor != null)
        {
        	if(cursor.getCount() > 0)
        	{
        		cursor.moveToFirst();
    			size = cursor.getInt(0);
        	}
            
            cursor.close();
        }
        
		return size;
	}
	
	/**
	 * Stamps the favorite with the current local time as "yyyy-MM-dd HH:mm:ss.SSS". Its fields are
	 * fixed-width and most significant first, so text order equals time order, which the ORDER BY
	 * UpdateDate clauses rely on.
	 */
	public boolean InsertFavoriteSong(int number)
	{
		Log.i(TAG, "InsertFavoriteSong(), songInfo : " + number);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date date = new Date(System.currentTimeMillis());
		String currentData = dateFormat.format(date) ;
		
		return InsertFavoriteSong(number, currentData);
	}
	
	/**
	 * Adds a favorite with a caller-given stamp. Re-adding a number already in favorites hits the
	 * primary key, so insert returns -1, this returns false and the old stamp stays.
	 */
	public boolean InsertFavoriteSong(int number, String date)
	{
		Log.i(TAG, "InsertFavoriteSong(), songInfo : " + number);
		
		boolean result = true;
		SQLiteDatabase database = mInstance.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, 			number);
		values.put(KEY_UPDATE_DATE, 	date);
		
		long rowID = database.insert(TABLE_NAME_FAVORITE_SONGS, null, values);
		if(rowID == -1)
			result = false;
		
        return result;
	}
	
	/**
	 * Deletes by number; an absent number deletes nothing and reports nothing.
	 */
	public void RemoveFavoriteSong(int number)
	{
		Log.i(TAG, "RemoveFavoriteSong(), songInfo : " + number);
		SQLiteDatabase database = mInstance.getWritableDatabase();
		database.delete(TABLE_NAME_FAVORITE_SONGS, KEY_NUMBER + "=?", new String[] { number + "" });
	}
	
	/**
	 * Null gives false without touching the database; non-numeric text throws
	 * NumberFormatException from parseInt.
	 */
	public boolean HasFavoriteSong(Context context, String number)
	{
		boolean result = false;
		
		if(number != null)
			result = HasFavoriteSong(context, Integer.parseInt(number));
		
		return result;
	}
	
	/**
	 * True only when the number is in favorites and also has a row in all-songs, since the inner
	 * join drops favorites without a song row. The ORDER BY has no bearing on the count.
	 */
	public boolean HasFavoriteSong(Context context, int number)
	{
		boolean result = false;
		
        SQLiteDatabase database = mInstance.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " inner join " + TABLE_NAME_FAVORITE_SONGS +  " ON " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER + "] = " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_NUMBER + "]" + " AND " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_NUMBER + "] = " + number + " ORDER BY " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_UPDATE_DATE + "]" + " DESC", null);
        
        if(cursor != null)
        {
        	if(cursor.getCount() > 0)
        	{
        		result = true;
        	}
        	
            cursor.close();
        }
        
		return result;
	}
	
	/**
	 * Reads the favorites table alone, without a join, so entries whose song is missing from
	 * all-songs still appear. Returns null when there are no favorites or the query throws. isDesc
	 * true lists the newest stamps first.
	 */
	public ArrayList<FavoriteSongData> GetAllFavoriteSongList(Context context, boolean isDesc)
	{
		ArrayList<FavoriteSongData> array = null;
		SQLiteDatabase database = mInstance.getReadableDatabase();
		Cursor cursor = null;
		
		String order = " ORDER BY " + KEY_UPDATE_DATE;
    	
    	if(isDesc)
    		order += " DESC"; 
    	
    	try
    	{
    		cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME_FAVORITE_SONGS + order, null);
            if(cursor != null)
            {
            	if(cursor.getCount() > 0)
            	{
            		array = new ArrayList<>();
            		cursor.moveToFirst();
            		// Despite its name this holds the row count, so the loop visits each row once.
            		int numColums = cursor.getCount();

                	for(int i = 0; i < numColums; i++) 
                	{
                		int number = cursor.getInt(cursor.getColumnIndex(KEY_NUMBER));
						String date = cursor.getString(cursor.getColumnIndex(KEY_UPDATE_DATE));
                		array.add(new FavoriteSongData(number, date));
                		
                		cursor.moveToNext();
                	}
            	}
                
                cursor.close();
            }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		if(cursor != null)
    			cursor.close();
    	}
		return array;
	}
	
	/**
	 * Joins favorites with all-songs and returns full SongInfo objects, oldest stamp first;
	 * favorites with no song row are dropped, and the result is null when nothing matches or on
	 * error. The join yields SongNo twice with equal values, so the by-name read in
	 * CreateSongInfoByCursor gets the right number from either copy.
	 */
	public ArrayList<SongInfo> GetAllFavoriteSongList(Context context)
	{
		ArrayList<SongInfo> array = null;
		SQLiteDatabase database = mInstance.getReadableDatabase();
		Cursor cursor = null;
		
        try
        {
            cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " inner join " + TABLE_NAME_FAVORITE_SONGS +  " ON " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER+ "] = " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_NUMBER + "]" + " ORDER BY " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_UPDATE_DATE + "]", null);
            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    array = new ArrayList<>();
                    cursor.moveToFirst();
                    int numColums = cursor.getCount();

                    for(int i = 0; i < numColums; i++)
                    {
                        array.add(CreateSongInfoByCursor(context, cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	
        	if(cursor != null)
        		cursor.close();
        }
        
		return array;
	}
	
	

    /**
     * Runs one song search on a background thread. doInBackground fills mSongList, mTotal and the
     * date and path lists, and onPostExecute hands them to the listener on the main thread. Like
     * any AsyncTask it runs once, and StopTask can end it early.
     */
    public static class SongListTask extends AsyncTask<Void, Void, Void>
    {
    	private final String TAG = "SongListTask";
    	
    	private Context mContext;
    	private OnSongListListener mListener;
		private int mStart;
		private int mCount;
		private int mSearchType;
		private String mNationCode;
		private String mKeyword;
		private boolean mChangeFocus;
		private boolean mMoveToLast;
		/**
		 * Song numbers excluded from the SQL searches, taken from GlobalDefine when the task is
		 * built.
		 */
		private ArrayList<Integer> mBanSongList;
		/**
		 * When non-empty, this selects the list-driven branch of doInBackground: it holds the
		 * numbers to fetch for NUMBER and the numbers to leave out for SONG_GENRE.
		 */
		private ArrayList<Integer> mSongNumberList;
		private ArrayList<SongInfo> mSongList;
		/**
		 * Filled only by the record types and index-aligned with mSongList: entry i is the date
		 * text for song i.
		 */
		private ArrayList<String> mSongInfoDateList;
		/**
		 * Aligned the same way: entry i is the file path for song i, or an empty string in
		 * OTT_RECORD when no local copy exists.
		 */
		private ArrayList<String> mRecordFilePathList;
		private ArrayList<OTTRecordData> mRecordFileInfoList;
		private boolean mIsDesc;
		/**
		 * Total rows the query matched, which can exceed the number of songs delivered in one
		 * page.
		 */
		private int mTotal;
		/**
		 * Set true once a query cursor has been read, even with zero rows, and when the record
		 * types finish; stays false when a query throws.
		 */
		private boolean mIsSuccess;
    	private boolean mIsCanceled;
    	
    	/**
    	 * Created in doInBackground and passed to rawQuery, so StopTask can interrupt a query
    	 * already running inside SQLite.
    	 */
    	private CancellationSignal mCancellationSignal;
		
		/**
		 * Paged keyword search; nationCode comes before keyword in this signature. Only this
		 * constructor sets mIsDesc, so the other constructors leave it false and their results
		 * sort ascending.
		 */
		public SongListTask(Context context, int start, int count, int searchType, String nationCode, String keyword, boolean isDesc, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			this.mContext 		= context;
			this.mListener 		= listener;
			this.mStart 		= start;
			this.mCount 		= count;
			this.mSearchType 	= searchType;
			this.mNationCode 	= nationCode;
			this.mKeyword		= keyword;
			this.mIsDesc 		= isDesc;
			this.mChangeFocus 	= changeFocus;
			this.mMoveToLast 	= moveToLast;
			this.mBanSongList 	= GlobalDefine.GetBanSongList();
			this.mIsSuccess 	= false;
			this.mIsCanceled 	= false;
		}
		
		/**
		 * Paged search driven by a number list plus keyword; mIsDesc stays false.
		 */
		public SongListTask(Context context, int start, int count, int searchType, ArrayList<Integer> numberArray, String keyword, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			this.mContext 			= context;
			this.mListener 			= listener;
			this.mStart 			= start;
			this.mCount 			= count;
			this.mSearchType 		= searchType;
			this.mSongNumberList 	= numberArray;
			this.mNationCode 		= nationCode;
			this.mKeyword 			= keyword;
			this.mChangeFocus 		= changeFocus;
			this.mMoveToLast 		= moveToLast;
			this.mBanSongList 		= GlobalDefine.GetBanSongList();
			this.mIsSuccess 		= false;
			this.mIsCanceled 		= false;
		}
		
		/**
		 * Number-list search with mStart and mCount at zero; the list-driven branch reads all rows
		 * from position 0, so it uses neither.
		 */
		public SongListTask(Context context, int searchType, ArrayList<Integer> numberArray, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			this.mContext 			= context;
			this.mListener 			= listener;
			this.mStart 			= 0;
			this.mCount 			= 0;
			this.mSearchType 		= searchType;
			this.mSongNumberList 	= numberArray;
			this.mNationCode 		= nationCode;
			this.mChangeFocus 		= changeFocus;
			this.mMoveToLast 		= moveToLast;
			this.mBanSongList 		= GlobalDefine.GetBanSongList();
			this.mIsSuccess 		= false;
			this.mIsCanceled 		= false;
		}
		
		/**
		 * Used with no number list and no keyword. mStart and mCount stay 0, so a SQL search made
		 * this way reads no rows while mTotal still reports the match count; RECORD fills its
		 * lists without those fields.
		 */
		public SongListTask(Context context, int searchType, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			this.mContext 		= context;
			this.mListener 		= listener;
			this.mSearchType 	= searchType;
			this.mChangeFocus 	= changeFocus;
			this.mMoveToLast 	= moveToLast;
			this.mBanSongList 	= GlobalDefine.GetBanSongList();
			this.mIsSuccess 	= false;
			this.mIsCanceled 	= false;
		}
		/**
		 * For OTT_RECORD: keeps the remote record entries whose file names doInBackground parses.
		 */
		public SongListTask(Context context, int searchType, ArrayList<OTTRecordData> fileInfoArray, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
		{
			this.mContext 			= context;
			this.mListener 			= listener;
			this.mSearchType 		= searchType;
			this.mRecordFileInfoList= fileInfoArray;
			this.mChangeFocus 		= changeFocus;
			this.mMoveToLast 		= moveToLast;
			this.mBanSongList 		= GlobalDefine.GetBanSongList();
			this.mIsSuccess 		= false;
			this.mIsCanceled 		= false;
		}
		
    	@Override
		protected void onPreExecute() 
		{
    		Log.i(TAG, "onPreExecute()");
			super.onPreExecute();
		}
    	
		/**
		 * Takes one of two branches. When mSongNumberList has entries, queries are built around
		 * that list; otherwise the query comes from mSearchType, mKeyword and mNationCode, or, for
		 * the record types, from files. Every row loop checks mIsCanceled around each read and
		 * closes the cursor before returning null, so StopTask takes effect within one row.
		 */
		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.i(TAG, "doInBackground()");
			StringBuffer query = null;
			
			KaraokeBattleSongDBHelper dbHelper = KaraokeBattleSongDBHelper.getInstance(mContext);
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// If StopTask ran before this line, only its flag took effect; the mIsCanceled check
			// before the query catches that case.
			mCancellationSignal = new CancellationSignal();
			Cursor cursor = null;
			
			if(mSongNumberList != null && mSongNumberList.size() > 0)
			{
				query = new StringBuffer();
				
				if(mSearchType != SEARCH_KEYWORD_TYPE_ALL)
				{
					if(mSearchType == SEARCH_KEYWORD_TYPE_NUMBER)
					{
						// NUMBER with a list fetches exactly the listed numbers less the banned
						// ones, e.g. list [30, 10] and ban [10] give "SongNo in (30, 10) AND
						// SongNo not in (10)".
						query.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_NUMBER + " in (");
						for(int i = 0; i < mSongNumberList.size(); i++)
						{
							query.append(mSongNumberList.get(i));
							if(i < mSongNumberList.size() - 1)
								query.append(", ");
						}
						
						query.append(")");
						
						if(mBanSongList != null && mBanSongList.size() > 0)
						{
							query.append(" AND " + KEY_NUMBER +  " not in (");
							for(int i = 0; i < mBanSongList.size(); i++)
							{
								query.append(mBanSongList.get(i));
								
								if(i < mBanSongList.size() - 1)
									query.append(", ");
							}
							query.append(")");
						}
					}
					else if(mSearchType == SEARCH_KEYWORD_TYPE_SONG_GENRE)
					{
						// Trimmed, and single quotes doubled, before the keyword goes into the
						// quoted literal.
						String trimStr = mKeyword != null ? mKeyword.trim().replace("'", "''") : null;
						
						// Here the number list is an exclusion list, merged with the ban list
						// inside one NOT IN, and only top songs whose genre code ends with the
						// keyword are kept, in random order.
						query.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS + " WHERE " + KEY_GENRE_CODE + " like "
								+  "'%" + trimStr + "'" + " AND " + KEY_TOP_SONG + "=" + "'Y'" + " AND " + KEY_NUMBER +  " not in (");
						// After the last listed number, ", " is added only when ban numbers
						// follow. Example: list [5, 9] with ban [3] gives "not in (5, 9, 3)", and
						// with no ban list "not in (5, 9)".
						for(int i = 0; i < mSongNumberList.size(); i++)
						{
							query.append(mSongNumberList.get(i));
							
							if(i < mSongNumberList.size() - 1)
								query.append(", ");
							else if(mBanSongList != null && mBanSongList.size() > 0)
								query.append(", ");
						}
						
						if(mBanSongList != null && mBanSongList.size() > 0)
						{
							for(int i = 0; i < mBanSongList.size(); i++)
							{
								query.append(mBanSongList.get(i));
								
								if(i < mBanSongList.size() - 1)
									query.append(", ");
							}
						}
						
						query.append(") ORDER BY random()");
					}
				}
				else
				{
					// ALL uses the list only as a branch switch and returns every song that is not
					// banned.
					query.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS);
					if(mBanSongList != null && mBanSongList.size() > 0)
					{
						query.append(" WHERE " + KEY_NUMBER +  " not in (");
						for(int i = 0; i < mBanSongList.size(); i++)
						{
							query.append(mBanSongList.get(i));
							
							if(i < mBanSongList.size() - 1)
								query.append(", ");
						}
						query.append(")");
					}
				}
				
				// Checked before the query, so a task stopped while its query was being built
				// never reaches SQLite.
				if(mIsCanceled)
				{
					return null;
				}
				
		    	try
		    	{
		            // A cancelled signal makes the query throw, and the catch blocks below absorb
		            // it, leaving mIsSuccess false.
		            cursor = database.rawQuery(query.toString(), null, mCancellationSignal);
		            if(cursor != null)
		            {
		            	if(cursor.getCount() > 0)
		            	{
		            		mSongList = new ArrayList<>();
		            		
		            		if(mIsCanceled)
		            		{
		            			cursor.close();
		            			return null;
		            		}
		            		
		            		// This branch always reads from row 0 and ignores mStart; the mCount
		            		// clamp below does not limit the loops that follow.
		            		mTotal = cursor.getCount();
		            		cursor.moveToPosition(0);
		            		
		            		if(mIsCanceled)
		            		{
		            			cursor.close();
		            			return null;
		            		}
		            		
		            		if(mTotal < mCount)
		            		{
		            			mCount = mTotal;
		            		}
		            		
		            		mSongList = new ArrayList<>();
		            		// SQLite returns rows in its own order, so they are all collected
		            		// first and then reordered by the request list.
		            		if(mSearchType == SEARCH_KEYWORD_TYPE_NUMBER)
		            		{
		            			ArrayList<SongInfo> array = new ArrayList<>();
		            			for(int i = 0; i < mTotal; i++)
		            			{
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            				
		            				array.add(CreateSongInfoByCursor(mContext, cursor));
		            				
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            				
		            				cursor.moveToNext();
		            				
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            			}
		            			
		            			// keep the order of the requested song numbers
		            			for(int i = 0; i < mSongNumberList.size(); i++)
		            			{
		            				// For each requested number the first matching row is taken. A
		            				// number absent from the table or banned is skipped, and a
		            				// number requested twice appears twice.
		            				int songNumber = mSongNumberList.get(i);
		            				
		            				for(int j = 0; j < array.size(); j++)
		            				{
		            					SongInfo songInfo = array.get(j);
		            					
		            					if(songNumber == songInfo.GetSongNumber())
		            					{
		            						mSongList.add(songInfo);
		            						break;
		            					}
		            				}
		            			}
		            		}
		            		else if(mSearchType == SEARCH_KEYWORD_TYPE_SONG_GENRE)
		            		{
		            			// tempList holds the partner numbers already inserted, so when the
		            			// cursor later reaches a partner's own row that row is skipped
		            			// rather than listed twice.
		            			int tempTotal = 0;
		            			boolean addSong = false;
		            			ArrayList<Integer> tempList = new ArrayList<>();

		            			while(!cursor.isAfterLast())
		            			{
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            				
		            				SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);
		            				int number = songInfo.GetSongNumber();
		            				
		            				addSong = true;
		            				if(tempList.size() > 0)
		            				{
		            					for(int j = 0; j < tempList.size(); j++)
		            					{
		            						int tempNumber = tempList.get(j);
		            						
		            						if(tempNumber == number)
		            							addSong = false;
		            					}
		            				}
		            				
		            				if(addSong)
		            				{
		            					mSongList.add(songInfo);
		            					tempTotal++;
		            					
		            					// paired song number (1~40000 <-> 40001~80000)
		            					int tempNumber = 0;
		            					
		            					if(number >= 1 && number <= 40000)
		            						tempNumber = number + 40000;
		            					else if(number >= 40001 && number <= 80000)
		            						tempNumber = number - 40000;
		            					
		            					// Worked example: row 40012 gives tempNumber 12; if song
		            					// 12 exists and is not banned, it goes just before 40012,
		            					// and 12 joins tempList so the later row 12 is skipped.
		            					// Row 12 instead gives 40012, which is appended right
		            					// after 12. Numbers outside 1 to 80000 get no partner.
		            					if(tempNumber > 0)
		            					{
		            						SongInfo dupSongInfo = KaraokeBattleSongDBHelper.getInstance(mContext).GetSong(mContext, SEARCH_KEYWORD_TYPE_NUMBER, "" + tempNumber);
		            						if(dupSongInfo != null && (mBanSongList == null || !mBanSongList.contains(tempNumber)))
		            						{
		            							if(tempNumber >= 1 && tempNumber <= 40000)
		            								mSongList.add(mSongList.size() - 1, dupSongInfo);
		            							else 
		            								mSongList.add(dupSongInfo);
		            							
		            							tempList.add(tempNumber);
		            							tempTotal++;
		            						}
		            					}
		            				}
		            				
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            				
		            				cursor.moveToNext();
		            				
		            				if(mIsCanceled)
				            		{
		            					cursor.close();
				            			return null;
				            		}
		            			}
		            		}
		            		else
		                    {
		                		// Any other type, in practice ALL, copies every row in cursor
		                		// order.
		                		for(int i = 0; i < mTotal; i++)
		                		{
		                			if(mIsCanceled)
				            		{
		                				cursor.close();
				            			return null;
				            		}
		                			
		                			SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);
		                			mSongList.add(songInfo);
		                			
		                			if(mIsCanceled)
				            		{
		                				cursor.close();
				            			return null;
				            		}
		                			
		                			cursor.moveToNext();
		                			
		                			if(mIsCanceled)
				            		{
		                				cursor.close();
				            			return null;
				            		}
		                		}
		                		
		                		mSongList = mSongList;
		                    }
		            	}
		            	
	            		// Reached with or without rows, so an empty result still reports success,
	            		// with mSongList null and mTotal 0.
	            		cursor.close();
	            		mIsSuccess = true;
		            }
		    	}
            	catch(SQLiteException e)
            	{
            		e.printStackTrace();
            		if(cursor != null)
            			cursor.close();
            	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		if(cursor != null)
		    			cursor.close();
		    	}
			}
			else
			{
				// Branch without a number list. The switch below appends WHERE and ORDER BY
				// clauses to this SELECT. The record types instead fill the lists directly and set
				// query to null, so the database step is skipped.
				query = new StringBuffer();
				query.append("SELECT * FROM " + TABLE_NAME_ALL_SONGS);
				
				String keyword = null;
				char[] words = null;
				
				if(mKeyword != null)
				{
					// Trimmed, so a keyword of only spaces becomes empty and adds no filter.
					keyword = mKeyword.trim();
					words = keyword.toCharArray();
				}
				
				// single quotes doubled for use inside SQL literals
				String escapedKeyword = keyword != null ? keyword.replace("'", "''") : null;
				String[] selectionArgs = null;
				
				switch(mSearchType)
				{
				case SEARCH_KEYWORD_TYPE_NUMBER:
					// Without a keyword or nation code no WHERE is written here, so the ban clause
					// below chooses WHERE or AND by the same test.
					if((keyword != null && keyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
					{
						query.append(" WHERE ");
						if(keyword != null && keyword.length() > 0)
						{
							query.append("(");
							
							// Each character of the keyword must occur somewhere in SongNo, in any
							// order: "12" yields (SongNo LIKE '%1%') AND (SongNo LIKE '%2%'),
							// which matches 21 and 1032 as well as 12.
							for(int i = 0; i < words.length; i++)
							{
								query.append("(" + KEY_NUMBER + " LIKE '%" + String.valueOf(words[i]).replace("'", "''") + "%'" + ")");
								
								if(i < keyword.length() - 1)
									query.append(" AND ");
							}
							
							query.append(")");
						}
						
						if(mNationCode != null && mNationCode.length() > 0)
						{
							if(keyword != null && keyword.length() > 0)
								query.append(" AND ");
							
							// The nation code goes into the SQL unquoted here, unlike in the title
							// and singer cases.
							query.append("(" + KEY_NATIONAL_CODE + "=" + mNationCode + ")");
						}
					}
					
					if(mBanSongList != null && mBanSongList.size() > 0)
					{
						query.append((((keyword != null && keyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0)) ? " AND " : " WHERE ") + KEY_NUMBER +  " not in (");
						for(int i = 0; i < mBanSongList.size(); i++)
						{
							query.append(mBanSongList.get(i));
							
							if(i < mBanSongList.size() - 1)
								query.append(", ");
						}
						query.append(")");
					}
					
					query.append(" ORDER BY " + KEY_NUMBER);
					break;
				// Same per-character matching on Index_Title, e.g. "ab" needs both a and b
				// somewhere in the title; the nation code is quoted in this case.
				case SEARCH_KEYWORD_TYPE_TITLE:
					if((keyword != null && keyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
					{
						query.append(" WHERE ");
						if(keyword != null && keyword.length() > 0)
						{
							query.append("(");
							
							for(int i = 0; i < words.length; i++)
							{
								query.append("(" + KEY_TITLE + " LIKE '%" + String.valueOf(words[i]).replace("'", "''") + "%'" + ")");
								
								if(i < keyword.length() - 1)
									query.append(" AND ");
							}
							
							query.append(")");
						}
						
						if(mNationCode != null && mNationCode.length() > 0)
						{
							if(keyword != null && keyword.length() > 0)
								query.append(" AND ");
							
							query.append("(" + KEY_NATIONAL_CODE + "=" + "'" + mNationCode + "'" + ")");
						}
						
						// The ban clause sits inside the filter block, so when there is neither a
						// keyword nor a nation code, this type adds no ban exclusion.
						if(mBanSongList != null && mBanSongList.size() > 0)
						{
							query.append(" AND " + KEY_NUMBER +  " not in (");
							for(int i = 0; i < mBanSongList.size(); i++)
							{
								query.append(mBanSongList.get(i));
								
								if(i < mBanSongList.size() - 1)
									query.append(", ");
							}
							query.append(")");
						}
					}
					
					query.append(" ORDER BY " + KEY_TITLE);
					break;
				// Mirrors the title search on Index_Singer, with the same per-character LIKE and
				// the same placement of the ban clause.
				case SEARCH_KEYWORD_TYPE_SINGER:
					if((keyword != null && keyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
					{
						query.append(" WHERE ");
						if(keyword != null && keyword.length() > 0)
						{
							query.append("(");
							
							for(int i = 0; i < words.length; i++)
							{
								query.append("(" + KEY_SINGER + " LIKE '%" + String.valueOf(words[i]).replace("'", "''") + "%'" + ")");
								
								if(i < keyword.length() - 1)
									query.append(" AND ");
							}
							
							query.append(")");
						}
						
						if(mNationCode != null && mNationCode.length() > 0)
						{
							if(keyword != null && keyword.length() > 0)
								query.append(" AND ");
							
							query.append("(" + KEY_NATIONAL_CODE + "=" + "'" + mNationCode + "'" + ")");
						}
						
						if(mBanSongList != null && mBanSongList.size() > 0)
						{
							query.append(" AND " + KEY_NUMBER +  " not in (");
							for(int i = 0; i < mBanSongList.size(); i++)
							{
								query.append(mBanSongList.get(i));
								
								if(i < mBanSongList.size() - 1)
									query.append(", ");
							}
							query.append(")");
						}
					}
					
					query.append(" ORDER BY " + KEY_SINGER);
					break;
				// Matches the whole keyword as a substring of singer or title; unlike the
				// per-character searches, "ab" here needs the two letters adjacent and in that
				// order.
				case SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER:
						
					if((keyword != null && keyword.length() > 0) || (mNationCode != null && mNationCode.length() > 0))
					{
						query.append(" WHERE ");
						if(keyword != null && keyword.length() > 0)
						{
							query.append("((" + KEY_SINGER + " LIKE '%" + escapedKeyword + "%'" + ") OR (" + KEY_TITLE + " LIKE '%" + escapedKeyword + "%'" + "))");
						}
						
						if(mNationCode != null && mNationCode.length() > 0)
						{
							if(keyword != null && keyword.length() > 0)
								query.append(" AND ");
							
							// The nation code is bound as a parameter; only this case sets
							// selectionArgs, which is passed to rawQuery later.
							query.append("(" + KEY_NATIONAL_CODE + "=?)");
							selectionArgs = new String[] { mNationCode };
						}
						
						if(mBanSongList != null && mBanSongList.size() > 0)
						{
							query.append(" AND " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER +  "] not in (");
							for(int i = 0; i < mBanSongList.size(); i++)
							{
								query.append(mBanSongList.get(i));
								
								if(i < mBanSongList.size() - 1)
									query.append(", ");
							}
							query.append(")");
						}
					}
					
					// prefix matches first
					if(keyword != null && keyword.length() > 0)
					{
						// Rows whose singer or title starts with the keyword sort first (key 1),
						// the rest second (key 2), and each group sorts by title then singer,
						// ignoring case. Example: keyword "Mo" puts "Moon" before "Blue Moon". No
						// ASC or DESC is appended for this type.
						query.append(" ORDER BY case when (" + KEY_SINGER + " LIKE '" + escapedKeyword + "%'" + ") OR (" + KEY_TITLE + " LIKE '" + escapedKeyword + "%'" + ") then 1 else 2 end, " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");
					}
					else
						query.append(" ORDER BY " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");
					
					break;
				// Exact match on Song_Year, e.g. "80" for SONG_YEAR_80, limited to top songs and
				// sorted by title then singer, ignoring case.
				case SEARCH_KEYWORD_TYPE_SONG_YEAR:
					query.append(" WHERE " + KEY_SONG_YEAR + "=" + "'" + escapedKeyword + "'" + " AND " + KEY_TOP_SONG + "=" + "'Y'");
							
					if(mBanSongList != null && mBanSongList.size() > 0)
					{
						query.append(" AND " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER +  "] not in (");
						for(int i = 0; i < mBanSongList.size(); i++)
						{
							query.append(mBanSongList.get(i));
							
							if(i < mBanSongList.size() - 1)
								query.append(", ");
						}
						query.append(")");
					}
					
					query.append(" ORDER BY " + KEY_TITLE + " COLLATE NOCASE, " + KEY_SINGER + " COLLATE NOCASE");
					break;
				// Suffix match on Genre_Code among top songs, in random order; the ASC or DESC
				// step below still appends its word after random().
				case SEARCH_KEYWORD_TYPE_SONG_GENRE:
					query.append(" WHERE " + KEY_GENRE_CODE + " like " +  "'%" + escapedKeyword + "'" + " AND " + KEY_TOP_SONG + "=" + "'Y'");
							
					if(mBanSongList != null && mBanSongList.size() > 0)
					{
						query.append(" AND " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER +  "] not in (");
						for(int i = 0; i < mBanSongList.size(); i++)
						{
							query.append(mBanSongList.get(i));
							
							if(i < mBanSongList.size() - 1)
								query.append(", ");
						}
						query.append(")");
					}
					
					query.append(" ORDER BY random()");
					break;
				// The ban condition is appended to the ON clause rather than a WHERE; for an inner
				// join this filters the same rows. Newest favorites come first, and no direction
				// is appended afterwards.
				case SEARCH_KEYWORD_TYPE_FAVORITE_SONG:
					query.append(" inner join " + TABLE_NAME_FAVORITE_SONGS +  " ON " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER + "] = " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_NUMBER + "]");
					
					if(mBanSongList != null && mBanSongList.size() > 0)
					{
						query.append(" AND " + TABLE_NAME_ALL_SONGS + "." + "[" + KEY_NUMBER +  "] not in (");
						for(int i = 0; i < mBanSongList.size(); i++)
						{
							query.append(mBanSongList.get(i));
							
							if(i < mBanSongList.size() - 1)
								query.append(", ");
						}
						query.append(")");
					}
					
					query.append(" ORDER BY " + TABLE_NAME_FAVORITE_SONGS + "." + "[" + KEY_UPDATE_DATE +  "] DESC");

					break;
				// Scans the record directory instead of querying the database.
				case SEARCH_KEYWORD_TYPE_RECORD:
					File recordDir = new File(GlobalDefine.GetRecordlDirectory());
					
					if(recordDir.exists())
					{
						File[] files = recordDir.listFiles();
						if(files != null && files.length > 0)
						{
							// Sorted by Utils.SortFileList with arguments 0 and 1; the order of
							// the three result lists follows this sort.
							files = Utils.SortFileList(files, 0, 1);
							
							mSongList = new ArrayList<>();
							mSongInfoDateList = new ArrayList<>();
							mRecordFilePathList = new ArrayList<>();
							for(int i = 0; i < files.length; i++)
							{
								File file = files[i];
								// Only names ending in "dat" or "dav" are considered; other files
								// are skipped without a log.
								if(file.getName().endsWith("dat") || file.getName().endsWith("dav") )
								{
									String date = "";
									int number = -1;
									String[] datas = null;
									
									try
									{
										if(file.getName().endsWith("dat"))
										{
											datas = file.getName().replace(".dat", "").split("_");
										}
										else if(file.getName().endsWith("dav"))
										{
											datas = file.getName().replace(".dav", "").split("_");
										}
										
										if(datas != null)
										{
											// file name: [prefix_]yyyyMMdd_HHmmss_songNumber
											if(datas.length == 3 || datas.length == 4)
											{
												
												if(datas.length == 3)
												{
													// The date is built from fixed character offsets:
													// the date part gives yyyy-MM-dd and the time part
													// gives HH:mm:ss. A part that is too short throws
													// StringIndexOutOfBoundsException and a non-numeric
													// song number throws NumberFormatException; both
													// land in the catch, and that file is skipped. With
													// four parts every field shifts right by one and the
													// first part is ignored.
													date = datas[0].substring(0, 4) + "-" + datas[0].substring(4, 6) + "-" + datas[0].substring(6, 8) + " " + datas[1].substring(0, 2) + ":" + datas[1].substring(2, 4) + ":" + datas[1].substring(4, 6);
													number = Integer.parseInt(datas[2]);
												}
												else if(datas.length == 4)
												{
													date = datas[1].substring(0, 4) + "-" + datas[1].substring(4, 6) + "-" + datas[1].substring(6, 8) + " " + datas[2].substring(0, 2) + ":" + datas[2].substring(2, 4) + ":" + datas[2].substring(4, 6);
													number = Integer.parseInt(datas[3]);
												}

												// A file whose number has no song row is left out.
												// The three lists grow together, so index i in each
												// describes the same recording.
												SongInfo songInfo = KaraokeBattleSongDBHelper.getInstance(mContext).GetSong(mContext, SEARCH_KEYWORD_TYPE_NUMBER, "" + number);
												if(songInfo != null)
												{
													mSongList.add(songInfo);
													mSongInfoDateList.add(date);
													mRecordFilePathList.add(file.getAbsolutePath());
												}
											}
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
										if(GlobalDefine.IsDebugMode()) {
										    Log.i("HJLEE", "is not support record file : " + file.getAbsolutePath());
                                        }
									}
								}
							}
							
							// Set here only when files exist; the success flag is set again below
							// whatever the outcome.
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
					
					// Success is reported even when the directory is missing or empty; in that
					// case mSongList is null and mTotal is 0.
					mIsSuccess = true;
					query = null;
					break;
					
				// Uses the remote file list from the OTT_RECORD constructor; the three lists stay
				// index-aligned as in RECORD.
				case SEARCH_KEYWORD_TYPE_OTT_RECORD:
					mSongList = new ArrayList<>();
					mSongInfoDateList = new ArrayList<>();
					mRecordFilePathList = new ArrayList<>();
					
					// mRecordFileInfoList comes only from the OTT_RECORD constructor, which is the
					// only one that sets it.
					for(int i = 0; i < mRecordFileInfoList.size(); i++)
					{
						OTTRecordData recordFileInfo = mRecordFileInfoList.get(i);
						
						String[] fileInfos;
						int number;
						String showDate;
						try
						{
							// Replacing '.' with '/' and splitting keeps the text before the first
							// dot. Its first three '_' parts are the date, the time and the song
							// number, parsed with the same offsets as RECORD. Any failure skips
							// this entry through continue.
							String[] tempArray = recordFileInfo.GetFileName().replace(".", "/").split("/");
							fileInfos = tempArray[0].split("_");
						
							String date = fileInfos[0];
							String time = fileInfos[1];
							number = Integer.parseInt(fileInfos[2]);
						
							showDate = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " " + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							continue;
						}
						// The remote URL and size are set on the SongInfo that GetSong just built,
						// before it is listed.
						SongInfo songInfo = KaraokeBattleSongDBHelper.getInstance(mContext).GetSong(mContext, SEARCH_KEYWORD_TYPE_NUMBER, "" + number);
						if(songInfo != null)
						{
							songInfo.SetRecordFileURL(recordFileInfo.GetFilePath());
							songInfo.SetRecordFileSize(recordFileInfo.GetFileSize());
							
							if(songInfo != null)
							{
								mSongList.add(songInfo);
								mSongInfoDateList.add(showDate);
								
								//check local file path
								String localRecordFilePath = GlobalDefine.GetRecordlDirectory() + File.separator + Mqtt.GetConnectOTTID() + "_" + fileInfos[0] + "_" + fileInfos[1] + "_" + fileInfos[2] + ".dat";
								// Looks for a local copy named with the connected OTT id as
								// prefix, matching the four-part names that the RECORD scan reads.
								// A missing copy adds "" so the path list stays aligned.
								if(new File(localRecordFilePath).exists())
									mRecordFilePathList.add(localRecordFilePath);
								else
									mRecordFilePathList.add("");
							}
						}
						else
						{
							if(GlobalDefine.IsDebugMode()) {
                                Log.i("HJLEE", "not exist : " + mRecordFileInfoList.get(i));
                            }
						}
					}
					
					mTotal = mSongList.size();
					mIsSuccess = true;
					query = null;
					break;
					
				// Any other type, ALL included, lists every song ordered by number, without the
				// ban list.
				default:
					query.append(" ORDER BY " + KEY_NUMBER);
					break;
					
				}
				
				// Types with a complete ORDER BY of their own, and the record types whose query is
				// null, get no direction; all others get DESC when mIsDesc is true, else ASC.
				if(!(mSearchType == SEARCH_KEYWORD_TYPE_TITLE_AND_SINGER || mSearchType == SEARCH_KEYWORD_TYPE_SONG_YEAR || mSearchType == SEARCH_KEYWORD_TYPE_FAVORITE_SONG || mSearchType == SEARCH_KEYWORD_TYPE_RECORD || mSearchType == SEARCH_KEYWORD_TYPE_OTT_RECORD))
				{
					if(mIsDesc)
						query.append(" DESC");
					else
						query.append(" ASC");
				}
				
				// Checked again after query building, before any SQLite call.
				if(mIsCanceled)
				{
					return null;
				}
				
		    	try
		    	{
		    		if(query != null)
		    		{
		    			if(query.length() > 0)
		    			{
		    				// selectionArgs is non-null only for TITLE_AND_SINGER with a nation
		    				// code.
		    				cursor = database.rawQuery(query.toString(), selectionArgs, mCancellationSignal);
		    				if(cursor != null)
		    				{
		    					if(cursor.getCount() > 0)
		    					{
		    						mSongList = new ArrayList<>();
		    						
		    						if(mIsCanceled)
		    						{
		    							cursor.close();
		    							return null;
		    						}
		    						
		    						mTotal = cursor.getCount();
		    						// Paging starts at mStart. A start past the last row leaves
		    						// the cursor after the end, and the clamp below then makes
		    						// mCount zero or negative, so no row is read.
		    						cursor.moveToPosition(mStart);
		    						
		    						if(mIsCanceled)
		    						{
		    							cursor.close();
		    							return null;
		    						}
		    						
		    						// Clamps mCount to the rows left from mStart on. Examples:
		    						// total 50, start 40, count 20 gives 10; total 5, start 0,
		    						// count 20 gives 5; total 50, start 0, count 20 keeps 20.
		    						if(mTotal < mCount)
		    						{
		    							mCount = mTotal - mStart;
		    						}
		    						else
		    						{
		    							if((mTotal - mStart) < mCount)
		    								mCount = mTotal - mStart;
		    						}
		    						
		    						int tempTotal = 0;
		    						boolean addSong = false;
		    						ArrayList<Integer> tempList = new ArrayList<>();
		    						
		    						// For SONG_GENRE, tempTotal also counts inserted partner
		    						// songs, so a page can hold one more than mCount. Example:
		    						// with mCount 3, rows 12 and 7 with partners 40012 and 40007
		    						// give four songs.
		    						while(tempTotal < mCount)
		    						{
		    							if(mIsCanceled)
		    							{
		    								cursor.close();
		    								return null;
		    							}
		    							
		    							SongInfo songInfo = CreateSongInfoByCursor(mContext, cursor);
		    							
		    							// Only SONG_GENRE pairs songs; every other type adds rows
		    							// one for one.
		    							if(mSearchType == SEARCH_KEYWORD_TYPE_SONG_GENRE)
		    							{
		    								int number = songInfo.GetSongNumber();
		    								
		    								addSong = true;
		    								if(tempList.size() > 0)
		    								{
		    									for(int i = 0; i < tempList.size(); i++)
		    									{
		    										int tempNumber = tempList.get(i);
		    										if(tempNumber == number)
		    											addSong = false;
		    									}
		    								}
		    								
		    								if(addSong)
		    								{
		    									mSongList.add(songInfo);
		    									tempTotal++;
		    									
		    									// paired song number (1~40000 <-> 40001~80000)
		    									int tempNumber = 0;
		    									
		    									if(number >= 1 && number <= 40000)
		    										tempNumber = number + 40000;
		    									else if(number >= 40001 && number <= 80000)
		    										tempNumber = number - 40000;
		    									
		    									// Same pairing as the list-driven branch: a partner
		    									// below 40001 goes in front of the song just added,
		    									// and a higher one goes after it, and tempList then
		    									// skips the partner's own row.
		    									if(tempNumber > 0)
		    									{
		    										SongInfo dupSongInfo = KaraokeBattleSongDBHelper.getInstance(mContext).GetSong(mContext, SEARCH_KEYWORD_TYPE_NUMBER, "" + tempNumber);
		    										if(dupSongInfo != null && (mBanSongList == null || !mBanSongList.contains(tempNumber)))
		    										{
		    											if(tempNumber >= 1 && tempNumber <= 40000)
		    												mSongList.add(mSongList.size() - 1, dupSongInfo);
		    											else 
		    												mSongList.add(dupSongInfo);
		    											
		    											tempList.add(tempNumber);
		    											tempTotal++;
		    										}
		    									}
		    								}
		    							}
		    							else
		    							{
		    								mSongList.add(songInfo);
		    								tempTotal++;
		    							}
		    							
		    							if(mIsCanceled)
	                            		{
                                            cursor.close();
	                            			return null;
	                            		}
		    							
		    							cursor.moveToNext();
		    							
		    							if(mIsCanceled)
		    							{
		    								cursor.close();
		    								return null;
		    							}
		    						}
		    					}
		    					
		    					// mIsSuccess becomes true whether or not the cursor had rows.
		    					cursor.close();
		    					mIsSuccess = true;
		    				}
		    			}
		    		}
            	}
            	catch(SQLiteException e)
            	{
            		e.printStackTrace();
            		if(cursor != null)
            			cursor.close();
            	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		if(cursor != null)
		    			cursor.close();
		    	}
			}
			
			return null;
		}
		
		/**
		 * Skipped when StopTask has run, so a stopped search never reaches the listener; lists
		 * that the search type did not fill arrive as null.
		 */
		@Override 
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			Log.i(TAG, "onPostExecute()");
			if(!mIsCanceled)
				if(mListener != null)
					mListener.OnSongListResult(mIsSuccess, mTotal, mChangeFocus, mMoveToLast, mSongList, mSongInfoDateList, mRecordFilePathList);
		}
		
		/**
		 * Cancels in three ways. AsyncTask.cancel(true) interrupts the worker thread and keeps
		 * onPostExecute from running. The signal aborts an SQLite query in progress. The flag
		 * stops the row loops at their next check. Calling it again changes nothing further.
		 */
		public void StopTask()
    	{
			Log.e(TAG, "StopTask()");
    		if(this.getStatus() != Status.FINISHED)
    			this.cancel(true);
    		
    		if(mCancellationSignal != null)
    			mCancellationSignal.cancel();
    		
    		mIsCanceled = true;
    	}
    }
	
	/**
	 * Receives a finished search on the main thread. result mirrors mIsSuccess and total is the
	 * full match count; the date and path lists are filled only by the record types and are null
	 * otherwise.
	 */
	public interface OnSongListListener 
	{
		void OnSongListResult(boolean result, int total, boolean changeFocus, boolean moveToLast, ArrayList<SongInfo> mSongList, ArrayList<String> songInfoDateLIst, ArrayList<String> recordFilePathList);
	}
    
	
	/**
	 * Takes keyword before nationalCode and passes them to the constructor, which takes nationCode
	 * first, in that constructor's order.
	 */
	public static SongListTask SongList(Context context, int start, int count, int searchType, String keyword, String nationalCode, boolean isDesc, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
    {
		SongListTask task = new SongListTask(context, start, count, searchType, nationalCode, keyword, isDesc, changeFocus, moveToLast, listener);
		// THREAD_POOL_EXECUTOR lets several searches run at once instead of queueing on
		// AsyncTask's serial executor; the returned task is the handle for StopTask.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
    }
	
	/**
	 * Number-list search without paging; the listed numbers are the results for NUMBER and the
	 * exclusions for SONG_GENRE.
	 */
	public static SongListTask SongList(Context context, int searchType, ArrayList<Integer> array, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
    {
		SongListTask task = new SongListTask(context, searchType, array, nationCode, changeFocus, moveToLast, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
    }
	
	/**
	 * Same list-driven search with a keyword and paging values; the list branch reads from row 0
	 * regardless of start.
	 */
	public static SongListTask SongList(Context context, int start, int count, int searchType, ArrayList<Integer> array, String keyword, String nationCode, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
    {
		SongListTask task = new SongListTask(context, start, count, searchType, array, keyword, nationCode, changeFocus, moveToLast, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
    }
	
	/**
	 * For searches that need no keyword or list, such as RECORD.
	 */
	public static SongListTask SongList(Context context, int searchType, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
    {
		SongListTask task = new SongListTask(context, searchType, changeFocus, moveToLast, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
    }
	
	/**
	 * For OTT_RECORD, with the remote file entries to match against songs.
	 */
	public static SongListTask SongList(Context context, int searchType, ArrayList<OTTRecordData> fileArray, boolean changeFocus, boolean moveToLast, OnSongListListener listener)
    {
		SongListTask task = new SongListTask(context, searchType, fileArray, changeFocus, moveToLast, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
    }
	
	/**
	 * Maps the cursor's current row to a SongInfo, so the cursor must already be on a row. Columns
	 * are found by name, so this works on joined cursors and with any column order.
	 */
	public static SongInfo CreateSongInfoByCursor(Context context, Cursor cursor)
	{
		int intNumber 		= cursor.getInt(cursor.getColumnIndex(KEY_NUMBER));
		String title 		= cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		String singer 		= cursor.getString(cursor.getColumnIndex(KEY_SINGER));
		String lyricist 	= cursor.getString(cursor.getColumnIndex(KEY_LYRICIST));
		String composer 	= cursor.getString(cursor.getColumnIndex(KEY_COMPOSER));
		String nationCode 	= cursor.getString(cursor.getColumnIndex(KEY_NATIONAL_CODE));
		String cr 			= cursor.getString(cursor.getColumnIndex(KEY_COPYRIGHT_CODE));
		String songType 	= cursor.getString(cursor.getColumnIndex(KEY_SONG_TYPE));
		String genre 		= cursor.getString(cursor.getColumnIndex(KEY_GENRE_CODE));
		String maleFemale 	= cursor.getString(cursor.getColumnIndex(KEY_GENDER_CODE));
		String key 		 	= cursor.getString(cursor.getColumnIndex(KEY_BANJUGI_KEY));
		String melody 	    = cursor.getString(cursor.getColumnIndex(KEY_VCD_MELODY_YN));
		String volume 		= cursor.getString(cursor.getColumnIndex(KEY_VCD_VOLUME));
		String leftRight	= cursor.getString(cursor.getColumnIndex(KEY_VCD_LR));
		
		// SongInfo has fields for these values but no column here supplies them, so they are
		// always empty.
		String arranger 	= "";
		String production 	= "";
		String original 	= "";
		String material 	= "";
		
		String volumeIndex	= "";
		// Each column a table may lack is read inside try; when the read throws, the default set
		// just above is kept, so a table without these columns still yields a SongInfo.
		try
		{
			volumeIndex = cursor.getString(cursor.getColumnIndex(KEY_VOLUME_INDEX));
		}
		catch(Exception e)
		{
			volumeIndex = "";
		}
		
		String volumeCode			= "";
		try
		{
			volumeCode = cursor.getString(cursor.getColumnIndex(KEY_VOLUME_CODE));
		}
		catch(Exception e)
		{
			volumeCode = "";
		}
		
		boolean guide = false;
		// Numbers 40001 to 80000 are flagged as guide songs, the same range that the genre pairing
		// treats as the upper half of each pair: 40012 is a guide song, 12 is not.
		if(intNumber >= 40001 && intNumber <= 80000)
			guide = true;
		
		String skipCalibrate = "0";
		try
		{
			skipCalibrate = cursor.getString(cursor.getColumnIndex(KEY_SKIP_CALIBRATE));
		}
		catch(Exception exception)
		{
			skipCalibrate = "0";
		}
		
		String topSong = "N";
		try
		{
			topSong = cursor.getString(cursor.getColumnIndex(KEY_TOP_SONG));
		}
		catch(Exception e)
		{
			topSong = "N";
		}
		
		
		String songYear = "";
		try
		{
			songYear = cursor.getString(cursor.getColumnIndex(KEY_SONG_YEAR));
		}
		catch(Exception e)
		{
			songYear = "";
		}
		
		String youTubeId  = "";
		try 
		{
			youTubeId = cursor.getString(cursor.getColumnIndex(KEY_YOUTUBE_ID));
		}
		catch(Exception e) 
		{
			youTubeId = "";
		}
		 
		String recbreqYN = "";
		
		// Argument order must match the SongInfo constructor exactly; many neighbouring parameters
		// are Strings, so a swap would still compile.
		return new SongInfo(intNumber, title, singer, lyricist, composer, arranger, production, original, material, cr, nationCode, songType, genre, key, maleFemale, melody, volume, leftRight, volumeIndex, volumeCode, guide, skipCalibrate, topSong, songYear, youTubeId, recbreqYN);
	}
}
