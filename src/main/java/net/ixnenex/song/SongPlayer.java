/*
 * Drives karaoke playback of one song at a time. It splits a song package into temporary media and
 * lyrics files, parses lyrics either in the native KaraokeLib or in Java, and prepares a MIDI
 * track and a vocal track on separate players. Prepare runs on a worker thread, or through the
 * YouTube extractor for song types 300–399, and reports back through mHandler with
 * MSG_PREPARE_THREAD_FINISH, which sets the play state and notifies OnPreparedListener. Start then
 * launches the players, the lyric timing (a Java thread or native KaraokePlay) and, in battle
 * mode, the note thread, while the lower-case public methods receive lyric and MIDI events.
 * Boolean flags shared by these threads and by player callbacks decide when CompleteSong fires,
 * and StopMedia and CloseMedia reset that state and delete the temporary files.
 */
package net.ixnenex.song;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.R;
import net.ixnenex.audio.AudioPlayer;
import net.ixnenex.lyrics.LyricsObject;
import net.ixnenex.lyrics.tbl.TBLDefine;
import net.ixnenex.lyrics.tbl.TBLEventData;
import net.ixnenex.lyrics.xtf.XTFDefine;
import net.ixnenex.song.youtube.YouTubeDefine;
import net.ixnenex.song.youtube.YouTubeDownloader;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class SongPlayer
{
	static {
		// Loads the native library behind every native method below; it runs once when the class
		// is first initialized, so a missing library makes class initialization fail before any
		// constructor body runs.
		System.loadLibrary("KaraokeLib");
	}
	
	private final String TAG = "SongPlayer";
	
	/**
	 * Values of mPlayState: Prepare sets PREPARING, the prepare-finish message sets PREPARED on
	 * success or NONE on failure, Start and ChangeStateToStart set PLAYING, and StopMedia and
	 * CloseMedia return to NONE.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	
	/**
	 * Indices into mPresetPitchValue; SetNextPresetPitchValue cycles 0, 1, 2 and back to 0, and -1
	 * means no preset is selected, which every manual pitch change restores.
	 */
	public static final int MALE_PRESET_PITCH_INDEX = 0;
	public static final int FEMALE_PRESET_PITCH_INDEX = 1;
	public static final int NONE_PRESET_PITCH_INDEX = 2;
	public static final int UNSELECT_PRESET_PTICH_INDEX = -1;
	
	private final float VOCAL_FILE_VOLUME_WITH_VOCAL = 1.0f;
	/**
	 * Applied to both channels of the vocal player by SetChorusInVocalFile while mChorusSwitch is
	 * on.
	 */
	private final float VOCAL_FILE_VOLUME_WITHOUT_VOCAL = 0.8f;
	
	/**
	 * What codes for mHandler; this one starts the vocal player when handled.
	 */
	private final int MSG_PLAY_VOCAL_FILE = 100;
	
	/**
	 * Posted by interludeStart with a 650 ms delay; when handled it marks the interlude and asks
	 * the listener to draw it, unless SkipInterludeWhenActivated removes it from the queue first.
	 */
	private final int MSG_START_INTERDUDE = 101;
	
	/**
	 * Posted 500 ms after lyricsComplete; handling it sets mIsCompleteLyrics and may fire
	 * CompleteSong.
	 */
	private final int MSG_LYRICS_COMPLETE = 102;
	
	/**
	 * Carries the outcome of every prepare path: arg1 is 1 for success and 0 for failure.
	 */
	private final int MSG_PREPARE_THREAD_FINISH = 103;
	
	/**
	 * Play-limit check: Start posts it after mPlayLimitTime ms, and the handler re-posts it for
	 * the remaining time until the player position passes the limit.
	 */
	private final int MSG_FORCE_STOP_FROM_LIMIT_TIME = 104;
	
	/**
	 * Sent by midiPlayerStatusChanged and midiPlayerErrorOccurred for the native MIDI player's
	 * status and error reports.
	 */
	private final int MSG_MIDI_READY = 105;
	private final int MSG_MIDI_STOPPED = 106;
	private final int MSG_MIDI_COMPLETE = 107;
	private final int MSG_MIDI_ERROR_OCCUERED = 108;

	/**
	 * Delays in ms for the interlude drawing, lyrics completion and native MIDI completion
	 * messages.
	 */
	private final int DELAY_TIME_FOR_START_INTERLUDE = 650;
	private final int DELAY_TIME_FOR_LYRICS_COMPLETE = 500;
	private final int DELAY_TIME_FOR_MIDIPLAYER_COMPLETE = 3000;

	/**
	 * Count of leading lines skipped in the lyrics file before gender prefixes are read in the
	 * version group 4 and c2t gender parsing.
	 */
	private final int C2T_LYRICS_START_INDEX = 12;
	
	private final int DEFAULT_SONG_SKIP_CALIBRATE_TIME = -120;
	
	/**
	 * Both constants equal 0: Start uses GAME_MODE_SINGLE only as the what code for mDelayHandler,
	 * which ignores the code, and NoteThread draws enemy notes when mBattleType equals
	 * GAME_MODE_BATTLE.
	 */
	private static final int GAME_MODE_SINGLE = 0;
	private static final int GAME_MODE_BATTLE = 0;
	
	/**
	 * Sleep in ms between passes of the Java lyrics thread, so wipe updates run about every 10 ms
	 * plus the drawing time.
	 */
	private final int LYRICS_DRAW_SLEEP_TIME = 10;
	
	private final float MAX_VOLUME = 1f;
	/**
	 * Native MIDI volume range: SetMidiVolume maps a 0–1 level onto -32768..0, where 0 is full
	 * volume.
	 */
	private final int MIN_MIDI_VOLUME = (int)Short.MIN_VALUE;//0x8000 - 32768
	private final int MAX_MIDI_VOLUME = 0;
	
	/**
	 * Selects 0.3 from the preset table {0, 0.15, 0.3, 0.45}; every new prepare and
	 * ResetMidiVolumePreset return to it.
	 */
	private final int DEFAULT_PRESET_MIDI_VOLUME_INDEX = 2;
	
	/**
	 * Count-in defaults: four counts of 500 ms each, which matches the 4000 ms interlude lead time
	 * (4 × 500).
	 */
	private final int DEFAULT_START_COUNT_VALUE = 4;
	private final int DEFAULT_COUNT_TIK_COUNT = 500;
	private final int DEFAULT_INTERLUDE_SKIP_TIME = 4000;
	
	/**
	 * Gap in ms kept between an interlude and its neighbouring lines when the MakeParseFor*
	 * methods stretch the interlude with AddTime; the Java lyrics thread also runs ten of these
	 * (500 ms) past the last line's end time.
	 */
	private final int INTERLUDE_TERM_TIME = 50;

	/**
	 * Listeners are set by the public setters and read without locking from several threads;
	 * OnSongPlayerListener calls are guarded by null checks only in some places.
	 */
	private OnSongPlayerListener mOnSongPlayerListener;
	private OnPreparedListener mOnPreparedListener;
	private OnVoiceRecordListener mOnVoiceRecordListener;
	
	private Context mContext; 
	private SongInfo mSongInfo;
	/**
	 * Java lyrics thread started by StartLyricsThread when IsLyricsParseFromJava holds; otherwise
	 * native KaraokePlay drives lyric timing and this stays null.
	 */
	private Thread mLyricsParseNPainterThread;
	
	private AudioManager mAudioManager;
	
	/**
	 * Pending YouTube lookups: a non-null extractor means an extraction is still running, and a
	 * non-null stream task means the fallback lookup is running; CloseMedia clears both so their
	 * callbacks return early.
	 */
	private YouTubeExtractor mYouTubeExtractor;
	private YouTubeDefine.YouTubeStreamTask mYouTubeStreamTask;
	
	/**
	 * Plays the MIDI track only when a vocal file also exists; a song with MIDI and no vocal file
	 * plays through mMidiFileAudioPlayer instead, and the prepare, start, pause, seek and volume
	 * paths all follow that split.
	 */
	private MediaPlayer mMidiFileMediaPlayer;
	
	private AudioPlayer mMidiFileAudioPlayer;
	/**
	 * Plays the vocal file; its completion, prepared and PCM callbacks feed CompleteSong, the
	 * prepared check and Mp3SongDataBuffer.
	 */
	private AudioPlayer mVocalFileAudioPlayer;
	
	/**
	 * Worker thread from Prepare; mHandler clears it when the result message is handled, and
	 * StopMedia interrupts it.
	 */
	private Thread mPrepareThread;
	private Thread mNoteThread;
	private NoteThread mNoteThreadRunnable;
	
	private int mPlayState;
	/**
	 * Stored by SetSongInfo and only returned by GetPlayType.
	 */
	private int mPlayType;

	/**
	 * Current pitch step, kept within ±mMaxPitchValue (default ±5) by IncreasePitch and
	 * DecreasePitch; the male and female presets default to -3 and +3.
	 */
	private int mPitchValue;
	private int mMaxPitchValue;
	private int mMalePresetPitchValue;
	private int mFemalePresetPitchValue;
	private int mSelectedPresetPitchIndex;
	
	private int mSelectedPresetMidiVolumeIndex;
	
	/**
	 * Offset in ms between the MIDI timeline and the vocal file: positive values make Start wait
	 * before starting the vocal, values below -1 make it start audio before the lyrics, and
	 * several seek paths subtract it from one of the two player positions.
	 */
	private int mVocalFileDelayTime;
	/**
	 * Battle mode makes Start run the note thread and schedule mDelayHandler; mBattleType selects
	 * whether enemy notes are drawn.
	 */
	private boolean mIsBattleMode;
	private int mBattleType;
	private int[] mPresetPitchValue;
	private float[] mPresetMidiVolumeValue;
	
	/**
	 * mPauseState is true while paused; the pause variants read it before SwitchPauseSongState
	 * flips it, and both the lyrics and note loops skip their work while it is true.
	 */
	private boolean mPauseState;
	/**
	 * Completion flags start true so a song with no MIDI, no vocal or no lyrics does not hold back
	 * CompleteSong; Start, SetSongInfo and StartLyricsThread clear them, and each completion point
	 * sets one and checks all three.
	 */
	private boolean mIsCompleteLyrics;
	private boolean mIsCompleteMidi;
	private boolean mIsCompleteVocal;
	/**
	 * While mIsInterlude is true PaintLyricsPosition draws nothing; mIsSupportVocalSwitch is
	 * decided during preparation and reported by IsSupportVocalSwitch.
	 */
	private boolean mIsInterlude;
	private boolean mIsSupportVocalSwitch;
	
	/**
	 * Each player's onPrepared sets its prepared flag and the prepared check continues only when
	 * both are true, so a layout without one of the players presets that flag to true;
	 * mIsCompleteNote false keeps NoteThread looping.
	 */
	private boolean mIsCompleteNote;
	private boolean mIsPreparedMidi;
	private boolean mIsPreparedVocal;
	
	/**
	 * Java lyrics clock: mLyricsStartTime is a System.nanoTime origin, so elapsed ms is (now -
	 * origin) / 1,000,000, and skips and resumes move the origin rather than the elapsed value;
	 * mCurrentDrawLyricsIndex is -1 before the first line and mLyricsPreviousTime -1 before the
	 * first pass.
	 */
	private int mLyricsPreviousTime;
	private int mCurrentDrawLyricsIndex;
	private long mLyricsStartTime;
	private ArrayList<LyricsObject> mLyricsObjectList;
	
	/**
	 * Subtracted from skip seek targets together with a fixed +120 ms; set to 0 before each parse.
	 */
	private int mSkipCalibrateValue;
	/**
	 * mVocalVolumeLevel is set during the prepared check and by SetVocalVolume; mMidiVolumeLevel
	 * is the preset-derived factor from CalculateMidiVolume, and the MIDI player receives their
	 * product.
	 */
	private float mVocalVolumeLevel;
	private float mMidiVolumeLevel;
	
	/**
	 * Measures lyric widths in getStringWidth and in the Java lyrics parsers, built in Initialize
	 * from mTextSize and mStrokeSize; CloseMedia sets it to null.
	 */
	private Paint mLyricsWidthPaint;
	private float mTextSize;
	private float mStrokeSize;
	
	/**
	 * Count-in state: mCountValue counts of mCountMsTime ms each, mCountNumber the next count to
	 * announce (it counts down to -1), mCountStartTime a nanoTime stamp shifted by pauses, and
	 * mInterludeSkipTime the lead before a line at which that line is shown early.
	 */
	private int mInterludeSkipTime;
	private int mCountValue;
	private int mCountNumber;
	private int mCountMsTime;
	private long mCountStartTime;
	/**
	 * mChorusSwitch selects chorus mode, in which the vocal plays at 0.8 and the MIDI is silent;
	 * mDrawStartCount and mDrawLyricsAfterInterlude are per-section flags of the Java lyrics loop.
	 */
	private boolean mChorusSwitch;
	private boolean mDrawStartCount;
	private boolean mDrawLyricsAfterInterlude;
	
	/**
	 * Wipe smoothing in pixels: a jump wider than 36 dp between passes is split by
	 * PaintLyricsPosition into 18 dp steps (9 dp × 2).
	 */
	private int mDrawLimitLyricsWidth;
	private int mDrawPartLyricsWidth;
	
	/**
	 * pausedTime and mPauseStartTime are nanoTime stamps taken on pause; mPlayTime is a
	 * currentTimeMillis stamp from Start used by GetPlayTime.
	 */
	private long pausedTime;
	private long mPauseStartTime;
	private long mPlayTime;
	
	/**
	 * Play limit in ms; values of 0 or less disable the limit check, and -1 is the default.
	 */
	private long mPlayLimitTime;
	
	/**
	 * Version byte read from the song package; branches test it in groups of three byte values n,
	 * (byte)0xAn and (byte)0xBn, called version group n in these comments, while a separate set of
	 * negative values selects the index-4 file substitution.
	 */
	private byte mEncryptionFileVersion;
	
	/**
	 * Device output sample rate from AudioManager; a value of 48000 selects the alternate media
	 * file at index 4 during preparation.
	 */
	private int mVoiceSupportSampleRate;
	/**
	 * When true, Start calls OnVoiceStart with the vocal volume level.
	 */
	private boolean mIsUseVocalSpeaker;
    
    /**
     * Receives PCM buffers, lyric drawing commands, count-in updates and completion events; calls
     * come from the prepare thread, the lyrics thread, the note thread, player callbacks and
     * mHandler, so they can arrive off the main thread.
     */
    public interface OnSongPlayerListener
    {
    	public void Mp3SongDataBuffer(byte[] buffer, int size);
    	public void MidiSongDataBuffer(byte[] buffer, int size);
    	public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> lyricsGenderList);
    	public void SetNoteList();
    	public void DrawNote(long time, long timeDelta);
    	public void DrawNoteEnemy(long time, long timeDelta);
    	
    	public void DrawNewLyricsLine(int lineNumber, boolean refresh);
    	public void DrawFillCurrentLyricsLine(int width);
    	public void DrawFillMaxCurrentLyricsLine();
    	public void DrawInterlude();
    	public void SkipInterlude();
    	public void ChangeToNextDrawTargetLyricsLine();
    	/**
    	 * Count-in update: the count to show and the interval in ms; every call in this class
    	 * passes false for allPassed, and a count of 0 with interval 0 clears the display.
    	 */
    	public void SetLyricsStartCount(int count, int msCount, boolean allPassed);
    	
    	public void CurrentPosition(int nSecond);
    	public void CompleteLyrics();
        /**
         * playLimitTime is true only when the play-limit check stopped the song.
         */
        public void CompleteSong(boolean playLimitTime);
    }
    
    /**
     * Called from mHandler's thread with the outcome of Prepare.
     */
    public interface OnPreparedListener
    {
    	public void OnPrepared(boolean success);
    }

	public interface OnPreparedVideoListener {
		public void OnPrepared(boolean success);
	}
    
    /**
     * OnVoiceStart is called at the end of Start with mVocalVolumeLevel when
     * IsUseVocalSpeaker(true) was set; OnVoiceFinish is called by every StopMedia.
     */
    public interface OnVoiceRecordListener {
    	public void OnVoiceStart(float volumeLevel);
    	public void OnVoiceFinish();
    }
    
    /**
     * Order matters: InitializeValue sets the defaults and the lyrics file name, UpdateSettingFile
     * copies option files and calls native InitOptions, and Initialize builds the players and the
     * measuring Paint from mTextSize.
     */
    public SongPlayer(Context context)
    {
    	mContext = context;
    	InitializeValue();
		UpdateSettingFile();
    	Initialize();
    }

	/**
	 * Same as the one-argument constructor, but the given sizes replace the density defaults
	 * before Initialize builds the Paint, so lyric widths are measured with them.
	 */
	public SongPlayer(Context context, float textsize, float strokeSize)
	{
		mContext = context;
		InitializeValue();
		mTextSize = textsize;
		mStrokeSize = strokeSize;
		UpdateSettingFile();
		Initialize();
	}
    
    /**
     * Also clones songInfo and marks lyrics and notes as pending, ready for Prepare.
     */
    public SongPlayer(Context context, SongInfo songInfo)
    {
    	mContext = context;
    	
    	InitializeValue();
		UpdateSettingFile();
    	Initialize();
    	SetSongInfo(songInfo, 0);
    }
    
    private void InitializeValue()
    {
    	float scale = KaraokeDefine.GetdpToPixel(mContext, 1);
    	    	
		// Writes the static KaraokeDefine.LYRICS_FILE_NAME shared by all SongPlayer instances:
		// "lyrics." plus the first configured extension, or "lyrics.txt" when none is configured.
		if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION.length > 0)
			KaraokeDefine.LYRICS_FILE_NAME = "lyrics." + KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0];
		else
			KaraokeDefine.LYRICS_FILE_NAME = "lyrics.txt";
		
		// Text size 39 dp and stroke 3.5 dp; at a scale of 2.0 that is 78 px and 7 px.
		mTextSize = 39*scale;
		mStrokeSize = 3.5f*scale;
		
		// Without the chorus feature the switch stays false here and CheckPreparedVocalAndMidiFile
		// decides it later.
		if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
			mChorusSwitch = true;
		
    	mIsCompleteLyrics = true;
    	mIsInterlude = false;
    	
    	mIsCompleteNote = true;
    	mIsPreparedMidi = false;
    	mIsPreparedVocal = false;
    	
    	mIsCompleteMidi = true;
    	mIsCompleteVocal = true;
    	
    	mVocalFileDelayTime = 0;
    	mPitchValue = 0;
		mMaxPitchValue = 5;
		mMalePresetPitchValue = -3;
		mFemalePresetPitchValue = 3;
    	
    	mIsBattleMode = false;
    	
    	// Table order follows the *_PRESET_PITCH_INDEX constants: male, female, none (0);
    	// SetPresetPitchValue overwrites the first two entries.
    	mPresetPitchValue = new int[]{mMalePresetPitchValue, mFemalePresetPitchValue, 0};
    	mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
    	// Preset MIDI volume factors; IncreaseMidiVolumePreset and DecreaseMidiVolumePreset clamp
    	// the index to 0..3.
    	mPresetMidiVolumeValue = new float[] {0f, 0.15f, 0.3f, 0.45f};
    	mSelectedPresetMidiVolumeIndex = DEFAULT_PRESET_MIDI_VOLUME_INDEX;
    	
    	mPlayTime = 0;
    	mPlayLimitTime = -1;
    	mPlayState = STATE_NONE;
    	
    	// With scale 1.0 these are 36 px and 18 px; the integer casts drop fractions at other
    	// scales.
    	mDrawLimitLyricsWidth = (int)(36*scale);
    	mDrawPartLyricsWidth = (int)(9*scale*2);
    }
    
	/**
	 * Copies one raw option resource per supported lyrics extension into the settings directory,
	 * then hands that directory to native InitOptions. The xtf and dat files are skipped when
	 * lyrics are parsed in Java, and empty or unknown extensions add nothing. The first failed
	 * copy shows a toast and returns before InitOptions is called.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void UpdateSettingFile()
    {
    	int count;
    	ArrayList<Integer> fileResArray;
    	ArrayList<String> fileNameArray;
    	
    	fileResArray = new ArrayList<Integer>();
    	fileNameArray = new ArrayList<String>();
    	
    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION != null)
    	{
    		count = KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION.length;
    		for(int i = 0 ; i < count ; i++)
    		{
    			String extension = KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[i];
    			if(extension != null && extension.length() > 0)
    			{
    				if(extension.equals("txt"))
    				{
    					fileResArray.add(R.raw.sys_options_txt);
    					fileNameArray.add("sys_options_txt.xml");
    				}
    				else if(extension.equals("xtf"))
    				{
    					if(!KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    					{
	    					fileResArray.add(R.raw.sys_options_xtf);
	    					fileNameArray.add("sys_options_xtf.xml");
    					}
    				}
    				else if(extension.equals("c2t"))
    				{
    					fileResArray.add(R.raw.sys_options_c2t);
    					fileNameArray.add("sys_options_c2t.xml");
    				}
    				else if(extension.equals("dat"))
    				{
    					if(!KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    					{
	    					fileResArray.add(R.raw.sys_options_dat);
	    					fileNameArray.add("sys_options_dat.xml");
    					}
    				}
    			}
    		}
    	}
    	
    	count = fileResArray.size();
    	for(int i = 0 ; i < count ; i++)
    	{
    		boolean result = KaraokeDefine.CopySettingFile(mContext, fileResArray.get(i), fileNameArray.get(i), false);
    		if(result == false)
    		{
    			Toast.makeText(mContext, "Insufficient storage space. Please try again after securing space.", Toast.LENGTH_LONG).show();
    			return;
    		}
    	}
    	
    	String path = KaraokeDefine.GetSettingFileDirectory(mContext);
    	
    	// A false result only shows a toast; construction continues either way.
    	if(InitOptions(path) == false)
    	{
    		Toast.makeText(mContext, "The setting file does not exist in the specified path. Please check and re-execute.", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Creates the two AudioPlayers and the MediaPlayer, the measuring Paint and the output sample
     * rate. Integer.parseInt throws on a null or non-numeric property string, in which case the
     * constructor fails.
     */
    private void Initialize()
    {
    	mVocalFileAudioPlayer = new AudioPlayer(mContext);
    	mMidiFileAudioPlayer = new AudioPlayer(mContext);
    	
    	mMidiFileMediaPlayer = new MediaPlayer();
    	
    	mLyricsWidthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mLyricsWidthPaint.setStyle(Paint.Style.STROKE);
    	mLyricsWidthPaint.setTextSize(mTextSize);
    	mLyricsWidthPaint.setTextAlign(Paint.Align.CENTER);
    	
    	mLyricsWidthPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	
    	mLyricsWidthPaint.setStrokeWidth(mStrokeSize);
    	mLyricsWidthPaint.setStrokeJoin(Paint.Join.ROUND);
    	
    	mIsUseVocalSpeaker = false;
    	
    	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	
    	String samplerateString = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    	mVoiceSupportSampleRate = Integer.parseInt(samplerateString);
    }
    
    /*
     * native method
     */
	private native SongLyricData GetLyricsNoteInfos();
	/**
	 * Skip, wipe and timing queries of the native lyrics engine after MakeParse;
	 * GetCurrentPlayingTime is used directly as a seek position in ms.
	 */
	private native boolean SetSkipBridge();
	private native int GetWipeWidth(int currentTime);
	private native int GetCurrentPlayingTime();
    
	/**
	 * Line queries that read the result of a native MakeParse: line count, event marker, raw text
	 * bytes and gender code per line.
	 */
	private native int GetLyricsTotalLine();
	private native boolean IsLyricsEventLine(int lineNum);
	private native byte[] GetLyrics(int lineNum);
	private native int GetLyricsGender(int lineNum);
	private native byte[] GetSongInfo(String key, int [] errorCode);
	
	private native boolean InitOptions(String optionPath);
	/**
	 * Native parse of the MIDI and lyrics files; LoadLyrics and LoadLyricsGenderArrayList read its
	 * results through the line queries above.
	 */
	private native int MakeParse(String midiFilePath, String lyricsFilePath);
	private native int GetVocalFileDelayTime();
	private native int GetVocalFileDelayTimeWithPath(String midiFilePath);
	
	private native int KaraokePlay();
	private native void PauseKaraoke();
	private native void ResumeKaraoke();
	private native void StopKaraoke();
	private native boolean IsKaraokePlaying();
	private native int GetCurrLyricLine();
	
	/**
	 * Native MIDI player controls; SetMidiVolume uses SetMidiPlayerVolume whenever
	 * IsMidiPlayerSetToPlay reports true, and the Java players otherwise.
	 */
	private native boolean InitMidiPlayer(String filePath);
	private native int PrepareMidiPlayer(String filePath);
	private native int PrepareMidiPlayerWithParsingData();
	private native boolean SeekToMidiPlayer(long msec);
	private native int StartMidiPlayer();
	private native void PauseMidiPlayer();
	private native void StopMidiPlayer();
	
	public native boolean IsMidiPlayerPlaying();
	public native int GetMidiPlayerDuration();
	public native boolean IsMidiPlayerSetToPlay();
	public native boolean IsMidiPlayerRecording();
    
	private native boolean SetMidiPlayerVolume(int level);
	private native boolean SetMidiPlayerTuneSemitone(int tune);
	private native boolean SetMidiPlayerGain(float gain);
	private native boolean SetMidiPlayerChorus(boolean enabled, int preset, float depth, float level, float feedback);
	private native boolean SetMidiPlayerReverb(boolean enabled, float roomSize, float damping, float width, float level);
	
	private native boolean SetMidiPlayerRecordFilePath(String recordFilePath);
	private native String GetMidiPlayerRecordFilePath();
	private native boolean SetMidiPlayerRecordingStatus(boolean isRecord);
	
	/**
	 * Must succeed before native parsing in PrepareCommonMethod; a false result ends preparation
	 * with arg1 0.
	 */
	private native boolean MakeCallbackTable();
    
    /*
     * public method
     */
    public SongLyricData GetLyricsNoteInfosFromParser()
    {
    	return GetLyricsNoteInfos();
    }
    
    public void SetOnSongPlayListener(OnSongPlayerListener listener)
    {
    	mOnSongPlayerListener = listener;
    }
    
    public void SetOnPreparedListener(OnPreparedListener listener) { mOnPreparedListener = listener; }
    
    public void SetOnVoiceRecordListener(OnVoiceRecordListener listener) { mOnVoiceRecordListener = listener; }
    
    public void IsUseVocalSpeaker(boolean isUse) { mIsUseVocalSpeaker = isUse; }
    
    /**
     * Starts preparing mSongInfo, which must have been set by SetSongInfo since it is read without
     * a null check. YouTube types (300–399) go through the asynchronous extractor on the calling
     * thread; all other types run on a new worker thread, with 200–299 taking the video path and
     * every other value the common path. The outcome arrives later as MSG_PREPARE_THREAD_FINISH.
     */
    public void Prepare()
    {
    	mPlayState = STATE_PREPARING;
    	
    	// interrupt does not wait for the earlier thread; it only sets that thread's interrupt
    	// flag before the reference is dropped.
    	if(mPrepareThread != null)
    	{
    		mPrepareThread.interrupt();
    		mPrepareThread = null;
    	}
    	
    	final int songType = mSongInfo.GetSongTypeToInt();
    	if(songType >= 300 && songType <= 399)//youtube
    	{
    		PrepareYouTubeMethod();
    	}
    	else
    	{
    		mPrepareThread = new Thread(new Runnable() {
    			public void run() {
    				try
    				{
    					// Short pause before preparing; an interrupt during it is swallowed and
    					// preparation continues.
    					Thread.sleep(100);
    				}
    				catch(Exception e)
    				{
    					;
    				}
    				
    				if(songType >= 100 && songType <= 199)
    				{
    					PrepareCommonMethod();
    				}
    				else if(songType >= 200 && songType <= 299)//video
    				{
    					PrepareVideoMethod();
    				}
    				else
    				{
    					PrepareCommonMethod();
    				}
    			}
    		});
    		
    		mPrepareThread.start();
    	}
    }
    
    /**
     * Runs on the prepare thread. It registers native callbacks, splits the package into temp
     * files, parses lyrics, hands the lyric and gender lists to the listener, resets the players,
     * picks a player layout from which of the MIDI and vocal files exist, sets
     * mVocalFileDelayTime, installs listeners and starts asynchronous preparation. Success is
     * reported later by CheckPreparedVocalAndMidiFile once both prepared flags are true; the
     * failures caught here post arg1 0. The repeated mSongInfo checks stop the work without a
     * result when StopMedia has nulled mSongInfo meanwhile.
     */
    private void PrepareCommonMethod()
    {
		Log.e("KaraokeDebug", "PrepareCommonMethod()");
   		if(MakeCallbackTable() == false)
   		{
   			Message message = Message.obtain();
   			message.what = MSG_PREPARE_THREAD_FINISH;
   			message.arg1 = 0;
   			mHandler.sendMessage(message);
   			return;
   		}
   		
    	String songTempDirectoryPath = KaraokeDefine.GetInternalSongTempDirectory(mContext);
    	Log.e("KaraokeDebug", "songTempDirectoryPath " + songTempDirectoryPath);
    	
    	String[] mediaFilePathArray = null;
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
        	Log.e("KaraokeDebug", "KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION " + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION);
            // The version is read before splitting so the branches below can choose the file
            // layout.
            mEncryptionFileVersion = KaraokeDefine.GetEncryptionFileVersion(mSongInfo.GetEncryptionFilePath());
            Log.e("KaraokeDebug", "mEncryptionFileVersion " + mEncryptionFileVersion);
            
            mediaFilePathArray = KaraokeDefine.DivideEncryptionFile(mContext, KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION, mSongInfo.GetEncryptionFilePath(), songTempDirectoryPath, false);
            if(mSongInfo != null)
            {
            	// For these version values entry 2 of the path array may be replaced by entry 4;
            	// both branches then store the paths in mSongInfo the same way.
            	if(mEncryptionFileVersion == -79 || mEncryptionFileVersion == -78 || mEncryptionFileVersion == -77 ||
            			mEncryptionFileVersion == -76 || mEncryptionFileVersion == -75 || mEncryptionFileVersion == -71)
            	{
            		if(KaraokeFeatures.FEATURE_USE_VERSION2_FILES)
            		{
	            		// Substitution needs a non-empty entry 4 and a device output rate of
	            		// exactly 48000 Hz.
	            		if(mediaFilePathArray[4] != null && mediaFilePathArray[4].length() > 0 && mVoiceSupportSampleRate == 48000)
            				mediaFilePathArray[2] = mediaFilePathArray[4];
            		}
            		
	            	mSongInfo.SetMediaFilePath(mediaFilePathArray);
            	}
	            else
	            {
            		mSongInfo.SetMediaFilePath(mediaFilePathArray);
	            }
            }
            
            // For version group 1, a missing or empty MIDI file ends preparation with failure.
            if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
            {
            	String midiFile = mSongInfo.GetMidiFilePath();
            	Log.e("KaraokeDebug", "midiFilePath " + midiFile);
            	if(midiFile == null || midiFile.length() <= 0 || (new File(midiFile)).length() <= 0)
            	{
     		   		Message message = Message.obtain();
     		   		message.what = MSG_PREPARE_THREAD_FINISH;
     		   		message.arg1 = 0;
     		   		mHandler.sendMessage(message);
     		   		return;
            	}
            }
    	}
    	else
    	{
    		Log.e("KaraokeDebug", "KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION == null");
    	}
   		
   		// Reset before parsing; MakeParseForTBL also sets it to 0.
   		mSkipCalibrateValue = 0;
   		
   		// Fills either the native parser state or mLyricsObjectList, depending on version group
   		// and feature flags; the two loaders below read whichever was filled.
   		MakeParseSongFile();

   		if(mSongInfo == null)
        	return;
   		ArrayList<String> lyricsList = LoadLyrics();
   		
   		if(mSongInfo == null)
        	return;
   		ArrayList<Integer> lyricsGenderList = LoadLyricsGenderArrayList();
   		
   		if(mSongInfo == null)
        	return;
   		// Either list may be null here, for example the gender list for version group 5 or for
   		// unencrypted extensions other than txt and c2t.
   		if(mOnSongPlayerListener != null)
    	{
   			mOnSongPlayerListener.SetLyricsList(lyricsList, lyricsGenderList);
    		mOnSongPlayerListener.SetNoteList();
    	}
    	
    	if(mVocalFileAudioPlayer != null)
    		mVocalFileAudioPlayer.reset();
    	
    	// The MediaPlayer is released and replaced rather than only reset, so the new song starts
    	// with a fresh instance that has no listeners or data source.
    	if(mMidiFileMediaPlayer != null)
    	{
   		 	mMidiFileMediaPlayer.reset();
   		 	mMidiFileMediaPlayer.release();
   		 	mMidiFileMediaPlayer = null;
   		 	mMidiFileMediaPlayer = new MediaPlayer();
    	}
    	
    	if(mMidiFileAudioPlayer != null)
    		mMidiFileAudioPlayer.reset();
    	
    	// Each new song restarts at the default MIDI preset; CalculateMidiVolume reads mSongInfo's
    	// vocal path, so it runs after the paths were stored above.
    	mSelectedPresetMidiVolumeIndex = DEFAULT_PRESET_MIDI_VOLUME_INDEX;
   		
   		CalculateMidiVolume();
   		
   		String midiFilePath = mSongInfo.GetMidiFilePath();
		String vocalFilePath = mSongInfo.GetVocalFilePath();
		
		try 
		{
			// Player layout: both files put MIDI on the MediaPlayer and the vocal on the vocal
			// AudioPlayer, MIDI only uses mMidiFileAudioPlayer, and vocal only uses the vocal
			// AudioPlayer. The unused side's prepared flag is preset to true, so the check waits
			// only for the players in use; with neither file no data source is set.
			if(midiFilePath != null && midiFilePath.length() > 0 && (new File(midiFilePath)).exists() && vocalFilePath != null && vocalFilePath.length() > 0 && (new File(vocalFilePath)).exists())
			{
				mMidiFileMediaPlayer.setDataSource(midiFilePath);
				mVocalFileAudioPlayer.setDataSource(vocalFilePath);
				mIsPreparedMidi = false;
				mIsPreparedVocal = false;
			}
			else if(midiFilePath != null && midiFilePath.length() > 0 && (new File(midiFilePath)).exists())
			{
				mMidiFileAudioPlayer.setDataSource(midiFilePath);
				mIsPreparedMidi = false;
				mIsPreparedVocal = true;
			}
			else if(vocalFilePath != null && vocalFilePath.length() > 0 && (new File(vocalFilePath)).exists())
			{
				mVocalFileAudioPlayer.setDataSource(vocalFilePath);
				mIsPreparedMidi = true;
				mIsPreparedVocal = false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Message message = Message.obtain();
			message.what = MSG_PREPARE_THREAD_FINISH;
			message.arg1 = 0;
			mHandler.sendMessage(message);
			return;
		}
		
		if(mSongInfo == null)
        	return;
    	// The vocal delay comes from the native parser for version groups 1 and 4 and is 0 for
    	// groups 2 and 5; other versions keep the value already stored, which for version group 9
    	// is the delay set by MakeParseForTBL.
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
    			mVocalFileDelayTime = GetVocalFileDelayTime();
    		else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
    			mVocalFileDelayTime = 0;
    		else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
    			mVocalFileDelayTime = GetVocalFileDelayTime();
    		else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
    			mVocalFileDelayTime = 0;
    	}
    	else
    	{
	    	// Without encryption the first supported extension decides: txt and c2t ask the native
	    	// parser, dat and xtf use 0.
	    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
	    	{
	    		mVocalFileDelayTime = GetVocalFileDelayTime();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
	    	{
	    		mVocalFileDelayTime = GetVocalFileDelayTime();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
	    	{
	    		mVocalFileDelayTime = 0;
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf"))
	    	{
	    		mVocalFileDelayTime = 0;
	    	}
    	}
		Log.i(TAG, "mVocalFileDelayTime : "+mVocalFileDelayTime);
		
    	// Listeners go only on players that still need preparing, and the MediaPlayer is chosen
    	// for MIDI exactly when a vocal file exists, matching the data-source choice above.
    	if(mIsPreparedMidi == false)
    	{
    		if(vocalFilePath != null && vocalFilePath.length() > 0 && (new File(vocalFilePath)).exists())
    		{
    			mMidiFileMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    			{
					public void onPrepared(MediaPlayer mediaPlayer) 
					{
						Log.i(TAG, "MidiFileAudioPlayer - onPrepared()");
						
						// Whichever of the two prepared callbacks runs second finds both flags
						// true and reports success.
						mIsPreparedMidi = true;
						
						CheckPreparedVocalAndMidiFile();
					}
				});
    			
    			mMidiFileMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
    			{
						
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) 
					{
						Log.i(TAG, "MidiMediaPlayer - onError(), what : "+what+", extra : "+extra);
						// Errors are only logged; returning false lets MediaPlayer go on to its
						// completion listener.
						return false;
					}
				});
    			
    			mMidiFileMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    			{
					public void onCompletion(MediaPlayer mediaPlayer) 
					{
						Log.i(TAG, "MidiMediaPlayer - onCompletion()");
						
						mIsCompleteMidi = true;
						
						// CompleteSong fires only when MIDI, vocal and lyrics are all complete;
						// each completion point repeats this check, so whichever finishes last
						// triggers it.
						if(mIsCompleteMidi && mIsCompleteVocal && mIsCompleteLyrics && mSongInfo != null)
						{
							if(mOnSongPlayerListener != null)
								mOnSongPlayerListener.CompleteSong(false);
						}
					}
				});
    		}
        	else
        	{
        		mMidiFileAudioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener()
            	{
					public void onPrepared() 
					{
						Log.i(TAG, "MidiOnlyFileAudioPlayer - onPrepared()");
						
						mIsPreparedMidi = true;
						
						CheckPreparedVocalAndMidiFile();
					}
				});
            	
            	mMidiFileAudioPlayer.setOnSongDataListener(new AudioPlayer.OnSongDataListener()
            	{
					public void onSongData(byte[] buffer, int size) 
					{
						// Forwards decoded MIDI-only PCM to the listener as it is produced.
						if(mOnSongPlayerListener != null)
							mOnSongPlayerListener.MidiSongDataBuffer(buffer, size);
					}
				});
            	
            	mMidiFileAudioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener()
            	{
					public void onError(int what, int extra) 
					{
						// Errors from the MIDI-only player are only logged here.
						Log.i(TAG, "MidiOnlyFileAudioPlayer - onError(), what : "+what+", extra : "+extra);
					}
				});
            	
            	mMidiFileAudioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener()
            	{
					public void onCompletion() 
					{
						Log.i(TAG, "MidiOnlyFileAudioPlayer - onCompletion()");
						
						mIsCompleteMidi = true;
						
						if(mIsCompleteMidi && mIsCompleteVocal && mIsCompleteLyrics && mSongInfo != null)
						{
							if(mOnSongPlayerListener != null)
								mOnSongPlayerListener.CompleteSong(false);
						}	
					}
				});
        	}
    	}
    	
    	if(mIsPreparedVocal == false)
    	{
    		mVocalFileAudioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener() 
	   		{
	   			public void onPrepared() 
	   			{
	   				Log.i(TAG, "VocalFileAudioPlayer - onPrepared()");
	   				
	   				mIsPreparedVocal = true;
	   				
	   				CheckPreparedVocalAndMidiFile();
	   			}
	   		});
	   		
	   		mVocalFileAudioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener()
	   		{
				public void onError(int what, int extra) 
				{
					Log.i(TAG, "VocalFileAudioPlayer - onError(), what : "+what+", extra : "+extra);
				}
			});
	   		
	   		mVocalFileAudioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener() 
	   		{
	   			public void onCompletion() 
	   			{
	   				Log.i(TAG, "VocalFileAudioPlayer - onCompletion()");
	   				
	   				mIsCompleteVocal = true;
	   				
	   				if(mIsCompleteMidi && mIsCompleteVocal && mIsCompleteLyrics && mSongInfo != null)
	   				{
	   					if(mOnSongPlayerListener != null)
	   						mOnSongPlayerListener.CompleteSong(false);
	   				}
	   			}
	   		});
	   		
	   		// Forwards decoded vocal PCM to the listener as Mp3SongDataBuffer.
	   		mVocalFileAudioPlayer.setOnSongDataListener(new AudioPlayer.OnSongDataListener()
	   		{
				public void onSongData(byte[] buffer, int size) 
				{
					if(mOnSongPlayerListener != null)
						mOnSongPlayerListener.Mp3SongDataBuffer(buffer, size);
				}
			});
    	}
   		
   		// Returns if StopMedia ran meanwhile; otherwise the MediaPlayer prepares asynchronously
   		// and the AudioPlayers through their own prepare, with each completion arriving in the
   		// listeners installed above.
   		if(mSongInfo == null)
   			return;
   		if(mIsPreparedMidi == false)
    	{
			if(vocalFilePath != null && vocalFilePath.length() > 0 && (new File(vocalFilePath)).exists())
			{
				mMidiFileMediaPlayer.prepareAsync();
			}
			else
				mMidiFileAudioPlayer.prepare();
    	}
       	if(mIsPreparedVocal == false)
       		mVocalFileAudioPlayer.prepare();
    }
    
    /**
     * Prepares the audio of a video song (types 200–299) on the prepare thread. When
     * FEATURE_CONTROL_KEY_WITH_MOVIE is off, or the vocal file is missing or empty, it posts the
     * result at once with success equal to whether the vocal file is usable. Otherwise it prepares
     * the vocal player and, if a non-empty MIDI file exists, the MediaPlayer, and
     * CheckPreparedVocalAndMidiFileForVideo reports success.
     */
    private void PrepareVideoMethod()
    {
    	mEncryptionFileVersion = KaraokeDefine.GetEncryptionFileVersion(mSongInfo.GetEncryptionFilePath());
		
		String songTempDirectoryPath = KaraokeDefine.GetInternalSongTempDirectory(mContext);
		String[] mediaFilePathArray = KaraokeDefine.DivideEncryptionFile(mContext, KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION, mSongInfo.GetEncryptionFilePath(), songTempDirectoryPath, false);
		// Here only version -77 considers replacing entry 2 with entry 4.
		if(mEncryptionFileVersion == -77 && KaraokeFeatures.FEATURE_USE_VERSION2_FILES)
		{
			if(mediaFilePathArray[4] != null && mediaFilePathArray[4].length() > 0 && mVoiceSupportSampleRate == 48000)
	    		mediaFilePathArray[2] = mediaFilePathArray[4];				
		}
	
		if(mSongInfo != null)
			mSongInfo.SetMediaFilePath(mediaFilePathArray);
		else
		{
	 		Message message = Message.obtain();
  			message.what = MSG_PREPARE_THREAD_FINISH; 
  			message.arg1 = 0;
  			mHandler.sendMessage(message);
	 		return;
		}
	
		 // An empty MIDI file is deleted and its path cleared, so later checks treat the song as
		 // having no MIDI.
		 if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
		 {
			 if((new File(mSongInfo.GetMidiFilePath()).length()) <= 0)
			 {
				 (new File(mSongInfo.GetMidiFilePath())).delete();
				 mSongInfo.SetMidiFilePath("");
			 }
		 }
	
		 // The vocal counts as usable only if the path is non-empty and the file exists with
		 // nonzero length.
		 boolean isPreparedVocal = false;
		 if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0 && (new File(mSongInfo.GetVocalFilePath())).exists() && (new File(mSongInfo.GetVocalFilePath())).length() > 0)
			 isPreparedVocal = true;
	
		 if(mVocalFileAudioPlayer != null)
			 mVocalFileAudioPlayer.reset();
		 
		 if(mMidiFileMediaPlayer != null)
			 mMidiFileMediaPlayer.reset();
	
		 mSelectedPresetMidiVolumeIndex = DEFAULT_PRESET_MIDI_VOLUME_INDEX;
        
		 CalculateMidiVolume();
	
		 // Both flags start false; the MIDI flag is set directly below when there is no MIDI to
		 // prepare.
		 mIsPreparedMidi = false;
		 mIsPreparedVocal = false;

		String midiFilePath = mSongInfo.GetMidiFilePath(); 
		String vocalFilePath = mSongInfo.GetVocalFilePath();
		 
		 if(KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE == false || isPreparedVocal == false)
		 {
			Message message = Message.obtain();
 			message.what = MSG_PREPARE_THREAD_FINISH; 
 			message.arg1 = isPreparedVocal == true ? 1 : 0;
 			mHandler.sendMessage(message);
	 		return;
		 }
		 
		try
		{
	      	 // With a non-empty MIDI file, its delay comes from the native parser for that path
	      	 // and the MediaPlayer gets its own listeners; otherwise only the vocal player is
	      	 // waited for.
	      	 if(midiFilePath != null && midiFilePath.length() > 0 && (new File(midiFilePath)).exists() && (new File(midiFilePath)).length() > 0)
	      	 {
				mVocalFileDelayTime = GetVocalFileDelayTimeWithPath(midiFilePath);
	      		mMidiFileMediaPlayer.setDataSource(midiFilePath);
				mMidiFileMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mediaPlayer) 
					{
						Log.i(TAG, "MidiFileAudioPlayer - onPrepared()");
						
						mIsPreparedMidi = true;
						
						CheckPreparedVocalAndMidiFileForVideo();
					}
				});
	    		
	    		mMidiFileMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
	    		{
							
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) 
					{
						Log.i(TAG, "MidiMediaPlayer - onError(), what : "+what+", extra : "+extra);
	    				return false;
					}
	    		});
	    		
	    		mMidiFileMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	    		{
					public void onCompletion(MediaPlayer mediaPlayer) 
					{
						Log.i(TAG, "MidiMediaPlayer - onCompletion()");
						
						mIsCompleteMidi = true;
						
						if(mIsCompleteMidi && mIsCompleteVocal && mIsCompleteLyrics && mSongInfo != null)
						{
							if(mOnSongPlayerListener != null)
								mOnSongPlayerListener.CompleteSong(false);
						}
					}
				});
	      	 }
	      	 else
	      	 {
	      		 mIsPreparedMidi = true;
	      	 }
	      	 
	      	mVocalFileAudioPlayer.setDataSource(vocalFilePath);
	    	mVocalFileAudioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener() 
	   		{
	   			public void onPrepared() 
	   			{
	   				Log.i(TAG, "VocalFileAudioPlayer - onPrepared()");

	   				mIsPreparedVocal = true;
	   				// In the video path vocal switching becomes available once the vocal player is
	   				// prepared.
	   				mIsSupportVocalSwitch = true;
	   				
	   				CheckPreparedVocalAndMidiFileForVideo();
	   			}
	   		});
	   		
	   		mVocalFileAudioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener()
	   		{
				// A vocal player error during video preparation reports failure through the
				// prepare-finish message.
				public void onError(int what, int extra) 
				{
					 
					Message message = Message.obtain();
		 			message.what = MSG_PREPARE_THREAD_FINISH; 
		 			message.arg1 = 0;
		 			mHandler.sendMessage(message);
				}
			});
	   		
	   		mVocalFileAudioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener() 
	   		{
	   			// Vocal completion does nothing in the video path; mIsCompleteVocal is not set
	   			// here.
	   			public void onCompletion() 
	   			{
	   				 
	   			}
	   		});
	   		
	   		mVocalFileAudioPlayer.setOnSongDataListener(new AudioPlayer.OnSongDataListener()
	   		{
				public void onSongData(byte[] buffer, int size) 
				{
					if(mOnSongPlayerListener != null)
						mOnSongPlayerListener.Mp3SongDataBuffer(buffer, size);
				}
			});
	   		
	   		if(midiFilePath != null && midiFilePath.length() > 0 && (new File(midiFilePath)).exists() && (new File(midiFilePath)).length() > 0)
	    		mMidiFileMediaPlayer.prepareAsync();
		   	mVocalFileAudioPlayer.prepare();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Message message = Message.obtain();
			message.what = MSG_PREPARE_THREAD_FINISH;
			message.arg1 = 0;
			mHandler.sendMessage(message);
		}
    }
    
    /**
     * Resolves a playable stream URL for a YouTube song. The extractor calls onExtractionComplete,
     * which stores the first URL found in QUALITY_CHECK_LIST order; if none is found, a NewPipe
     * stream lookup runs and its listener stores the live URL or the first video stream. Either
     * success posts MSG_PREPARE_THREAD_FINISH with arg1 1. Calling it while an extraction is
     * pending posts failure and drops the pending extractor, whose callback then returns early.
     */
    private void PrepareYouTubeMethod()
    {
    	// The same watch URL is reused for the NewPipe fallback.
    	final String youtubeURL = "http://youtube.com/watch?v=" + mSongInfo.GetYouTubeID();
    	
    	if(mYouTubeExtractor == null)
    	{
	    	mYouTubeExtractor = new YouTubeExtractor(mContext)
	        {
				protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) 
				{
					// A null field means CloseMedia or a second Prepare has abandoned this
					// extraction.
					if(mYouTubeExtractor == null)
						return;
						
					boolean isPlayerAlive = false;
					String url = null;
					if(ytFiles != null)
					{
						// Tries itags in QUALITY_CHECK_LIST order and stops at the first with a
						// non-null URL, so the list order sets the preferred quality.
						for(int i = 0, itag = 0 ; i < YouTubeDefine.QUALITY_CHECK_LIST.length ; i++) 
						{
							itag = YouTubeDefine.QUALITY_CHECK_LIST[i];
							YtFile ytFile = ytFiles.get(itag);
							if(ytFile != null) 
							{
								url = ytFile.getUrl();
								if(url != null) 
								{
									isPlayerAlive = true;
									break;
								}
							}
						}
					}
					mYouTubeExtractor = null;
						
					if(isPlayerAlive) 
					{
						mSongInfo.SetYouTubeStreamURL(url);
						mIsSupportVocalSwitch = false;
						
				 	 	Message message = Message.obtain();
					 	message.what = MSG_PREPARE_THREAD_FINISH; 
					 	message.arg1 = 1;
					 	mHandler.sendMessage(message);
					}
					else
					{
						// NewPipe is initialized on each fallback with a fixed TH/th localization
						// before the lookup.
						NewPipe.init(YouTubeDownloader.init(null), new Localization("TH", "th"));
						mYouTubeStreamTask = YouTubeDefine.GetYouTubeStream(mContext, youtubeURL, new YouTubeDefine.YouTubeStreamListener()
						{
					 		 public void onResult(int result, List<VideoStream> videoStreamList, String liveUrl) 
					 		 {
					 			// The result is ignored after CloseMedia clears
					 			// mYouTubeStreamTask. A live URL takes priority over the first
					 			// video stream, and the task field is cleared only on success.
					 			if(mYouTubeStreamTask != null)
					 		 	{
					 	    		if(result == 0)
					 	    		{
					 	    			if(mSongInfo != null)
					 	    			{
					 	    				mSongInfo.SetYouTubeStreamURL(liveUrl != null ? liveUrl : videoStreamList.get(0).getUrl());
					 	    				mIsSupportVocalSwitch = false;
					 	    				
					 	    			 	Message message = Message.obtain();
											message.what = MSG_PREPARE_THREAD_FINISH; 
											message.arg1 = 1;
											mHandler.sendMessage(message);
					 	    			}
					 	    			
					 	    			mYouTubeStreamTask = null;
					 	    		}
					 	    		else
					 	    		{
										mIsSupportVocalSwitch = false;
										
										Message message = Message.obtain();
							 			message.what = MSG_PREPARE_THREAD_FINISH; 
							 			message.arg1 = 0;
							 			mHandler.sendMessage(message);
					 	    		}
					 		 	}
					 		 }
						});
					}
				}
    		};
    		
    		mYouTubeExtractor.extract(youtubeURL, true, true);
    	}
    	else
    	{
    		Message message = Message.obtain();
 			message.what =  MSG_PREPARE_THREAD_FINISH;
 			message.arg1 = 0;
 			mHandler.sendMessage(message);
 			mYouTubeExtractor = null;
    	}
    }

    /**
     * Only changes mPlayState; no player or thread is started.
     */
    public void ChangeStateToStart() 
    {
    	mPlayState = STATE_PLAYING;
    }

    /**
     * Begins playback after a successful Prepare. It resets completion, pause and count-in state,
     * arms the play-limit check and returns early for YouTube songs. For c2t lyrics it aligns
     * lyrics and audio by mVocalFileDelayTime; otherwise video songs start the MediaPlayer and
     * vocal player, while other songs start the MIDI player, the lyrics, the note thread in battle
     * mode and then the vocal. The delay waits busy-loop on the calling thread for about
     * |mVocalFileDelayTime| ms.
     */
    public void Start()
    {
    	Log.i("SongPlayer", "Start()");
    	
    	mPlayState = STATE_PLAYING;
    	mPlayTime = System.currentTimeMillis();
    	
    	mIsCompleteMidi = false;
    	mIsCompleteVocal = false;
    	
    	mPauseState = false;
    	mPauseStartTime = 0;
    	
    	mCountValue = DEFAULT_START_COUNT_VALUE;
    	mCountMsTime = DEFAULT_COUNT_TIK_COUNT;
    	mInterludeSkipTime = DEFAULT_INTERLUDE_SKIP_TIME;
    	mCountNumber = DEFAULT_START_COUNT_VALUE;
    	
    	// mPlayState is already PLAYING even when this return is taken.
    	if(mSongInfo == null)
    		return;
    	
    	// In battle mode the limit is cleared and mDelayHandler fires after 2 s, turning the
    	// chorus switch off if it is on.
    	if(mIsBattleMode)
    	{
    		mPlayLimitTime = -1;
    		mDelayHandler.sendEmptyMessageDelayed(GAME_MODE_SINGLE, 2000);
    	}
    	
    	if(mSongInfo.GetSongTypeToInt() >= 300 && mSongInfo.GetSongTypeToInt() <= 399)//youtube
			mPlayLimitTime = -1;
		
    	// The first check fires mPlayLimitTime ms after start, and the handler then compares the
    	// player position and re-posts for the remainder; e.g. a 60000 ms limit with the position
    	// at 59200 ms re-posts after 800 ms.
    	if(mPlayLimitTime > 0)
    	{
    		mHandler.sendEmptyMessageDelayed(MSG_FORCE_STOP_FROM_LIMIT_TIME, mPlayLimitTime);
    	}
    	
    	if(mSongInfo.GetSongTypeToInt() >= 300 && mSongInfo.GetSongTypeToInt() <= 399)//youtube
    	{
    		return;
    	}
    	
    	String midiFilePath = mSongInfo.GetMidiFilePath();
    	String vocalFilePath = mSongInfo.GetVocalFilePath();
   		
   		long startTime = 0;
   		long currentTime = 0;
   		
   		// c2t path: the audio and lyrics start times are aligned by mVocalFileDelayTime.
   		if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
    	{
   			// Positive delay: lyrics start now and both audio players start once the delay has
   			// passed. The loop polls nanoTime, and any overshoot is made up by seeking forward;
   			// e.g. with a 300 ms delay noticed at 302 ms, both players seek to 2 ms.
   			if(mVocalFileDelayTime > 0)
   			{
	    		StartLyricsThread();
	    		
	    		startTime = System.nanoTime();
	    		
	    		while(currentTime < mVocalFileDelayTime)
	    		{
	    			long itemTime = System.nanoTime();
	    			currentTime = (itemTime - startTime) / 1000 / 1000;
	    			
	    			if(currentTime >= mVocalFileDelayTime)
	    			{
	    				long seekTime = currentTime - mVocalFileDelayTime;
	    				
	    				if(mMidiFileAudioPlayer != null)
	    				{
	    					mMidiFileAudioPlayer.start();
	    					
	        				if(seekTime > 0)
	        					mMidiFileAudioPlayer.seekTo((int)seekTime);
	    				}
	    				
	    				if(mVocalFileAudioPlayer != null)
	    				{
	    					mVocalFileAudioPlayer.start();
	    					
	        				if(seekTime > 0)
	        					mVocalFileAudioPlayer.seekTo((int)seekTime);
	    				}
	    			}
	    		}
   			}
   			else if(mVocalFileDelayTime < -1)
   			{
	    		mMidiFileAudioPlayer.start();
				mVocalFileAudioPlayer.start();
	    		
	    		startTime = System.nanoTime();
	    		
	    		while(currentTime > mVocalFileDelayTime)
	    		{
	    			long itemTime = System.nanoTime();
	    			currentTime = (startTime - itemTime) / 1000 / 1000;
	    			
	    			if(currentTime <= mVocalFileDelayTime)
	    				StartLyricsThread();
	    		}
   			}
   			else
   			{
   				StartLyricsThread();
   				mVocalFileAudioPlayer.start();
   				mMidiFileAudioPlayer.start();
   			}
    	}
    	else
    	{
    		// Non-c2t path: StartLyricsThread below clears this again for non-video songs, while
    		// video songs start no lyrics timing here.
    		mIsCompleteLyrics = true;
    		
    		if(mSongInfo.GetSongTypeToInt() >= 200 && mSongInfo.GetSongTypeToInt() <= 299)//video
        	{
    			// Video: MIDI starts and seeks forward by a positive delay; a song without MIDI
    			// counts as MIDI-complete so CompleteSong is not held back.
    			if(midiFilePath != null && midiFilePath.length() > 0)
        		{
        			mMidiFileMediaPlayer.start();
        			
            		 if(mVocalFileDelayTime > 0)
            			 mMidiFileMediaPlayer.seekTo(mVocalFileDelayTime);
        		}
        		else
        			mIsCompleteMidi = true;
        		
        		mVocalFileAudioPlayer.start();
        	}
        	else
        	{
        		// Same layout as preparation: the MediaPlayer carries MIDI only when a vocal file
        		// exists.
        		if(midiFilePath != null && midiFilePath.length() > 0)
        		{
        			if(vocalFilePath != null && vocalFilePath.length() > 0)
        				mMidiFileMediaPlayer.start();
        			else
        				mMidiFileAudioPlayer.start();
        		}
        		else
        			mIsCompleteMidi = true;
        		
        		StartLyricsThread();
        		
        		if(mIsBattleMode)
        		{
        			StartNoteThread();
        		}
        		
        		if(vocalFilePath != null && vocalFilePath.length() > 0)
        		{
        			// With a positive delay the vocal starts after the wait, with the same
        			// overshoot seek as the c2t path; the MIDI and lyrics are already running.
        			if(mVocalFileDelayTime > 0)
        			{
                		startTime = System.nanoTime();
                		
                		while(currentTime < mVocalFileDelayTime)
                		{
                			long itemTime = System.nanoTime();
                			currentTime = (itemTime - startTime) / 1000 / 1000;
                			
                			if(currentTime >= mVocalFileDelayTime)
                			{
                				long seekTime = currentTime - mVocalFileDelayTime;
                				
                				if(mVocalFileAudioPlayer != null)
                				{
                					mVocalFileAudioPlayer.start();
                					if(seekTime > 0)
                						mVocalFileAudioPlayer.seekTo((int)seekTime);
                				}
                			}
                		}
        			}
        			else if(mVocalFileDelayTime < -1)
        			{
	    	    		mMidiFileAudioPlayer.start();
	    				mVocalFileAudioPlayer.start();
	    	    		
	    	    		startTime = System.nanoTime();
	    	    		
	    	    		while(currentTime > mVocalFileDelayTime)
	    	    		{
	    	    			long itemTime = System.nanoTime();
	    	    			currentTime = (startTime - itemTime) / 1000 / 1000;
	    	    			
	    	    			if(currentTime <= mVocalFileDelayTime)
	    	    				StartLyricsThread();
	    	    		}
        			}
        			else
        				mVocalFileAudioPlayer.start();
        		}
        		else
        			mIsCompleteVocal = true;
        	}
    	}
    	
    	// Voice recording starts after audio, with the vocal level as its reference.
    	if(mIsUseVocalSpeaker && mOnVoiceRecordListener != null)
    		mOnVoiceRecordListener.OnVoiceStart(mVocalVolumeLevel);
    }
    
    /**
     * Pauses whichever players are playing without touching mPauseState or the lyrics clock;
     * SwitchPauseSongState is the path that keeps lyrics in step.
     */
    public void PauseMedia()
    {
    	Log.i(TAG, "PauseMedia()");
    	
    	if(mVocalFileAudioPlayer != null)
    	{
	    	if(mVocalFileAudioPlayer.isPlaying())
	    		mVocalFileAudioPlayer.pause();
    	}
    	
    	if(mMidiFileMediaPlayer != null)
    	{
	    	if(mMidiFileMediaPlayer.isPlaying())
	    		mMidiFileMediaPlayer.pause();
    	}
    	
    	if(mMidiFileAudioPlayer != null)
    	{
	    	if(mMidiFileAudioPlayer.isPlaying())
	    		mMidiFileAudioPlayer.pause();
    	}
    }
    
    /**
     * Deletes the temp MIDI, lyrics and vocal files and drops mSongInfo first, which also makes
     * the prepare thread's null checks stop early. It then stops the players, clears every pending
     * handler message, stops native karaoke, interrupts the threads and resets flags to their
     * starting values. The players stay allocated, so Prepare can run again after SetSongInfo.
     */
    public void StopMedia()
    {
    	Log.i(TAG, "StopMedia()");
    	
    	if(mSongInfo != null)
    	{
    		if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetMidiFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		if(mSongInfo.GetLyricsFilePath() != null && mSongInfo.GetLyricsFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetLyricsFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetVocalFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		
    		mSongInfo.ClearData();
    		mSongInfo = null;
    	}
    	
    	if(mMidiFileAudioPlayer != null)
    		mMidiFileAudioPlayer.stop();
    	
    	if(mMidiFileMediaPlayer != null)
    		mMidiFileMediaPlayer.stop();
    	
    	if(mVocalFileAudioPlayer != null)
    		mVocalFileAudioPlayer.stop();
    	
    	if(mOnVoiceRecordListener != null)
    		mOnVoiceRecordListener.OnVoiceFinish();
    	
    	// Passing null drops every pending message, including an unhandled prepare result, a
    	// scheduled interlude and the play-limit check.
    	if(mHandler != null)
    		mHandler.removeCallbacksAndMessages(null);
    	
    	// With dat lyrics parsed in Java the native engine is not queried; otherwise a running
    	// native karaoke session is stopped.
    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
    	{
    		if(!KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    		{
    			if(IsKaraokePlaying())
    				StopKaraoke();
    		}
    	}
    	else
    	{
    		if(IsKaraokePlaying())
				StopKaraoke();
    	}
    	
        // The Java lyrics thread catches the interrupt and keeps looping while mIsCompleteLyrics
        // is false; that flag is set true below.
        if(mLyricsParseNPainterThread != null)
		{
	   		mLyricsParseNPainterThread.interrupt();
	   		mLyricsParseNPainterThread = null;
		}
        
        if(mNoteThread != null)
        {
        	mNoteThread.interrupt();
        	mNoteThread = null;
        }
        
        if(mPrepareThread != null)
        {
        	mPrepareThread.interrupt();
        	mPrepareThread = null;
        }
    	
    	if(mLyricsObjectList != null)
    	{
    		mLyricsObjectList.clear();
    		mLyricsObjectList = null;
    	}
    	
    	mLyricsStartTime = 0;
   		mCurrentDrawLyricsIndex = -1;
		mLyricsPreviousTime = -1;
		
    	mPlayState = STATE_NONE;
    	mIsCompleteLyrics = true;
    	mIsInterlude = false;
    	
    	mIsCompleteNote = true;
    	mIsPreparedMidi = false;
    	mIsPreparedVocal = false;
    	
   		mIsCompleteMidi = true;
   		mIsCompleteVocal = true;
   		mIsSupportVocalSwitch = false;
    	
   		mVocalFileDelayTime = 0;
   		
    	mPitchValue = 0;
		mPlayTime = 0;
    	mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
    	mSelectedPresetMidiVolumeIndex = DEFAULT_PRESET_MIDI_VOLUME_INDEX;
    	
    	mEncryptionFileVersion = 0;
    }
    
    /**
     * Final teardown: releases and nulls all three players, drops the Paint, stops native karaoke,
     * deletes the temp files, interrupts the lyrics and note threads and abandons any YouTube
     * lookup. Unlike StopMedia it leaves the prepare thread running and does not call
     * OnVoiceFinish.
     */
    public void CloseMedia()
    {
    	Log.i(TAG, "CloseMedia()");
    	
    	if(mMidiFileAudioPlayer != null)
    		mMidiFileAudioPlayer.release();
    	
    	if(mMidiFileMediaPlayer != null)
    		mMidiFileMediaPlayer.release();
    	
    	if(mVocalFileAudioPlayer != null)
    		mVocalFileAudioPlayer.release();
    	
    	if(mLyricsWidthPaint != null)
    		mLyricsWidthPaint = null;
    	
    	if(mHandler != null)
    		mHandler.removeCallbacksAndMessages(null);
    	
    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
    	{
    		if(!KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    		{
    			if(IsKaraokePlaying())
    				StopKaraoke();
    		}
    	}
    	else
    	{
    		if(IsKaraokePlaying())
				StopKaraoke();
    	}
    	
    	if(mSongInfo != null)
    	{
    		if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetMidiFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		if(mSongInfo.GetLyricsFilePath() != null && mSongInfo.GetLyricsFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetLyricsFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
    			File file = new File(mSongInfo.GetVocalFilePath());
    			if(file.exists())
    				file.delete();
    		}
    		
    		mSongInfo.ClearData();
    		mSongInfo = null;
    	}
        
        if(mLyricsParseNPainterThread != null)
		{
	   		mLyricsParseNPainterThread.interrupt();
	   		mLyricsParseNPainterThread = null;
		}
        
        if(mNoteThread != null)
        {
        	mNoteThread.interrupt();
        	mNoteThread = null;
        }
    	
    	mPlayState = STATE_NONE;
    	mChorusSwitch = false;
    	mIsCompleteLyrics = true;
    	mIsInterlude = false;
    	
    	mIsCompleteNote = true;
    	mIsPreparedMidi = false;
    	mIsPreparedVocal = false;
    	
    	mIsCompleteMidi = true;
    	mIsCompleteVocal = true;
    	
    	mVocalFileAudioPlayer = null;
    	mMidiFileMediaPlayer = null;
    	mMidiFileAudioPlayer = null;
    	
    	mVocalFileDelayTime = 0;
    	mPlayTime = 0;
    	
    	mYouTubeExtractor = null;
    	
    	if(mYouTubeStreamTask != null)
    	{
    		mYouTubeStreamTask.StopTask();
    		mYouTubeStreamTask = null;
    	}
    }
    
    /**
     * Forwards the PCM flag only to players that are playing at the moment of the call, so calling
     * it before Start changes nothing.
     */
    public void SetNeedPcmData(boolean needData)
    {
   		if(mVocalFileAudioPlayer != null && mVocalFileAudioPlayer.isPlaying())
   			mVocalFileAudioPlayer.SetNeedPcmData(needData);
    	
    	if(mMidiFileMediaPlayer != null && mMidiFileMediaPlayer.isPlaying())
    		mVocalFileAudioPlayer.SetNeedPcmData(needData);
    	
    	if(mMidiFileAudioPlayer != null && mMidiFileAudioPlayer.isPlaying())
    		mMidiFileAudioPlayer.SetNeedPcmData(needData);
    }
    
    public boolean SetMidiRecordFilePath(String recordFilePath)
    {
    	return SetMidiPlayerRecordFilePath(recordFilePath);
    }
    
    public String GetMidiRecordFilePath()
    {
    	return GetMidiPlayerRecordFilePath();
    }
    
    /**
     * Skips the native call and reports success when the recorder is already in the requested
     * state.
     */
    public boolean SetMidiRecordingStatus(boolean status)
    {
    	if(IsMidiPlayerRecording() == status)
    		return true;
    	
    	return SetMidiPlayerRecordingStatus(status);
    }
    
    public int GetVoiceSupportSampleRate()
    {
    	return mVoiceSupportSampleRate;
    }
    
    /**
     * Stores songInfo.Clone() instead of the caller's object; a null argument is logged and
     * ignored, keeping the previous song. Also resets the delay and marks lyrics and notes as
     * pending.
     */
    public void SetSongInfo(SongInfo songInfo, int playType)
    {
    	if(songInfo == null){
    		Log.e(TAG, "SongInfo is null!!");
    		return;
    	}

    	mSongInfo = songInfo.Clone();
    	mPlayType = playType;
    	
   		mVocalFileDelayTime = 0;
   		mIsCompleteLyrics = false;
   		mIsInterlude = true;
   		
   		mIsCompleteNote = false;
    }
    
    public void SetBattleMode(boolean isBattle, int battleType)
    {
    	mIsBattleMode = isBattle;
    	mBattleType = battleType;
    }
    
    public SongInfo GetCurrentSongInfo()
    {
    	return mSongInfo;
    }
    
    public int GetPlayType()
    {
    	return mPlayType;
    }
    
    /**
     * Asks the vocal player whenever a vocal path is set, else mMidiFileAudioPlayer; with both
     * files the MIDI MediaPlayer is never asked.
     */
    public long GetDuration()
    {
    	if(mSongInfo != null)
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    			return mVocalFileAudioPlayer.getDuration();
    		else
    			return mMidiFileAudioPlayer.getDuration(); 
    	}
    	else
    		return 0;
    }
    
    /**
     * Same player choice as GetDuration; NoteThread divides the result by 1000 for
     * CurrentPosition.
     */
    public long GetCurrentPosition()
    {
    	if(mSongInfo != null)
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    			return mVocalFileAudioPlayer.getCurrentPosition();
    		else
    			return mMidiFileAudioPlayer.getCurrentPosition(); 
    	}
    	else
    		return 0;
    }
    
    /**
     * Returns 0 once CloseMedia has nulled the player.
     */
    public int GetVocalPlayerSampleRate()
    {
    	if(mVocalFileAudioPlayer != null)
    		return mVocalFileAudioPlayer.getSampleRate();
    	else
    		return 0;
    }
    
    public int GetMidiPlayerSampleRate()
    {
    	if(mMidiFileAudioPlayer != null)
    		return mMidiFileAudioPlayer.getSampleRate();
    	else
    		return 0;
    }
    
    /**
     * Runs from each prepared callback and continues only when both flags are set. It decides
     * mChorusSwitch and mIsSupportVocalSwitch from the vocal file's presence and the version
     * group, sets mVocalVolumeLevel from the song's VCD volume or to full, applies the vocal
     * channel volumes, silences MIDI in chorus mode or sets it to vocal level × MIDI factor, and
     * posts success.
     */
    private void CheckPreparedVocalAndMidiFile()
    {
    	if(mSongInfo == null || mIsPreparedMidi == false || mIsPreparedVocal == false)
    		return;

    	// Without the chorus feature the switch starts on; the checks below turn it off when no
    	// vocal file exists and for version groups 2 and 5.
    	if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH == false)
			mChorusSwitch = true;
    	
    	
		if(mSongInfo.GetVocalFilePath() != null)
		{
			if((new File(mSongInfo.GetVocalFilePath())).exists() == false)
			{
				mChorusSwitch = false;
			}
		}
		else
			mChorusSwitch = false;
    	  	
    	// Vocal switching is offered only for version group 1 with an existing vocal file; groups
    	// 2, 4 and 5 turn it off, and other versions keep the earlier value.
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
    		{
    			if(mSongInfo.GetVocalFilePath() != null)
	    		{
	    			if((new File(mSongInfo.GetVocalFilePath())).exists())
	    			{
	    				mIsSupportVocalSwitch = true;
	    			}
	    			else
	    			{
	    				mIsSupportVocalSwitch = false;
	    			}
	    		}
				else
				{
					mIsSupportVocalSwitch = false;
				}
    		}
    		else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
    		{
    			mIsSupportVocalSwitch = false;
    			mChorusSwitch = false;
    		}
    		else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
    		{
    			mIsSupportVocalSwitch = false;
    		}
    		else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
    		{
    			mIsSupportVocalSwitch = false;
    			mChorusSwitch = false;
    		}
    	}
    	
    	// Example: with VCD volume off, a vocal level of 1.0 and the default 0.3 factor (vocal
    	// file present), a MIDI track not in chorus mode gets 1.0 × 0.3 = 0.3.
    	if(KaraokeFeatures.FEATURE_USE_VCD_VOLUME)
    	{
    		mVocalVolumeLevel = KaraokeDefine.GenerateVolumeValue(Float.parseFloat(mSongInfo.GetVCDVolume()));
    		
    		if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
	    		SetChorusInVocalFile();
    		
    		if(mChorusSwitch)
    			SetMidiVolume(0f);
    		else
    			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
    	}
    	else
    	{
    		mVocalVolumeLevel = MAX_VOLUME;
    		
    		if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
	    		SetChorusInVocalFile();
    		
    		if(mChorusSwitch)
    			SetMidiVolume(0f);
    		else
    			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
    	}
    	
    	Message message = Message.obtain();
	 	message.what = MSG_PREPARE_THREAD_FINISH; 
	 	message.arg1 = 1;
	 	mHandler.sendMessage(message);
    }
    
    /**
     * Same volume setup as the common check, without the vocal-file and version-group rules for
     * the switches; mIsSupportVocalSwitch was already set by the vocal onPrepared.
     */
    private void CheckPreparedVocalAndMidiFileForVideo()
    {
    	if(mSongInfo == null || mIsPreparedMidi == false || mIsPreparedVocal == false)
    		return;

    	if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH == false)
			mChorusSwitch = true;
    	
    	
    	if(KaraokeFeatures.FEATURE_USE_VCD_VOLUME)
    	{
    		mVocalVolumeLevel = KaraokeDefine.GenerateVolumeValue(Float.parseFloat(mSongInfo.GetVCDVolume()));
    		
    		if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
	    		SetChorusInVocalFile();
    		
    		if(mChorusSwitch)
    			SetMidiVolume(0f);
    		else
    			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
    	}
    	else
    	{
    		mVocalVolumeLevel = MAX_VOLUME;
    		
    		if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
	    		SetChorusInVocalFile();
    		
    		if(mChorusSwitch)
    			SetMidiVolume(0f);
    		else
    			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
    	}
    	
    	Message message = Message.obtain();
	 	message.what = MSG_PREPARE_THREAD_FINISH; 
	 	message.arg1 = 1;
	 	mHandler.sendMessage(message);
    }
    
    /**
     * True when lyrics live in mLyricsObjectList rather than the native engine: with encryption,
     * version groups 2, 5 and 9 under FEATURE_LYRICS_PARSE_BY_JAVA; without encryption, a first
     * extension of dat or xtf under the same flag. Callers use it to choose between the Java
     * lyrics thread and KaraokePlay, and between list and native line lookups.
     */
    private boolean IsLyricsParseFromJava()
    {
    	boolean result = false;
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if((mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2)
    				|| mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5)
    				|| mEncryptionFileVersion == 9 || mEncryptionFileVersion == ((byte) 0xA9) || mEncryptionFileVersion == ((byte) 0xB9))
					&& KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    			result = true;
    	}
    	else
    	{
    		if( (KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat") || KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf")) && KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    		{
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Restarts lyric timing from now: it resets the clock origin, index and previous time, marks
     * lyrics incomplete and in interlude, then either starts a Java thread that polls about every
     * 10 ms or hands off to native KaraokePlay. The Java loop runs until SetLyricsPosition marks
     * lyrics complete and then calls lyricsComplete; while paused it loops without sleeping and
     * still updates mLyricsPreviousTime.
     */
    private void StartLyricsThread()
    {
    	if(mLyricsParseNPainterThread != null)
        {
        	mLyricsParseNPainterThread.interrupt();
        	mLyricsParseNPainterThread = null;
        }
        
		mIsCompleteLyrics = false;
		mIsInterlude = true;
		mLyricsStartTime = System.nanoTime();
		mCurrentDrawLyricsIndex = -1;
		mLyricsPreviousTime = -1;
		
        if(IsLyricsParseFromJava())
        {
	        mLyricsParseNPainterThread = new Thread()
			{
				public void run()
				{
					// An empty or missing object list completes the lyrics at once.
					if(mLyricsObjectList == null || mLyricsObjectList.isEmpty())
					{
						mIsCompleteLyrics = true;
						lyricsComplete();
						return;
					}
					final int len = mLyricsObjectList.size();
					// Lyrics end 500 ms (10 × INTERLUDE_TERM_TIME) after the last object's end;
					// e.g. a last line ending at 182000 ms completes once the clock passes 182500
					// ms.
					final int totalTime = mLyricsObjectList.get(len-1).GetEndTime() + INTERLUDE_TERM_TIME*10;
					mDrawLyricsAfterInterlude = false;
					mDrawStartCount = false;
			    	while(mIsCompleteLyrics == false)
			    	{
			    		long itemTime = System.nanoTime();
			    		// Elapsed ms since mLyricsStartTime; pauses and skips move that origin so
			    		// this value follows the song position.
			    		int currentTime = (int) ((itemTime - mLyricsStartTime) / 1000 / 1000);
			    		
			    		if(!mPauseState)
			    		{
				    		SetLyricsPosition(currentTime, len, totalTime);
	
				    		PaintLyricsPosition(currentTime);
				    		
				    		try 
				    		{
								sleep(LYRICS_DRAW_SLEEP_TIME);
							} 
				    		catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
			    		}
			    		
			    		mLyricsPreviousTime = currentTime;
			    	}
			    	
			    	lyricsComplete();
				}
			};
			mLyricsParseNPainterThread.start();
        }
        else
        	KaraokePlay();
    }
    
    /**
     * Replaces any running note thread; mIsCompleteNote false keeps the new loop alive until
     * StopNoteThread or an interrupt.
     */
    private void StartNoteThread()
    {
    	if(mNoteThread != null)
    	{
    		mNoteThread.interrupt();
        	mNoteThread = null;
    	}
    	
    	mIsCompleteNote = false;
    	
		mNoteThreadRunnable = new NoteThread();
		mNoteThread = new Thread(mNoteThreadRunnable);
		mNoteThread.start();
    }
    
    /**
     * Sets the stop flag and interrupts but keeps the reference; StartNoteThread or StopMedia
     * clears it.
     */
    public void StopNoteThread()
    {
    	if(mNoteThread != null)
    	{
    		mNoteThread.interrupt();
    		mIsCompleteNote = true;
    	}
    }
    
    /**
     * Frame loop for battle-mode notes: roughly every 17 ms it passes the note clock origin and
     * the frame gap to DrawNote, and to DrawNoteEnemy for the battle type, plus the position in
     * whole seconds. Only songs of type 100–199 draw; for other types the loop keeps spinning
     * without pausing.
     */
    public class NoteThread implements Runnable
    {
		public void run() 
		{
			long startTime = System.nanoTime();
			long now = 0;
			long previous = System.currentTimeMillis();
			long diff = 0;
			long currentTime = 0;
			boolean isPause = false; // 멈춤상태 :true , 재생상태 : false
			while(mIsCompleteNote == false && !Thread.currentThread().isInterrupted())
			{
				if(!mPauseState)
				{
					if (mSongInfo != null)
					{
						int songType = mSongInfo.GetSongTypeToInt();
						if (songType >= 100 && songType <= 199)
						{
							if (isPause)
							{
								//멈춤 상태에서의 노트의 시작점을 지정하기 위해 pausedTime을 사용한다
								currentTime = System.nanoTime() - pausedTime;
								// Moves the note clock forward by the time since pausedTime so
								// notes resume where they stopped; the native and Java pause paths
								// set pausedTime.
								startTime += currentTime;

								isPause = false;
							}

							now = System.currentTimeMillis();
							diff = now - previous;

							// Sleeps in 1 ms steps until the gap reaches 16.6 ms; diff holds whole
							// milliseconds, so in practice at least 17 ms pass.
							while (diff < 16.6)
							{
								try
								{
									Thread.sleep(1);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								now = System.currentTimeMillis();
								diff = now - previous;
							}

							mOnSongPlayerListener.DrawNote(startTime, diff);
							mOnSongPlayerListener.CurrentPosition((int) (GetCurrentPosition() / 1000));

							if (mBattleType == GAME_MODE_BATTLE)
							{
								mOnSongPlayerListener.DrawNoteEnemy(startTime, diff);
							}
						}
					}
				}
				else
				{
					// While paused nothing is drawn; the flag makes the next frame shift startTime
					// by the paused span.
					isPause = true;
				}
				previous = now;
			}
		}
    }
    
    /**
     * Called on each pass of the Java lyrics thread with the elapsed ms. It looks at the object
     * after mCurrentDrawLyricsIndex, with a type 3 placeholder past the end, shows a section's
     * first line early, runs the count-in, and advances the index when the clock enters the next
     * object's span: type 2 starts an interlude and loads its count settings, and other types
     * become the current line. Lyrics complete once the clock passes totalTime.
     */
    private void SetLyricsPosition(int currentTime, int dataLen, int totalTime)
    {
    	try
    	{
    		if(mLyricsObjectList == null)
    		{
    			mIsCompleteLyrics = true;
    			return;
    		}
    		
    		final int next = mCurrentDrawLyricsIndex + 1;
    		// next equal to dataLen is allowed and served by the placeholder; anything beyond ends
    		// the lyrics.
    		if(next < 0 || next > dataLen) 
    		{
    			mIsCompleteLyrics = true;
    			return;
    		}
    		
    		LyricsObject nextLyricsObject = null;
    		if(next == dataLen)
    		{
    			// placeholder object of type 3 past the last line
    			nextLyricsObject = new LyricsObject(3);
    		}
    		else
    			nextLyricsObject = mLyricsObjectList.get(next);
			
			final int startTime = nextLyricsObject.GetStartTime();
			final int endTime = nextLyricsObject.GetEndTime();
			
			// At the start or after an interlude, the next line is shown mInterludeSkipTime ms
			// before it begins; e.g. a line at 12000 ms with a 2000 ms lead shows at 10000 ms, and
			// a line starting within the lead shows at once.
			if(!mDrawLyricsAfterInterlude)
    		{
				LyricsObject currentLyricsObject = (mCurrentDrawLyricsIndex >= 0) ? mLyricsObjectList.get(mCurrentDrawLyricsIndex) : null;  
				if(currentLyricsObject == null || currentLyricsObject.GetType() == 2)
				{
					if(startTime <= mInterludeSkipTime || (startTime-mInterludeSkipTime) <= currentTime)
					{
			    		lyricsLineReady(next);
				    	
				    	try 
				    	{
							Thread.sleep(10);
						} 
				    	catch (InterruptedException e) 
				    	{
							e.printStackTrace();
						}
				    	
				    	mDrawLyricsAfterInterlude = true;
					}
				}
    		}
			
			// Count-in for a current type 1 object, ending at that object's start. If it starts
			// too soon for a full count the interval shrinks, e.g. 1500 ms with 4 × 500 gives 375
			// ms each. Otherwise the remaining time is divided and rounded up: 1200 ms left at 500
			// ms gives 2 remainder 200, so count 3 is shown when mCountNumber is 3.
			if(mCountNumber >= 0)
			{
				mDrawStartCount = true;
				
				LyricsObject currentLyricsObject = (mCurrentDrawLyricsIndex >= 0) ? mLyricsObjectList.get(mCurrentDrawLyricsIndex) : null;
				if(currentLyricsObject != null && currentLyricsObject.GetType() == 1)
				{
					int countDelayTime = currentLyricsObject.GetStartTime();
					int countMsTime = mCountMsTime;
					
					if(countDelayTime <= countMsTime*mCountValue || (countDelayTime-countMsTime*mCountValue) <= currentTime)
					{
						if(countDelayTime <= countMsTime*mCountValue)
							countMsTime = mCountMsTime = (countDelayTime / mCountValue);
						else
							countDelayTime -= currentTime;
						
						int mrc = countDelayTime / countMsTime; 
						int mc = countDelayTime % countMsTime;
						
						if(mc > 0)
							mrc += 1;
					
						if(mCountNumber >= 0 && mCountNumber == mrc)
						{
							if(mOnSongPlayerListener != null)
							{
								mOnSongPlayerListener.SetLyricsStartCount(mCountNumber, countMsTime, false);
								mCountNumber--;
							}
						}
							
						if(mCountNumber < 0)
							mDrawStartCount = false;
					}
				}
			}
			else if(mDrawStartCount)
			{
				mOnSongPlayerListener.SetLyricsStartCount(0, 0, false);
				mDrawStartCount = false;
			}
			
	        // Type 3 objects never become current, so the placeholder past the end only feeds the
	        // early-show check.
	        if(nextLyricsObject.GetType() != 3 && currentTime >= startTime && currentTime <= endTime)
			{
	        	if(nextLyricsObject.GetType() == 2)
				{
	        		mCurrentDrawLyricsIndex = next;
	        		
					mIsInterlude = true;
					mDrawLyricsAfterInterlude = false;
					// Interlude counts below 2 fall back to 4; a count of 2 makes interludeStart
					// skip the interlude drawing, since that needs more than 2.
					int v = nextLyricsObject.GetCount();
					if(v >= 2)
						mCountValue = v;
					else
						mCountValue = DEFAULT_START_COUNT_VALUE;
					
					mCountNumber = mCountValue;
					
					interludeStart(mCountNumber);
					
					v = nextLyricsObject.GetCountMs();
					if(v > 0)
						mCountMsTime = v;
					else
						mCountMsTime = DEFAULT_COUNT_TIK_COUNT;
					
					// The lead becomes count × interval, e.g. 3 × 400 = 1200 ms, with 4000 ms when
					// the product is not positive.
					if(mCountMsTime*mCountValue > 0)
						mInterludeSkipTime = mCountMsTime*mCountValue;
					else
						mInterludeSkipTime = DEFAULT_INTERLUDE_SKIP_TIME;
				}
				else
				{
					lyricsLineReady(next);
				}
			}
    	}
    	catch(Exception e)
    	{
    		// Exceptions are printed and the completion check below still runs, unless there is no
    		// list or no data.
    		e.printStackTrace();
    		
    		if(mLyricsObjectList == null || dataLen <= 0)
    		{
    			mIsCompleteLyrics = true;
    			return;
    		}
    	}

    	// Completion is recomputed on every pass, so the loop stops once the clock passes
    	// totalTime.
    	if(totalTime < currentTime)
    		mIsCompleteLyrics = true;
    	else
    		mIsCompleteLyrics = false;
    }
    
    /**
     * Sends the current line's wipe width unless an interlude is showing. In Java mode a jump
     * wider than mDrawLimitLyricsWidth since the previous pass is split into mDrawPartLyricsWidth
     * steps; e.g. at scale 1, 100 to 160 px (60 > 36) becomes 60/18 + 1 = 4 calls at 118, 136, 154
     * and 160.
     */
    private void PaintLyricsPosition(int currentTime)
    {
    	if(mIsInterlude == false && mOnSongPlayerListener!= null)
		{
    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    		{
    			ArrayList<LyricsObject> lyricsObjectList = mLyricsObjectList;
    			int drawIndex = mCurrentDrawLyricsIndex;
    			// Works on local copies of the list and index because other threads can replace
    			// them; the catch covers a list that shrinks between the bounds check and the get.
    			if(lyricsObjectList != null && drawIndex >= 0 && drawIndex < lyricsObjectList.size())
    			{
		    		LyricsObject currentLyricsObject = null;
		    		try
		    		{
		    			currentLyricsObject = lyricsObjectList.get(drawIndex);
		    		}
		    		catch(IndexOutOfBoundsException e)
		    		{
		    			;
		    		}
		    		if(currentLyricsObject == null)
		    			return;
		    		int wipeWidth = currentLyricsObject.GetWipeWidth(currentTime);
		    		if(wipeWidth < 0)
		    			return;
		    		
		    		int drawWidth = 0;
		    		// mLyricsPreviousTime is -1 right after StartLyricsThread, so the first pass
		    		// draws the full width directly.
		    		if(mLyricsPreviousTime > 0)
		    		{
		    			int previousWipeWidth = currentLyricsObject.GetWipeWidth(mLyricsPreviousTime);
		    			int procWipeWidth = wipeWidth - previousWipeWidth;
		    			if(procWipeWidth > mDrawLimitLyricsWidth)
		    			{
			    			int divideNumber = (procWipeWidth / mDrawPartLyricsWidth) + 1;
			    			
			    			for(int i = 0 ; i < divideNumber ; i++)
			    			{
			    				previousWipeWidth += mDrawPartLyricsWidth;
			    				
			    				if(previousWipeWidth > wipeWidth)
			    				{
			    					previousWipeWidth = wipeWidth;
			    				}
			    				
			    				drawWidth = previousWipeWidth;
			    				mOnSongPlayerListener.DrawFillCurrentLyricsLine(drawWidth);
			    			}
		    			}
		    			else
		    			{
		    				drawWidth = wipeWidth;
		    				mOnSongPlayerListener.DrawFillCurrentLyricsLine(drawWidth);
		    			}
		    		}
		    		else
		    		{
		    			drawWidth = wipeWidth; 
		    			mOnSongPlayerListener.DrawFillCurrentLyricsLine(drawWidth);
		    		}
    			}
    		}
    		else
    		{
    			mOnSongPlayerListener.DrawFillCurrentLyricsLine(GetWipeWidth(mCurrentDrawLyricsIndex));
    		}
		}
    }

    /**
     * Builds the line list passed to SetLyricsList. When the native engine holds the lyrics and
     * reports more than one line, each line is decoded from bytes, dropping one trailing NUL and
     * turning '^' into '.' for version group 4 and for c2t; otherwise it reads the lyrics file
     * directly. Java-parsed lyrics come from mLyricsObjectList. Without encryption, xtf parsed in
     * Java returns null.
     */
    @SuppressWarnings("unchecked")
	private ArrayList<String> LoadLyrics()
    {
    	ArrayList<String> lyricsList = null;
    	
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1)
    				|| ((mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2)) && KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA == false)
					|| mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4)
					|| ((mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5)) && KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA == false))
    		{
    			int totalLine = GetLyricsTotalLine();
    			if( totalLine > 1)
    			{
    				lyricsList = new ArrayList<String>();
    				
    				for(int i = 0 ; i < totalLine ; i++)
    				{
	            		try 
	            		{
	            			String temp;
	            			byte[] bytes = GetLyrics(i);
	            			
							if(bytes != null && bytes.length > 0)
							{
								// A trailing 0x00 terminator is left out of the decoded string.
								if(bytes[bytes.length-1] == 0x00)
									temp = new String(bytes, 0, bytes.length-1, KaraokeDefine.GetStringEncoding(-1));
								else
									temp = new String(bytes, KaraokeDefine.GetStringEncoding(-1));
								
								if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
								{
									if(temp != null && temp.contains("^"))
									{
										temp = temp.replace("^", ".");
									}
								}
	            			}
							else
								temp = new String("");
	            			
							lyricsList.add(temp);
						} 
	            		catch (UnsupportedEncodingException e) 
	            		{
							e.printStackTrace();
							// An encoding failure stops the loop, keeping the lines decoded so
							// far.
							break;
						}
    				}
    			}
    			else
    			{
    				lyricsList = LoadLyricsArrayList();
    			}
    		}
    		else
    		{
    			// Version groups parsed in Java, and versions outside the native groups, take the
    			// text of every object in mLyricsObjectList.
    			lyricsList = new ArrayList<String>();
    			
    			if(mLyricsObjectList != null)
    			{
	    			for(int i = 0 ; i < mLyricsObjectList.size() ; i++)
	    			{
	    				LyricsObject lo = mLyricsObjectList.get(i);
	    				lyricsList.add(lo.GetLyrics());
	    			}
    			}
    		}
    	}
    	else
    	{
	    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
			{
	    		int totalLine = GetLyricsTotalLine();
    			if( totalLine > 1)
    			{
    				lyricsList = new ArrayList<String>();
    				
    				for(int i = 0 ; i < totalLine ; i++)
    				{
	            		try 
	            		{
	            			String temp;
	            			byte[] bytes = GetLyrics(i);
	            			
							if(bytes != null && bytes.length > 0)
							{
								if(bytes[bytes.length-1] == 0x00)
									temp = new String(bytes, 0, bytes.length-1, KaraokeDefine.GetStringEncoding(-1));
								else
									temp = new String(bytes, KaraokeDefine.GetStringEncoding(-1));
								
								if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
								{
									if(temp != null && temp.contains("^"))
									{
										temp = temp.replace("^", ".");
									}
								}
	            			}
							else
								temp = new String("");
	            			
							lyricsList.add(temp);
						} 
	            		catch (UnsupportedEncodingException e) 
	            		{
							e.printStackTrace();
							break;
						}
    				}
    			}
    			else
    			{
    				lyricsList = LoadLyricsArrayList();
    			}
			}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
			{
	    		int totalLine = GetLyricsTotalLine();
    			if( totalLine > 1)
    			{
    				lyricsList = new ArrayList<String>();
    				
    				for(int i = 0 ; i < totalLine ; i++)
    				{
	            		try 
	            		{
	            			String temp;
	            			byte[] bytes = GetLyrics(i);
	            			
							if(bytes != null && bytes.length > 0)
							{
								if(bytes[bytes.length-1] == 0x00)
									temp = new String(bytes, 0, bytes.length-1, KaraokeDefine.GetStringEncoding(-1));
								else
									temp = new String(bytes, KaraokeDefine.GetStringEncoding(-1));
								
								if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
								{
									if(temp != null && temp.contains("^"))
									{
										temp = temp.replace("^", ".");
									}
								}
	            			}
							else
								temp = new String("");
	            			
							lyricsList.add(temp);
						} 
	            		catch (UnsupportedEncodingException e) 
	            		{
							e.printStackTrace();
							break;
						}
    				}
    			}
    			else
    			{
    				lyricsList = LoadLyricsArrayList();
    			}
			}
			else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf"))
			{
				if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA == false)
				{
					int totalLine = GetLyricsTotalLine();
	    			if( totalLine > 1)
	    			{
	    				lyricsList = new ArrayList<String>();
	    				
	    				for(int i = 0 ; i < totalLine ; i++)
	    				{
		            		try 
		            		{
		            			String temp;
		            			byte[] bytes = GetLyrics(i);
		            			
								if(bytes != null && bytes.length > 0)
								{
									if(bytes[bytes.length-1] == 0x00)
										temp = new String(bytes, 0, bytes.length-1, KaraokeDefine.GetStringEncoding(-1));
									else
										temp = new String(bytes, KaraokeDefine.GetStringEncoding(-1));
									
		            			}
								else
									temp = new String("");
		            			
								lyricsList.add(temp);
							} 
		            		catch (UnsupportedEncodingException e) 
		            		{
								e.printStackTrace();
								break;
							}
	    				}
	    			}
	    			else
	    			{
	    				lyricsList = LoadLyricsArrayList();
	    			}
				}
			}
	    	
	    	// dat parsed in Java: the lines come from the list that MakeParseForDAT filled.
	    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
	    	{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
	    		{
	    			lyricsList = new ArrayList<String>();
	    			for(int i = 0 ; i < mLyricsObjectList.size() ; i++)
	    			{
	    				LyricsObject lo = mLyricsObjectList.get(i);
	    				lyricsList.add(lo.GetLyrics());
	    			}
	    		}
	    	}
    	}
    	return lyricsList;
    }
    
    /**
     * Returns the untrimmed lines between a line whose first tab field contains "<CLASS" and one
     * containing "</LYRIC MAIN>", neither marker included. A read error returns what was collected
     * so far, possibly an empty list.
     */
    private ArrayList<String> LoadLyricsArrayList()
    {
    	ArrayList<String> lyricsList = new ArrayList<String>();
    	
    	File file = new File(mSongInfo.GetLyricsFilePath());
    	try 
    	{
			BufferedReader buf = new BufferedReader(new FileReader(file));	
			boolean isClass = false;
			while(true) 
			{
				String tempStr = buf.readLine();
				if(tempStr == null) break;
				String[] tempStrArray = tempStr.split("\t", -1);
				
				for(int i = 0 ; i < tempStrArray.length ; i++)
				{
					tempStrArray[i] = tempStrArray[i].trim();
				}

				if(tempStrArray[0].contains("</LYRIC MAIN>"))
				{
					isClass = false;
				}
				
				if(isClass)
				{
					lyricsList.add(tempStr);
				}
									
				if(tempStrArray[0] != null && tempStrArray[0].contains("<CLASS"))
				{
					isClass = true;
				}
			}
			buf.close();
		} 
    	catch (FileNotFoundException e) 
    	{
			e.printStackTrace();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	
    	return lyricsList;
    }
    
    /**
     * Returns one gender code per lyric line, or null for version group 5, for native version
     * group 2 with one line or fewer, and without encryption for extensions other than txt and
     * c2t. Codes come from "[n]" markers in the lyrics file, from "(F)", "(M)" and "(M&F)"
     * prefixes after the first 12 lines, from the native engine, or from the Java objects.
     */
    @SuppressWarnings("unchecked")
	private ArrayList<Integer> LoadLyricsGenderArrayList()
    {
    	ArrayList<Integer> lyricsGenderList = new ArrayList<Integer>();
    	
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
	    	if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
	    	{
	    		try
	    		{
		    		int gender = -1;
		    		
		    		File file = new File(mSongInfo.GetLyricsFilePath());
					BufferedReader buf = new BufferedReader(new FileReader(file));	
					boolean isClass = false;
					while(true) 
					{
						String tempStr = buf.readLine();
						if(tempStr == null) break;
						String[] tempStrArray = tempStr.split("\t", -1);
						
						for(int i = 0 ; i < tempStrArray.length ; i++)
						{
							tempStrArray[i] = tempStrArray[i].trim();
						}

						if(tempStrArray[0].contains("</LYRIC MAIN>"))
						{
							isClass = false;
						}
						
						if(isClass)
						{
							// A "[n]" prefix sets the gender for this and the following lines
							// until a line ending in "[/n]"; e.g. "[1]a", "b", "c[/1]", "d" give
							// 1, 1, 1, -1.
							if(tempStrArray[0].startsWith("[0]"))
							{
								gender = 0;
							}
							else if(tempStrArray[0].startsWith("[1]"))
							{
								gender = 1;
							}
							else if(tempStrArray[0].startsWith("[2]"))
							{
								gender = 2;
							}
							
							lyricsGenderList.add(gender);
							
							if(tempStrArray[0].endsWith("[/0]") || tempStrArray[0].endsWith("[/1]") || tempStrArray[0].endsWith("[/2]"))
								gender = -1;
						}
											
						if(tempStrArray[0] != null && tempStrArray[0].contains("<CLASS"))
						{
							isClass = true;
						}
					}
					buf.close();
	    		}
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
	    	}
	    	else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
	    	{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    			{
	    			lyricsGenderList = new ArrayList<Integer>();
	    			for(int i = 0 ; mLyricsObjectList != null && i < mLyricsObjectList.size() ; i++)
	    			{
	    				LyricsObject lo = mLyricsObjectList.get(i);
	    				lyricsGenderList.add(lo.GetGender());
	    			}
	    			
	    			return lyricsGenderList;
    			}
	    		
				int totalLine = GetLyricsTotalLine();
				
    			if( totalLine > 1)
    			{
    				for(int i = 0 ; i < totalLine ; i++)
    				{
    					int gender = GetLyricsGender(i);
    					
    					// Native values outside -1..5 are stored as -1.
    					if(gender == -1 || gender == 0 || gender == 1 ||
    							gender == 2 || gender == 3 ||
    							gender == 4 || gender == 5	)
    					{
    						lyricsGenderList.add(gender);
    					}
    					else
    					{
    						lyricsGenderList.add(-1);
    					}
        			}
    			}
    			else
    			{
    				return null;
    			}
	    	}
	    	else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
	    	{
	    		int gender = -1;
	    		
	    		File file = new File(mSongInfo.GetLyricsFilePath());
	    		try 
	    		{
	    			BufferedReader buf = new BufferedReader(new FileReader(file));
	    			int i = 0;
	    			while(true) 
	    			{
	    				String tempStr = buf.readLine();
	    				if(tempStr == null) break;
	    				if(i < C2T_LYRICS_START_INDEX)
	    				{
	    					i++;
	    					continue;
	    				}
	    				
	    				// Dots are removed and slashes become spaces before the prefix test, so
	    				// "(M)/" matches "(M) ". Lines of two characters or fewer reset to -1,
	    				// other lines keep the previous gender, and a line containing "/." adds a
	    				// second entry.
	    				String genderStr = tempStr.replace(".", "");
	    				genderStr = genderStr.replace("/", " ");
	    				
	    				if(genderStr.startsWith("(F) "))
	    				{
	    					gender = 0;
	    				}
	    				else if(genderStr.startsWith("(M) "))
	    				{
	    					gender = 1;
	    				}
	    				else if(genderStr.startsWith("(M&F) "))
	    				{
	    					gender = 2;
	    				}
	    				else if(genderStr.length() <= 2)
	    				{
	    					gender = -1;
	    				}
	    					
						lyricsGenderList.add(gender);
						
						if(tempStr.contains("/."))
							lyricsGenderList.add(gender);
						i++;
	    			}
	    			buf.close();
	    		} 
	    		catch (FileNotFoundException e) 
	    		{
					e.printStackTrace();
				} 
	    		catch (IOException e) 
	    		{
					e.printStackTrace();
				}
	    	}
	    	else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
	    	{
	    		return null;
	    	}
	    	else if(mEncryptionFileVersion == 9 || mEncryptionFileVersion == ((byte) 0xA9) || mEncryptionFileVersion == ((byte) 0xB9))
	    	{
	    		lyricsGenderList = new ArrayList<Integer>();
	    		for(int i = 0 ; mLyricsObjectList != null && i < mLyricsObjectList.size() ; i++)
    			{
    				LyricsObject lo = mLyricsObjectList.get(i);
    				// Type 4 objects are skipped.
    				if(lo.GetType() != 4)
    					lyricsGenderList.add(lo.GetGender());
    			}
	    	}
    	}
    	else
    	{
    		if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
    		{
    			try 
	    		{
		    		int gender = -1;
		    		
		    		File file = new File(mSongInfo.GetLyricsFilePath());
					BufferedReader buf = new BufferedReader(new FileReader(file));	
					boolean isClass = false;
					while(true) 
					{
						String tempStr = buf.readLine();
						if(tempStr == null) break;
						String[] tempStrArray = tempStr.split("\t", -1);
						
						for(int i = 0 ; i < tempStrArray.length ; i++)
						{
							tempStrArray[i] = tempStrArray[i].trim();
						}

						if(tempStrArray[0].contains("</LYRIC MAIN>"))
						{
							isClass = false;
						}
						
						if(isClass)
						{
							if(tempStrArray[0].startsWith("[0]"))
							{
								gender = 0;
							}
							else if(tempStrArray[0].startsWith("[1]"))
							{
								gender = 1;
							}
							else if(tempStrArray[0].startsWith("[2]"))
							{
								gender = 2;
							}
							
							lyricsGenderList.add(gender);
							
							if(tempStrArray[0].endsWith("[/0]") || tempStrArray[0].endsWith("[/1]") || tempStrArray[0].endsWith("[/2]"))
								gender = -1;
						}
											
						if(tempStrArray[0] != null && tempStrArray[0].contains("<CLASS"))
						{
							isClass = true;
						}
					}
					buf.close();
	    		}
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
    		}
    		else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
    		{
	    		int gender = -1;
	    		
	    		File file = new File(mSongInfo.GetLyricsFilePath());
	    		try 
	    		{
	    			BufferedReader buf = new BufferedReader(new FileReader(file));
	    			int i = 0;
	    			while(true) 
	    			{
	    				String tempStr = buf.readLine();
	    				if(tempStr == null) break;
	    				if(i < C2T_LYRICS_START_INDEX)
	    				{
	    					i++;
	    					continue;
	    				}
	    				
	    				String genderStr = tempStr.replace(".", "");
	    				genderStr = genderStr.replace("/", " ");
	    				
	    				if(genderStr.startsWith("(F) "))
	    				{
	    					gender = 0;
	    				}
	    				else if(genderStr.startsWith("(M) "))
	    				{
	    					gender = 1;
	    				}
	    				else if(genderStr.startsWith("(M&F) "))
	    				{
	    					gender = 2;
	    				}
	    				else if(genderStr.length() <= 2)
	    				{
	    					gender = -1;
	    				}
	    					
						lyricsGenderList.add(gender);
						
						if(tempStr.contains("/."))
							lyricsGenderList.add(gender);
						i++;
	    			}
	    			buf.close();
	    		} 
	    		catch (FileNotFoundException e) 
	    		{
					e.printStackTrace();
				} 
	    		catch (IOException e) 
	    		{
					e.printStackTrace();
				}
    		}
    		else
    		{
    			return null;
    		}
    	}
    	
    	return lyricsGenderList;
    }

    
    /**
     * Converts a 0–1 level for whichever MIDI player is active. The native player gets round(1000
     * × log2(1/1024 + level × 1023/1024) × 0.15): 0.5 gives about -150, 0.3 about -260, the
     * smallest positive levels about -1500, and only 0 or below reaches -32768. Otherwise the
     * level goes straight to the MediaPlayer (vocal file present) or mMidiFileAudioPlayer.
     */
    public void SetMidiVolume(float level)
    {
    	if(IsMidiPlayerSetToPlay())
    	{
    		int volume;
    		if(level <= 0)
    		{
    			volume = MIN_MIDI_VOLUME;
    		}
    		else if(level >= 1)
    		{
    			volume = MAX_MIDI_VOLUME;
    		}
    		else
    		{
	    		volume = (int) Math.round(1000 * Math.log(0.0009765625 + (level) * (1 - 0.0009765625)) / Math.log(2) * 0.15f);
	    		
	    		if(volume > 0)
	    			volume = MAX_MIDI_VOLUME;
	    		else if(volume < MIN_MIDI_VOLUME)
	        		volume = MIN_MIDI_VOLUME;
    		}
    		
    		SetMidiPlayerVolume(volume);
    	}
    	else
    	{
    		if(mSongInfo == null)
    			return;
    		
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    			mMidiFileMediaPlayer.setVolume(level, level);
        	else
        		mMidiFileAudioPlayer.setVolume(level, level);
    	}
    }
    
    /**
     * Mute zeroes the active players. Unmute sets the vocal player to mVocalVolumeLevel on both
     * channels, or on one channel when the song's VCD left/right value is "0001" (left) or "0002"
     * (right), and sets MIDI to full 1.0 rather than the preset factor.
     */
    public void SetPlayerMute(boolean mute)
    {
    	if(mSongInfo == null)
			return;
    	
    	float vocalVolume = 0;
    	float miditVolume = 0;
    	
    	if(mute)
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
	    		mVocalFileAudioPlayer.setVolume(0, 0);
	    		mMidiFileMediaPlayer.setVolume(0,0);
    		}
    		else
    			mMidiFileAudioPlayer.setVolume(0, 0);
    	}
    	else
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
	    		vocalVolume = mVocalVolumeLevel;
	    		miditVolume = mVocalVolumeLevel;
	    		
	    		String vcdLeftRight = mSongInfo.GetVCDLeftRight();
	    		if(vcdLeftRight != null)
	    		{
	    			if(vcdLeftRight.equals("0001"))//LEFT
	    			{
	    				vocalVolume = mVocalVolumeLevel;
	    				miditVolume = 0;
	    			}
	    			else if(vcdLeftRight.equals("0002"))//RIGHT
	    			{
	    				vocalVolume = 0;
	    				miditVolume = mVocalVolumeLevel;
	    			}
	    		}
	    		
	    		mVocalFileAudioPlayer.setVolume(vocalVolume, miditVolume);
	    		
	    		mMidiFileMediaPlayer.setVolume(1,1);
    		}
    		else
    			mMidiFileAudioPlayer.setVolume(1, 1);
    	}
    }
    
    /**
     * Also changes the vocal level used in later MIDI volume products.
     */
    public void SetVocalVolume(float level)
    {
    	mVocalVolumeLevel = level;
    	mVocalFileAudioPlayer.setVolume(level, level);
    }
    
    /**
     * Skips the current interlude through whichever engine holds the lyrics, chosen by version
     * group or first extension as in MakeParseSongFile; returns false when nothing was skipped,
     * including versions outside the listed groups.
     */
    public boolean SkipInterlude()
    {
    	boolean result = false; 
    	
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
    			result = SkipInterludeFromJNI();
    		else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
    		{
    			if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    				result = SkipInterludeFromJava();
    			else
    				result = SkipInterludeFromJNI();
    		}
    		else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
    			result = SkipInterludeFromJNI();
    		else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
    			result = SkipInterludeFromJava();
    		else if(mEncryptionFileVersion == 9 || mEncryptionFileVersion == ((byte) 0xA9) || mEncryptionFileVersion == ((byte) 0xB9))
    			result = SkipInterludeFromJava();
    	}
    	else
    	{
	    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
	    	{
	    		result = SkipInterludeFromJNI();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
	    	{
	    		result = SkipInterludeFromJNI();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
	    	{
	    		result = SkipInterludeFromJava();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf"))
	    	{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
	    			result = SkipInterludeFromJava();
	    		else
	    			result = SkipInterludeFromJNI();
	    	}
    	}
    	
    	return result;
    }
    
    /**
     * Asks the native engine to skip, then seeks the players to its new time plus 120 ms minus
     * mSkipCalibrateValue, with the vocal also lowered by mVocalFileDelayTime; e.g. engine at
     * 30000 ms, calibrate 0, delay 200 gives vocal 29920 ms and MIDI 30120 ms.
     */
    private boolean SkipInterludeFromJNI()
    {
		boolean result = SetSkipBridge();
		
		if(result == true)
		{
			int seekTime = GetCurrentPlayingTime();
    		if(seekTime > 0)
    		{
    			if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
	    		{
	        		mVocalFileAudioPlayer.seekTo(seekTime-mVocalFileDelayTime-mSkipCalibrateValue+120);
	        		mMidiFileMediaPlayer.seekTo(seekTime-mSkipCalibrateValue+120);
	    		}
    			else
    				mMidiFileAudioPlayer.seekTo(seekTime-mSkipCalibrateValue+120);
    		}
		}
		
		return result;
    }
    
    private boolean SkipInterludeFromJava()
    {
    	boolean result = false;
    	int seekTime = 0;
    	int index = mCurrentDrawLyricsIndex;
    	
    	if(mLyricsObjectList != null)
    	{
    		if(index < 0)
    		{
    			LyricsObject loStart = mLyricsObjectList.get(0);
    			if(loStart.GetStartTime() > mInterludeSkipTime)
    				seekTime = loStart.GetStartTime() - mInterludeSkipTime;
    		}
    		else
    		{
    			int type = mLyricsObjectList.get(index).GetType();
	    		if(type == 2)
	    		{
	    			LyricsObject lo = mLyricsObjectList.get(index+1);
	    			seekTime = lo.GetStartTime() - mInterludeSkipTime;
	    		}
    		}
    	}
    		
		if(seekTime > 0)
		{
			result = true;
			
			if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
	        		mVocalFileAudioPlayer.seekTo(seekTime-mVocalFileDelayTime-mSkipCalibrateValue+120);
	        		mMidiFileMediaPlayer.seekTo(seekTime-mSkipCalibrateValue+120);
				}
				else
				{
					mVocalFileAudioPlayer.seekTo(seekTime-mSkipCalibrateValue+120);
				}
    		}
			else
				mMidiFileAudioPlayer.seekTo(seekTime-mSkipCalibrateValue+120);
			
			// Moving the origin keeps SetLyricsPosition's elapsed-time arithmetic unchanged; the
			// 1000L factors keep the multiplication in long.
			mLyricsStartTime = System.nanoTime() - (seekTime * 1000L * 1000L);
		}
		
		return result;
    }
    
    /**
     * Toggles pause through the variant matching the lyrics engine, with version group 3 using the
     * MV variant that adjusts no clocks, then flips mPauseState; the variants read it before the
     * flip, so true means resuming.
     */
    public void SwitchPauseSongState()
    {
    	if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
    		if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
    			SwitchPauseSongStateForJNI();
    		else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
    		{
    			if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
    				SwitchPauseSongStateForJava();
    			else
    				SwitchPauseSongStateForJNI();
    		}
    		else if(mEncryptionFileVersion == 3 || mEncryptionFileVersion == ((byte) 0xA3) || mEncryptionFileVersion == ((byte) 0xB3))
    			SwitchPauseSongStateForMV();
    		else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
    			SwitchPauseSongStateForJNI();
    		else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
    			SwitchPauseSongStateForJava();
    		else if(mEncryptionFileVersion == 9 || mEncryptionFileVersion == ((byte) 0xA9) || mEncryptionFileVersion == ((byte) 0xB9))
    			SwitchPauseSongStateForJava();
    	}
    	else
    	{
    		if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
	    	{
    			SwitchPauseSongStateForJNI();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
	    	{
	    		SwitchPauseSongStateForJNI();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
	    	{
	    		SwitchPauseSongStateForJava();
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf"))
	    	{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
	    			SwitchPauseSongStateForJava();
	    		else
	    			SwitchPauseSongStateForJNI();
	    	}
    	}
    	
    	mPauseState = !mPauseState;
    }
    
    /**
     * Resume restarts the native engine and seeks the players to its current time (the vocal minus
     * mVocalFileDelayTime when both files exist), then shifts mCountStartTime by the paused span.
     * Pause stops the engine and players and stamps both pause times.
     */
    private void SwitchPauseSongStateForJNI()
    {
    	if(mPauseState)//to playing
    	{
    		ResumeKaraoke();
    		
    		long gap = 0;
    		
    		int currPlayTime = GetCurrentPlayingTime();
        	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.seekTo(currPlayTime-mVocalFileDelayTime);
	        		mVocalFileAudioPlayer.start();
	        		mMidiFileMediaPlayer.seekTo(currPlayTime);
	        		mMidiFileMediaPlayer.start();
				}
				else
				{
					mVocalFileAudioPlayer.seekTo(currPlayTime);
	        		mVocalFileAudioPlayer.start();
				}
    		}
    		else
    		{
    			mMidiFileAudioPlayer.seekTo(currPlayTime);
    			mMidiFileAudioPlayer.start();
    		}
        	long itemTime = System.nanoTime();
        	gap = itemTime - mPauseStartTime;
        	mCountStartTime += gap;
        	mPauseStartTime = 0;
    	}
    	else//to pause
    	{
    		PauseKaraoke();
    		
        	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.pause();
	        		mMidiFileMediaPlayer.pause();
				}
				else
				{
					mVocalFileAudioPlayer.pause();
				}
    		}
    		else
    		{
    			mMidiFileAudioPlayer.pause();
    		}
    		mPauseStartTime = System.nanoTime();
    		// NoteThread uses pausedTime to shift the note clock.
    		pausedTime = System.nanoTime();
    	}
    }
    
    /**
     * Resume moves mLyricsStartTime forward by the paused span so the Java clock continues where
     * it stopped, then seeks the players to it; e.g. paused at 20000 ms for 5 s gives a seek to
     * 20000, with MIDI at 20000 minus the delay when both files exist.
     */
    private void SwitchPauseSongStateForJava()
    {
    	if(mPauseState)//to playing
    	{
        	int seekTime = 0;
    		long itemTime = System.nanoTime();
    		long gap = itemTime - mPauseStartTime;
    		mLyricsStartTime += gap;
    		
    		seekTime = (int) ((itemTime - mLyricsStartTime) / 1000 / 1000);
        	
        	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.seekTo(seekTime);
	        		mVocalFileAudioPlayer.start();
	        		mMidiFileMediaPlayer.seekTo(seekTime-mVocalFileDelayTime);
	        		mMidiFileMediaPlayer.start();
				}
				else
				{
					mVocalFileAudioPlayer.seekTo(seekTime);
	        		mVocalFileAudioPlayer.start();
				}
    		}
    		else
    		{
    			mMidiFileAudioPlayer.seekTo(seekTime);
    			mMidiFileAudioPlayer.start();
    		}
        	mCountStartTime += gap;
        	mPauseStartTime = 0;
    	}
    	else//to pause
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.pause();
	        		mMidiFileMediaPlayer.pause();
				}
				else
				{
					mVocalFileAudioPlayer.pause();
				}
    		}
    		else
    			mMidiFileAudioPlayer.pause();
    		
    		mPauseStartTime = System.nanoTime();
    		pausedTime = System.nanoTime();
    	}
    }
    
    /**
     * Only pauses and restarts the players; no clock is shifted and nothing is sought.
     */
    private void SwitchPauseSongStateForMV()
    {
    	if(mPauseState)//to playing
    	{
        	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.start();
	        		mMidiFileMediaPlayer.start();
				}
				else
				{
					mVocalFileAudioPlayer.start();
				}
    		}
    		else
    			mMidiFileAudioPlayer.start();
    	}
    	else//to pause
    	{
    		if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
    		{
				if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
				{
					mVocalFileAudioPlayer.pause();
	        		mMidiFileMediaPlayer.pause();
				}
				else
				{
					mVocalFileAudioPlayer.pause();
				}
    		}
    		else
    			mMidiFileAudioPlayer.pause();
    	}
    }
   	
    /**
     * Seeks to a song time in ms, placing MIDI mVocalFileDelayTime earlier when both files exist;
     * the Java lyrics clock is not moved, and mSongInfo must be set.
     */
    public void SeekTo(int time)
    {
    	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
		{
			if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
			{
				mVocalFileAudioPlayer.seekTo(time);
        		mMidiFileMediaPlayer.seekTo(time-mVocalFileDelayTime);
			}
			else
			{
				mVocalFileAudioPlayer.seekTo(time);
			}
		}
		else
			mMidiFileAudioPlayer.seekTo(time);
    }
    
    public boolean IsPausedSong()
    {
    	return mPauseState;
    }
    
    public byte GetEncryptionFileVersion()
    {
    	return mEncryptionFileVersion;
    }
    
    /**
     * In chorus mode the vocal plays at 0.8 on both channels; otherwise at mVocalVolumeLevel with
     * the same VCD left/right choice as SetPlayerMute. Nothing changes without a vocal path.
     */
    private void SetChorusInVocalFile()
    {
    	if(mSongInfo == null)
			return;
    	
    	float vocalVolume = 0;
    	float miditVolume = 0;
    	
    	if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
		{
    		if(mChorusSwitch)
    		{
    			mVocalFileAudioPlayer.setVolume(VOCAL_FILE_VOLUME_WITHOUT_VOCAL, VOCAL_FILE_VOLUME_WITHOUT_VOCAL);
    		}
    		else
    		{
	    		vocalVolume = mVocalVolumeLevel;
	    		miditVolume = mVocalVolumeLevel;
	    		
	    		String vcdLeftRight = mSongInfo.GetVCDLeftRight();
	    		if(vcdLeftRight != null)
	    		{
	    			if(vcdLeftRight.equals("0001"))//LEFT
	    			{
	    				vocalVolume = mVocalVolumeLevel;
	    				miditVolume = 0;
	    			}
	    			else if(vcdLeftRight.equals("0002"))//RIGHT
	    			{
	    				vocalVolume = 0;
	    				miditVolume = mVocalVolumeLevel;
	    			}
	    		}
	    		
	    		mVocalFileAudioPlayer.setVolume(vocalVolume, miditVolume);
    		}
		}
    }
    
    /**
     * Toggling also silences MIDI in chorus mode and restores vocal level × MIDI factor otherwise.
     */
    public void SwitchChorusInVocalFile()
    {
		mChorusSwitch = !mChorusSwitch;
		
		SetChorusInVocalFile();
		
		if(mChorusSwitch)
			SetMidiVolume(0f);
		else
			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
    }
    
    public boolean IsPlayingSong()
    {
    	if(mPlayState == STATE_PLAYING)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Counts PREPARED as well, so it stays true between a successful prepare and Start.
     */
    public boolean IsPreparingSong()
    {
    	if(mPlayState == STATE_PREPARING || mPlayState == STATE_PREPARED)
    		return true;
    	else
    		return false;
    }
    
    public boolean IsNoneStatus()
    {
    	if(mPlayState == STATE_NONE)
    		return true;
    	else
    		return false;
    }
    
    public boolean UseChorusInVocalFile()
    {
    	return mChorusSwitch;
    }
    
    public boolean IsSupportVocalSwitch()
    {
    	return mIsSupportVocalSwitch;
    }
    
    /**
     * Applies only to the vocal player and leaves mPitchValue unchanged; clears the preset
     * selection.
     */
    public void SetPitch(int value)
    {
    	if(mVocalFileAudioPlayer != null)
    	{
    		mVocalFileAudioPlayer.SetPitch(value);
    		mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
    	}
    }
    
	/**
	 * Coming from the male or female preset restarts at 0, so one step gives +1 rather than preset
	 * + 1. The value stops at mMaxPitchValue and goes to the vocal player when a vocal file
	 * exists, else to the MIDI-only player; mSongInfo must be set.
	 */
	public void IncreasePitch()
	{
   		if(mSelectedPresetPitchIndex == MALE_PRESET_PITCH_INDEX || mSelectedPresetPitchIndex == FEMALE_PRESET_PITCH_INDEX)
   			mPitchValue = 0;
		
		if(mPitchValue >= mMaxPitchValue)
			mPitchValue = mMaxPitchValue;
		else
			mPitchValue++;

		if((mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0) && (mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0))
		{
			if(mVocalFileAudioPlayer != null)
				mVocalFileAudioPlayer.SetPitch(mPitchValue);
		}
		else if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
		{
			if(mMidiFileAudioPlayer != null)
				mMidiFileAudioPlayer.SetPitch(mPitchValue);
		}
		else if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
		{
			if(mVocalFileAudioPlayer != null)
				mVocalFileAudioPlayer.SetPitch(mPitchValue);
		}
		
    	mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
	}
	
	/**
	 * Mirror of IncreasePitch with a floor of -mMaxPitchValue.
	 */
	public void DecreasePitch()
	{
		if(mSelectedPresetPitchIndex == MALE_PRESET_PITCH_INDEX || mSelectedPresetPitchIndex == FEMALE_PRESET_PITCH_INDEX)
   			mPitchValue = 0;
		
		if(mPitchValue <= -mMaxPitchValue)
			mPitchValue = -mMaxPitchValue;
		else
			mPitchValue--;
		
		if((mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0) && (mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0))
		{
			if(mVocalFileAudioPlayer != null)
				mVocalFileAudioPlayer.SetPitch(mPitchValue);
		}
		else if(mSongInfo.GetMidiFilePath() != null && mSongInfo.GetMidiFilePath().length() > 0)
		{
			if(mMidiFileAudioPlayer != null)
				mMidiFileAudioPlayer.SetPitch(mPitchValue);
		}
		else if(mSongInfo.GetVocalFilePath() != null && mSongInfo.GetVocalFilePath().length() > 0)
		{
			if(mVocalFileAudioPlayer != null)
				mVocalFileAudioPlayer.SetPitch(mPitchValue);
		}
		
		mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
	}
	
	/**
	 * Resets the vocal player and, with FEATURE_CONTROL_MIDI_KEY and no vocal switching, the
	 * MIDI-only player.
	 */
	public void ResetPitch()
	{
		mPitchValue = 0;
		
		if(mVocalFileAudioPlayer != null)
		{
			mVocalFileAudioPlayer.SetPitch(mPitchValue);
		}
		
		if(KaraokeFeatures.FEATURE_CONTROL_MIDI_KEY)
		{
			if(mMidiFileAudioPlayer != null && mIsSupportVocalSwitch == false)
				mMidiFileAudioPlayer.SetPitch(mPitchValue);
		}
		
    	mSelectedPresetPitchIndex = UNSELECT_PRESET_PTICH_INDEX;
	}
	
	/**
	 * Stored as an absolute value so the range stays symmetric: -4 gives ±4.
	 */
	public void SetMaxPitchValue(int value)
	{
		mMaxPitchValue = Math.abs(value);
	}
	
	public int GetMaxPitchValue()
	{
		return mMaxPitchValue;
	}
	
	/**
	 * A value of 0 or less also cancels a pending limit check; a positive value set after Start is
	 * not scheduled, because only Start posts the check.
	 */
	public void SetPlayLimitTime(long time)
	{
		mPlayLimitTime = time;
		
		if(time<=0)
		{
			if(mHandler.hasMessages(MSG_FORCE_STOP_FROM_LIMIT_TIME))
				mHandler.removeMessages(MSG_FORCE_STOP_FROM_LIMIT_TIME);
		}
	}
	
	public long GetPlayLimitTime()
	{
		return mPlayLimitTime;
	}
	
	public int GetPitch()
	{
		return mPitchValue;
	}
	
	/**
	 * Updates both the fields and the preset table read by SetNextPresetPitchValue; the "none"
	 * entry stays 0.
	 */
	public void SetPresetPitchValue(int malePresetValue, int femalePresetValue)
	{
		mMalePresetPitchValue = malePresetValue;
		mFemalePresetPitchValue = femalePresetValue;
		mPresetPitchValue[MALE_PRESET_PITCH_INDEX] = malePresetValue;
		mPresetPitchValue[FEMALE_PRESET_PITCH_INDEX] = femalePresetValue;
	}
	
	/**
	 * Cycles male, female, none, then male again, starting from male when nothing is selected, and
	 * applies the value to the vocal player only.
	 */
	public void SetNextPresetPitchValue()
	{
		if(mSelectedPresetPitchIndex > UNSELECT_PRESET_PTICH_INDEX && mSelectedPresetPitchIndex < NONE_PRESET_PITCH_INDEX)
			mSelectedPresetPitchIndex++;
		else
			mSelectedPresetPitchIndex = MALE_PRESET_PITCH_INDEX;
		
		mPitchValue = mPresetPitchValue[mSelectedPresetPitchIndex];

		mVocalFileAudioPlayer.SetPitch(mPitchValue);
	}
	
	public int GetSelectedPresetPitchValue()
	{
		return mSelectedPresetPitchIndex;
	}
	
	/**
	 * Steps up through {0, 0.15, 0.3, 0.45}, stopping at 0.45, and reapplies vocal level × factor;
	 * nothing happens once CloseMedia has nulled the vocal player.
	 */
	public void IncreaseMidiVolumePreset()
	{
		if(mVocalFileAudioPlayer != null)
		{
			if( (++mSelectedPresetMidiVolumeIndex) >= mPresetMidiVolumeValue.length)
				mSelectedPresetMidiVolumeIndex = mPresetMidiVolumeValue.length-1;
			
			CalculateMidiVolume();
			
			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
		}
	}
	
	/**
	 * Steps down with a floor at index 0 (factor 0) and reapplies the MIDI volume.
	 */
	public void DecreaseMidiVolumePreset()
	{
		if(mVocalFileAudioPlayer != null)
		{
			if( (--mSelectedPresetMidiVolumeIndex) <= 0)
				mSelectedPresetMidiVolumeIndex = 0;
			
			CalculateMidiVolume();
			
			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
		}
	}
	
	public void ResetMidiVolumePreset()
	{
		if(mVocalFileAudioPlayer != null)
		{
			mSelectedPresetMidiVolumeIndex = DEFAULT_PRESET_MIDI_VOLUME_INDEX;
			
			CalculateMidiVolume();
			
			SetMidiVolume(mVocalVolumeLevel * mMidiVolumeLevel);
		}
	}
	
	public int GetMidiVolumePrestIndex()
	{
		return mSelectedPresetMidiVolumeIndex;
	}
	
	/**
	 * With VCD volume, the preset is scaled by GenerateVolumeValue(0) when a vocal file exists and
	 * used as is otherwise; without it, the preset applies only with a vocal file and MIDI-only
	 * songs get full volume 1.0.
	 */
	private void CalculateMidiVolume()
	{
		if(KaraokeFeatures.FEATURE_USE_VCD_VOLUME)
		{
			if(mSongInfo.GetVocalFilePath() != null && (new File(mSongInfo.GetVocalFilePath())).exists() )
				mMidiVolumeLevel = KaraokeDefine.GenerateVolumeValue(0) * mPresetMidiVolumeValue[mSelectedPresetMidiVolumeIndex];
			else
				mMidiVolumeLevel = mPresetMidiVolumeValue[mSelectedPresetMidiVolumeIndex];
		}
		else
		{
			if(mSongInfo.GetVocalFilePath() != null && (new File(mSongInfo.GetVocalFilePath())).exists())
				mMidiVolumeLevel = mPresetMidiVolumeValue[mSelectedPresetMidiVolumeIndex];
			else
				mMidiVolumeLevel = MAX_VOLUME;
		}
	}
	
	/**
	 * Wall-clock ms since Start, paused time included; when mPlayTime is 0 the result is ms since
	 * the epoch.
	 */
	public long GetPlayTime() 
	{
		return (System.currentTimeMillis() - mPlayTime);
	}

	/**
	 * Lyrics Listener
	 */

	public void lyricsLineReady(int nCurrentLine)
	{
		SkipInterludeWhenActivated();

		int nNextLine = nCurrentLine + 1;

		if (mCurrentDrawLyricsIndex < nCurrentLine) 
		{
			mCurrentDrawLyricsIndex = nCurrentLine;
			mOnSongPlayerListener.ChangeToNextDrawTargetLyricsLine();
		}

		boolean bIsEvent = true;
		if(IsLyricsParseFromJava())
		{
			if(nNextLine < mLyricsObjectList.size())
			{
				LyricsObject loNext = mLyricsObjectList.get(mCurrentDrawLyricsIndex);
    			if(loNext != null)
    			{
    				int type = loNext.GetType();
    				if(type != 2 && type != 3)
    					bIsEvent = false;
    			}
			}
		}
		else
		{
			if(nNextLine > 0 && nNextLine < GetLyricsTotalLine() && IsLyricsEventLine(nNextLine))
				bIsEvent = false;
		}
		
		if (mOnSongPlayerListener != null && mPlayState == STATE_PLAYING) 
		{
			mOnSongPlayerListener.DrawNewLyricsLine(nCurrentLine, bIsEvent);

			if (bIsEvent == false)
				mOnSongPlayerListener.DrawNewLyricsLine(nNextLine, false);
		}
	}

	/**
	 * Only ends a pending or showing interlude; lines are drawn by lyricsLineReady.
	 */
	public void lyricsLineStart(int nCurrentLine) 
	{
		SkipInterludeWhenActivated();
	}

	/**
	 * Fill updates reach the listener only while playing.
	 */
	public void lyricsLineFill(int nCurrentLine, int nCurrentPosition) 
	{	
		if (mOnSongPlayerListener != null && mPlayState == STATE_PLAYING)
			mOnSongPlayerListener.DrawFillCurrentLyricsLine(nCurrentPosition);
	}

	public void lyricsLineEnd(int nCurrentLine) 
	{
		if (mOnSongPlayerListener != null && mPlayState == STATE_PLAYING)
			mOnSongPlayerListener.DrawFillMaxCurrentLyricsLine();
	}

	/**
	 * Decodes the bytes in the encoding for endianType, turns '^' into '.' for version group 2 or
	 * c2t, and measures with mLyricsWidthPaint; an unsupported encoding returns width 0.
	 */
	public int getStringWidth(byte[] utf8str, int endianType)
	{
		String str;
		try 
		{
			str = new String(utf8str, KaraokeDefine.GetStringEncoding(endianType));
			
			if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
			{
				if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
				{
					if(str != null && str.contains("^"))
					{
						str = str.replace("^", ".");
					}
				}
			}
	    	else
	    	{
		    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
				{
					if(str != null && str.contains("^"))
					{
						str = str.replace("^", ".");
					}
				}
	    	}
			
			return (int) mLyricsWidthPaint.measureText(str);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Re-encodes text from the endianType encoding into the encoding KaraokeDefine returns for -1;
	 * null or empty input, or an unsupported encoding, returns null.
	 */
	public byte[] convertAnsiToUtf8(byte[] ansiBytes, int endianType) 
	{
		String str;
		try 
		{
			if(ansiBytes != null && ansiBytes.length > 0) 
			{
				str = new String(ansiBytes, KaraokeDefine.GetStringEncoding(endianType));
				return str.getBytes(KaraokeDefine.GetStringEncoding(-1));
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * A count above 2 schedules the interlude drawing 650 ms later and returns true; otherwise the
	 * interlude is skipped at once. lyricsLineReady or lyricsLineStart within those 650 ms cancel
	 * the drawing.
	 */
	public boolean interludeStart(int mrcMax) 
	{
		boolean result = false;
		if (mrcMax > 2) 
		{
			mHandler.sendEmptyMessageDelayed(MSG_START_INTERDUDE, DELAY_TIME_FOR_START_INTERLUDE);
			result = true;
		} 
		else 
		{
			if (mOnSongPlayerListener != null)
				mOnSongPlayerListener.SkipInterlude();
			mIsInterlude = false;
		}
	
		return result;
	}

	/**
	 * At least 2 counts load the count settings and restart the count clock; in native mode the
	 * values also go straight to the listener, and a count of 0 sets mCountNumber to -1 so the
	 * Java count-in stays idle.
	 */
	public void lyricsStartCount(int mrcMax, int mrcInterval) 
	{
		if (mrcMax >= 2)
		{
			mCountValue = mrcMax;
			mCountMsTime = mrcInterval;
			mCountNumber = mrcMax;
			mCountStartTime = System.nanoTime();
		}
		
		if (!IsLyricsParseFromJava()) 
		{
			mOnSongPlayerListener.SetLyricsStartCount(mrcMax, mrcInterval, false);
		}
	
		if (mrcMax == 0)
		{
			mCountNumber = -1;
		}
	}

	/**
	 * Defers completion by 500 ms through mHandler; the return value is always 0.
	 */
	public int lyricsComplete() 
	{
		Log.i(TAG, "JNI, lyricsComplete()");
		
		mHandler.sendEmptyMessageDelayed(MSG_LYRICS_COMPLETE, DELAY_TIME_FOR_LYRICS_COMPLETE);
		
		return 0;
	}
	
	/**
	 * Maps native MIDI status 3, 0 and 7 to handler messages, the last delayed 3000 ms; other
	 * values are only logged.
	 */
	public void midiPlayerStatusChanged(int status, int errorCode)
	{
		Log.i(TAG, "midiPlayerStatusChanged status: "+status+", errorCode:"+errorCode);
		
		if( status == 3)
			mHandler.sendEmptyMessage(MSG_MIDI_READY);
		else if( status == 0)
			mHandler.sendEmptyMessage(MSG_MIDI_STOPPED);
		else if(status == 7)
			mHandler.sendEmptyMessageDelayed(MSG_MIDI_COMPLETE, DELAY_TIME_FOR_MIDIPLAYER_COMPLETE);
	}
	
	public void midiPlayerErrorOccurred(int errorCode)
	{
		Log.e(TAG, "midiPlayerErrorOccurred errorCode:"+errorCode);
		mHandler.sendEmptyMessage(MSG_MIDI_ERROR_OCCUERED);
	}
	
	/**
	 * Chooses the lyrics parser by version group with encryption, or by first extension without
	 * it: native MakeParse, or the Java XTF, DAT or TBL parsers that fill mLyricsObjectList.
	 * Returns the native result code, or 0 when a Java parser ran or no branch matched.
	 */
	private int MakeParseSongFile() 
	{
		int result = 0;
		if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
    	{
			if(mEncryptionFileVersion == 1 || mEncryptionFileVersion == ((byte) 0xA1) || mEncryptionFileVersion == ((byte) 0xB1))
			{
				result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
			else if(mEncryptionFileVersion == 2 || mEncryptionFileVersion == ((byte) 0xA2) || mEncryptionFileVersion == ((byte) 0xB2))
			{
				if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
					MakeParseForXTF(mSongInfo.GetLyricsFilePath());
				else
					result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
			else if(mEncryptionFileVersion == 4 || mEncryptionFileVersion == ((byte) 0xA4) || mEncryptionFileVersion == ((byte) 0xB4))
			{
				result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
			else if(mEncryptionFileVersion == 5 || mEncryptionFileVersion == ((byte) 0xA5) || mEncryptionFileVersion == ((byte) 0xB5))
			{
				if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
					MakeParseForDAT(mSongInfo.GetLyricsFilePath());
				else
					result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
			else if(mEncryptionFileVersion == 9 || mEncryptionFileVersion == ((byte) 0xA9) || mEncryptionFileVersion == ((byte) 0xB9))
			{
				result = MakeParseForTBL(mSongInfo.GetLyricsFilePath());
			}
			
			try
			{
				Integer.parseInt(mSongInfo.GetSkipCalibrate());
				if(mSkipCalibrateValue == 0)
			   		mSkipCalibrateValue = 0;
			}
			catch(Exception e)
			{
				;
			}
    	}
		else
		{
	    	if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("txt"))
			{
		   		result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("c2t"))
			{
	    		result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("xtf"))
	    	{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
					MakeParseForXTF(mSongInfo.GetLyricsFilePath());
				else
					result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
	    	}
	    	else if(KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0].equals("dat"))
			{
	    		if(KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA)
					MakeParseForDAT(mSongInfo.GetLyricsFilePath());
				else
					result = MakeParse(mSongInfo.GetMidiFilePath(), mSongInfo.GetLyricsFilePath());
			}
    	}
    	return result;
	}
	
	/**
	 * Builds mLyricsObjectList from one LyricsObject per file line, measuring each with the Paint,
	 * then tidies interludes: a type 2 object whose neighbours are closer than mInterludeSkipTime
	 * is removed, and otherwise it is stretched to run from 50 ms after the previous end to 50 ms
	 * before the next start. E.g. previous end 30000, next start 38000, lead 4000: the gap of 8000
	 * is kept and the interlude becomes 30050–37950.
	 */
	public void MakeParseForDAT(String lyricsFilePath)
	{
  		if(mLyricsObjectList != null)
		{
			mLyricsObjectList.clear();
			mLyricsObjectList = null;
		}
  		mLyricsObjectList = new ArrayList<LyricsObject>();
  		BufferedReader buf = null;
		try 
		{
			// A read error keeps the objects read so far; the finally block closes the reader
			// whether or not reading succeeded.
			buf = new BufferedReader(new FileReader(new File(lyricsFilePath)));
			while(true)
			{
				String datStr = buf.readLine();
				if(datStr == null) break;
				
				LyricsObject lo = new LyricsObject(datStr);
				lo.GenerateMeasureTextWidth(mLyricsWidthPaint);
				
				mLyricsObjectList.add(lo);
			}
			buf.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(buf != null)
			{
				try
				{
					buf.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if(mLyricsObjectList != null)
		{
			int i = 0;
			while(i < mLyricsObjectList.size())
			{
				LyricsObject lo1 = mLyricsObjectList.get(i);
				if(lo1.GetType() == 2)
				{
					try
					{
						// An interlude at either end of the list has no neighbour; the exception
						// is printed and that interlude is kept unchanged.
						LyricsObject lo0 = mLyricsObjectList.get(i-1);
						LyricsObject lo2 = mLyricsObjectList.get(i+1);
						if(lo2.GetStartTime()-lo0.GetEndTime() < mInterludeSkipTime)
						{
							mLyricsObjectList.remove(i);
							continue;
						}
						lo1.AddTime(lo0.GetEndTime()+INTERLUDE_TERM_TIME, lo2.GetStartTime()-INTERLUDE_TERM_TIME);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Same interlude tidying as MakeParseForDAT, except the gap threshold is a fixed 4 instead of
	 * mInterludeSkipTime; a null parse result leaves the list null.
	 */
	public void MakeParseForXTF(String lyricsFilePath)
	{
		if(mLyricsObjectList != null)
		{
			mLyricsObjectList.clear();
			mLyricsObjectList = null;
		}
		mLyricsObjectList = XTFDefine.ParseXTFLyricsFile(lyricsFilePath, mLyricsWidthPaint);
		
		if(mLyricsObjectList != null)
		{
			int i = 0;
			while(i < mLyricsObjectList.size())
			{
				LyricsObject lo1 = mLyricsObjectList.get(i);
				if(lo1.GetType() == 2)
				{
					try
					{
						LyricsObject lo0 = mLyricsObjectList.get(i-1);
						LyricsObject lo2 = mLyricsObjectList.get(i+1);
						if(lo2.GetStartTime()-lo0.GetEndTime() < 4)
						{
							mLyricsObjectList.remove(i);
							continue;
						}
						lo1.AddTime(lo0.GetEndTime()+INTERLUDE_TERM_TIME, lo2.GetStartTime()-INTERLUDE_TERM_TIME);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Takes the object list, vocal delay and vocal-switch support from the TBL parser, sets the
	 * count-in defaults or the values of a leading type 4 object, then tidies interludes as
	 * MakeParseForDAT does but with a threshold of mInterludeSkipTime / 1000. Always returns 0; a
	 * null parse result leaves mLyricsObjectList null and the other fields untouched.
	 */
	public int MakeParseForTBL(String lyricsFilePath)
	{
		if(mLyricsObjectList != null)
		{
			mLyricsObjectList.clear();
			mLyricsObjectList = null;
		}
		
		TBLEventData eventData = TBLDefine.ParseTBLLyricsFile(lyricsFilePath, mLyricsWidthPaint);
		if(eventData != null)
		{
			mLyricsObjectList = eventData.GetLyricsObjectList();
			mVocalFileDelayTime = eventData.GetVocalDelayTime();
			mIsSupportVocalSwitch = eventData.GetSupportVocal();
			mSkipCalibrateValue = 0;
			
			if(mLyricsObjectList != null && mLyricsObjectList.size() > 0)
			{
				// a leading type 4 entry carries the start count settings
				LyricsObject loFirst = mLyricsObjectList.get(0);
				if(loFirst.GetType() == 4)
				{
					// Example: a count of 3 with 600 ms gives an 1800 ms lead before lines.
					mCountValue = loFirst.GetCount();
					mCountMsTime = loFirst.GetCountMs();
					mInterludeSkipTime = mCountValue * mCountMsTime;
					mLyricsObjectList.remove(0);
				}
				else
				{
					mCountValue = DEFAULT_START_COUNT_VALUE;
					mCountMsTime = DEFAULT_COUNT_TIK_COUNT;
					mInterludeSkipTime = DEFAULT_INTERLUDE_SKIP_TIME;
				}
				mCountNumber = mCountValue;
				
				// move the count data following an interlude into the interlude itself
				for(int i = 0 ; i < mLyricsObjectList.size() ; i++)
				{
					LyricsObject lo1 = mLyricsObjectList.get(i);
					if(lo1.GetType() == 2)
					{
						try
						{
							LyricsObject lo2 = mLyricsObjectList.get(i+1);
							if(lo2.GetType() == 4)
							{
								// The interlude keeps these values until SetLyricsPosition loads
								// them when the clock enters it.
								lo1.SetCountData(lo2.GetCount(), lo2.GetCountMs());
								mLyricsObjectList.remove(i+1);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				
				int i = 0;
				while(i < mLyricsObjectList.size())
				{
					LyricsObject lo1 = mLyricsObjectList.get(i);
					if(lo1.GetType() == 2)
					{
						try
						{
							LyricsObject lo0 = mLyricsObjectList.get(i-1);
							LyricsObject lo2 = mLyricsObjectList.get(i+1);
							if(lo2.GetStartTime()-lo0.GetEndTime() < mInterludeSkipTime / 1000)
							{
								mLyricsObjectList.remove(i);
								continue;
							}
							lo1.AddTime(lo0.GetEndTime()+INTERLUDE_TERM_TIME, lo2.GetStartTime()-INTERLUDE_TERM_TIME);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					i++;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Cancels a pending MSG_START_INTERDUDE and, if an interlude was showing or about to be drawn,
	 * tells the listener to skip it and clears mIsInterlude.
	 */
	private void SkipInterludeWhenActivated()
	{
		boolean hasMessage = false;
		if (mHandler.hasMessages(MSG_START_INTERDUDE)) 
		{
			mHandler.removeMessages(MSG_START_INTERDUDE);
			hasMessage = true;
		}
		
		if (mIsInterlude || hasMessage) 
		{
			if (mOnSongPlayerListener != null)
				mOnSongPlayerListener.SkipInterlude();
	
			mIsInterlude = false;
		}
	}
    
    /**
     * messages
     */
    
    private Handler mHandler = new Handler()
    {
		// The Handler is built with the no-argument constructor during field initialization, so
		// SongPlayer must be constructed on a thread with a Looper, and every message from the
		// worker threads and callbacks is handled on that thread.
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case MSG_PLAY_VOCAL_FILE:
					if(mVocalFileAudioPlayer != null)
						mVocalFileAudioPlayer.start();
				break;
				
				case MSG_START_INTERDUDE:
					mIsInterlude = true;
					if(mOnSongPlayerListener != null)
						mOnSongPlayerListener.DrawInterlude();
				break;
				
				case MSG_LYRICS_COMPLETE:
					// Sets lyrics complete and repeats the three-way completion check, so
					// CompleteSong fires here when the audio finished first.
					mIsCompleteLyrics = true;
                    if(mOnSongPlayerListener != null)
                        mOnSongPlayerListener.CompleteLyrics();
					
					if(mIsCompleteMidi && mIsCompleteVocal && mIsCompleteLyrics && mSongInfo != null)
					{
						if(mOnSongPlayerListener != null)
							mOnSongPlayerListener.CompleteSong(false);
					}
				break;
				
				case MSG_PREPARE_THREAD_FINISH:
					// Success moves to PREPARED and failure back to NONE, and the listener
					// receives the same boolean.
					boolean preapred = msg.arg1 == 1;
					
					if(preapred)
						mPlayState = STATE_PREPARED;
					else
						mPlayState = STATE_NONE;
					
					if(mOnPreparedListener != null)
						mOnPreparedListener.OnPrepared(preapred);
					
					mPrepareThread = null;
				break;
				
				case MSG_FORCE_STOP_FROM_LIMIT_TIME:
					// YouTube songs stop at the first check; other songs compare the position with
					// the limit, read from mMidiFileAudioPlayer while it plays, else from the
					// vocal player.
					if(mPlayLimitTime > 0)
					{
						int currentTime = 0;
						
						if(mMidiFileAudioPlayer != null && mMidiFileAudioPlayer.isPlaying())
						{
							currentTime = mMidiFileAudioPlayer.getCurrentPosition();
						}
						else
						{
							currentTime = mVocalFileAudioPlayer.getCurrentPosition();
						}
						
						if(mOnSongPlayerListener != null)
						{
							if(mSongInfo.GetSongTypeToInt() >= 300 && mSongInfo.GetSongTypeToInt() <= 399)//youtube
							{
								StopMedia();
								mOnSongPlayerListener.CompleteSong(true);
							}
							else if(currentTime > mPlayLimitTime)
							{
								StopMedia();
								mOnSongPlayerListener.CompleteSong(true);
							}
							else
								mHandler.sendEmptyMessageDelayed(MSG_FORCE_STOP_FROM_LIMIT_TIME, mPlayLimitTime - currentTime);
						}
					}
				break;
			}
		}
    };
    
    /**
     * Posted once by Start in battle mode; any message turns a switched-on chorus off through
     * SwitchChorusInVocalFile, which also restores the MIDI volume.
     */
    private Handler mDelayHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(mChorusSwitch)
        		SwitchChorusInVocalFile();
		}
	};
}
