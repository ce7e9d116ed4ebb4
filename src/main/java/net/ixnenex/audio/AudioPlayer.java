/*
 * Decodes one audio file into 16-bit PCM with the platform MediaExtractor and MediaCodec and
 * streams it to an AudioTrack, reporting events back through a Handler. prepare (directly or
 * through prepareAsync) opens the file, picks the first audio track and sets up the decoder,
 * SoundTouch and the track, and start then runs playLoop on its own thread. Callers steer playback
 * only by setting flags (pause, stop, seek) that the play thread polls on each pass. On API 23 and
 * later, with FEATURE_USE_SOUND_TOUCH_TO_PLAY off, pitch is applied through AudioTrack playback
 * params, and a second thread pitch-shifts queued copies of the PCM for the song-data listener.
 * Handler messages call the registered listeners and reset the player after completion or error.
 */
package net.ixnenex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SoundTouch;

/**
 * Description : 오디오 파일을 재생해 주는 클래스(Thread 기반)
 *
 */
public class AudioPlayer {

    private final String TAG = "AudioPlayer";

    /**
     * Prefix matched against each track's MIME type in prepare; the first track that starts with
     * it is decoded.
     */
    public final static String              MIMETYPE_AUDIO 							= "audio/";

    /**
     * Values of mStatus: playLoop sets PLAYING after each non-empty decoded buffer, PAUSE while
     * paused, and STOPPED when it exits.
     */
    public static final int                 AUDIO_STATUS_STOPPED                    = 0;
    public static final int                 AUDIO_STATUS_PREPARE                    = 1;
    public static final int                 AUDIO_STATUS_PLAYING                    = 2;
    public static final int                 AUDIO_STATUS_PAUSE                      = 3;

    /**
     * Pitch ratio step per unit of mCurrentPitch on the AudioTrack path; for example a pitch of 2
     * gives 1.0 + 2 * 0.05 = 1.10.
     */
    private final float                     MOVE_PITCH_VALUE                        = 0.05f;

    /**
     * Codes posted from the worker threads to mHandler so that listeners run on the handler's
     * thread instead.
     */
    private final int                       MSG_AUDIO_PREPARE                       = 100;
    private final int                       MSG_AUDIO_PLAY_COMPLETE                 = 101;
    private final int                       MSG_AUDIO_ERROR                         = 102;
    private final int                       MSG_AUDIO_SEEK_COMPLETE                 = 103;

    /**
     * Channel modes chosen by setVolume and handed, with each decoded buffer, to the SoundTouch
     * calls MixData, putBytes and DivideData.
     */
    private final int                       SOUND_MODE_STEREO                       = 0;
    private final int                       SOUND_MODE_MUTE                         = 1;
    private final int                       SOUND_MODE_MUTE_LEFT                    = 2;
    private final int                       SOUND_MODE_MUTE_RIGHT                   = 3;

    /**
     * Timeout in microseconds for dequeueInputBuffer and dequeueOutputBuffer, so each call in
     * playLoop waits at most about 1 ms.
     */
    private final long                      K_TIME_OUT_US                           = 1000;

    // Listener 정보
    private OnPreparedListener              mOnPreparedListener;                // 재생 준비 Listener
    private OnCompletionListener            mOnCompletionListener;              // 재생 완료 Listener
    private OnSeekCompleteListener          mOnSeekCompleteListener;            // 탐색 완료 Listener
    private OnErrorListener                 mOnErrorListener;                   // 재생 오류 Listener

    /**
     * Receives the decoded song PCM only while mIsNeedPcmData is true; it is called on the play
     * thread or on the SoundTouch thread, never on the handler's thread.
     */
    private OnSongDataListener              mOnSongDataListener;

    private String                          mMediaPath;                         // Song Path
    private Context                         mContext;                           // 컨텍스트

    private boolean                         mIsLoop;                            // Loop 여부
    /**
     * Polled by playLoop on each pass; while true the loop feeds and drains nothing.
     */
    private boolean                         mIsPause;                           // Pause 여부

    // Decoder 정보
    private int                             mStatus;                            // 현재 재생 상태
    private MediaExtractor                  mExtractor;                         // MediaExtractor 객체
    private MediaCodec                      mMediaCodec;                        // MediaCodec 객체
    private AudioTrack                      mAudioTrack;                        // AudioTrack 객체
    private MediaCodec.BufferInfo           mBufferInfo;                        // MediaCodec 버퍼
    /**
     * Counts playLoop passes in a row that produced no decoded bytes; reaching
     * mNoOutputCounterLimit (50) ends playback as an error.
     */
    private int                             mNoOutputCounter;                   // 출력 데이터 Count
    private int                             mNoOutputCounterLimit;              // 출력 데이터 Count Limit
    private int                             mInputBufIndex;
    /**
     * Set once the extractor has no more samples; after that playLoop queues no input, skips seeks
     * and only drains the decoder.
     */
    private boolean                         mSawInputEOS;
    /**
     * prepare sets this back to false, so SetNeedPcmData(true) must be called after prepare has
     * finished for the listener to get data.
     */
    private boolean                         mIsNeedPcmData;

    // SoundTouch 정보
    private SoundTouch                      mSoundTouch;                        // 피치 변환 객체

    /**
     * Set by stop to end playLoop and to suppress the completion callback; only prepare and reset
     * clear it.
     */
    private boolean                         mIsForceStop;                       // 강제 정지 플래그

    // 시간 정보
    private long                            mDuration;                          // 재생 시간
    /**
     * Seek request handed from seekTo to the play thread; mSeekTime is in milliseconds.
     */
    private boolean                         mIsSeek;                            // 탐색 요청 여부
    private int                             mSeekTime;                          // 탐색 시간

    // 샘플 레이트
    private int                             mSampleRate;                        // 오디오 파일의 Sample Rate 정보

    // 입출력 데이터 버퍼 정보
    private ByteBuffer[]                    mCodecInputByteBuffer;              // MediaCodec의 입력 버퍼
    /**
     * Indexed by the buffer indices that the dequeue calls return; playLoop refetches the output
     * array on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[]                    mCodecOutputByteBuffer;             // MediaCodec의 출력 버퍼


    // 현재 Speed 정보
    private float                           mCurrentSpeed;
    // 현재 Pitch 정보
    private int                             mCurrentPitch;

    /**
     * FIFO of decoded buffers: playLoop appends and ModifySoundTouchLoop reads and removes the
     * head, with both add and remove done under mPcmDataLock.
     */
    private ArrayList<PcmData>              mModifyPcmDataList;
    private final Object                    mPcmDataLock = new Object();

    private Thread                          mPrepareThread;  					// AudioPlayer 초기화 처리를 하는 쓰레드
    private Thread                          mPlayThread;                        // 음악 재생을 하는 쓰레드
    private Thread                          mModifySoundTouchThread;
    /**
     * Keeps ModifySoundTouchLoop running; stop and reset clear it to end that thread.
     */
    private boolean                         mModifySoundTouchThreadFlag;

    /**
     * Current channel mode, one of the SOUND_MODE_ values, read by playLoop for every decoded
     * buffer.
     */
    private int                             mSoundeMode;                        // Sound의 출력 상태입니다.

    /**
     * Only stores defaults; no extractor, decoder or track exists until prepare runs.
     */
    public AudioPlayer(Context context)
    {
        // 컨텍스트 Set
        mContext = context;

        // 기본 Property 설정
        mIsLoop = false;
        mIsPause = false;
        mSoundeMode = SOUND_MODE_STEREO;

        // 현재 Speed
        mCurrentSpeed = 1.0f;
        // 현재 Pitch
        mCurrentPitch = 0;

    }

    // 이벤트 처리 핸들러
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        // The no-argument Handler binds to the Looper of the thread that creates this AudioPlayer,
        // so these callbacks run there and that thread needs a Looper.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_AUDIO_PREPARE:
                    // 초기화 Listener 호출
                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared();
                    break;

                case MSG_AUDIO_PLAY_COMPLETE:
                    // 재생 완료 Listener 호출

                    if (!mIsForceStop)
                    {
                        if (mOnCompletionListener != null)
                            mOnCompletionListener.onCompletion();
                    }

                    reset();
                    break;

                case MSG_AUDIO_ERROR:
                    // obj holds the exception text set in prepare; playLoop's error message
                    // carries no obj.
                    String error = (String) msg.obj;
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                    if(mOnErrorListener != null)
                    {
                        // No error codes are distinguished: the listener gets 0 and 0.
                        mOnErrorListener.onError(0, 0);
                    }

                    // Error ends in a full reset, so setDataSource and prepare are needed before
                    // playing again.
                    reset();
                    break;

                case MSG_AUDIO_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null)
                        mOnSeekCompleteListener.onSeekComplete();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Description : 초기화 Listener 등록 함수
     * 파라메터 : OnPreparedListener listener : 초기화 Listener
     * 리턴 값 : 없음
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    /**
     * Description : 재생 완료 Listener 등록 함수
     * 파라메터 : OnCompletionListener listener : 재생 완료 Listener
     * 리턴 값 : 없음
     */
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /**
     * Description : 탐색 완료 Listener 등록 함수
     * 파라메터 : OnSeekCompleteListener listener : 탐색 완료 Listener
     * 리턴 값 : 없음
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Description : 오류 Listener 등록 함수
     * 파라메터 : OnErrorListener listener : 오류 Listener
     * 리턴 값 : 없음
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    // 재생 중인 곡의 PCM 데이터를 전달받는 Listener 등록 함수
    public void setOnSongDataListener(OnSongDataListener listener)
    {
        mOnSongDataListener = listener;
    }

    /**
     * Description : 미디어 재생 주소 등록 함수
     * 파라메터 : String path : 미디어 재생 주소
     * 리턴 값 : 없음
     */
    public void setDataSource(String path)
    {
        // Read by prepare and cleared by reset, so it must be set again before each new prepare
        // after a reset.
        mMediaPath = path;
    }

    public void SetNeedPcmData(boolean isNeedPcmData)
    {
        mIsNeedPcmData = isNeedPcmData;
    }

    /**
     * Description : 재생 준비 함수
     * 파라메터 : 없음
     * 리턴 값 : 없음
     */
    public void prepare()
    {
        // Runs on the calling thread and blocks on file access; on the failure paths below the
        // status stays PREPARE until the error message's reset sets STOPPED.
        mStatus = AUDIO_STATUS_PREPARE;

        /************************************************************************************************
         * 초기화 시작 시 초기화 해야할 변수는 아래와 같습니다.
         ***********************************************************************************************/
        mIsForceStop = false;
        mCurrentSpeed = 1.0f;
        mCurrentPitch = 0;
        mSoundeMode = SOUND_MODE_STEREO;

        /************************************************************************************************
         * 여기서 부터 MediaExtractor로 부터 재생 준비 작업을 시작합니다.
         ***********************************************************************************************/
        // MediaExtractor 객체 생성
        mExtractor = new MediaExtractor();

        try
        {
            // A failed open posts MSG_AUDIO_ERROR; appending "" turns a null exception message
            // into the text "null".
            mExtractor.setDataSource(mMediaPath);
        }
        catch (Exception e)
        {
            if (mHandler != null)
            {
                Message msg = Message.obtain();
                msg.what = MSG_AUDIO_ERROR;
                msg.obj = e.getMessage() + "";
                mHandler.sendMessage(msg);
            }
            return;
        }

        // 파일 내부의 트랙 갯수 확인
        int numTracks = mExtractor.getTrackCount();
        // Stays 0 if no track has an audio MIME type; in that case format and mime keep the last
        // examined track's values.
        int track = 0;

        // 미디어 포맷 선언
        MediaFormat format = null;
        // MimeType 선언
        String mime = null;

        // 오디오 트랙을 탐색합니다.
        for (int i = 0; i < numTracks; i++)
        {
            // MediaFormat 객체 생성
            format = mExtractor.getTrackFormat(i);

            // MIME 타입 확인
            mime = format.getString(MediaFormat.KEY_MIME);

            // 만약 오디오 트랙이면
            if (mime.startsWith(MIMETYPE_AUDIO))
            {
                // The first matching track wins, and the break leaves format and mime describing
                // this track for the steps below.
                track = i;
                break;
            }
        }

        // KEY_DURATION is in microseconds; dividing by 1000 gives ms, for example 215,000,000
        // becomes 215,000.
        mDuration = format.getLong(MediaFormat.KEY_DURATION);
        // ms 단위로 변경해줍니다.
        mDuration = mDuration / 1000;

        // MediaCodec 객체 생성
        try
        {
            // The decoder is chosen from the selected track's MIME type; failure posts an error
            // and leaves the extractor open until reset.
            mMediaCodec = MediaCodec.createDecoderByType(mime);
        }
        catch(Exception e)
        {
            if(mHandler != null)
            {
                Message msg = Message.obtain();
                msg.what = MSG_AUDIO_ERROR;
                msg.obj = e.getMessage() + "";
                mHandler.sendMessage(msg);
            }
            return;
        }

        /************************************************************************************************
         * 여기부터는 디코더 생성 작업을 합니다.
         ***********************************************************************************************/
        // 이때 mMediaCodec에 format을 넘겨주면 파일에 대한 자세한 정보들을 알 수 있습니다.
        mMediaCodec.configure(format, null, null, 0);
        // start must follow configure, and the buffer arrays are fetched only after start.
        mMediaCodec.start();

        // 입력/출력 버퍼 생성
        mCodecInputByteBuffer = mMediaCodec.getInputBuffers();
        mCodecOutputByteBuffer = mMediaCodec.getOutputBuffers();

        // 파일에 대한 모든 정보는 format에 담겨져 있으므로 Sample Rate도 format에서 가져옵니다.
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        if(KaraokeDefine.IsDebugMode())
        {
            Log.i("KDEV", "mp3 sample rate : " + mSampleRate);
        }

        // A mono file maps to mono output; any other count, for example 6 channels, maps to stereo
        // output.
        int channels = format.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
        int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The output is 16-bit, mono for a mono file and stereo otherwise. Four times the
        // minimum gives headroom, for example a minimum of 3,528 bytes becomes 14,112.
        int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 4;

        // SoundTouch is built for the decoded stream's channel count and sample rate, with the
        // speed and pitch just reset to 1.0 and 0.
        mSoundTouch = new SoundTouch(mContext, 0, channels, mSampleRate, channels, mCurrentSpeed, mCurrentPitch);

        // In stream mode the track is started before any data arrives, so every buffer playLoop
        // writes plays as it comes in.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        mAudioTrack.play();
        // The track must be selected before readSampleData, which reads only from selected tracks.
        mExtractor.selectTrack(track);

        // One BufferInfo is reused by every dequeueOutputBuffer call in playLoop.
        mBufferInfo = new MediaCodec.BufferInfo();
        // 출력 데이터 Count 초기화
        mNoOutputCounter = 0;
        // 출력 데이터 Count 제한 값 설정(이상치)
        mNoOutputCounterLimit = 50;

        mIsNeedPcmData = false;

        // MSG_AUDIO_PREPARE is posted only when every step above has succeeded.
        if (mHandler != null)
        {
            // 초기화가 완료되었을 때 Handler로 메시지를 보내줍니다.
            mHandler.sendEmptyMessage(MSG_AUDIO_PREPARE);
        }
    }

    /**
     * Runs prepare on a new top-priority thread; an earlier prepare thread is interrupted and its
     * reference dropped before the new one starts.
     */
    public void prepareAsync()
    {
        if (mPrepareThread != null)
        {
            mPrepareThread.interrupt();
            mPrepareThread = null;
        }

        mPrepareThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                prepare();
                // Clearing the field lets reset and the next prepareAsync see that no prepare is
                // running.
                mPrepareThread = null;
            }
        });

        mPrepareThread.setPriority(Thread.MAX_PRIORITY);
        mPrepareThread.start();
    }

    /**
     * While paused this only clears the flag, so playLoop resumes on its next pass; otherwise it
     * starts a new play thread, which needs prepare to have finished.
     */
    public void start()
    {
        if (mIsPause)
        {
            // 일시 정지 상태였으면 재생을 재개한다.
            {
                mIsPause = false;
            }
        } else
        {
            if (mPlayThread != null)
            {
                mPlayThread.interrupt();
                mPlayThread = null;
            }

            mPlayThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    playLoop();
                }
            });

            mPlayThread.setPriority(Thread.MAX_PRIORITY);
            mPlayThread.start();

            // On this path pitch goes to the AudioTrack in SetPitch, so listener copies get their
            // SoundTouch pitch shift on a separate thread fed through mModifyPcmDataList.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY)
            {
                if (mModifySoundTouchThread != null)
                {
                    mModifySoundTouchThread.interrupt();
                    mModifySoundTouchThread = null;
                }
                // A new list on each fresh start drops any buffers queued by an earlier run.
                mModifyPcmDataList = new ArrayList<PcmData>();

                mModifySoundTouchThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The flag is raised inside the new thread just before its loop.
                        mModifySoundTouchThreadFlag = true;
                        ModifySoundTouchLoop();
                    }
                });
                mModifySoundTouchThread.start();
            }
        }
    }

    /**
     * Only sets the flag: the AudioTrack is not paused, so audio already written keeps playing,
     * and status becomes PAUSE on the play thread's next pass.
     */
    public void pause()
    {
        mIsPause = true;
    }

    /**
     * Does not wait: playLoop exits at its next check and releases its resources, but no handler
     * message is posted unless the no-output limit was reached, so mIsForceStop stays true until
     * prepare or reset.
     */
    public void stop()
    {
        mIsForceStop = true;
        mModifySoundTouchThreadFlag = false;
    }

    /**
     * Position is in ms and is applied by the play thread before its next input; while paused it
     * waits until resume, and after input end-of-stream it is not applied.
     */
    public void seekTo(int position)
    {
        mIsSeek = true;
        mSeekTime = position;
    }

    // 재생 시간 getter
    public long getDuration()
    {
        return mDuration;
    }

    // 샘플 레이트 getter
    public int getSampleRate()
    {
        return mSampleRate;
    }

    // 현재 재생 위치 getter
    public int getCurrentPosition()
    {
        int currentTime = 0;

        // 만약 MediaExtractor가 생성되어 있다면, 재생 위치를 계산합니다.
        if (mExtractor != null)
        {
            try
            {
                // getSampleTime gives the extractor's read position in microseconds, so this is
                // the next sample fed to the decoder, ahead of what is audible by the decoder and
                // track buffering.
                currentTime = (int) (mExtractor.getSampleTime() / 1000);
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }

        // Returns 0 when no extractor exists or when it throws IllegalStateException.
        return currentTime;
    }

    /**
     * Full teardown back to STOPPED: releases the codec as well, stops all three threads, clears
     * the data path and empties the PCM queue.
     */
    public void reset()
    {
        // 리소스들을 해제합니다.
        releaseResources(true);

        mStatus = AUDIO_STATUS_STOPPED;

        mIsLoop = false;
        mIsPause = false;
        mMediaPath = null;

        mInputBufIndex = 0;
        mSawInputEOS = false;

        /************************************************************************************************
         * 여기부터는 Decoder 정보를 초기화 합니다.
         ***********************************************************************************************/
        mIsForceStop = false;
        mIsPause = false;
        mIsLoop = false;
        mIsSeek = false;
        mSeekTime = 0;
        mDuration = 0;

        /************************************************************************************************
         * 여기부터는 데이터 버퍼 정보를 초기화 합니다.
         ***********************************************************************************************/
        mCodecInputByteBuffer = null;
        mCodecOutputByteBuffer = null;
        mBufferInfo = null;

        // 출력 데이터 Count 초기화
        mNoOutputCounter = 0;
        // 출력 데이터 Count 제한 값 설정(이상치)
        mNoOutputCounterLimit = 50;

        /************************************************************************************************
         * 쓰레드 처리 확인하여 예외 처리를 합니다.
         ***********************************************************************************************/
        if (mPrepareThread != null)
        {
            // interrupt only sets the thread's interrupt flag; the play thread is ended through
            // mIsForceStop and the SoundTouch thread through its own flag.
            mPrepareThread.interrupt();
            mPrepareThread = null;
        }

        if (mPlayThread != null)
        {
            mPlayThread.interrupt();
            mPlayThread = null;
        }

        if(mModifySoundTouchThread != null)
        {
            mModifySoundTouchThreadFlag = false;
            mModifySoundTouchThread.interrupt();
            mModifySoundTouchThread = null;
        }

        /************************************************************************************************
         * 여기부터는 SoundTouch 정보를 초기화 합니다.
         ***********************************************************************************************/
        if (mSoundTouch != null)
        {
            // The buffer is cleared before finish, and the field is nulled so later calls in the
            // threads skip SoundTouch.
            mSoundTouch.clearBuffer();
            mSoundTouch.finish();
            mSoundTouch = null;
        }

        // Cleared under the lock so it does not race the SoundTouch thread's get and remove.
        synchronized (mPcmDataLock)
        {
            if(mModifyPcmDataList != null)
            {
                mModifyPcmDataList.clear();
                mModifyPcmDataList = null;
            }
        }

    }

    /**
     * Stops and frees native objects but leaves listeners, status and the thread references as
     * they are.
     */
    public void release()
    {
        /************************************************************************************************
         * 강제로 중지 후 리소스를 해제합니다.
         ***********************************************************************************************/
        stop();
        // While a play loop is running the codec is left to it; the loop releases it with
        // releaseResources(true) when it sees the stop flag. Otherwise it is released here.
        releaseResources(mPlayThread == null || !mPlayThread.isAlive());
    }

    /**
     * The extractor and track are always released; the codec only when release is true, and each
     * call has its own try so that one failure does not skip the rest.
     */
    private void releaseResources(Boolean release)
    {
        if (mExtractor != null)
        {
            mExtractor.release();
            mExtractor = null;
        }

        if (mMediaCodec != null && release)
        {
            try
            {
                // The codec is stopped before release; fields are nulled afterwards so a repeated
                // call does nothing.
                mMediaCodec.stop();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                mMediaCodec.release();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            mMediaCodec = null;
        }

        if (mAudioTrack != null)
        {
            try
            {
                // flush discards audio written but not yet played before the track is released.
                mAudioTrack.flush();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                mAudioTrack.release();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            mAudioTrack = null;
        }
    }

    /**
     * With FEATURE_USE_CHORUS_SWITCH, a side at zero or below switches the channel mode and plays
     * the other side's volume on both; for example (0, 0.8) gives MUTE_LEFT and track volume (0.8,
     * 0.8). Before prepare only the mode is kept, since there is no track to take the volumes.
     */
    public void setVolume(float leftVol, float rightVol)
    {
        Log.e(TAG, "leftVol : " + leftVol + " rightVol : " + rightVol);

        if(KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH)
        {
            if (leftVol <= 0f && rightVol <= 0f)
            {
                // 둘 다 0이면 음소거
                mSoundeMode = SOUND_MODE_MUTE;
                if (mAudioTrack != null)
                {
                    mAudioTrack.setStereoVolume(0f, 0f);
                }
                Log.i(TAG, "setVolume(), SOUND_MODE_MUTE");
            }
            else if (leftVol <= 0f)
            {
                // left 볼륨만 0이면 right로 양쪽 다 재생
                mSoundeMode = SOUND_MODE_MUTE_LEFT;
                Log.i(TAG, "setVolume(), SOUND_MODE_MUTE_LEFT");
                if (mAudioTrack != null)
                {
                    mAudioTrack.setStereoVolume(rightVol, rightVol);
                }
            }
            else if (rightVol <= 0f)
            {
                // right 볼륨만 0이면 left로 양쪽 다 재생
                mSoundeMode = SOUND_MODE_MUTE_RIGHT;
                Log.i(TAG, "setVolume(), SOUND_MODE_MUTE_RIGHT");
                if (mAudioTrack != null)
                {
                    mAudioTrack.setStereoVolume(leftVol, leftVol);
                }
            }
            else
            {
                // 사용자가 설정한 값으로 적용합니다.
                mSoundeMode = SOUND_MODE_STEREO;
                Log.i(TAG, "setVolume(), SOUND_MODE_STEREO");
                if (mAudioTrack != null)
                {
                    mAudioTrack.setStereoVolume(leftVol, rightVol);
                }
            }
        }
        else
        {
            // Without the chorus switch the volumes go straight to the track and the channel mode
            // stays unchanged.
            if (mAudioTrack != null)
            {
                mAudioTrack.setStereoVolume(leftVol, rightVol);
            }
        }
    }

    /**
     * 현재 상태를 반환한다.
     */
    public int GetStatus()
    {
        return mStatus;
    }

    public boolean isPlaying()
    {
        // True only after playLoop has written a non-empty buffer, and false again while paused or
        // stopped.
        return (mStatus == AUDIO_STATUS_PLAYING);
    }

    public void setLooping(boolean loop)
    {
        mIsLoop = loop;
    }

    public boolean isLooping()
    {
        return mIsLoop;
    }

    /**
     * Runs on the play thread; each pass checks pause, applies a pending seek, feeds at most one
     * input buffer and drains at most one output buffer.
     */
    private void playLoop()
    {
        // Per-run state is reset here; sawOutputEOS is local because only this loop uses it.
        mInputBufIndex = 0;
        mIsPause = false;
        mIsSeek = false;
        mSawInputEOS = false;
        boolean sawOutputEOS = false;

        // The loop runs until the decoder has output its end-of-stream, 50 passes in a row give no
        // decoded bytes, or stop() is called.
        while (!sawOutputEOS && mNoOutputCounter < mNoOutputCounterLimit && !mIsForceStop)
        {
            if(!mSawInputEOS)
            {
                if (mIsPause)
                {
                    // while문에서 벗어나지 않도록 해줍니다.
                    if (mStatus != AUDIO_STATUS_PAUSE)
                        mStatus = AUDIO_STATUS_PAUSE;
                    // Skips both input and output and repeats at once without waiting; the
                    // no-output counter is not incremented, so a long pause does not trip the
                    // limit.
                    continue;
                }

                // Incremented on every pass and set back to 0 whenever a decoded buffer has data,
                // so 50 empty passes in a row end the loop.
                mNoOutputCounter++;

                // 탐색 작업이 처리되어 있을 경우
                if (mIsSeek)
                {
                    synchronized (mExtractor)
                    {
                        // mSeekTime is in ms, and the 1000L makes the product a long, so 3,000,000
                        // ms gives 3,000,000,000 µs without int overflow; the codec flush discards
                        // data decoded for the old position.
                        mExtractor.seekTo(mSeekTime * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        mMediaCodec.flush();
                        mIsSeek = false;

                        if (mHandler != null)
                        {
                            // Reported straight after the flush, before any audio from the new
                            // position has been decoded.
                            mHandler.sendEmptyMessage(MSG_AUDIO_SEEK_COMPLETE);
                        }
                    }
                }

                // MediaCodec에 데이터를 채워줍니다.
                try
                {
                    // 대기중인 입력 버퍼가 생성될 때 까지 기다립니다.
                    mInputBufIndex = mMediaCodec.dequeueInputBuffer(K_TIME_OUT_US);

                    // A negative index means no input buffer was free within the timeout, so
                    // nothing is queued on this pass.
                    if (mInputBufIndex >= 0)
                    {
                        // 데이터를 가져옵니다.
                        ByteBuffer buffer = mCodecInputByteBuffer[mInputBufIndex];
                        // 데이터 크기를 가져옵니다.
                        int sampleSize = mExtractor.readSampleData(buffer, 0);

                        long presentationTimeUs = 0;

                        // A negative size marks the end of the file; an empty buffer is queued
                        // with the end-of-stream flag so the decoder outputs what it still holds.
                        if (sampleSize < 0)
                        {
                            mSawInputEOS = true;
                            sampleSize = 0;
                        } else
                        {
                            presentationTimeUs = mExtractor.getSampleTime();
                        }

                        mMediaCodec.queueInputBuffer(mInputBufIndex,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                mSawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // 다음 데이터로 넘어갑니다.
                        if (!mSawInputEOS)
                        {
                            // The extractor advances only after a real sample was queued.
                            mExtractor.advance();
                        }
                    }
                } catch (final Exception e)
                {
                    // 입력 처리 오류는 무시하고 출력 처리를 계속합니다.
                }
            }
            else
                mNoOutputCounter++;

            // reset on another thread can null the codec; the loop then returns at once, without
            // releasing resources or posting a message.
            if (mMediaCodec == null)
            {
                return;
            }

            // 대기중인 출력 버퍼를 가져옵니다.
            int outputBufIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, K_TIME_OUT_US);

            // A non-negative value is a buffer index; negative values are info codes handled
            // below, and INFO_TRY_AGAIN_LATER simply moves to the next pass.
            if (outputBufIndex >= 0)
            {
                if (mBufferInfo.size > 0)
                    mNoOutputCounter = 0;
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    sawOutputEOS = true;

                int outputBufSize = mBufferInfo.size;

                // The decoded bytes are copied into a new array of exactly BufferInfo.size, and
                // clear() resets the codec buffer for reuse.
                byte[] buffer = new byte[outputBufSize];
                mCodecOutputByteBuffer[outputBufIndex].get(buffer);
                mCodecOutputByteBuffer[outputBufIndex].clear();

                // An empty output buffer skips processing but is still released below.
                if (outputBufSize > 0)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY)
                    {
                        // Only channel remapping happens here, because on this path pitch is
                        // applied by the AudioTrack's playback params.
                        if(mSoundeMode == SOUND_MODE_MUTE_LEFT || mSoundeMode == SOUND_MODE_MUTE_RIGHT)
                        {
                            byte[] newBuffer = mSoundTouch.MixData(mSoundeMode, buffer);
                            buffer = newBuffer;
                        }

                        // 마지막 점검
                        if(outputBufSize > 0 && buffer.length >= outputBufSize)
                        {
                            // 사운드 출력
                            mAudioTrack.write(buffer, 0, outputBufSize);
                        }

                        // The list is recreated if reset cleared it while this loop was running.
                        if(mModifyPcmDataList == null)
                        {
                            mModifyPcmDataList = new ArrayList<PcmData>();
                        }
                        // 피치 변환 쓰레드에서 처리할 PCM 데이터를 저장합니다.
                        if (mOnSongDataListener != null && mIsNeedPcmData)
                        {
                            synchronized (mPcmDataLock)
                            {
                                // Each entry stores the mode and pitch current when it was
                                // decoded, so the SoundTouch thread applies the values that
                                // matched that buffer.
                                mModifyPcmDataList.add(new PcmData(mSoundeMode, mCurrentPitch, buffer));
                            }
                        }
                    }
                    else
                    {
                        // 현재 피치값이 0이 아닌 경우에는 곡만 피치값이 적용되야 한다. 만약 채널 모드가 Mute 모드 인 경우에는 채널 모드만 적용시키고 재생한다.
                        if (mCurrentPitch != 0)
                        {
                            // With a nonzero pitch the channel mode goes to putBytes rather than
                            // MixData.
                            if (mSoundTouch != null)
                            {
                                mSoundTouch.putBytes(mSoundeMode, buffer);
                                // outputBufSize becomes the byte count SoundTouch returns into
                                // buffer; when it is 0 the write below is skipped.
                                outputBufSize = mSoundTouch.getBytes(buffer);
                            }
                        } else
                        {
                            if (mSoundeMode == SOUND_MODE_MUTE_LEFT || mSoundeMode == SOUND_MODE_MUTE_RIGHT)
                            {
                                byte[] newBuffer = mSoundTouch.MixData(mSoundeMode, buffer);
                                buffer = newBuffer;
                            }
                        }

                        // 마지막 점검
                        if (outputBufSize > 0 && buffer.length >= outputBufSize)
                        {
                            // 사운드 출력
                            mAudioTrack.write(buffer, 0, outputBufSize);
                        }

                        if (mOnSongDataListener != null && mIsNeedPcmData)
                        {
                            byte[] divideData = new byte[buffer.length / 2];
                            // The array just allocated is replaced by DivideData's result, and the
                            // listener gets that result's length.
                            divideData = mSoundTouch.DivideData(mSoundeMode, buffer);
                            mOnSongDataListener.onSongData(divideData, divideData.length);
                        }
                    }

                    // Set after every non-empty buffer, which also turns PAUSE back into PLAYING
                    // after a resume.
                    mStatus = AUDIO_STATUS_PLAYING;
                }

                try
                {
                    // false means the buffer is not rendered to a surface; if release fails the
                    // loop moves to its next pass.
                    mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                // The array is refetched so later indices do not refer to stale buffers.
                mCodecOutputByteBuffer = mMediaCodec.getOutputBuffers();
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // Only logged; the AudioTrack keeps the rate and channel layout set in prepare.
                Log.d(TAG, "output format has changed to " + mMediaCodec.getOutputFormat());
            }
        }

        // Every exit through the loop condition releases the extractor, codec and track here.
        releaseResources(true);

        mStatus = AUDIO_STATUS_STOPPED;
        mDuration = 0;
        mIsPause = false;

        if (mHandler != null)
        {
            // The no-output limit is checked first, so it reports an error even when stop was also
            // requested; this message carries no text.
            if (mNoOutputCounter >= mNoOutputCounterLimit)
            {
                Log.d("AudioPlayer", "Error, noOutputCounter : " + mNoOutputCounter + ", noOutputCounterLimit : " + mNoOutputCounterLimit);
                mHandler.sendEmptyMessage(MSG_AUDIO_ERROR);
            } else if (!mIsForceStop)
            {
                // Normal completion is posted only when stop was not called; the handler then
                // calls the listener and resets.
                mHandler.sendEmptyMessage(MSG_AUDIO_PLAY_COMPLETE);
            }
        }
    }

    /**
     * Polls the queue head without sleeping, works on a clone taken under the lock, shifts its
     * pitch and delivers it by record channel type, then removes the head; entries are handled in
     * FIFO order.
     */
    private void ModifySoundTouchLoop()
    {
        while(mModifySoundTouchThreadFlag)
        {
            if (mOnSongDataListener != null && mIsNeedPcmData && mModifyPcmDataList != null && mModifyPcmDataList.size() > 0)
            {
                try
                {
                    int soundMode = SOUND_MODE_STEREO;
                    int pitchValue = 0;
                    byte[] buffer = null;

                    PcmData pcmData = null;
                    synchronized (mPcmDataLock)
                    {
                        if (mModifyPcmDataList.get(0) != null)
                        {
                            pcmData = mModifyPcmDataList.get(0).Clone();
                        }
                    }

                    if(pcmData != null)
                    {
                        soundMode = pcmData.GetMode();
                        pitchValue = pcmData.GetPitchValue();
                        buffer = pcmData.GetData();

                        // With no SoundTouch object the head entry is not removed, so the same
                        // entry is tried again on the next pass.
                        if(mSoundTouch != null)
                        {
                            if(pitchValue != 0)
                            {
                                mSoundTouch.setPitchSemi(pitchValue);
                                mSoundTouch.putBytes(soundMode, buffer);
                                // The shifted bytes are written back into the cloned array; the
                                // returned count is ignored, so the delivered length equals the
                                // decoded length.
                                mSoundTouch.getBytes(buffer);
                            }

                            // Mono recording gets DivideData's result and stereo gets the whole
                            // buffer; for any other type nothing is delivered but the entry is
                            // still removed.
                            if(KaraokeDefine.GetRecordChannelType() == KaraokeDefine.RECORD_CHANNEL_TYPE_MONO)
                            {
                                byte[] divideData = new byte[buffer.length / 2];
                                divideData = mSoundTouch.DivideData(soundMode, buffer);
                                mOnSongDataListener.onSongData(divideData, divideData.length);
                            }
                            else if(KaraokeDefine.GetRecordChannelType() == KaraokeDefine.RECORD_CHANNEL_TYPE_STEREO)
                            {
                                mOnSongDataListener.onSongData(buffer, buffer.length);
                            }


                            synchronized (mPcmDataLock)
                            {
                                mModifyPcmDataList.remove(0);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // An exception before the remove leaves the entry at the head, so it is
                    // retried on the next pass.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On the AudioTrack path the ratio is 1 + n * 0.05, for example -3 gives 0.85, and nothing is
     * applied before a track exists; otherwise n goes to SoundTouch as semitones. prepare resets
     * the value to 0.
     */
    public void SetPitch(int newPitch)
    {
        mCurrentPitch = newPitch;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY)
        {
            PlaybackParams playbackParams = (mAudioTrack != null) ? mAudioTrack.getPlaybackParams() : null;
            if(playbackParams != null)
            {
                playbackParams.setPitch(1.0f + (mCurrentPitch * MOVE_PITCH_VALUE));
                mAudioTrack.setPlaybackParams(playbackParams);
            }
        }
        else
        {
            if(mSoundTouch != null) mSoundTouch.setPitchSemi(mCurrentPitch);
        }
    }

    /**
     * prepare resets this to 1.0 and passes it when building SoundTouch, so a speed set before
     * prepare is overwritten.
     */
    public void SetSpeed(float newSpeed)
    {
        mCurrentSpeed = newSpeed;
    }

    public interface OnCurrentTimeListener
    {
    }

    public interface OnSongDataListener
    {
        void onSongData(byte[] buffer, int bufferSize);
    }

    /**
     * The only call in this class passes 0 and 0.
     */
    public interface OnErrorListener
    {
        void onError(int errorCode, int errorExtra);
    }

    public interface OnSeekCompleteListener
    {
        void onSeekComplete();
    }

    public interface OnCompletionListener
    {
        void onCompletion();
    }

    public interface OnPreparedListener
    {
        void onPrepared();
    }
}
