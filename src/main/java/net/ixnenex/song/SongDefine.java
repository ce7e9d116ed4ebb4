/*
 * Integer song-type codes grouped by hundreds: 1xx HD, 2xx MV and 3xx YouTube. Each group has an
 * x00 common code and an x99 catch-all. SongInfo.GetSongTypeToInt yields an int that can be
 * compared against these.
 */
package net.ixnenex.song;

public class SongDefine {
	public static final int SONG_TYPE_HD_COMMON=100;
	public static final int SONG_TYPE_HD_THAI=101;
	public static final int SONG_TYPE_HD_THAI_MIDI_ONLY=102;
	public static final int SONG_TYPE_HD_POP=103;
	public static final int SONG_TYPE_HD_ETC=199;
	public static final int SONG_TYPE_MV_COMMON=200;
	public static final int SONG_TYPE_MV_THAI=201;
	public static final int SONG_TYPE_MV_ETC=299;
	public static final int SONG_TYPE_YOUTUBE_COMMON=300;
	public static final int SONG_TYPE_YOUTUBE_THAI=301;
	public static final int SONG_TYPE_YOUTUBE_POP=302;
	public static final int SONG_TYPE_YOUTUBE_KOREAN=303;
	public static final int SONG_TYPE_YOUTUBE_ETC=399;
}
