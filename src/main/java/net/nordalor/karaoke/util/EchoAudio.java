/*
 * Drives a native audio engine, loaded from the echo_audio library, through one static instance
 * whose echo delay, decay and volume it sets. InitEchoAudio creates the instance once. Its
 * constructor starts a HandlerThread and posts a delayed init message. On that thread the message
 * checks the device audio parameters, builds the engine if none exists, applies the echo settings
 * and can start playback. StartEchoAudio and StopEchoAudio toggle playback, guarded by mIsPlaying.
 * Native note-score callbacks are relayed through the same handler to a listener. DestroyEchoAudio
 * stops playback, can delete the engine, ends the thread and clears the instance.
 */
package net.nordalor.karaoke.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongLyricData;
import net.nordalor.karaoke.GlobalDefine;

public class EchoAudio {
	private static final String TAG = "EchoAudio";
	
	public static final int RECREATE_DELAY_TIME = 3500;
	
	private static final String ECHO_AUDIO_HANDER_THREAD_NAME = "ECHO_AUDIO_HANDER_THREAD_NAME";
	
	/** 에코 오디오 딜레이 기본값 */
	private static final int DEFAULT_ECHO_DELAY = 100;
	/** 에코 오디오 체감도 기본값 */
	private static final float DEFAULT_ECHO_DECAY = (float)0.5;
	/** Native Audio SampleRate */
	private int mNativeSampleRate;
	/** Native Audio 버퍼 사이즈 */
	private int mNativeSampleBufSize;
	/** 녹음 지원 여부 */
	private boolean mSupportRecording;
	/** 에코 오디오 재생 여부 */
	private boolean mIsPlaying;
	/** Audio Manager */
	private AudioManager mAudioManager;
	/** Context */
	private Context mContext;
	/** 에코 오디오 딜레이 */
	private int mEchoDelay;
	/** 에코 오디오 체감도 */
	private float mEchoDecay;
	/** 음표 정보 리스너 */
	private OnCurrentNoteInfoListener mOnCurrentNoteInfoListener;
	/** Player를 위한 Handler */
	private Handler mPlayerHandler;
	/** Player를 위한 Thread */
	private HandlerThread mEchoAudioHandlerThread;
	/** Engine 생성 Msg */
	private final int MSG_INIT_ENGINE = 100;
	/** 음정 정보 표시 Msg */
	private final int MSG_NOTESCORE_CALLBACK = 200;
	/** MSG_INIT_ENGINE, Args : 에코 오디오 시작 */
	private final int ARG_START_ECHO_AUDIO = 1;
	/** Instance */
	private static EchoAudio sInstance = null;
	/** 파괴 시각 */
	private static long sDestroyTime = 0;


	static {
		// Runs when the class is first used, so the native methods below are bound before any
		// instance exists. If the library cannot be found, the class fails to load.
		System.loadLibrary("echo_audio");
}
	
	/**
	 * Takes the sample rate and frames per buffer found by QueryNativeAudioParameters, plus a
	 * record channel type.
	 */
	private native boolean createSLEngine(int rate, int framesPerBuf, int recChannelType);
	private native void deleteSLEngine();
	
	private native boolean isSLEngineSet();
	private native boolean createSLBufferQueueAudioPlayer();
	private native void deleteSLBufferQueueAudioPlayer();
	
	private native boolean createAudioRecorder();
	private native void deleteAudioRecorder();
	
	private native void startPlay(boolean isEcho);
	private native void stopPlay();

	private native boolean setEcho(int delayInMs, float decay);
	public native void setPlayVoice(boolean playEnable);
	private native void setVolume(int dB);
	private native boolean pauseEngineFeature(int engineFeature);
	private native int getEnginePauseMode();
	public native void setRecordFilePath(String recordFilePath);
	public native String getRecordFilePath();

	public native boolean setRecordVoice(boolean recEnable);
	public native boolean isRecordVoice();
	public native boolean isPlayVoice();
	public native boolean isKaraokeScoringByVoiceRecogRate();
	public native boolean startJudgeScore();
	public native void stopJudgeScore();
	public native void setRecordSoundAmplificationValue(float fRecordSoundAmplificationValue);
	public native boolean initKaraokeScoreJudgeInfos(SongLyricData songLyricData);
	public native int getKaraokeScore();
	public native long getKaraokeTotalScore();
	public native long getKaraokeMaxScore();
	public native long getKaraokeTotalVoiceRecogDuration();
	public native long getKaraokeTotalDuration();

	public native byte[] changePCMDataVolumeLevel(byte[] pcmData, int size, float fScale);
	
	// callback function
	public void notifyNativeError(int errCode)
	{
		Log.e(TAG, "notifyNativeError: " + errCode);
	}
	
	/**
	 * Any note-score message not yet handled is dropped first. When callbacks arrive faster than
	 * the handler thread runs, the listener sees only the latest index and score.
	 */
	public void notifyNativeNoteScore(int noteIdx, int noteScore)
	{
		Log.d(TAG, "notifyNativeNoteScore, idx: " + noteIdx + ", noteScore: " + noteScore);
		
		// Copied to a local because DestroyEchoAudio sets the field to null. After destroy, the
		// callback is only logged.
		Handler handler = mPlayerHandler;
		if(handler != null)
		{
			handler.removeMessages(MSG_NOTESCORE_CALLBACK);
			Message msg = Message.obtain();
			msg.what = MSG_NOTESCORE_CALLBACK;
			msg.arg1 = noteIdx;
			msg.arg2 = noteScore;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Null before the first InitEchoAudio and again after DestroyEchoAudio.
	 */
	public static EchoAudio getInstance()
	{
		return sInstance;
	}

	/**
	 * InitEchoAudio
	 * @param context	Context
	 * @param isStartEchoAudio	시작하기 전 에코오디오 중지로 초기화할건지 실행으로 초기화할건지 결정한다.
	 */
	public static void InitEchoAudio(Context context, boolean isStartEchoAudio)
	{
		// Only the first call builds the instance. Later calls, whatever their arguments, leave
		// the existing instance and its echo settings unchanged until DestroyEchoAudio clears it.
		if (sInstance == null) {
			sInstance = new EchoAudio(context, DEFAULT_ECHO_DELAY, DEFAULT_ECHO_DECAY, isStartEchoAudio);
		}
	}

	/**
	 * 
	 * @param context	Context
	 * @param delay		에코오디오 딜레이
	 * @param decay		에코오디오 체감도
	 * @param isStartEchoAudio	시작하기 전 에코오디오 중지로 초기화할건지 실행으로 초기화할건지 결정한다.
	 */
	public static void InitEchoAudio(Context context, int delay, float decay, boolean isStartEchoAudio)
	{
		Log.i(TAG, "InitEchoAudio(), delay : " + delay + ", decay : " + decay + ", startEchoAudio : " + isStartEchoAudio);
		
		// As in the two-argument form, an existing instance is kept, and the delay and decay given
		// here are ignored.
		if (sInstance == null) {
			sInstance = new EchoAudio(context, delay, decay, isStartEchoAudio);
		}
	}
	
	// Constructor
	private EchoAudio(Context context, boolean isStartEchoAudio)
	{
		// context update
		mContext = context;
		
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		mEchoAudioHandlerThread = new HandlerThread(ECHO_AUDIO_HANDER_THREAD_NAME);
		mEchoAudioHandlerThread.start();
		// Messages to this handler run on the new background thread rather than the caller's
		// thread, and this includes engine setup and DrawFillNote calls.
		mPlayerHandler = new Handler(mEchoAudioHandlerThread.getLooper(), mPlayerHandlerCallback);

		// Engine setup is deferred by 200 ms. arg1 carries whether echo playback should start once
		// setup is done.
		mPlayerHandler.removeMessages(MSG_INIT_ENGINE);
		Message msg = Message.obtain();
		msg.what = MSG_INIT_ENGINE;
		msg.arg1 = (isStartEchoAudio) ? ARG_START_ECHO_AUDIO : 0;
		mPlayerHandler.sendMessageDelayed(msg, 200);

		// The four-argument constructor overwrites these defaults right after this one returns.
		// The init message reads the fields only when it runs on the handler thread.
		mEchoDelay = DEFAULT_ECHO_DELAY;
		mEchoDecay = DEFAULT_ECHO_DECAY;

		// Reset so that GetDestroyTime reports 0 while an instance is alive.
		sDestroyTime = 0;
		mIsPlaying = false;
	}
	
	private EchoAudio(Context context, int delay, float decay, boolean isStartEchoAudio)
	{
		this(context, isStartEchoAudio);
		
		// delay update
		mEchoDelay = delay;

		// decay update
		mEchoDecay = decay;
	}
	
	// Callback Player Handler
	private Handler.Callback mPlayerHandlerCallback = new Handler.Callback() {
	
	@Override
	public boolean handleMessage(Message msg) {
	
		switch(msg.what)
		{
		case MSG_INIT_ENGINE:
			boolean isStartEchoAudio = (msg.arg1 == ARG_START_ECHO_AUDIO);
			// Drops any other queued init message, so setup runs once per delivered message.
			msg.getTarget().removeMessages(MSG_INIT_ENGINE);
			
			// Native Hub Audio 설정
			QueryNativeAudioParameters();
			
			Log.d(TAG, "playerHandlerCallback supportRecording " + mSupportRecording);
			Log.d(TAG, "bStartEchoAudio " + isStartEchoAudio);
			
			// Without recording support nothing is created, and StartEchoAudio and StopEchoAudio
			// return early.
			if(mSupportRecording == true)
			{
				// An engine kept by DestroyEchoAudio(false) is still set when the next instance
				// initializes, so it is reused rather than created again.
				if(isSLEngineSet() == false)
					createSLEngine(mNativeSampleRate, mNativeSampleBufSize, KaraokeDefine.GetRecordChannelType());
	
				// deleteSLEngine 할 때까지 1회만 setEcho, setPlayVoice 함수 호출해야 함
				setEcho(mEchoDelay, mEchoDecay);
				setPlayVoice(false);
				
				// Starting here puts playback after engine creation. StartEchoAudio called before
				// this message has run returns early, because mSupportRecording is still false.
				if(isStartEchoAudio)
					StartEchoAudio();
			}
			break;
			
		case MSG_NOTESCORE_CALLBACK:
			msg.getTarget().removeMessages(MSG_NOTESCORE_CALLBACK);
			
			OnCurrentNoteInfoListener listener = mOnCurrentNoteInfoListener;
			if(listener != null)
			{
				listener.DrawFillNote(msg.arg1, msg.arg2);
			}
			break;
		}
		
		// Every message is reported as handled, including codes not listed above.
		return true;
	}
	};
	
	public void SetOnCurrentNoteInfoListener(OnCurrentNoteInfoListener noteInfoListener)
	{
		mOnCurrentNoteInfoListener = noteInfoListener;
	}

	/**
	 * Builds the native player first and the recorder second. If the recorder fails, the player is
	 * deleted, so neither is left half created. mIsPlaying makes repeated calls do nothing while
	 * playing.
	 */
	public void StartEchoAudio()
	{
		Log.d(TAG, "StartEchoAudio()");
		
		if(!mSupportRecording)
		{
			Log.d(TAG, "StartEchoAudio() - supportRecording is false");
			return;
		}
		
		if(!mIsPlaying)
		{
			if(!createSLBufferQueueAudioPlayer())
				return;
			
			if(!createAudioRecorder())
			{
				deleteSLBufferQueueAudioPlayer();
				return;
			}
			
			startPlay(true);
			setPlayVoice(true);
			
			mIsPlaying = true;
		}
	}
	
	/**
	 * Does nothing if not playing or without recording support. Otherwise it calls stopPlay and
	 * mutes the voice.
	 */
	public void StopEchoAudio()
	{
		Log.d(TAG, "StopEchoAudio()");
		
		if(!mSupportRecording)
		{
			Log.d(TAG, "StopEchoAudio() - supportRecording is false");
			
			return;
		}
		
		if(mIsPlaying)
		{
			stopPlay();
			setPlayVoice(false);
			
			mIsPlaying = false;
		}
	}
	
	/**
	 * DestoryEchoAudio
	 * @param isDeleteSLEngine : TRUE 엔진을 삭제한다.
	 */
	public void DestroyEchoAudio(boolean isDeleteSLEngine)
	{
		// A second call finds sInstance already null and returns, so the teardown below runs once.
		if (mContext == null ||  sInstance == null) {
			
			Log.d(TAG, "destroyEchoAudio() - error");
			return;
		}
		
		if(mSupportRecording)
		{
			try
			{
				if(mSupportRecording)
				{
					if(mIsPlaying)
						stopPlay();
				
					// With false the native engine stays alive, and the next instance's init
					// message reuses it.
					if(isDeleteSLEngine)
						deleteSLEngine();
					
					mIsPlaying = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// quitSafely still lets messages that are already due run. removeCallbacksAndMessages
		// drops the rest, including an init message posted less than 200 ms earlier.
		mEchoAudioHandlerThread.quitSafely();
		
		mEchoAudioHandlerThread = null;
		
		mPlayerHandler.removeCallbacksAndMessages(null);
		mPlayerHandler = null;
		mPlayerHandlerCallback = null;
		
		mOnCurrentNoteInfoListener = null;
		mAudioManager = null;
		mContext = null;
		sInstance = null;
		
		// Records when teardown finished. Callers read it through GetDestroyTime.
		sDestroyTime = System.currentTimeMillis();
	}
	
	/**
	 * Assumes support first, then clears it in two cases. One is when either property fails to
	 * parse as an integer; a null property makes parseInt throw into the catch. The other is when
	 * the platform reports no valid mono 16-bit record buffer at that sample rate.
	 */
	private void QueryNativeAudioParameters()
	{
		try
		{
			mSupportRecording = true;
			// query native Hub sample rate and buffer size
			String nativeParam = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			mNativeSampleRate = Integer.parseInt(nativeParam);
			nativeParam = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			
			mNativeSampleBufSize = Integer.parseInt(nativeParam);
			
    		if(GlobalDefine.IsDebugMode())
    			Log.i("JDOE", "voice samplerate : " + mNativeSampleRate + ", buffer size : " + mNativeSampleBufSize);
			
			int recBufSize
		        = AudioRecord.getMinBufferSize(
		            mNativeSampleRate,
		            AudioFormat.CHANNEL_IN_MONO,
		            AudioFormat.ENCODING_PCM_16BIT);
			
			if (recBufSize == AudioRecord.ERROR ||
		        recBufSize == AudioRecord.ERROR_BAD_VALUE)
			{
				Log.i("JDOE", "recBufSize : " + recBufSize);
				mSupportRecording = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			mSupportRecording = false;
		}
	}

	/**
	 * 에코 오디오 딜레이를 다시 설정한다.
	 * @param delay 딜레이
	 */
	public void SetEchoValue(int delay, float decay)
	{
		mEchoDelay = delay;
		mEchoDecay = decay;
		
		setEcho(mEchoDelay, mEchoDecay);
	}
	
	public boolean IsPlaying()
	{
		return mIsPlaying;
	}

	/**
	 * Toggles on the engine's current mode: any nonzero mode becomes 0, and 0 becomes 12.
	 */
	public void SwitchPauseEngineState()
	{
		int nPauseMode = getEnginePauseMode();
		if(nPauseMode != 0)
			pauseEngineFeature(0);
		else
			pauseEngineFeature(12);
	}

	/**
	 * The same toggle with 1 as the nonzero mode, so from mode 12 this also returns to 0.
	 */
	public void SwitchBattlePauseEngineState()
	{
		int nPauseMode = getEnginePauseMode();
		if(nPauseMode != 0)
			pauseEngineFeature(0);
		else
			pauseEngineFeature(1);
	}
	
	/** Pause Engine Mode 값을 직접 세팅한다.
	 * 
	 * @param nPauseMode	0이면 on 그렇지않으면 off로 판정한다. 
	 */
	public void SetPauseEngineMode(int nPauseMode) {
		pauseEngineFeature(nPauseMode);
	}
	
	/**
	 * Maps 1.0 to 0, 0.5 to -300 and 0.0 to -600. The cast truncates toward zero, so 0.3 gives 180
	 * - 600 = -420.
	 */
	public void SetEchoVolume(float fVolume)
	{
		// 0 ~ -600 으로 맞춰야함
		int rDB = (int)(600 * fVolume) - 600;
		setVolume(rDB);
	}
	
	/**
	 * Zero until the init message has queried the device.
	 */
	public int GetNativeSampleRate()
	{
		return mNativeSampleRate;
	}
	
	public static long GetDestroyTime()
	{
		return sDestroyTime;
	}
	
	public void DeleteSLEngine()
	{
		deleteSLEngine();
	}
	
	public boolean isStartPlay() {
		Log.d(TAG, "mIsPlaying : " + mIsPlaying);
		return mIsPlaying;
	}
	
	/**
     * 노래부를 때 표시되는 음표 정보를 표시하기 위한 리스너
     */
    public interface OnCurrentNoteInfoListener {
    	/**
    	 * Receives the note index and score relayed from notifyNativeNoteScore, on the handler
    	 * thread.
    	 */
    	void DrawFillNote(int nIndex, int nNoteState);
    }
}
