/*
 * Parses a binary XTF lyrics file into a list of LyricsObject lines. A header gives the format
 * version and the sizes of a text block and an event block. The text is split into lines and the
 * event block into 5-byte XTFEventData records. Each lyric line from index 12 on then takes
 * start/end event pairs in order, one pair per word or syllable, and section events passed between
 * lines set the gender of the following lines. Any exception makes the method return null.
 */
package net.ixnenex.lyrics.xtf;

import android.graphics.Paint;

import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.lyrics.LyricsObject;
import net.ixnenex.lyrics.LyricsPartObject;

public class XTFDefine 
{
	/**
	 * The 7-byte header ID must equal one of these; any other value leaves the text and event
	 * buffers null, so the parsing below throws and the method returns null.
	 */
	public static final String XTF_HEADER_VERSION_1_2 = "XTF 1.2";
	public static final String XTF_HEADER_VERSION_1_3 = "XTF 1.3";
	
	/**
	 * Header layout: 7 ID bytes, 1 skipped byte, then a 2-byte text size and a 2-byte event block
	 * size, both read little-endian.
	 */
	public static final int XTF_HEADER_ID_SIZE = 7;
	public static final int XTF_HEADER_SKIP_SIZE = 1;
	public static final int XTF_HEADER_DATA_SIZE = 2;
	public static final int XTF_HEADER_EVENT_SIZE = 2;
	
	/**
	 * Each event record is 5 bytes, a 1-byte ID followed by a 4-byte little-endian time.
	 */
	public static final int XTF_EVENT_TIME_SIZE = 4;
	public static final int XTF_EVENT_ID_SIZE = 1;
	
	/**
	 * Only the first part of each line is found by searching for a 0x01 event; that event and the
	 * next one become the part's start and end, and later parts take the following pairs without
	 * checking their IDs.
	 */
	public static final byte XTF_EVENT_ID_LYRICS_NONE_START = 0x01;
	public static final byte XTF_EVENT_ID_LYRICS_NONE_END = 0x02;
	public static final byte XTF_EVENT_ID_SONGINFO_START = 0x08;
	public static final byte XTF_EVENT_ID_SONGINFO_END = 0x09;
	public static final byte XTF_EVENT_ID_LYRICS_SEQUENCE_START = 0x0A;
	public static final byte XTF_EVENT_ID_LYRICS_SEQUENCE_END = 0x0B;
	public static final byte XTF_EVENT_ID_COUNTER_1 = 0x11;
	public static final byte XTF_EVENT_ID_COUNTER_2 = 0x12;
	public static final byte XTF_EVENT_ID_COUNTER_3 = 0x13;
	public static final byte XTF_EVENT_ID_COUNTER_4 = 0x14;

	/**
	 * Section starts set the gender of following lines to 0, 1 or 2, and any of the three ends
	 * sets it back to -1.
	 */
	public static final byte XTF_EVENT_ID_LYRICS_FEMALE_START = 0x20;
	public static final byte XTF_EVENT_ID_LYRICS_FEMALE_END = 0x30;
	public static final byte XTF_EVENT_ID_LYRICS_MALE_START = 0x21;
	public static final byte XTF_EVENT_ID_LYRICS_MALE_END = 0x31;
	public static final byte XTF_EVENT_ID_LYRICS_DUET_START = 0x22;
	public static final byte XTF_EVENT_ID_LYRICS_DUET_END = 0x32;

	/**
	 * Text lines before this index never become lyric lines.
	 */
	public static final int XTF_LYRICS_START_INDEX = 12;
	
	public static final String XTF_LYRICS_SYLLABLE_SPLIT = "_";
	public static final String XTF_LYRICS_BLANK_SPLIT = " ";
	public static final String XTF_LYRICS_INTERLUDE_END_PART = "@";
	public static final String XTF_LYRICS_HANGUL_ENDWITH_SHARP = "\n#HANGUL#";
	public static final String XTF_LYRICS_HANGUL_ENDWITHOUT_SHARP = "\n#HANGUL";
	
	public static ArrayList<LyricsObject> ParseXTFLyricsFile(String strPath, Paint paintLyrics)
	{
		FileInputStream fi = null;
		ArrayList<LyricsObject> arLyricsObject = null;
		ArrayList<XTFEventData> arEventData = null;
		ArrayList<String> arEventDump = null;
		try 
		{
			byte [] byteXTFHeaderID = new byte[XTF_HEADER_ID_SIZE];
			fi = new FileInputStream(strPath);
			fi.read(byteXTFHeaderID, 0, byteXTFHeaderID.length);
			String strHeader = new String(byteXTFHeaderID);
			fi.skip(XTF_HEADER_SKIP_SIZE);

			arEventDump = new ArrayList<String>();
			arEventData = new ArrayList<XTFEventData>();
			
			byte [] byteXTFHeaderDataSize = new byte[XTF_HEADER_DATA_SIZE];
			byte [] byteXTFHeaderEventSize = new byte[XTF_HEADER_EVENT_SIZE];
			byte [] byteXTFDataText;
			byte [] byteXTFEventEncode355 = null;
			
			fi.read(byteXTFHeaderDataSize, 0, byteXTFHeaderDataSize.length);
			fi.read(byteXTFHeaderEventSize, 0, byteXTFHeaderEventSize.length);

			int nDateSize = KaraokeDefine.ByteArrayToInt(byteXTFHeaderDataSize, ByteOrder.LITTLE_ENDIAN);
			int nEventSize = KaraokeDefine.ByteArrayToInt(byteXTFHeaderEventSize, ByteOrder.LITTLE_ENDIAN);

			String [] strLines = null;
			
			if(strHeader.equals(XTFDefine.XTF_HEADER_VERSION_1_2))
			{
				// In version 1.2 the size counts bytes, and the text is decoded with the platform
				// default charset.
				byteXTFDataText = new byte[nDateSize];
				byteXTFEventEncode355 = new byte[nEventSize];
				fi.read(byteXTFDataText, 0, byteXTFDataText.length);
				fi.read(byteXTFEventEncode355, 0, byteXTFEventEncode355.length);
				
				String strData = new String(byteXTFDataText);
				strLines = strData.split("\r\n");
			}
			else if(strHeader.equals(XTFDefine.XTF_HEADER_VERSION_1_3))
			{
				// In version 1.3 the size counts UTF-16 units, so a size of 100 reads 200 bytes
				// decoded as UTF-16LE.
				byteXTFDataText = new byte[nDateSize * 2];
				byteXTFEventEncode355 = new byte[nEventSize];
				fi.read(byteXTFDataText, 0, byteXTFDataText.length);
				fi.read(byteXTFEventEncode355, 0, byteXTFEventEncode355.length);

				String strData = new String(byteXTFDataText, "UTF-16LE");
				strLines = strData.split("\r\n");
				
				if(strLines != null && strLines.length > 0)
				{
					// Only one trailer form is removed, and the form with the closing # is checked
					// first; replace removes every occurrence in that line.
					if(strLines[strLines.length - 1].endsWith(XTF_LYRICS_HANGUL_ENDWITH_SHARP))
					{
						strLines[strLines.length - 1] = strLines[strLines.length - 1].replace(XTF_LYRICS_HANGUL_ENDWITH_SHARP, "");
					}
					else if(strLines[strLines.length - 1].endsWith(XTF_LYRICS_HANGUL_ENDWITHOUT_SHARP))
					{
						strLines[strLines.length - 1] = strLines[strLines.length - 1].replace(XTF_LYRICS_HANGUL_ENDWITHOUT_SHARP, "");
					}
				}
			}

			
			/*
			 * 음원의 이벤트 정보 파싱
			 * */
			{
				// Integer division ignores any trailing partial record; e.g. an event size of 23
				// gives 4 events from bytes 0 to 19.
				int nCount = nEventSize / 5;
				XTFEventData xtfEventData = null;
				byte [] byteXTFEventID2 = null;
				byte [] byteXTFEventTime = null;	

				int nTime = 0;
				
				for(int i = 0; i < nCount; ++i)
				{
					byteXTFEventID2 = new byte[XTF_EVENT_ID_SIZE];
					byteXTFEventTime = new byte[XTF_EVENT_TIME_SIZE];
					System.arraycopy(byteXTFEventEncode355, (i * 5), byteXTFEventID2, 0, XTF_EVENT_ID_SIZE);
					System.arraycopy(byteXTFEventEncode355, (i * 5) + XTF_EVENT_ID_SIZE, byteXTFEventTime, 0, XTF_EVENT_TIME_SIZE);
					
					nTime = KaraokeDefine.ByteArrayToInt(byteXTFEventTime, ByteOrder.LITTLE_ENDIAN);
					xtfEventData = new XTFEventData(byteXTFEventID2[0], nTime);
					arEventData.add(xtfEventData);
				
					arEventDump.add(byteXTFEventID2[0] + ", "+ nTime);
				}
			} 
			
			/*
			 * 가사파일 파싱
			 * */
			{
				arLyricsObject = new ArrayList<LyricsObject>();

				// Gender starts at -1 and carries over from line to line until a section event
				// changes it.
				int nGender = -1; 
				LyricsObject lyricsObject = null;
				ArrayList<LyricsPartObject> arLyricsPartObject = null;
				String strText = null;
				// This index into arEventData is shared across lines; it only moves forward past
				// the events each line has used.
				int nNextEventHappenIndex = 0;
				String [] strLineParts = null;
				boolean bFindEvent = false;
				for(int i = XTFDefine.XTF_LYRICS_START_INDEX; i < strLines.length; ++i)
				{
					/*
					 * 현재 이벤트 설정
					 * */
					/*
					 * 다음 이벤트가 발생할때 까지 next 이벤트 index는 증가하지 않도록 한다
					 * */
					/*
					 * 1일경우 NONE 이고 아무런 이벤트가 발생하지 않은것이고 이것은 가사가 딱히 지정이 되지 않은 상태에서 계산에 의해서 표시될 가사들이다
					 * */
					bFindEvent = true;
					// Walks the events from the shared index up to a 0x01 event; section events
					// passed on the way update nGender, and other IDs are skipped. The 0x01 event
					// is not consumed, so it becomes the first part's start. If the list runs out,
					// i is pushed to the end so no further lines are produced.
					while(bFindEvent)
					{
						if(nNextEventHappenIndex >= arEventData.size())
						{
							bFindEvent = false;
							i = strLines.length;
							break;
						}
						else
						{
							if(arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_NONE_START)
							{
								bFindEvent = false;
								break;
							}

							if(arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_MALE_START)
								nGender = 1;
							else if(arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_FEMALE_START)
								nGender = 0;
							else if(arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_DUET_START)
								nGender = 2;
							else if(arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_MALE_END ||
									arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_FEMALE_END ||
									arEventData.get(nNextEventHappenIndex).GetEventID() == XTF_EVENT_ID_LYRICS_DUET_END)
								nGender = -1;
							
							++nNextEventHappenIndex;
						}
					}
					
					if(i >= strLines.length)
						break;
					
					lyricsObject = new LyricsObject();
					// An empty text line still yields a LyricsObject with the current gender but
					// no part list, and it uses no events.
					lyricsObject.SetGender(nGender);
					strText = strLines[i]; 
					if(strText != null && strText.length() > 0)
					{
						// Splitting on a single space means two spaces in a row give an empty
						// word, which still takes an event pair.
						strLineParts = strText.split(XTFDefine.XTF_LYRICS_BLANK_SPLIT);
						String strLine = null;
						// Each part takes the pair at nLinePartStartTimeIndex and the event after
						// it, then moves on by two; e.g. the line "a_b c" with the shared index at
						// 10 gives "a" (10,11), "b " (12,13) and "c" (14,15), leaving the index at
						// 16.
						int nLinePartStartTimeIndex = nNextEventHappenIndex;
						int nLinePartsEndTimeIndex = nLinePartStartTimeIndex + 1;

						arLyricsPartObject = new ArrayList<LyricsPartObject>();
						for(int j = 0; j < strLineParts.length; ++j)
						{
							strLine = strLineParts[j];
							// endsWith only decides whether to strip; replace then removes every
							// "@" in the word.
							if(strLine.endsWith(XTFDefine.XTF_LYRICS_INTERLUDE_END_PART))
							{
								strLine = strLine.replace(XTFDefine.XTF_LYRICS_INTERLUDE_END_PART, "");
							}
							
							if(strLine.contains(XTFDefine.XTF_LYRICS_SYLLABLE_SPLIT))
							{
								/*
								 * 음절단위로 타이밍이 지정된 경우
								 * */
								String [] strSyllables = strLine.split(XTFDefine.XTF_LYRICS_SYLLABLE_SPLIT);
								for(int k = 0; k < strSyllables.length; ++k)
								{
									// Only the last syllable of a word gets the separating space,
									// and only when the word is not the last of the line; every
									// syllable uses one event pair.
									if(k >= strSyllables.length - 1)
									{
										if(j >= strLineParts.length -1)
										{
											// If a line has more parts than there are event pairs
											// left, get throws and the whole result becomes null.
											LyricsPartObject lyricsPartObject 
											=  new LyricsPartObject(arEventData.get(nLinePartStartTimeIndex), arEventData.get(nLinePartsEndTimeIndex), strSyllables[k]);
											
											arLyricsPartObject.add(lyricsPartObject);

											nLinePartStartTimeIndex += 2;
											nLinePartsEndTimeIndex = nLinePartStartTimeIndex  + 1;
										}
										else
										{
											LyricsPartObject lyricsPartObject 
											=  new LyricsPartObject(arEventData.get(nLinePartStartTimeIndex), arEventData.get(nLinePartsEndTimeIndex), strSyllables[k] + " ");
											
											arLyricsPartObject.add(lyricsPartObject);

											nLinePartStartTimeIndex += 2;
											nLinePartsEndTimeIndex = nLinePartStartTimeIndex  + 1;
										}
									}
									else
									{
										LyricsPartObject lyricsPartObject 
										=  new LyricsPartObject(arEventData.get(nLinePartStartTimeIndex), arEventData.get(nLinePartsEndTimeIndex), strSyllables[k]);
										
										arLyricsPartObject.add(lyricsPartObject);

										nLinePartStartTimeIndex += 2;
										nLinePartsEndTimeIndex = nLinePartStartTimeIndex  + 1;
									}
									
								}
							}
							else
							{
								/*
								 * 일반적인 경우 단어 혹은 문장단위일 경우
								 * */
								if(j >= strLineParts.length -1)
								{
									LyricsPartObject lyricsPartObject 
									=  new LyricsPartObject(arEventData.get(nLinePartStartTimeIndex), arEventData.get(nLinePartsEndTimeIndex), strLine);
									
									arLyricsPartObject.add(lyricsPartObject);

									nLinePartStartTimeIndex += 2;
									nLinePartsEndTimeIndex = nLinePartStartTimeIndex  + 1;
								}
								else
								{
									LyricsPartObject lyricsPartObject 
									=  new LyricsPartObject(arEventData.get(nLinePartStartTimeIndex), arEventData.get(nLinePartsEndTimeIndex), strLine + " ");
									
									arLyricsPartObject.add(lyricsPartObject);

									nLinePartStartTimeIndex += 2;
									nLinePartsEndTimeIndex = nLinePartStartTimeIndex  + 1;
								}
							}
						}

						// 사용한 가사 이벤트만큼 다음 이벤트 index를 넘긴다
						nNextEventHappenIndex = nLinePartStartTimeIndex;
						
						lyricsObject.SetLyricsPartObjectList(arLyricsPartObject);
					}

					if(paintLyrics != null)
						lyricsObject.GenerateMeasureTextWidth(paintLyrics);

					arLyricsObject.add(lyricsObject);
				}
			}
			
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any failure discards every line parsed so far, so the caller gets null rather than a
			// partial list.
			arLyricsObject = null;
		}

		if(fi != null)
		{
			try
			{
				fi.close();
			}
			catch(Exception e){}
		}

		return arLyricsObject;
	}
}
