/*
 * Parses a line-based, tag-marked lyrics file into a SongInfo. GetSongInfo takes the song number
 * from the leading part of the file name, then reads each line, trims its tab-separated fields and
 * matches only the first field against the tag constants, stripping the tags and passing the inner
 * text to the matching setter. Country codes are mapped to four-digit national codes, and fixed
 * VCD values are stored on each line. An error opening or reading the file returns null rather
 * than a partial result.
 */
package net.ixnenex.lyrics;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import net.ixnenex.song.SongInfo;

public class LyricsDefine {

	// country
	public static final String LYRICS_FILE_COUNTRY_START_TAG = "<COUNTRY>";
	public static final String LYRICS_FILE_COUNTRY_END_TAG = "</COUNTRY>";

	/**
	 * Compared by exact match against the trimmed text inside the COUNTRY tags.
	 */
	public static final String COUNTRY_CODE_POP = "POP";
	public static final String COUNTRY_CODE_THAILAND = "THA";
	public static final String COUNTRY_CODE_KOREA = "KOR";
	public static final String COUNTRY_CODE_JAPAN = "JPN";
	public static final String COUNTRY_CODE_CHINA = "CHI";
	public static final String COUNTRY_CODE_BRAZIL = "BRA";
	public static final String COUNTRY_CODE_VIETNAM = "VIE";
	public static final String COUNTRY_CODE_RUSSIA = "RUS";
	public static final String COUNTRY_CODE_USA = "USA";

	// singer info
	public static final String LYRICS_FILE_TITLE_START_TAG = "<TITLE>";
	public static final String LYRICS_FILE_TITLE_END_TAG = "</TITLE>";
	public static final String LYRICS_FILE_SINGER_START_TAG = "<SINGER>";
	public static final String LYRICS_FILE_SINGER_END_TAG = "</SINGER>";
	public static final String LYRICS_FILE_COMPOSER_START_TAG = "<COMPOSER>";
	public static final String LYRICS_FILE_COMPOSER_END_TAG = "</COMPOSER>";

	public static final String LYRICS_FILE_LYRICIST_START_TAG = "<WRITER>";
	public static final String LYRICS_FILE_LYRICIST_END_TAG = "</WRITER>";

	public static final String LYRICS_FILE_COPYRIGHT_START_TAG = "<COPYRIGHT>";
	public static final String LYRICS_FILE_COPYRIGHT_END_TAG = "</COPYRIGHT>";

	public static final String LYRICS_FILE_KEY_START_TAG = "<KEY>";
	public static final String LYRICS_FILE_KEY_END_TAG = "</KEY>";

	public static final String LYRICS_FILE_GENRE_START_TAG = "<GENRE>";
	public static final String LYRICS_FILE_GENRE_END_TAG = "</GENRE>";

	public static final String LYRICS_FILE_GENDER_START_TAG = "<GENDER>";
	public static final String LYRICS_FILE_GENDER_END_TAG = "</GENDER>";

	// singer gender
	public static final String LYRICS_FILE_MALE_START_TAG = "[1]";
	public static final String LYRICS_FILE_MALE_END_TAG = "[/1]";

	public static final String LYRICS_FILE_FEMALE_START_TAG = "[0]";
	public static final String LYRICS_FILE_FEMALE_END_TAG = "[/0]";

	public static final String LYRICS_FILE_DUET_START_TAG = "[2]";
	public static final String LYRICS_FILE_DUET_END_TAG = "[/2]";

	// lyrics
	public static final String LYRICS_FILE_LYRICS_START_TAG = "<CLASS";
	public static final String LYRICS_FILE_LYRICS_END_TAG = "</LYRIC MAIN>";

	// female and male lyrics
	public static final String LYRICS_FILE_FEMALE_START_TAG_FOR_C2T = "(F) ";
	public static final String LYRICS_FILE_MALE_START_TAG_FOR_C2T = "(M) ";
	public static final String LYRICS_FILE_DUET_START_TAG_FOR_C2T = "(M&F) ";

	//--- Main API Methods --------------------------------------------------------------------
	public static SongInfo GetSongInfo(String strLRYFilePath) {
		// Fields not found in the file keep whatever SongInfo's constructor gives them.
		SongInfo newSongData = new SongInfo();
		File lyricsFile = new File(strLRYFilePath);

		String line = null;
		BufferedReader lyricsFileReader = null;

		try {
			lyricsFileReader = new BufferedReader(new FileReader(lyricsFile));

			// Dots become underscores so one split separates the name parts; "0042_b.lry" becomes
			// "0042_b_lry", splits to 0042, b and lry, and parses to 42. A first part that is not
			// a number logs the error and leaves the number at 0.
			String[] TempNumberString = lyricsFile.getName().replace(".", "_").split("_");
			int TempNumber = 0;
			try
			{
				TempNumber = Integer.parseInt(TempNumberString[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e("LyricsDefine", "number : " + TempNumberString[0]);
			}
			newSongData.SetSongNumber(TempNumber);

			// Reading continues to the end of the file, so a later line with the same tag
			// overwrites the earlier value.
			while ((line = lyricsFileReader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields; split always yields at least one
				// element, so index 0 exists even for a blank line.
				String[] lyricsSplit = line.split("\t", -1);

				// use the 0 index string
				for (int stringIdx = 0; stringIdx < lyricsSplit.length; stringIdx++) {
					lyricsSplit[stringIdx] = lyricsSplit[stringIdx].trim();
				}

				// Tests run in this order and the first contained tag wins, so a line holding
				// several tags sets only one field; "<TITLE> Song </TITLE>" leaves "Song".
				if (lyricsSplit[0].contains(LYRICS_FILE_TITLE_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_TITLE_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_TITLE_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetTitle(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_SINGER_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_SINGER_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_SINGER_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetSinger(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_COMPOSER_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COMPOSER_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COMPOSER_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetComposer(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_LYRICIST_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_LYRICIST_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_LYRICIST_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetLyricist(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_COPYRIGHT_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COPYRIGHT_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COPYRIGHT_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetCopyRightCode(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_COUNTRY_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COUNTRY_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_COUNTRY_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					// Any other value, including BRA, RUS and USA, leaves the national code
					// unchanged.
					if(lyricsSplit[0].equals(COUNTRY_CODE_THAILAND))
						newSongData.SetNationalCode("0009");
					else if(lyricsSplit[0].equals(COUNTRY_CODE_POP))
						newSongData.SetNationalCode("0012");
					else if(lyricsSplit[0].equals(COUNTRY_CODE_KOREA))
						newSongData.SetNationalCode("0000");
					else if(lyricsSplit[0].equals(COUNTRY_CODE_JAPAN))
						newSongData.SetNationalCode("0011");
					else if(lyricsSplit[0].equals(COUNTRY_CODE_CHINA))
						newSongData.SetNationalCode("0002");
					else if(lyricsSplit[0].equals(COUNTRY_CODE_VIETNAM))
						newSongData.SetNationalCode("0001");
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_GENDER_START_TAG)) {
					// Any line containing the GENDER tag sets "0000", whatever text it carries.
					newSongData.SetGenderCode("0000");
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_KEY_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_KEY_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_KEY_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetBanjugiKey(lyricsSplit[0]);
				}
				else if (lyricsSplit[0].contains(LYRICS_FILE_GENRE_START_TAG)) {
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_GENRE_START_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].replace(LYRICS_FILE_GENRE_END_TAG, "");
					lyricsSplit[0] = lyricsSplit[0].trim();
					newSongData.SetGenreCode(lyricsSplit[0]);
				}

				// These run once per line read, so a file with at least one line gets them, while
				// an empty file leaves them at SongInfo's constructor values.
				newSongData.SetVCDMelodyYN("N");
				newSongData.SetVCDVolume("0.0");
				newSongData.SetVCDLeftRight("0001");
			}
			// Closing here and again in finally is harmless because closing an already closed
			// BufferedReader has no effect.
			lyricsFileReader.close();
		} catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
		} catch (IOException e) {
            e.printStackTrace();
            return null;
		} finally {
			// Runs on success and on both error returns, so the reader is closed whenever it was
			// opened.
			if (lyricsFileReader != null) {
				try {
					lyricsFileReader.close();
				} catch (IOException e) {
                    e.printStackTrace();
				}
			}
		}

		return newSongData;
	}
}
