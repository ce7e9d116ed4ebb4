/*
 * Reads a TBL file as UTF-8 JSON and builds a TBLEventData from it. Optional top-level keys fill
 * the song metadata. Each object in the "line" array becomes a LyricsObject of one of three kinds
 * (count, interlude or lyrics), and a lyrics line carries timed LyricsPartObject pieces. The
 * constants name the JSON keys and values the parser matches. The result is null when the file
 * cannot be read or parsed as JSON, or when it has no "line" array; a failure after that point
 * returns the metadata set so far.
 */
package net.ixnenex.lyrics.tbl;

import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import net.ixnenex.lyrics.LyricsObject;
import net.ixnenex.lyrics.LyricsPartObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class TBLDefine 
{
	/*
	 * 음원
	 * */
	public static final String JSON_KEY_VERSION = "version";
	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_SINGER = "singer";
	public static final String JSON_KEY_COMPOSER = "composer";
	public static final String JSON_KEY_WRITER = "writer";
	public static final String JSON_KEY_COPYRIGHT = "copyright";
	public static final String JSON_KEY_NATIONAL = "national";
	public static final String JSON_KEY_KEY = "key";
	public static final String JSON_KEY_GENRE = "genre";
	public static final String JSON_KEY_GENDER = "gender";
	public static final String JSON_KEY_VOCAL_DELAY = "vocaldelay";
	public static final String JSON_KEY_SUPPORT_VOCAL = "supportvocal";
	public static final String JSON_KEY_SKIP_CALIBRATE = "skipcalibrate";

	/*
	 * 라인
	 * */
	public static final String JSON_KEY_LINE = "line";
	/**
	 * The "event" value of each line object selects how it is parsed; only the three values below
	 * are handled, and an entry with any other value is left out of the result.
	 */
	public static final String JSON_KEY_EVENT = "event";
	public static final String JSON_VALUE_EVENT_COUNT = "count";
	public static final String JSON_VALUE_EVENT_LYRICS = "lyrics";
	public static final String JSON_VALUE_EVENT_INTERLUDE = "interlude";
	
	/**
	 * start, count and countms are read as ints on line objects; start, end and text are read from
	 * each object inside a lyrics line's linepart array.
	 */
	public static final String JSON_KEY_START = "start";
	public static final String JSON_KEY_COUNT = "count";
	public static final String JSON_KEY_COUNTMS = "countms";
	public static final String JSON_KEY_PART = "part";
	public static final String JSON_KEY_LINE_PART = "linepart";
	public static final String JSON_KEY_END = "end";
	public static final String JSON_KEY_TEXT = "text";
		
	/**
	 * Single-letter part codes of a lyrics line, mapped by the parser to gender ints N -1, F 0, M
	 * 1, D 2, C 3, S 4, R 5; the XTF parser uses the same -1, 0, 1 and 2 for none, female, male
	 * and duet.
	 */
	public static final String JSON_VALUE_PART_NONE = "N";
	public static final String JSON_VALUE_PART_MALE = "M";
	public static final String JSON_VALUE_PART_FEMALE = "F";
	public static final String JSON_VALUE_PART_DUET = "D";
	public static final String JSON_VALUE_PART_CHANT = "C";
	public static final String JSON_VALUE_PART_SCRIPT = "S";
	public static final String JSON_VALUE_PART_RAP = "R";
	
	/*
	 * TBL 파싱
	 * */
	public static TBLEventData ParseTBLLyricsFile(String strPath, Paint paintLyrics)
	{
		FileInputStream fisSong = null;
		// tblEventData is created only after the JSON parses, so the catch returns null for read
		// or JSON errors and the partly filled object for later errors.
		TBLEventData tblEventData = null;
		TBLEventData tblResultData = null;
    	try
    	{
    		File file = new File(strPath);
       		// The buffer is sized to the file length and filled by one read, so the whole document
       		// is decoded as a single UTF-8 string before JSON parsing.
       		int fSize = (int)file.length();
    		byte [] s3 = new byte[fSize];
    		fisSong = new FileInputStream(strPath);
    		fisSong.read(s3,0, fSize);
    		JSONObject json = new JSONObject(new String(s3,"UTF-8"));

    		tblEventData = new TBLEventData();
    		
    		// Every metadata key is checked with has before reading; a missing key keeps the
    		// TBLEventData default (null, 0 or false), while a present key of the wrong type
    		// throws and ends parsing through the catch.
    		if(json.has(TBLDefine.JSON_KEY_VERSION))
    		{
    			tblEventData.SetVersion(json.getInt(TBLDefine.JSON_KEY_VERSION));
    		}

    		if(json.has(TBLDefine.JSON_KEY_TITLE))
    		{
    			tblEventData.SetTitle(json.getString(TBLDefine.JSON_KEY_TITLE));
    		}

    		if(json.has(TBLDefine.JSON_KEY_SINGER))
    		{
    			tblEventData.SetSinger(json.getString(TBLDefine.JSON_KEY_SINGER));
    		}

    		if(json.has(TBLDefine.JSON_KEY_COMPOSER))
    		{
    			tblEventData.SetComposer(json.getString(TBLDefine.JSON_KEY_COMPOSER));
    		}
    		
    		if(json.has(TBLDefine.JSON_KEY_COPYRIGHT))
    		{
    			tblEventData.SetCopyright(json.getString(TBLDefine.JSON_KEY_COPYRIGHT));
    		}
    		
    		if(json.has(TBLDefine.JSON_KEY_NATIONAL))
    		{
    			tblEventData.SetNational(json.getString(TBLDefine.JSON_KEY_NATIONAL));
    		}

    		if(json.has(TBLDefine.JSON_KEY_KEY))
    		{
    			tblEventData.SetKey(json.getString(TBLDefine.JSON_KEY_KEY));
    		}

    		if(json.has(TBLDefine.JSON_KEY_GENRE))
    		{
    			tblEventData.SetGenre(json.getString(TBLDefine.JSON_KEY_GENRE));
    		}

    		if(json.has(TBLDefine.JSON_KEY_GENDER))
    		{
    			tblEventData.SetGender(json.getString(TBLDefine.JSON_KEY_GENDER));
    		}
    		
    		if(json.has(TBLDefine.JSON_KEY_VOCAL_DELAY))
    		{
    			tblEventData.SetVocalDelayTime(json.getInt(TBLDefine.JSON_KEY_VOCAL_DELAY));
    		}
    		
    		if(json.has(TBLDefine.JSON_KEY_SUPPORT_VOCAL))
    		{
    			tblEventData.SetSupportVocal(json.getBoolean(TBLDefine.JSON_KEY_SUPPORT_VOCAL));
    		}

    		if(json.has(TBLDefine.JSON_KEY_SKIP_CALIBRATE))
    		{
    			tblEventData.SetSkipCalibrateValue(json.getInt(TBLDefine.JSON_KEY_SKIP_CALIBRATE));
    		}

    		// Without a "line" array tblResultData stays null, so a file with only metadata yields
    		// null.
    		if(json.has(TBLDefine.JSON_KEY_LINE))
    		{
    			JSONArray jsonLineArray = json.getJSONArray(JSON_KEY_LINE);

    			int nCount = jsonLineArray.length();
    			LyricsObject lyricsObject = null;
    			ArrayList<LyricsObject> arLyricsObject = new ArrayList<LyricsObject>();
    			JSONObject jsonLine = null;
        		String strEvent = null;
    			for(int i = 0; i < nCount; ++i)
    			{
    				jsonLine = jsonLineArray.getJSONObject(i);

    				// getJSONObject and getString throw if an entry is not an object or lacks
    				// "event", which aborts the rest of the array.
    				strEvent = jsonLine.getString(JSON_KEY_EVENT);
    				
    				// A LyricsObject is built for every entry but added only inside one of the
    				// three branches, so an entry with an unknown event value is dropped.
    				lyricsObject = new LyricsObject();
    				if(strEvent.equals(JSON_VALUE_EVENT_COUNT))
    				{
    					// A count line needs all three ints; e.g. start 1000, count 4, countms 500
    					// are passed to SetCountData unchanged.
    					int nStartTime = jsonLine.getInt(JSON_KEY_START);
        				int nCountCount =  jsonLine.getInt(JSON_KEY_COUNT);
        				int nCountTime =  jsonLine.getInt(JSON_KEY_COUNTMS);
            			
        				lyricsObject.SetCountData(nStartTime, nCountCount, nCountTime);
    					arLyricsObject.add(lyricsObject);
    				}
    				else if(strEvent.equals(JSON_VALUE_EVENT_INTERLUDE))
    				{
    					int nStartTime = jsonLine.getInt(JSON_KEY_START);
            			
            			lyricsObject.SetInterludeData(nStartTime);
    					arLyricsObject.add(lyricsObject);
    				}
    				else if(strEvent.equals(JSON_VALUE_EVENT_LYRICS))
    				{
    					String strPart = jsonLine.getString(JSON_KEY_PART);
    					// The value is read only to require it: a missing or non-numeric start
    					// throws here and stops parsing, while the line's timing comes from its
    					// parts.
    					jsonLine.getInt(JSON_KEY_START);
    					
    					JSONArray jsonLinePartArray = jsonLine.getJSONArray(JSON_KEY_LINE_PART);

    					int nPartCount = jsonLinePartArray.length();
    					
    					// An unrecognised part code makes no SetGender call, so the LyricsObject
    					// keeps its own default.
    					if(strPart.equals(JSON_VALUE_PART_NONE))
    						lyricsObject.SetGender(-1);
    					else if(strPart.equals(JSON_VALUE_PART_MALE))
    						lyricsObject.SetGender(1);
    					else if(strPart.equals(JSON_VALUE_PART_FEMALE))
    						lyricsObject.SetGender(0);
    					else if(strPart.equals(JSON_VALUE_PART_DUET))
    						lyricsObject.SetGender(2);
    					else if(strPart.equals(JSON_VALUE_PART_CHANT))
    						lyricsObject.SetGender(3);
    					else if(strPart.equals(JSON_VALUE_PART_SCRIPT))
    						lyricsObject.SetGender(4);
    					else if(strPart.equals(JSON_VALUE_PART_RAP))
    						lyricsObject.SetGender(5);

    					JSONObject jsonLinePart = null;
    					ArrayList<LyricsPartObject> arLyricsPartObject = new ArrayList<LyricsPartObject>();
    					for(int j = 0; j < nPartCount; ++j)
    					{
    						// Each part needs start, end and text; they go into LyricsPartObject
    						// in array order, with no sorting or range check here.
    						jsonLinePart = jsonLinePartArray.getJSONObject(j);
    			    		int nStart = jsonLinePart.getInt(JSON_KEY_START);
    			    		int nEnd = jsonLinePart.getInt(JSON_KEY_END);
    			    		String strText = jsonLinePart.getString(JSON_KEY_TEXT);
    			    		
    			    		LyricsPartObject lyricsPartObject = new LyricsPartObject(nStart, nEnd, strText);
    			    		arLyricsPartObject.add(lyricsPartObject);
    					}
    					
    					lyricsObject.SetLyricsPartObjectList(arLyricsPartObject);

    	    			// Text widths are measured only when a Paint is supplied.
    	    			if(paintLyrics != null)
    	    				lyricsObject.GenerateMeasureTextWidth(paintLyrics);

    					arLyricsObject.add(lyricsObject);
    				}
    			}
    			
    			// The line list is attached only after every entry has parsed, so a failure
    			// partway through returns metadata with no lyrics list.
    			tblEventData.SetLyricsObjectList(arLyricsObject);
    			// 라인 정보가 있을 때만 결과를 반환한다
    			tblResultData = tblEventData;
    		}
        
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		// 파일을 읽은 뒤 파싱 도중 실패하면 그때까지 읽은 데이터를 반환한다
    		tblResultData = tblEventData;
    	}
    
    	// The stream is closed outside the try so it is closed after both success and failure; an
    	// error from close is ignored.
    	if(fisSong != null)
    	{
    		try
    		{
    			fisSong.close();
    		}
    		catch(Exception e){}
    	}

		
		return tblResultData;
	}
	
}
