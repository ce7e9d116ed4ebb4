/*
 * Global feature switches for karaoke playback, lyric parsing and the file formats used. The final
 * constants are fixed at build time, while the non-final statics can be changed at run time by any
 * code that touches them, and that code then sees the new value everywhere.
 */
package net.ixnenex;

public class KaraokeFeatures {
	
	public static boolean FEATURE_USE_VCD_VOLUME = false;		// 开关原声
	
	public static boolean FEATURE_CONTROL_MIDI_KEY = true;		// 开关升降调
	
	public static boolean FEATURE_CONTROL_KEY_WITH_MOVIE = false;		// 开关 升降调影响movie解码
	
	public static final boolean FEATURE_USE_SONG_START_COUNT = true;			// 是否需要显示开始播放歌曲的倒数提示
	
	public static final boolean FEATURE_PLAY_CHORUS_TO_START_SONG = true;			// 是否播放副歌来起始歌曲
	
	public static final boolean FEATURE_MAINTAIN_CHORUS_SWITCH = true;
	
	public static boolean FEATURE_USE_CHORUS_SWITCH = false;		// 开关副歌
	
	public static final boolean FEATURE_USE_SKIP_CALIBRATE_VALUE = false;			// 是否需要进入校正模式的时候校正时间翻2错误
	
	public static boolean FEATURE_LYRICS_PARSE_BY_JAVA = true;						// 是否使用Java解析歌词
	
	public static boolean FEATURE_USE_SOUND_TOUCH_TO_PLAY = true;					// 使用SoundTouch播放
	
	public static final boolean FEATURE_CHECK_DEVICE_UUID_IN_SONG_FILE = false;		// 检查设备UUID，然后赋予播放
	
	public static boolean FEATURE_USE_VERSION2_FILES = false;						// 使用第2版本的文件
	
	public static final boolean FEATURE_SUPPORT_DUET_LYRICS_DESIGN = true;			// 画面效果支持双人合唱效果
	
	/**
	 * Never assigned here, so it stays null until other code fills it in.
	 */
	public static String[] FEATURE_SUPPORT_LYRICS_FILE_EXTENSION;		// 支持的歌词文件扩展名
	
	public static final boolean FEATURE_USE_AUDIO_PLAYER_FOR_MIDI = false;			// 是否使用audioplayer来播放歌曲
	
	/**
	 * Also never assigned here, so it is null until set, even though the name reads like a switch.
	 */
	public static String FEATURE_USE_ENCRYPTION_FILE_EXTENSION;			// 是否使用加密的文件格式来作为歌曲文件格式
}
