/*
 * Stores search keywords in a single SQLite table with the time each was first added, and returns
 * them newest first. One shared instance, made by GetInstance, backs every call, and every query
 * and write method opens the database through that instance. InsertSearchHistorySong checks
 * HasKeyword first, so each keyword is kept once; removal works per keyword or for the whole
 * table.
 */
package net.nordalor.karaoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SearchHistoryDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "search_history.db";
    private static final int DATABASE_VERSION_1 = 1;

    private static final int DATABASE_VERTION_LATEST =  DATABASE_VERSION_1;

    /**
     * Created on the first GetInstance call with that call's context; contexts passed to later
     * calls are not used.
     */
    private static SearchHistoryDBHelper mInstance;

    private static final String TAG = SearchHistoryDBHelper.class.getSimpleName();

    private final String TABLE_SEARCH_HISTORY = "SearchHistory";
        private final String KEY_DATE = "date";
        private final String KEY_KEYWORD = "keyword";
        /**
         * These positions match the column order set in onCreate, which SELECT * returns;
         * GetAllList reads the keyword at index 1.
         */
        private final int COLUMN_DATE = 0;
        private final int COLUMN_KEYWORD = 1;

    private SearchHistoryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION_1);
    }

    public static SearchHistoryDBHelper GetInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SearchHistoryDBHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // The primary key spans date and keyword, so the schema alone would accept the same
        // keyword at two different times; keywords stay unique only because of the check in
        // InsertSearchHistorySong.
        sb.append("CREATE TABLE ")
                .append(TABLE_SEARCH_HISTORY).append("(")
                .append(KEY_DATE).append(" long, ")
                .append(KEY_KEYWORD).append(" text not null, ")
                .append("primary key (").append(KEY_DATE).append(", ").append(KEY_KEYWORD).append(")")
                .append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns null, not an empty list, when the table has no rows; otherwise returns one keyword
     * per row, ordered by date descending so the latest entry comes first.
     */
    public ArrayList<String> GetAllList(Context context) {
        SQLiteDatabase DB = mInstance.getReadableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(TABLE_SEARCH_HISTORY).append(" ORDER BY ").append(KEY_DATE).append(" DESC");

        ArrayList<String> resultList = null;
        Cursor c = DB.rawQuery(sb.toString(), null);
        if (c != null) {
            if (0 < c.getCount()) {
                resultList = new ArrayList<String>();
                c.moveToFirst();

                final int count = c.getCount();
                for (int index = 0; index < count; ++index) {
                    resultList.add(c.getString(COLUMN_KEYWORD));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return resultList;
    }

    /**
     * The keyword is bound as a query argument, so quotes or other SQL characters in it are
     * compared as plain text.
     */
    public boolean HasKeyword(Context context, String keyword) {
        SQLiteDatabase DB = mInstance.getReadableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(TABLE_SEARCH_HISTORY)
                .append(" WHERE ")
                .append(KEY_KEYWORD).append("=")
                .append("?")
                .append(";");

        boolean result = false;
        Cursor c = DB.rawQuery(sb.toString(), new String[]{keyword});
        if (c != null) {
            if (0 < c.getCount()) {
                result = true;
            }
            c.close();
        }

        return result;
    }

    /**
     * Returns false when the keyword already exists and keeps its stored date, so searching it
     * again does not move it to the top of GetAllList. Otherwise it returns whether insert
     * succeeded, since insert reports failure with -1.
     */
    public boolean InsertSearchHistorySong(Context context, String keyword) {
        boolean result = false;
        if (!HasKeyword(context, keyword)) {
            SQLiteDatabase db = mInstance.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_DATE, System.currentTimeMillis());
            values.put(KEY_KEYWORD, keyword);
            result = (db.insert(TABLE_SEARCH_HISTORY, null, values) != -1);
        }
        return result;
    }

    public void RemoveSearchHistory(String keyword) {
        SQLiteDatabase DB = mInstance.getWritableDatabase();

        String whereClause = KEY_KEYWORD + "=?";
        String[] whereArgs = new String[]{keyword};
        DB.delete(TABLE_SEARCH_HISTORY, whereClause, whereArgs);
    }

    public void RemoveAllSearchHistory(){
        SQLiteDatabase DB = mInstance.getWritableDatabase();
        DB.execSQL("DELETE FROM " + TABLE_SEARCH_HISTORY);
    }
}
