package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.SoundUtils;
import net.nordalor.karaoke.util.Utils;
import net.nordalor.karaoke.util.androidaudioconverter.AndroidAudioConverter;
import net.nordalor.karaoke.util.androidaudioconverter.callback.IConvertCallback;
import net.nordalor.karaoke.util.androidaudioconverter.model.AudioFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SongPlayWithRecordCameraActivity extends Activity implements
        CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener,
        HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener,
        PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
        SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
        View.OnClickListener, View.OnTouchListener {
    private final String TAG = "SongPlayWActivity";
    private final boolean AVAILABLE_RECORD = true;

    /**
     * Message codes for mHandler, each handled by one case in handleMessage. Senders usually call
     * removeMessages for the same code before posting, so only one timer of each kind is pending
     * at a time.
     */
    private final int MSG_DISMISS_SONG_INFO = 100;
    private final int MSG_DISMISS_CONTROL_LAYOUT = 200;
    private final int MSG_DISMISS_MIDI_CONTROL = 300;
    private final int MSG_DISMISS_KEY_CONTROL = 400;
    private final int MSG_ECHO_VOICE_INIT = 600;
    private final int MSG_ECHO_VOICE_ON = 601;
    private final int MSG_SHOW_DIALOG_DISCONNECT_HEADSET_PLUG = 700;
    private final int MSG_STOP_RECORD_CAMERA = 800;
    private final int MSG_TOAST_MESSAGE = 1000;
    private final int MSG_TOAST_MESSAGE_LOOP = 1001;
    /**
     * Reference timings for fades, auto-hide delays, the encoding toast repeat and the haptic
     * tick. The call sites below pass the same numbers (300, 2000, 3000, 30 * 1000, 50) as
     * literals.
     */
    private final int FADE_IN_ANIMATION_DURATION = 300;
    private final int FADE_OUT_ANIMATION_DURATION = 300;
    private final int DELAY_TIME_FOR_DISMISS_MIDI_CONTROL = 2000; // 2초 후에 팝업 사라지기...
    private final int DELAY_TIME_DISMISS_CONTROL_LAYOUT = 3000; // 3초 후에 팝업 사라지기...
    private final int DELAY_TIME_ENCODING_TIME_TOAST_LOOP = 30000; // 30초에 한번씩 인코딩 시간 Toast Loop
    private final int DELAY_TIME_VOICE_VOLUME_SET = 2000; // 2초점 보컬소리 볼륨 조절
    private final int HAPTIC_TIME = 50; // 0.05초 진동...

    /**
     * The on-screen preview and the recorded video both use 1280 by 720. onCreate sets this for
     * every song type, whatever preview layout it chooses.
     */
    private final int RECORD_CAMERA_WIDTH = 1280; // 촬영용 카메라 너비...
    private final int RECORD_CAMERA_HEIGHT = 720; // 촬영용 카메라 높이...

    /**
     * Position in mBackgroundFileList of the clip that plays after a video error. It wraps to 0 at
     * the end of the list and is reset to 0 whenever the list is cleared or rebuilt.
     */
    private int mVideoFileIndex = 0; // 비디오 인덱스...

    /**
     * Duration reported by SongPlayer once the song is prepared, captured in the OnPrepared
     * callback inside StartSong.
     */
    private long mSavedDuration;

    // 리모콘 및 동작 컨트롤 Layout
    private RelativeLayout mControlMainLayout; // 컨트롤 화면
    private Button mControlBackButton; // 곡 선택으로 돌아가기
    private Button mControlSkipInterludeButton; // 간주 건너뛰기
    private Button mControlPlayPauseButton; // 곡 재생/일시정지
    private Button mControlFavoriteButton; // 즐겨찾기 추가
    private Button mControlSwitchVocalButton; // 보컬 좌/우측
    private TextView mControlTitleTextView; // 노래 제목
    private TextView mControlSingerTextView; // 가수

    /**
     * Headset watcher created in onCreate. Its IsConnectedHeadSet answer decides whether the echo
     * engine runs in headset mode, whether recording may start, and whether the limit request that
     * begins playback is sent at all.
     */
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
    /**
     * Set when a headset is connected at prepare time or while a song is active.
     * CheckScoreAndNextPlay shows a score only when this is true, then clears it for the next
     * song.
     */
    private boolean mIsConnectedHeadSetToPlaySong;

    private RelativeLayout mMelodyLayout;
    private TextView mMelodyTitleTextView;
    private RelativeLayout mMelodyDecreaseLayout;
    private RelativeLayout mMelodyIncreaseLayout;
    /**
     * Melody preset labels from resources, indexed by SongPlayer.GetMidiVolumePrestIndex when a
     * melody button is pressed.
     */
    private String[] mMidiControlTextList;

    private RelativeLayout mKeyControlLayout;
    private TextView mKeyControlTitleTextView;
    private RelativeLayout mKeyControlDecreaseLayout;
    private RelativeLayout mKeyControlIncreaseLayout;

    private RelativeLayout mCurrentKeyValueLayout;
    private TextView mCurrentKeyPlusTextView;
    private TextView mCurrentKeyMinusTextView;
    /**
     * Pitch indicator circles in resource order. ControlSongKey fills every circle whose index is
     * at or below the pitch plus the maximum pitch value.
     */
    private ImageView[] mCurrentKeyCircleImageViewList;


    private Vibrator mVibrator;

    private SongInfoLayout mSongInfoLayout; // 선택 곡에 대한 정보 화면
    private RelativeLayout mProgressLayout; // Song Play Progress Bar
    private ProgressCircleView mProgressCircleView;

    private RelativeLayout mPlayListLayout;
    private Button mPlayListBackButton;
    private ListView mPlayListView;

    private LyricsView mLyricsView; // Lyrics View - Maxing Game
    private ScoreLayout mScoreLayout; // Maxing Score - Maxing Game

    /**
     * Each in-flight Retrofit call is kept in a field so onDestroy can cancel it. The callbacks
     * handle a result only while the field is still non-null, then null it, so a call cancelled in
     * onDestroy is never acted on.
     */
    private Call<JsonObject> mRetrofitStatisticsPlay;

    /**
     * Shared by RequestGetBanSongInfo and RequestGetConnection; starting either one replaces the
     * reference to the other.
     */
    private Call<JsonObject> mRetrofitGetConnection;

    private Call<JsonObject> mRetrofitChangeConnectionAdd;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;

    private Call<JsonObject> mRetrofitLimitAppUse;

    /**
     * Download started with afterOperation 1, which plays the song when it completes.
     * DownloadSongFile stops and replaces it if a new play download starts while this one is
     * running.
     */
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;

    /**
     * Set by ResponseLimitAppUse. While true, OnPrepared in StartSong keeps the 60000 ms play
     * limit whatever the login state would allow.
     */
    private boolean mLimitAppUse;

    // 즐겨찾기 추가...
    private KaraokeSongDBHelper mKaraokeSongDBHelper;
    /**
     * Download started with afterOperation 2, which adds the song to favorites when it completes.
     * Only one may run at a time; a second request gets a failure toast.
     */
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;

    // 다음곡 미리받기...
    private DownloadSongManager mDownloadSongManager;

    // 녹음 파일 저장하기...
    private File mMidiPCMFile;
    /**
     * PCM capture of the accompaniment, held as a file and stream for the MP3 part and for the
     * MIDI part. StartRecordCamera opens a stream only when the player reports a positive sample
     * rate for that part. Mp3SongDataBuffer and MidiSongDataBuffer append to the streams, and
     * MixAudioTask consumes and deletes the files.
     */
    private FileOutputStream mMidiPCMFileOutputStream;
    private File mMp3PCMFile;
    private FileOutputStream mMp3PCMFileOutputStream;

    /**
     * Non-null from the start of mixing until MuxVideoAudio finishes. While set, back presses are
     * ignored and onPause skips the end-of-session path, so a second mix is not started.
     */
    private MixAudioTask mMixAudioTask;

    /**
     * Movie file of the song when it plays as a music video. IsPlayMusicVideo tests whether this
     * is non-null; CancelSong and failed downloads reset it to null.
     */
    private String mCurrentPlayMusicVideoPath;

    private CustomDialogLayout mCustomDialogLayout; // 사용자 확인을 위한 다이얼로그...

    private Toast mCommonToast; // 공통 토스트 메시지...

    private PlayListAdapter mPlayListAdapter;

    /**
     * Shuffled clips from the Movies folder, used as fallback video. The list is dropped in
     * onPause and when a music video starts, and CancelSong rebuilds it after a music video.
     */
    private ArrayList<String> mBackgroundFileList; // Background File List - 동영상을 배경으로 노래 부를 때...

    private VideoSurfaceView mVideoSurfaceView; // 뒷배경 화면 - Video(동영상)
    private CameraView mCameraView; // 뒷배경 화면 - Camera

    private SongPlayer mSongPlayer; // 음악 재생...

    // 다운받은 곡 번호...
    private int mSongDownloaderPreviousSongNumber;

    /**
     * Builds the screen and sizes and places the camera preview by the head song's type. It then
     * creates the SongPlayer and starts the headset watcher and echo scheduling. Playback itself
     * starts later, from OnOpenedCamera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 카메라 ID를 받음... 전면/후면...
        Intent intent = getIntent();
        // The camera to record with comes from the launching intent; without a camera_id extra,
        // camera 0 is used.
        int cameraID = 0;
        if (intent.hasExtra("camera_id"))
            cameraID = intent.getIntExtra("camera_id", 0);

        Log.i(TAG, "onCreate()");

        // A stored language other than default is applied before setContentView, so the inflated
        // layout already uses it.
        String localName = GlobalDefine.GetUseLanguage(this);
        if (localName.equals("default") == false)
            Utils.ChangeLanguage(this, localName);

        setContentView(R.layout.activity_song_play_with_record_camera);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);
        mDownloadSongManager = DownloadSongManager.getInstance(this);

        Utils.HideSoftKey(this);
        InitializeLayout();

        // The song type range chooses the preview layout. Types 200–299 and 300–399 get a
        // fixed-size preview pinned top-right with margins from dimensions, hidden lyrics, and a
        // clickable video surface that opens the controls. Types 100–199 and all other types get a
        // centered preview, with 0 by 0 passed to SetViewSize. For example, type 250 gets the
        // small corner preview and type 150 the centered one.
        SongInfo playSongInfo = GlobalDefine.GetPlaySongData(0).GetSongInfo();
        if (playSongInfo != null) {
            int songType;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
            songType = playSongInfo.GetSongTypeToInt();
            if (songType >= 100 && songType <= 199) {
                mCameraView.SetScalable(false);
                mCameraView.SetViewSize(0, 0);

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            else if(songType >=200 && songType <= 299){
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_margin_top);
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_margin_right);

                mCameraView.SetViewSize((int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_width),
                        (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_height));
                mCameraView.SetScalable(false);

                mLyricsView.setVisibility(View.GONE);

                mVideoSurfaceView.setOnClickListener(this);
            }else if(songType >= 300 && songType <= 399){
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_margin_top);
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_margin_right);

                mCameraView.SetViewSize((int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_width),
                        (int) getResources().getDimension(R.dimen.activity_song_play_with_record_camera_preview_height));
                mCameraView.SetScalable(false);

                mLyricsView.setVisibility(View.GONE);

                mVideoSurfaceView.setOnClickListener(this);
            }else{
                mCameraView.SetScalable(false);
                mCameraView.SetViewSize(0, 0);

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            // The changed layout params are written back only when a head song exists; otherwise
            // the preview keeps its XML layout.
            mCameraView.setLayoutParams(layoutParams);
        }

        mCameraView.SetPreviewSize(RECORD_CAMERA_WIDTH, RECORD_CAMERA_HEIGHT);
        mCameraView.SetRecordVideoSize(RECORD_CAMERA_WIDTH, RECORD_CAMERA_HEIGHT);
        mCameraView.SetCameraID(cameraID);

        mSongPlayer = new SongPlayer(this,
                getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
                getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));

        // The key circles are drawn with the pitch offset by this value. With 5, a pitch of -5
        // maps to circle 0 and a pitch of 0 to circle 5.
        mSongPlayer.SetMaxPitchValue(5);

        // The vocal speaker is enabled only when RECORD_AUDIO has not been denied.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED)
            mSongPlayer.IsUseVocalSpeaker(true);

        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);

        // Starts with a 60000 ms limit. OnPrepared in StartSong later sets -1 for no limit or
        // keeps 60000.
        mSongPlayer.SetPlayLimitTime(60000);

        // On a fresh instance the list is null, so the shuffled Movies list is always loaded here.
        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0)
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(this, "Movies", null);

        mMidiControlTextList = getResources().getStringArray(R.array.activity_song_play_midi_control);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mCurrentPlayMusicVideoPath = null;

        mSongDownloaderPreviousSongNumber = 0;

        // Returns the running watcher; its OnConnectHeadSet and OnDisconnectHeadSet callbacks come
        // back to this activity.
        mHeadSetConnectReceiverTask = HeadSetConnectReceiver.CheckHeadSetConnect(this, this);

        mLimitAppUse = false;

        mIsConnectedHeadSetToPlaySong = false;

        // The progress overlay blocks touches until a song is prepared or an error dialog replaces
        // it.
        ShowProgressLayout();

        // Schedules MSG_ECHO_VOICE_INIT, whose handler also tries to start camera recording.
        PlayEchoVoice();
    }

    /**
     * Keeps the screen on, hides the system keys and silences other music before the camera view
     * resumes.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        AudioManager audioManager;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If another app is playing music, pause and stop key events are sent as down/up pairs,
        // followed by the music service pause and stop command broadcasts, so that music does not
        // play over the karaoke audio.
        if (audioManager.isMusicActive() == true) {
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            this.sendBroadcast(intent);
            intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "stop");
            this.sendBroadcast(intent);
        }

        // Resumes the camera view that onPause paused.
        mCameraView.Resume();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart()");
        super.onRestart();
        // onPause turned the echo voice off, so coming back to the screen schedules it again.
        PlayEchoVoice();
    }

    /**
     * Pauses or cancels the song and drops the background list. It then either ends a recording
     * session or pauses the camera and the echo voice.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");

        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An active song is paused only if it is not already paused, because CheckPauseSong
        // toggles the state. With no active song, any half-started one is cancelled.
        if (IsPlayingSong() == true) {
            if (mSongPlayer.IsPausedSong() == false)
                CheckPauseSong();

            ChangePlayPauseButtonBackground();
        } else
            CancelSong();

        if (mBackgroundFileList != null) {
            mBackgroundFileList.clear();
            mBackgroundFileList = null;
        }

        mVideoFileIndex = 0;

        // A record file path on the echo engine means StartRecordCamera has run, so leaving the
        // screen ends the session instead of pausing it.
        String recordPath = null;
        if(EchoAudio.getInstance() != null){
            recordPath = EchoAudio.getInstance().getRecordFilePath();
        }

        // Ends the session: it drops the head of the playlist, releases the device connection when
        // playback was unlimited (-1), and stops media. It then hides the controls and posts
        // MSG_STOP_RECORD_CAMERA with arg1 0, which stops recording and starts mixing. This path
        // is skipped while a mix is already running.
        if(recordPath != null && mMixAudioTask == null){
            GlobalDefine.RemovePlayList(0);

            if (mSongPlayer.GetPlayLimitTime() == -1)
                RequestChangeConnectionDelete();

            mSongPlayer.StopMedia();

            mHandler.sendEmptyMessage(MSG_DISMISS_CONTROL_LAYOUT);
            mHandler.sendEmptyMessage(MSG_STOP_RECORD_CAMERA);
        }else{
            // No recording to finish: the camera is paused and echo playback turned off, but the
            // engine is kept.
            mCameraView.Pause();
            DestoryEchoVoice(false);
        }
    }

    /**
     * All delayed UI work runs through this main-thread handler: control auto-hide, melody and key
     * label resets, toasts, echo startup and the end of recording. The pending messages are the
     * timers, so code cancels them with removeMessages before posting again.
     */
    private Handler mHandler =
        new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                switch(message.what)
                {
                    // Posted by DrawNewLyricsLine, so the song info card disappears when the first
                    // lyric line is drawn.
                    case MSG_DISMISS_SONG_INFO :
                    {
                        mSongInfoLayout.setVisibility(View.GONE);
                    }
                    break;

                    case MSG_DISMISS_CONTROL_LAYOUT :
                    {
                        // Drops any other pending hide so an old timer cannot cut short a later
                        // tap-triggered hide.
                        mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                        if (mControlMainLayout != null)
                        {
                            if (mControlMainLayout.getVisibility() != View.GONE)
                            {
                                // Fades from full opacity to 0 over 300 ms and only then sets
                                // GONE. The end action rechecks the field because onDestroy may
                                // null it before the animation ends.
                                mControlMainLayout.setAlpha(1.0f);
                                mControlMainLayout.animate().alpha(0.0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mControlMainLayout != null)
                                            mControlMainLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        if (mPlayListLayout != null)
                        {
                            if (mPlayListLayout.getVisibility() != View.GONE)
                            {
                                mPlayListLayout.setAlpha(1.0f);
                                mPlayListLayout.animate().alpha(0.0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mPlayListLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                    break;
                    // Two seconds after a melody button press, the title returns to the default
                    // melody label in the normal color.
                    case MSG_DISMISS_MIDI_CONTROL:
                    {
                        mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
                        mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    }
                    break;
                    // Hides the pitch circles that ControlSongKey showed.
                    case MSG_DISMISS_KEY_CONTROL:
                    {
                        mCurrentKeyValueLayout.setVisibility(View.GONE);
                        mKeyControlTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    }
                    break;
                    case MSG_TOAST_MESSAGE :
                    {
                        ShowCommonToastMessage((String) message.obj);
                    }
                    break;
                    // Shows the toast and posts a copy of itself with the delay carried in arg1,
                    // so it repeats every arg1 ms. It stops when MuxVideoAudio removes the pending
                    // copies or onDestroy clears the handler. With arg1 of 30000 from
                    // OnMixAudioStart, it fires at 0, 30 and 60 s, and so on.
                    case MSG_TOAST_MESSAGE_LOOP :
                    {
                        ShowCommonToastMessage((String) message.obj);

                        Message toastMessage = Message.obtain();

                        toastMessage.what = MSG_TOAST_MESSAGE_LOOP;
                        toastMessage.arg1 = message.arg1;

                        mHandler.sendMessageDelayed(toastMessage, message.arg1);
                    }
                    break;
                    // Runs after the delay chosen by PlayEchoVoice. The engine is created only
                    // when a song is playing, in headset mode when the watcher reports a headset.
                    // Camera recording is attempted afterwards whether or not the engine was
                    // created.
                    case MSG_ECHO_VOICE_INIT:
                    {
                        //Echo voice enable
                        if (mSongPlayer != null && mSongPlayer.IsPlayingSong()) {
                            boolean bUseHeadset = false;
                            if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet())
                                bUseHeadset = true;

                            EchoAudio.InitEchoAudio(getApplicationContext(), 50, (float)0.3, bUseHeadset);
                            // Pending echo messages are cleared before MSG_ECHO_VOICE_ON is
                            // queued, so only one voice-on is waiting.
                            ClearEchoMessage();
                            // Without a headset the engine is created, but voice playback is not
                            // switched on.
                            if(bUseHeadset)
                                mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500);
                        }

                        // 카메라 녹화 시작...
                        StartRecordCamera();
                    }
                    break;
                    case MSG_ECHO_VOICE_ON:
                    {
                        // Turns on live voice playback. For player types 1 and 2 it also makes
                        // sure the record directory exists.
                        if(EchoAudio.getInstance() != null) {
                            EchoAudio.getInstance().setPlayVoice(true);
                            if (mSongPlayer != null) {
                                int songPlayType = mSongPlayer.GetPlayType();
                                if (songPlayType == 1 || songPlayType == 2) {
                                    File recordFile = new File(GlobalDefine.GetRecordlDirectory());
                                    if (recordFile.exists() == false) {
                                        recordFile.mkdirs();
                                    }
                                }
                            }
                        }

                    }
                    break;
                    case MSG_SHOW_DIALOG_DISCONNECT_HEADSET_PLUG :
                    {
                        // Posted by OnOpenedCamera when no headset is connected. With false, the
                        // dialog's confirm finishes the activity.
                        ShowDialogDisconnectHeadsetPlug(false);
                    }
                    break;
                    case MSG_STOP_RECORD_CAMERA : {
                        // arg1 of 1 comes from OnDisconnectHeadSet: a dialog is shown first and
                        // its confirm stops recording. Any other arg1, as sent by the back button,
                        // song completion or onPause, stops recording directly.
                        boolean isConnectHeatset = false;
                        if(message.arg1 == 1)
                            isConnectHeatset = true;

                        if(isConnectHeatset){
                            ShowDialogDisconnectHeadsetPlug(true);
                        }else{
                            StopRecordCamera();
                        }
                    }
                }
            }
        };

//region LIFE CYCLE

	@Override
	protected void onDestroy() {

		// Tears down in a fixed order: player listener and media, views, downloads, toast,
		// vibrator, headset watcher, network calls, pending handler messages, camera, and finally
		// the echo engine.
		Log.i("SongPlayWActivity", "onDestroy()");

		super.onDestroy();

		if (mSongPlayer != null) {
			// The listener is removed before CloseMedia, so no player callback reaches the
			// activity while it is being dismantled.
			mSongPlayer.SetOnSongPlayListener(null);
			mSongPlayer.CloseMedia();
			mSongPlayer = null;
		}

		if (mSongInfoLayout != null) {
			mSongInfoLayout.DestoryValues();
			mSongInfoLayout = null;
		}

		if (mVideoSurfaceView != null) {
			mVideoSurfaceView.setOnClickListener(null);
			mVideoSurfaceView.OnDestroyValues();
			mVideoSurfaceView = null;
		}

		if (mLyricsView != null) {
			mLyricsView.DestoryValues();
			mLyricsView = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlBackButton != null) {
			mControlBackButton.setOnClickListener(null);
			mControlBackButton = null;
		}

		if (mControlTitleTextView != null) {
			mControlTitleTextView = null;
		}

		if (mControlSingerTextView != null) {
			mControlSingerTextView = null;
		}

		if (mControlFavoriteButton != null) {
			mControlFavoriteButton.setOnClickListener(null);
			mControlFavoriteButton = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlPlayPauseButton != null) {
			mControlPlayPauseButton.setOnClickListener(null);
			mControlPlayPauseButton = null;
		}

		if (mControlSwitchVocalButton != null) {
			mControlSwitchVocalButton.setOnClickListener(null);
			mControlSwitchVocalButton = null;
		}

		if (mControlSkipInterludeButton != null) {
			mControlSkipInterludeButton.setOnClickListener(null);
			mControlSkipInterludeButton = null;
		}

		if (mCurrentKeyValueLayout != null) {
			mCurrentKeyValueLayout = null;
		}

		if (mCurrentKeyCircleImageViewList != null) {
			if (mCurrentKeyCircleImageViewList.length > 0) {
				for (int index = 0; index < mCurrentKeyCircleImageViewList.length; index++) {
					mCurrentKeyCircleImageViewList[index] = null;
				}
			}
			mCurrentKeyCircleImageViewList = null;
		}

		if (mCurrentKeyMinusTextView != null) {
			mCurrentKeyMinusTextView = null;
		}

		if (mCurrentKeyPlusTextView != null) {
			mCurrentKeyPlusTextView = null;
		}

		if (mKeyControlLayout != null) {
			mKeyControlLayout = null;
		}

		if (mKeyControlTitleTextView != null) {
			mKeyControlTitleTextView = null;
		}

		if (mKeyControlDecreaseLayout != null) {
			mKeyControlDecreaseLayout.setOnClickListener(null);
			mKeyControlDecreaseLayout = null;
		}

		if (mKeyControlIncreaseLayout != null) {
			mKeyControlIncreaseLayout.setOnClickListener(null);
			mKeyControlIncreaseLayout = null;
		}

		if (mMelodyLayout != null) {
			mMelodyLayout = null;
		}

		if (mMelodyTitleTextView != null) {
			mMelodyTitleTextView = null;
		}

		if (mMelodyDecreaseLayout != null) {
			mMelodyDecreaseLayout.setOnClickListener(null);
			mMelodyDecreaseLayout = null;
		}

		if (mMelodyIncreaseLayout != null) {
			mMelodyIncreaseLayout.setOnClickListener(null);
			mMelodyIncreaseLayout = null;
		}

		if (mPlayListLayout != null) {
			mPlayListLayout.setOnClickListener(null);
			mPlayListLayout = null;
		}

		if (mPlayListAdapter != null) {
			mPlayListAdapter = null;
		}

		if (mPlayListView != null) {
			mPlayListView = null;
		}

		if (mPlayListBackButton != null) {
			mPlayListBackButton.setOnClickListener(null);
			mPlayListBackButton = null;
		}

		if (mCustomDialogLayout != null) {
			mCustomDialogLayout = null;
		}

		if (mProgressLayout != null) {
			mProgressLayout.setOnTouchListener(null);
			mProgressLayout = null;
		}

		if (mProgressCircleView != null) {
			mProgressCircleView = null;
		}

		if (mBackgroundFileList != null) {
			mBackgroundFileList.clear();
			mBackgroundFileList = null;
		}

		if (mMidiControlTextList != null) {
			mMidiControlTextList = null;
		}

		if (mScoreLayout != null) {
			mScoreLayout.DestoryValues();
			mScoreLayout = null;
		}

		// A play download still running when the screen closes is stopped. When a song number was
		// recorded, that download is first handed to DownloadSongManager with afterOperation 2
		// into the song directory.
		if (mDownloadSongFileTask != null) {

			// Re-queue the interrupted download so it resumes later
			if (mSongDownloaderPreviousSongNumber > 0) {
				mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), mDownloadSongFileTask.GetDownloadSongInfo(), 2, GlobalDefine.GetSongDirectory(getApplicationContext()), mSongDownloaderPreviousSongNumber);
				mSongDownloaderPreviousSongNumber = 0;
			}

			mDownloadSongFileTask.StopTask();
			mDownloadSongFileTask = null;
		}

		if (mAddFavoriteSongFileTask != null) {
			mAddFavoriteSongFileTask.StopTask();
			mAddFavoriteSongFileTask = null;
		}

		if (mCommonToast != null) {
			mCommonToast.cancel();
			mCommonToast = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}

		if (mHeadSetConnectReceiverTask != null) {
			mHeadSetConnectReceiverTask.StopTask();
			mHeadSetConnectReceiverTask = null;
		}

		// Cancelling and nulling each call makes its callback skip the response handler, which
		// would otherwise touch released views.
		if (mRetrofitGetConnection != null) {
			mRetrofitGetConnection.cancel();
			mRetrofitGetConnection = null;
		}

		if (mRetrofitChangeConnectionAdd != null) {
			mRetrofitChangeConnectionAdd.cancel();
			mRetrofitChangeConnectionAdd = null;
		}

		if (mRetrofitChangeConnectionUpdate != null) {
			mRetrofitChangeConnectionUpdate.cancel();
			mRetrofitChangeConnectionUpdate = null;
		}

		if (mRetrofitChangeConnectionDelete != null) {
			mRetrofitChangeConnectionDelete.cancel();
			mRetrofitChangeConnectionDelete = null;
		}

		if (mRetrofitStatisticsPlay != null) {
			mRetrofitStatisticsPlay.cancel();
			mRetrofitStatisticsPlay = null;
		}

		if (mRetrofitLimitAppUse != null) {
			mRetrofitLimitAppUse.cancel();
			mRetrofitLimitAppUse = null;
		}

		// Removing every callback and message, including the encoding toast loop and the echo
		// timers, leaves none of them running after the activity is gone.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

		// The camera is released after the handler is cleared, so a queued MSG_STOP_RECORD_CAMERA
		// cannot run against the nulled field.
		if (mCameraView != null) {
			mCameraView.DestoryValues();
			mCameraView = null;
		}

		mCurrentPlayMusicVideoPath = null;

		mKaraokeSongDBHelper = null;

		// Voice playback is turned off first and then the engine is destroyed. PlayEchoVoice waits
		// until 3.5 s after this destroy before creating a new engine.
		DestoryEchoVoice(true);

		if (EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().DestroyEchoAudio(true);
		}
	}

	/**
	 * Reapplies the stored language after a configuration change, so strings stay in the chosen
	 * language.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("SongPlayWActivity", "onConfigurationChanged(), " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);

		String language = GlobalDefine.GetUseLanguage(this);
		if (!language.equals("default")) {
			Utils.ChangeLanguage(this, language);
		}
	}

	/**
	 * Regenerates the device UUID that the connection and statistics requests send.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		KaraokeDefine.GenerateDeviceUUID(this);
	}

//endregion

	@Override
	public void onBackPressed() {

		// Back closes layers in order: the control overlay, then the playlist, then a visible
		// dialog. During mixing it does nothing, and with nothing open it asks whether to finish.
		if (mControlMainLayout != null) {
			if (mControlMainLayout.getVisibility() == View.VISIBLE) {
				ChangeControlLayoutStatus(false);
				return;
			}
		}

		if (mPlayListLayout != null) {
			if (mPlayListLayout.getVisibility() == View.VISIBLE) {
				ChangePlayListLayoutStatus(false);
				return;
			}
		}

		// Ignore back while audio mixing is in progress
		if (mMixAudioTask != null) {
			return;
		}

		if (mCustomDialogLayout != null) {
			if (mCustomDialogLayout.getVisibility() == View.VISIBLE) {
				// A dialog reporting tag 2 cancels the active song before it closes.
				if (mCustomDialogLayout.GetTag() == 2) {
					if (IsPlayingSong()) {
						CancelSong();
					}
				}
				mCustomDialogLayout.DismissDialog();
				return;
			}
		}

		// Confirming this dialog ends the session and starts mixing the recording.
		ShowDialogForFinish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Utils.HideSoftKey(this);
		}
	}

	/**
	 * Finds every view, sets lyric sizes and colors, and registers this activity as click and
	 * callback listener. It also hides the overlays that later code shows on demand. It must run
	 * before onCreate configures mCameraView and mLyricsView.
	 */
	private void InitializeLayout() {
		mVideoSurfaceView = findViewById(R.id.video_activity_song_play_video);

		// The screen height sets the interlude text position: its y is the height minus the
		// interlude bottom margin, for example 1080 - 120 = 960.
		Point screenSize = Utils.GetDisplaySize(this);
		
		mLyricsView = findViewById(R.id.lyricsview_activity_song_play_lyrics);
		// 가사 설정
		mLyricsView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap));
		// 가사 색상 설정
		mLyricsView.SetLyricsTextColor(-1, R.color.lyrics_none_text_color, R.color.lyrics_none_stroke_color,	
				R.color.lyrics_none_inverse_text_color, R.color.lyrics_none_inverse_stroke_color);
		// Color sets are registered for part ids -1, 0, 1 and 2, whose color resources are named
		// none, female, male and duet.
		mLyricsView.SetLyricsTextColor(0, R.color.lyrics_female_text_color, R.color.lyrics_female_stroke_color, 
				R.color.lyrics_female_inverse_text_color, R.color.lyrics_female_inverse_stroke_color);
		mLyricsView.SetLyricsTextColor(1, R.color.lyrics_male_text_color, R.color.lyrics_male_stroke_color, 
				R.color.lyrics_male_inverse_text_color, R.color.lyrics_male_inverse_stroke_color);
		mLyricsView.SetLyricsTextColor(2, R.color.lyrics_duet_text_color, R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color, R.color.lyrics_duet_inverse_stroke_color);
		// 노래 시작 카운트 다운 값을 설정한다.
		mLyricsView.SetStartCountValue(getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size), 
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size), 
				getResources().getColor(R.color.song_start_count_text_color), getResources().getColor(R.color.song_start_count_stroke_color));
		// 간주 설정
		mLyricsView.SetInterludeValue(screenSize.y - getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size), 
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude), 
				getResources().getColor(R.color.interlude_text_color), getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color), getResources().getColor(R.color.interlude_stroke_color));
		
		mLyricsView.UpdateLayout();
		
		mLyricsView.SetOnLyricsSurfaceViewListener(this);
		// Tapping the lyrics opens the control overlay through onClick.
		mLyricsView.setOnClickListener(this);

		mSongInfoLayout = findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

		mControlMainLayout = findViewById(R.id.layout_activity_song_play_control_main);
		mControlMainLayout.setOnClickListener(this);

		mControlBackButton = findViewById(R.id.btn_activity_song_play_control_back);
		mControlBackButton.setOnClickListener(this);

		mControlTitleTextView = findViewById(R.id.text_activity_song_play_control_titie);
		mControlSingerTextView = findViewById(R.id.text_activity_song_play_control_singer);

		mControlFavoriteButton = findViewById(R.id.btn_activity_song_play_control_favorite);
		mControlFavoriteButton.setOnClickListener(this);

		mControlPlayPauseButton = findViewById(R.id.btn_activity_song_play_control_play_pause);
		mControlPlayPauseButton.setOnClickListener(this);
		// Play/Pause 기능을 가린다.
		mControlPlayPauseButton.setVisibility(View.GONE);

		mControlSwitchVocalButton = findViewById(R.id.btn_activity_song_play_control_switch_vocal);
		mControlSwitchVocalButton.setOnClickListener(this);

		mControlSkipInterludeButton = findViewById(R.id.btn_activity_song_play_control_skip_interlude);
		mControlSkipInterludeButton.setOnClickListener(this);

		// Hidden until ControlSongKey shows it, and hidden again by MSG_DISMISS_KEY_CONTROL.
		mCurrentKeyValueLayout = findViewById(R.id.layout_activity_song_play_current_key_value);
		mCurrentKeyValueLayout.setVisibility(View.GONE);

		// Circle ids come from a resource array, so the number of circles follows that array. A
		// missing id resolves to 0.
		TypedArray circleImageViewIdList = getResources().obtainTypedArray(R.array.activity_song_play_current_key_circle);
		mCurrentKeyCircleImageViewList = new ImageView[circleImageViewIdList.length()];
		for(int i=0; i<mCurrentKeyCircleImageViewList.length; i++) {
			mCurrentKeyCircleImageViewList[i] = findViewById(circleImageViewIdList.getResourceId(i, 0));
		}

		mCurrentKeyMinusTextView = findViewById(R.id.text_activity_song_play_current_key_minus);
		mCurrentKeyPlusTextView = findViewById(R.id.text_activity_song_play_current_key_plus);

		mKeyControlLayout = findViewById(R.id.layout_activity_song_play_control_key_control);

		mKeyControlTitleTextView = findViewById(R.id.text_activity_song_play_control_key_title);

		mKeyControlDecreaseLayout = findViewById(R.id.layout_activity_song_play_control_key_control_decrease);
		mKeyControlDecreaseLayout.setOnClickListener(this);

		mKeyControlIncreaseLayout = findViewById(R.id.layout_activity_song_play_control_key_control_increase);
		mKeyControlIncreaseLayout.setOnClickListener(this);

		mMelodyLayout = findViewById(R.id.layout_activity_song_play_control_melody);

		mMelodyTitleTextView = findViewById(R.id.text_activity_song_play_control_melody_title);

		mMelodyDecreaseLayout = findViewById(R.id.layout_activity_song_play_control_melody_decrease);
		mMelodyDecreaseLayout.setOnClickListener(this);

		mMelodyIncreaseLayout = findViewById(R.id.layout_activity_song_play_control_melody_increase);
		mMelodyIncreaseLayout.setOnClickListener(this);

		mPlayListLayout = findViewById(R.id.layout_activity_song_play_playlist);
		// Event 제거를 위해서 빈 이벤트를 추가한다.
		mPlayListLayout.setOnClickListener(this);

		mPlayListBackButton = findViewById(R.id.btn_activity_song_play_playlist_back);
		mPlayListBackButton.setOnClickListener(this);

		mPlayListView = findViewById(R.id.listview_activity_song_play_playlist);
		mPlayListView.setFastScrollEnabled(false);
		mPlayListView.setScrollingCacheEnabled(true);

		// The adapter reports item taps and deletes back through OnItemClick and
		// OnItemClickDelete, and asks IsCurrentSongPlay whether a song is active.
		mPlayListAdapter = new PlayListAdapter(this);
		mPlayListAdapter.SetOnItemClickListener(this);
		mPlayListView.setAdapter(mPlayListAdapter);

		// The full-screen progress overlay starts hidden and swallows every touch while visible,
		// so nothing beneath it can be tapped during prepare, download or encoding.
		mProgressLayout = findViewById(R.id.layout_full_progress);
		if(mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
			// Consume touches while the progress overlay is shown.
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		mProgressCircleView = findViewById(R.id.progress_circle_view);

		// The score layout stays hidden until CheckScoreAndNextPlay shows a score; its finish
		// callback is OnFinishScore.
		mScoreLayout = findViewById(R.id.layout_activity_song_play_score);
		mScoreLayout.SetOnScoreLayoutListener(this);
		mScoreLayout.setVisibility(View.GONE);

		mCustomDialogLayout = findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);

		// Skip-interlude stays hidden, and ChangeSkipInterludeButton keeps it that way each time
		// the controls open.
		mControlSkipInterludeButton.setVisibility(View.GONE);

		mCameraView = findViewById(R.id.view_activity_song_play_camera);
		// OnOpenedCamera, called through this listener, is where playback setup begins.
		mCameraView.SetOnCameraViewListener(this);
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE with request code 0 when it is denied, and returns true in
	 * that case. Returns false when nothing had to be requested.
	 */
	private boolean CheckPermissions() {
		ArrayList<String> permissionDeniedList = new ArrayList<String>();
		if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			permissionDeniedList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if(permissionDeniedList.size() > 0) {
			String[] requestPermissions = new String[permissionDeniedList.size()];
			for (int i=0; i<requestPermissions.length; i++) {
				requestPermissions[i] = permissionDeniedList.get(i);
			}
			ActivityCompat.requestPermissions(this, requestPermissions, 0);
			return true;
		}
		
		return false;
	}

	
	/**
	 * Toggles between pause and resume. The engine and player Switch methods flip state, so
	 * callers check IsPausedSong first. Nothing happens when FEATURE_USE_ENCRYPTION_FILE_EXTENSION
	 * is null.
	 */
	private void CheckPauseSong() {
		if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null) {
			// 암호화된 파일인 경우에는 동영상을 먼저 멈추어야 한다.
			// 파일 버전을 읽어와서 안드로이드용 파일이면 동영상만 동작한다.
			byte encVersion = mSongPlayer.GetEncryptionFileVersion();
			// For the three listed file version values, the video drives the timing. On resume the
			// video starts first; once it is playing, the engine and player are switched and the
			// player seeks to the video position so audio and lyrics match the picture. On pause,
			// the engine and player are switched before the video pauses.
			if ((encVersion == 3) ||
					(encVersion == -93) ||
					(encVersion == -77)) {
				// Video 를 처리한다.
				if (mSongPlayer.IsPausedSong() == true) {
					// Resume
					if (mVideoSurfaceView != null) {
						mVideoSurfaceView.start();
						if (mVideoSurfaceView.isPlaying() == true) {
							if (EchoAudio.getInstance() != null) {
								EchoAudio.getInstance().SwitchPauseEngineState();
							}
							mSongPlayer.SwitchPauseSongState();
							mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
						}
					} else {
						// Without a video view, only the engine and player are toggled.
						if (EchoAudio.getInstance() != null) {
							EchoAudio.getInstance().SwitchPauseEngineState();
						}
						mSongPlayer.SwitchPauseSongState();
					}
				} else {
					// Pause
					if (EchoAudio.getInstance() != null) {
						EchoAudio.getInstance().SwitchPauseEngineState();
					}
					mSongPlayer.SwitchPauseSongState();
					if (mVideoSurfaceView != null) {
						mVideoSurfaceView.pause();
						mVideoSurfaceView.isPlaying();
					}
				}				
			} else {
				// Other file versions have no video to keep in step, so only the engine and player
				// are toggled.
				if (EchoAudio.getInstance() != null) {
					EchoAudio.getInstance().SwitchPauseEngineState();
				}
				mSongPlayer.SwitchPauseSongState();
			}
		}
	}

	private void ShowCommonToastMessage(int stringId) {
		ShowCommonToastMessage(getString(stringId));
	}

	
	/**
	 * Cancels the previous toast before showing the new one, so rapid messages replace each other
	 * instead of queuing.
	 */
	private void ShowCommonToastMessage(String message) {
		if(mCommonToast != null) {
			mCommonToast.cancel();
		}
		mCommonToast = Toast.makeText(SongPlayWithRecordCameraActivity.this, message, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	/**
	 * Moves the key one step, highlights the plus or minus label, redraws the circles and re-arms
	 * the 2000 ms hide.
	 */
	private void ControlSongKey(boolean isIncrease) {
		if(isIncrease) {
			mSongPlayer.IncreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
		} else {
			mSongPlayer.DecreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
		}

		// 음정 변경 값을 보여준다.
		if(mCurrentKeyValueLayout != null && mCurrentKeyValueLayout.getVisibility() != View.VISIBLE) {
			mCurrentKeyValueLayout.setVisibility(View.VISIBLE);
		}
		// The pitch plus the maximum step gives the last filled circle. With max 5, a pitch of -2
		// gives 3, so circles 0 to 3 are filled and the rest are empty.
		float currentPitch = mSongPlayer.GetPitch() + mSongPlayer.GetMaxPitchValue();
		for(int i=0; i<mCurrentKeyCircleImageViewList.length; i++) {
			if(i <= currentPitch) {
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_filled_circle);
			} else {
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_empty_circle);
			}
		}

		// Message 400 hides the current key value after a delay.
		if(mHandler.hasMessages(MSG_DISMISS_KEY_CONTROL)) {
			mHandler.removeMessages(MSG_DISMISS_KEY_CONTROL);
		}
		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_KEY_CONTROL, 2000);
	}

	/**
	 * Changes the MIDI melody preset. It is refused with a toast when a music video plays without
	 * FEATURE_CONTROL_KEY_WITH_MOVIE, or when the song has no MIDI file path.
	 */
	private void ControlMidiVolume(boolean isIncrease) {
		SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();
		if(!KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE && IsPlayMusicVideo() == true) {
			ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		} else {
			if(currentSongInfo.GetMidiFilePath() != null && currentSongInfo.GetMidiFilePath().length() > 0) {
				if(isIncrease) {
					mSongPlayer.IncreaseMidiVolumePreset();
				} else {
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			} else {
				ShowCommonToastMessage(R.string.toast_msg_not_support_song);
			}
		}
	}

	/**
	 * A music video counts as loaded whenever its path is set, including while paused.
	 */
	private boolean IsPlayMusicVideo() {
		return mCurrentPlayMusicVideoPath != null;
	}

	
	/**
	 * True when the movie directory exists and lists at least one entry; false when it is missing,
	 * cannot be listed or is empty.
	 */
	private boolean HasMovieFiles() {
		File movieFolder = new File(GlobalDefine.GetMovieDirectory(SongPlayWithRecordCameraActivity.this));
		if (movieFolder.exists() == true) {
			File fileList[] = movieFolder.listFiles();
			if ((fileList != null) && (fileList.length > 0)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Loads videoFile into the surface; it returns without action if the view is gone or the file
	 * is missing. afterOperation 1 starts the accompaniment and score judging once the video is
	 * prepared, and 0 only plays the video.
	 */
	private void InitVideoPlayer(final String videoFile, final boolean isMute, final int afterOperation) {
		if (mVideoSurfaceView == null) {
			return;
		}
		File file = new File(videoFile);
		if (file.exists() == false) {
			return;
		}
		
		mVideoSurfaceView.setVideoPath(videoFile);
		mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A muted video leaves the sound to SongPlayer; an unmuted video carries the sound
				// itself.
				if (isMute == true) {
					mp.setVolume(0f, 0f);
				} else {
					mp.setVolume(1f, 1f);
				}
				mp.start();
				// 반주를 시작한다.
				if (afterOperation == 1) {
					// Source 를 초기화한다.
					if (EchoAudio.getInstance() != null) {
						// Judging starts with null note infos because no lyric notes are available
						// on this path.
						EchoAudio.getInstance().initKaraokeScoreJudgeInfos(null);
						// Engine Judge 를 시작한다.
						EchoAudio.getInstance().startJudgeScore();
					}
					// 반주 시작
					mSongPlayer.Start();
				}
			}

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i("SongPlayWActivity", "onCompletion()");
				// Only a music video's end counts as the song's end: the head entry is removed and
				// scoring or the next song follows. A finished fallback clip does nothing.
				if (IsPlayMusicVideo() == true) {
					GlobalDefine.RemovePlayList(0);
					CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
				}
			}

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i("SongPlayWActivity", "onError()");
				// Preset Background Video 필요
				if ((mBackgroundFileList != null) && (mBackgroundFileList.size() > 0)) {
					// Falls back to a background clip. With one clip, index 0 is replayed;
					// otherwise the index advances and wraps, so with 3 clips index 2 becomes 3
					// and wraps to 0. Fallback clips are muted and start nothing else.
					int playBackgroundVideoFileCount = 0;
					if (mBackgroundFileList.size() <= 1) {
						playBackgroundVideoFileCount = 0;
					} else {
						mVideoFileIndex++;
						if (mVideoFileIndex >= mBackgroundFileList.size()) {
							mVideoFileIndex = 0;
						}							
						playBackgroundVideoFileCount = mVideoFileIndex;
					}					
					String videoFile = mBackgroundFileList.get(playBackgroundVideoFileCount);
					InitVideoPlayer(videoFile, true, 0);
				}
				return false;
			}			
		});
	}

	
	/**
	 * A song counts as active while its info card is shown, while the player is playing, or
	 * whenever the player still holds song info, so a paused or just-prepared song is active too.
	 */
	private boolean IsPlayingSong() {
		boolean isPlayingSong = false;
		
		if (mLyricsView != null) {
			isPlayingSong |= IsShowingSongInfo();
		}
		if (mSongPlayer != null) {
			isPlayingSong |= mSongPlayer.IsPlayingSong();
		}
		isPlayingSong |= mSongPlayer.GetCurrentSongInfo() != null;
		
		return isPlayingSong;
	}

	
	private boolean IsShowingSongInfo() {
		if (mSongInfoLayout != null) {
			return mSongInfoLayout.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	
	/**
	 * True while SongPlayer is preparing; false when there is no player.
	 */
	private boolean IsPreparingSong() {
		if (mSongPlayer != null) {
			return mSongPlayer.IsPreparingSong();
		}
		
		return false;
	}

    /**
     * Finds the head song's file locally or downloads it, then starts it. A null song or song info
     * finishes the activity.
     */
    private void CheckSongFile( PlaySongData playSongData )
    {
        if (playSongData == null || playSongData.GetSongInfo() == null)
        {
            finish();
            return;
        }

        Log.i(TAG, "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());

        // When a music video is loaded, its surface is toggled GONE and back to VISIBLE and paused
        // before the previous song is cancelled.
        if (IsPlayMusicVideo() && mVideoSurfaceView != null)
        {
            mVideoSurfaceView.setVisibility(View.GONE);
            mVideoSurfaceView.setVisibility(View.VISIBLE);
            mVideoSurfaceView.pause();
        }

        // Any active song is cancelled so its player state does not carry over into the new one.
        if (IsPlayingSong())
        {
            CancelSong();
        }

        String songFilePath = null;
        // The permanent song directory is checked first, then the cache; a hit records the path as
        // the song's encryption file path.
        String songFileName = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());


        if (songFileName != null && new File(songFileName).exists())
        {
            songFilePath = songFileName;
            playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
        }
        else
        {
            songFileName = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), playSongData.GetSongInfo().GetSongNumber());

            if (songFileName != null && new File(songFileName).exists())
            {
                songFilePath = songFileName;
                playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
            }
        }

        if (songFilePath != null)
        {
            StartSong(playSongData);
        }
        else
        {
            // Media type 1 is passed as afterOperation, which means the song starts when the
            // download finishes.
            int mediaType = 1;

            String downloadFolderPath = null;
            // Favorites download into the permanent song directory; all other songs download into
            // the cache.
            if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber()))
            {
                downloadFolderPath = GlobalDefine.GetSongDirectory(this);
            }
            else
            {
                downloadFolderPath = GlobalDefine.GetSongCacheDirectory(this);
                // Trim the cache folder so that it holds fewer than ten files before the download
                File cacheFolder = new File(downloadFolderPath);
                File cacheFiles[] = cacheFolder.listFiles();
                // With N cached files, N - 10 + 1 are deleted after sorting, leaving nine so the
                // new download makes ten. For example, 12 files lose the first 3 in the order
                // returned by SortFileList(files, 1, 0).
                if (cacheFiles != null && cacheFiles.length >= 10)
                {
                    cacheFiles = Utils.SortFileList(cacheFiles, 1, 0);

                    int size = cacheFiles.length;
                    int fileCount = size - 10 + 1;
                    for (int i = 0; i < fileCount; i++)
                    {
                        cacheFiles[i].delete();
                    }
                }
            }

            DownloadSongFile(playSongData, downloadFolderPath, mediaType);

        }

    }

    /**
     * Hands the song to LyricsView and SongPlayer and registers the prepare callback, which
     * decides the play limit and the display path. It creates the echo engine if none exists, then
     * prepares the player behind the progress overlay.
     */
    private void StartSong( final PlaySongData playSongData )
    {
        mLyricsView.SetSelectSong(playSongData.GetSongInfo());

        mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
        mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener()
        {
            @Override
            public void OnPrepared( boolean isVaild )
            {
                // Decides whether playback is cut off at the 60000 ms limit. Logged in and online,
                // only an expired account is limited. Logged in and offline, a stored expired
                // state or no remaining offline plays means a limit. Not logged in is always
                // limited.
                boolean needToStopInTheMiddle = true;

                if (GlobalDefine.IsLogined())
                {
                    if (Utils.IsConnectedNetwork(getApplicationContext()))
                    {
                        if (GlobalDefine.IsExpired())
                        {
                            needToStopInTheMiddle = true;
                        }
                        else
                        {
                            needToStopInTheMiddle = false;
                        }
                    }
                    else
                    {
                        if (GlobalDefine.GetContentExpireState(getApplicationContext()))
                        {
                            needToStopInTheMiddle = true;
                            ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
                            GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                            GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                        }
                        else
                        {
                            // Each offline play uses one credit. With 3 left, the toast shows 2
                            // and 2 is stored. With 1 left, the toast shows 0 and the expired
                            // state is stored, but this play is still unlimited. With 0 left, the
                            // play is limited.
                            int count = GlobalDefine.GetContentPlayCount(getApplicationContext());
                            if (count > 0)
                            {
                                count -= 1;

                                ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), count));

                                if (count > 0)
                                {
                                    GlobalDefine.SetContentExpireState(getApplicationContext(), false);
                                    GlobalDefine.SetContentPlayCount(getApplicationContext(), count);
                                }
                                else
                                {
                                    GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                                    GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                                }

                                needToStopInTheMiddle = false;
                            }
                            else
                            {
                                ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
                                GlobalDefine.SetContentExpireState(getApplicationContext(), true);
                                GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
                                needToStopInTheMiddle = true;
                            }
                        }
                    }
                }
                else
                {
                    needToStopInTheMiddle = true;
                }

                // mLimitAppUse overrides everything and keeps the limit. -1 means no limit, which
                // other code tests before sending the connection delete request.
                if (mLimitAppUse)
                {
                    mSongPlayer.SetPlayLimitTime(60000L);
                }
                else
                {
                    if (needToStopInTheMiddle)
                    {
                        mSongPlayer.SetPlayLimitTime(60000L);
                    }
                    else
                    {
                        mSongPlayer.SetPlayLimitTime(-1L);
                    }
                }

                mSavedDuration = mSongPlayer.GetDuration();

                if (GlobalDefine.IsDebugMode()) Log.i("HJLEE", "check duration :" + mSavedDuration);

                // Types 200–299 take the music video path and types outside 300–399 take the
                // lyrics path; types 300–399 take neither branch here.
                int songType = playSongData.GetSongInfo().GetSongTypeToInt();
                if(songType >= 200 && songType <= 299){
                    CommonPreparedVideo(playSongData.GetSongInfo(), isVaild);
                }else if( songType < 300 || songType > 399 ){

                    DismissProgressLayout();

                    if (isVaild)
                    {

                        // The song info card is shown and the lyrics start. The player itself is
                        // started later by a listener callback such as SongInfoStartSong.
                        mSongInfoLayout.SetSongInfo( playSongData.GetSongInfo());

                        mLyricsView.PlayLyrics();
                        mSongInfoLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ShowOneButtonDialog(getString(R.string.error_broken_default_file));

                        CancelSong();

                        // A broken file that lives in the cache is deleted so the next attempt
                        // downloads it again; files in the permanent directory are kept.
                        if( playSongData != null
                                && playSongData.GetSongInfo() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath().startsWith( GlobalDefine.GetSongCacheDirectory(getApplicationContext()) ) ) {

                            File cacheFile = new File(playSongData.GetSongInfo().GetEncryptionFilePath());
                            cacheFile.delete();
                        }

                    }

                }

                // A headset already connected at prepare time makes the song eligible for scoring.
                if(mHeadSetConnectReceiverTask.IsConnectedHeadSet()){
                    Log.i(TAG, "start song : OnConnectHeadSet()");
                    mIsConnectedHeadSetToPlaySong = true;
                }
            }
        });
        // The engine is created here only if none exists, with the same values as
        // MSG_ECHO_VOICE_INIT.
        if (EchoAudio.getInstance() == null)
        {
            boolean isUserHeadphone = false;
            if(mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet() )
                isUserHeadphone = true;

            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isUserHeadphone);
        }

        // Preparation completes through the OnPrepared callback. Until that callback dismisses the
        // overlay, the progress text shows the preparing message.
        mSongPlayer.Prepare();
        ShowProgressLayout();
        SetProgressText(R.string.activity_song_play_preparing);
    }


    /**
     * Starts a prepared music video song, or reports a broken file. The progress overlay is
     * dismissed either way.
     */
    private void CommonPreparedVideo( SongInfo songInfo, boolean result ){

        if (result)
        {
            // A real music video replaces the fallback clips, so the background list is dropped.
            if( mBackgroundFileList != null ){
                mBackgroundFileList.clear();
                mBackgroundFileList = null;
            }

            mVideoFileIndex = 0;
            mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
            // With FEATURE_CONTROL_KEY_WITH_MOVIE, the video is muted and, once prepared, starts
            // judging and the accompaniment. Without it, the video plays its own sound and the
            // player is only moved to its start state.
            if( KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE ){
                InitVideoPlayer( mCurrentPlayMusicVideoPath, true, 1 );
                RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
            }else{
                InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 0 );
                RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
                mSongPlayer.ChangeStateToStart();
            }
        }
        else
        {
            ShowOneButtonDialog(getString(R.string.error_broken_default_file));

            CancelSong();

            // As in StartSong, only a cache copy of a broken file is removed.
            if( songInfo.GetEncryptionFilePath() != null && songInfo.GetEncryptionFilePath().startsWith( GlobalDefine.GetSongCacheDirectory(getApplicationContext()) ) ) {

                File cacheFile = new File(songInfo.GetEncryptionFilePath());
                cacheFile.delete();
            }

        }

        DismissProgressLayout();

    }



    /**
     * Stops score judging, playback and lyrics for the current song. The music video check runs
     * before the path is cleared, so a video song leaves behind a fresh shuffled fallback list.
     */
    private void CancelSong()
    {
        if (EchoAudio.getInstance() != null)
        {
            EchoAudio.getInstance().stopJudgeScore();
        }

        if (IsPlayMusicVideo())
        {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList( getApplicationContext(), "Movies", null );
            mVideoFileIndex = 0;
        }

        if (mSongPlayer != null)
        {
            mSongPlayer.StopMedia();
        }

        if (mLyricsView != null)
        {
            mLyricsView.CancelLyricsSurface();
        }

        mCurrentPlayMusicVideoPath = null;

    }


    /**
     * Hides the overlays at once without animation, then checks the account for the head song.
     * Unlimited accounts, and expired accounts with credits, go through RequestGetConnection; all
     * others go through the ban check only, which leads to a limited play. An empty playlist ends
     * the session.
     */
    private void StartTheFirstSongInPlayList()
    {
        if (mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE)
        {
            mControlMainLayout.setVisibility(View.GONE);
        }

        if (mPlayListLayout != null && mPlayListLayout.getVisibility() != View.GONE)
        {
            mPlayListLayout.setVisibility(View.GONE);
        }

        PlaySongData firstPlaySong = GlobalDefine.GetPlaySongData(0);
        if (firstPlaySong != null)
        {
            boolean needToStopInTheMiddle = false;

            if (GlobalDefine.IsLogined())
            {
                // An expired account may still connect when the expired state is not stored and
                // play credits remain. For example, 2 credits lead to a connection request, while
                // 0 credits fall back to the ban check.
                if (GlobalDefine.IsExpired())
                {
                    if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
                    {
                        int playCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                        if (playCount <= 0)
                        {
                            needToStopInTheMiddle = true;
                        }
                        else
                        {
                            needToStopInTheMiddle = false;

                            ShowProgressLayout();
                            RequestGetConnection();
                        }
                    }
                    else
                    {
                        needToStopInTheMiddle = true;
                    }
                }
                else
                {
                    needToStopInTheMiddle = false;

                    ShowProgressLayout();
                    RequestGetConnection();
                }
            }
            else
            {
                needToStopInTheMiddle = true;
            }

            if (needToStopInTheMiddle)
            {
                RequestGetBanSongInfo();
            }
        }
        else
        {
            // No song left: an unlimited connection is released, media stopped and the activity
            // finished.
            if (mSongPlayer != null)
            {
                if (mSongPlayer.GetPlayLimitTime() == -1)
                {
                    RequestChangeConnectionDelete();
                }

                mSongPlayer.StopMedia();
            }

            finish();
        }

    }

    /**
     * Shows the overlay and starts the spinner only if it is not already spinning, so repeated
     * calls do not restart it. The spinner max is 360.
     */
    private void ShowProgressLayout()
    {
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE)
        {
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        if (mProgressCircleView != null && !mProgressCircleView.IsAutoSpinning())
        {
            mProgressCircleView.SetMax(360);
            mProgressCircleView.StartAutoSpin();
        }

    }

    private void SetProgressText( int id )
    {
        SetProgressText( getString( id ) );
    }

    private void SetProgressText( String message )
    {
        if (mProgressCircleView != null)
        {
            mProgressCircleView.SetText(message);
        }
    }


    /**
     * Hides the overlay and always stops the spinner.
     */
    private void DismissProgressLayout()
    {
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE)
        {
            mProgressLayout.setVisibility(View.GONE);
        }

        if (mProgressCircleView != null)
        {
            mProgressCircleView.StopAutoSpin();
        }

    }

    /**
     * afterOperation 1 downloads a song to play, stopping any play download already running.
     * afterOperation 2 downloads a favorite and is refused while another favorite download runs.
     * Other values do nothing.
     */
    private void DownloadSongFile( final PlaySongData playSongData, String downloadFolerPath, int afterOperation)
    {
        if (afterOperation == 1)
        {
            if (mDownloadSongFileTask != null && mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mDownloadSongFileTask.StopTask();
                mDownloadSongFileTask = null;
            }

            ShowProgressLayout();

            mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolerPath,
                    new DownloadManager.OnDownloadSongFileListener()
                    {
                        @Override
                        public void OnDownloadSongFileProgress( SongInfo songInfo, int progress )
                        {
                            SetProgressText(progress + "%");
                        }

                        @Override
                        public void OnDownloadSongFileResult( Result result, int afterOperation, PlaySongData resultPlaySongData )
                        {
                            if (result != null)
                            {
                                // Code -1 means success and starts the song. Any other code clears
                                // the music video path and shows the network error dialog. A null
                                // result only resets the task fields.
                                if (result.GetCode() == -1)
                                {
                                    StartSong(resultPlaySongData);
                                }
                                else
                                {
                                    mCurrentPlayMusicVideoPath = null;
                                    DismissProgressLayout();
                                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                }
                            }

                            mSongDownloaderPreviousSongNumber = 0;
                            mDownloadSongFileTask = null;
                        }
                    });
        }
        else if (afterOperation == 2)
        {
            if (mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
            }
            else
            {
                ShowProgressLayout();

                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolerPath,
                        new DownloadManager.OnDownloadSongFileListener()
                        {
                            @Override
                            public void OnDownloadSongFileProgress( SongInfo songInfo, int progress )
                            {
                                SetProgressText(progress + "%");
                            }

                            @Override
                            public void OnDownloadSongFileResult( Result result, int afterOperation, PlaySongData resultPlaySongData )
                            {
                                if (result != null)
                                {
                                    // The overlay stays up while a play download is still running,
                                    // so that download's progress remains visible.
                                    if (mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING)
                                    {
                                        DismissProgressLayout();
                                    }

                                    // Code -1 saves the favorite, codes 7 and 8 show the network
                                    // dialog, and any other code shows the failure toast.
                                    if (result.GetCode() == -1)
                                    {
                                        AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                                    }
                                    else if (result.GetCode() == 7 || result.GetCode() == 8)
                                    {
                                        ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                    }
                                    else
                                    {
                                        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                                    }
                                }

                                mAddFavoriteSongFileTask = null;
                            }
                        });
            }
        }

    }

    /**
     * Records the favorite, then deletes the cached copy because the song is now kept in the
     * permanent directory. With an encryption extension feature there is one cache file; otherwise
     * the mp3, mid and first lyrics-extension files are deleted separately.
     */
    private void AddFavoriteSongOperation( final SongInfo songInfo )
    {
        if (mKaraokeSongDBHelper != null)
        {
            mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
        }

        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);

        if( KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0 ) {
            File file = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
            if (file.exists())
            {
                file.delete();
            }
        }else {

            File mp3File = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
            if (mp3File.exists()) {
                mp3File.delete();
            }

            File midFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
            if (midFile.exists()) {
                midFile.delete();
            }

            File lyricsFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
            if (lyricsFile.exists()) {
                lyricsFile.delete();
            }
        }

        ChangePlayPauseButtonBackground();
    }

    /**
     * Shows an informational dialog with id 0 whose button does nothing extra. Like every dialog
     * here, it cancels the pending control auto-hide while open and re-arms a 3000 ms hide on
     * dismiss, so the controls do not vanish beneath it.
     */
    private void ShowOneButtonDialog(final String message)
    {
        Utils.HideSoftKey(this);
        if(mCustomDialogLayout != null)
        {
            mCustomDialogLayout.SetMessage(message);
            mCustomDialogLayout.SetButtonCount(1);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {

                }

                @Override
                public void OnNegativeClick() {
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {

                    if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                    {
                        mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
                }
            });
            if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
            {
                mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
            }
            mCustomDialogLayout.ShowDialog(0);
        }
    }

    /**
     * Asks whether to move the connection to this device. Yes sends the update request, whose
     * success starts the song through ResponseChangeConnection; no cancels the song. The dialog
     * cannot be cancelled and uses id 2.
     */
    private void ShowChangeConnectionDialog()
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_change_connection));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                ShowProgressLayout();
                RequestChangeConnectionUpdate();
            }

            @Override
            public void OnNegativeClick() {

                if(IsPlayingSong() == true)
                {
                    CancelSong();
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    /**
     * Types 300–399 are queued with DownloadSongManager and marked favorite at once. Other types
     * are downloaded now with afterOperation 2 and marked favorite only when the download
     * succeeds.
     */
    private void ShowAddFavoriteDialog(final SongInfo songInfo)
    {
        Utils.HideSoftKey(this);
        if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song_not_download));
        }
        else
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song));
        }
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)
                {
                    mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), songInfo, 2, GlobalDefine.GetSongDirectory(getApplicationContext()));
                    if(mKaraokeSongDBHelper != null)
                    {
                        mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
                    }
                    ChangeControlLayoutStatus(false);
                }
                else
                {
                    ShowProgressLayout();
                    DownloadSongFile(new PlaySongData(0, songInfo), GlobalDefine.GetSongDirectory(getApplicationContext()), 2);
                    ChangeControlLayoutStatus(false);
                }
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.ShowDialog(3);
    }

    /**
     * Removes the favorite record and deletes only the permanent copy of the song file.
     */
    private void ShowDeleteFavoriteDialog(final SongInfo songInfo)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_delete_favorite_song));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                if(mKaraokeSongDBHelper != null)
                {
                    mKaraokeSongDBHelper.RemoveFavoriteSong(songInfo.GetSongNumber());
                }
                File file = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(getApplicationContext()), songInfo.GetSongNumber()));
                if(file.exists() == true)
                {
                    file.delete();
                }
                ChangeControlLayoutStatus(false);
                ShowCommonToastMessage(R.string.toast_msg_delete_favorite_song_success);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.ShowDialog(4);
    }

    /**
     * Confirms switching to a playlist entry during a song. Yes clears the progress text, cancels
     * the song, removes entries via RemovePlayList(0, position) and reruns the start checks on the
     * new head.
     */
    private void ShowStartSelectSongDialog(final int position)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_stop_and_start_select_song));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                SetProgressText("");
                ShowProgressLayout();
                CancelSong();
                GlobalDefine.RemovePlayList(0, position);
                CheckSongStartOptions(0);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.ShowDialog(5);
    }

    /**
     * Confirm has the same effect as the control back button: it removes the head song, releases
     * an unlimited connection, stops media and stops recording, which leads to mixing and finish.
     */
    private void ShowDialogForFinish()
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_close_song_play));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_cancel));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                GlobalDefine.RemovePlayList(0);
                // -1 means the play time is unlimited
                if(mSongPlayer.GetPlayLimitTime() == -1L)
                {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
                mHandler.sendEmptyMessage(MSG_STOP_RECORD_CAMERA);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * Shown when not logged in. Join returns RESULT_OK to the caller and finishes; the other
     * button starts the head song, which for a guest goes to the ban check and a limited play.
     */
    private void ShowDialogRequestJoin(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if(mCustomDialogLayout != null)
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetButtonCount(2);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_need_limt_play));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick() {

                    ShowCommonToastMessage(R.string.toast_msg_request_login_and_start_song);
                    StartTheFirstSongInPlayList();
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                    if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                    {
                        mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
                }
            });
            if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
            {
                mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
            }
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    /**
     * Offers the same choice to an expired account without credits: yes returns RESULT_OK and
     * finishes, no starts a limited play.
     */
    private void ShowDialogRequestBuyTicket(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick() {

                ShowCommonToastMessage(R.string.toast_msg_not_exist_ticket);
                StartTheFirstSongInPlayList();
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
                {
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                }
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
            }
        });
        if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true)
        {
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        }
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    /**
     * Confirm stops recording when isMakeFile is true and finishes otherwise; the negative button
     * and dismissal both finish.
     */
    private void ShowDialogDisconnectHeadsetPlug(final boolean isMakeFile)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_disconnected_headset_plug));
        mCustomDialogLayout.SetButtonCount(1);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                if(isMakeFile == true)
                {
                    StopRecordCamera();
                }
                else
                {
                    finish();
                }
            }

            @Override
            public void OnNegativeClick() {

                finish();
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {

                finish();
            }
        });
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * Gate before each song. Guests see the join dialog. Expired accounts start only when the
     * stored state is not expired and credits are above 0, and otherwise see the ticket dialog.
     * Active accounts start directly. With an empty playlist, the session is released and the
     * activity finishes.
     */
    private void CheckSongStartOptions(int removeSongIndex) {

        if (GlobalDefine.GetPlaySongData(0) != null) {
            if (GlobalDefine.IsLogined() == false) {
                ShowDialogRequestJoin(removeSongIndex);
            } else {
                if (GlobalDefine.IsExpired() == true) {
                    if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
                        if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                            StartTheFirstSongInPlayList();
                        } else {
                            ShowDialogRequestBuyTicket(removeSongIndex);
                        }
                    } else {
                        ShowDialogRequestBuyTicket(removeSongIndex);
                    }
                } else {
                    StartTheFirstSongInPlayList();
                }
            }
        } else {
            if (mSongPlayer != null) {
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /**
     * Asks the server whether the head song is banned, assuming a head song exists. A missing
     * body, or a failure with a throwable, passes null, which ResponseGetBanSongInfo treats as not
     * banned.
     */
    public void RequestGetBanSongInfo()
    {
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitGetConnection = service.GetBanSongInfo(GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(mRetrofitGetConnection != null)
                {
                    if(response.body() != null)
                    {
                        ResponseGetBanSongInfo(response.body());
                    }
                    else
                    {
                        ResponseGetBanSongInfo(null);
                    }
                }

                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                if(mRetrofitGetConnection != null && t != null)
                {
                    ResponseGetBanSongInfo(null);
                }

                mRetrofitGetConnection = null;
            }
        });
    }

    /**
     * Asks which device holds the account connection, sending the login id, password, account
     * type, device UUID and head song number. The answer goes to ResponseGetConnection.
     */
    public void RequestGetConnection() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("song", GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetConnection(hashMapData);
        mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseGetConnection(response.body());
                    else
                        ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null) {
                    if (t != null) {
                        ResponseGetConnection(null);
                    }
                }
                mRetrofitGetConnection = null;
            }
        });
    }

    /**
     * Registers this device as the connection holder; the answer goes to ResponseChangeConnection.
     */
    public void RequestChangeConnectionAdd() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "add");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionAdd.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitChangeConnectionAdd != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseChangeConnection(response.body());
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionAdd != null) {
                    if (t != null) {
                        ResponseChangeConnection(null);
                    }
                }
                mRetrofitChangeConnectionAdd = null;
            }
        });
    }

    /**
     * Moves the connection from another device to this one, sending the same fields as the add
     * request with type update.
     */
    public void RequestChangeConnectionUpdate() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "update");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionUpdate.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitChangeConnectionUpdate != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseChangeConnection(response.body());
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionUpdate != null) {
                    if (t != null) {
                        ResponseChangeConnection(null);
                    }
                }
                mRetrofitChangeConnectionUpdate = null;
            }
        });
    }

    /**
     * Releases this device's connection; the result is not inspected.
     */
    public void RequestChangeConnectionDelete() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "delete");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionDelete = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionDelete.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                mRetrofitChangeConnectionDelete = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mRetrofitChangeConnectionDelete = null;
            }
        });
    }

    /**
     * Reports a play for statistics, building the request from a clone of the song info. Nothing
     * is sent when songInfo is null.
     */
    public void RequestStatisticsPlay(SongInfo songInfo) {
        if (songInfo != null) {
            final SongInfo curSong = songInfo.Clone();
            HashMap<String, String> hashMapData = new HashMap<>();
            hashMapData.put("id", GlobalDefine.GetLoginID());
            hashMapData.put("device_type", Utils.GetDeviceType(this));
            hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
            hashMapData.put("number", GlobalDefine.ConvertSongNumber(curSong.GetSongNumber()));
            hashMapData.put("national_code", curSong.GetNationalCode());
            mRetrofitStatisticsPlay = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).StatisticsPlay(hashMapData);
            mRetrofitStatisticsPlay.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (mRetrofitStatisticsPlay != null) {
                        JsonObject jsonObject = response.body();
                        if (jsonObject != null)
                            ResponseStatisticsPlay(response.body());
                        else
                            ResponseStatisticsPlay(null);
                    }
                    mRetrofitStatisticsPlay = null;
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (mRetrofitStatisticsPlay != null) {
                        if (t != null) {
                            ResponseStatisticsPlay(null);
                        }
                    }
                    mRetrofitStatisticsPlay = null;
                }
            });
        }
    }

    /**
     * Asks whether app use is limited for this package. Every outcome ends in ResponseLimitAppUse
     * and therefore in CheckSongStartOptions, which is how playback starts after the camera opens.
     */
    public void RequestLimitAppUse() {
        mRetrofitLimitAppUse = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).LimitAppUse("android", getPackageName());
        mRetrofitLimitAppUse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitLimitAppUse != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseLimitAppUse(response.body());
                    else
                        ResponseLimitAppUse(null);
                }
                mRetrofitLimitAppUse = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitLimitAppUse != null) {
                    if (t != null) {
                        ResponseLimitAppUse(null);
                    }
                }
                mRetrofitLimitAppUse = null;
            }
        });
    }

    /**
     * Two cases show a one-button dialog whose confirm skips to the next song, record the ban and
     * stop: a success with is_ban y, and a non-success result when the server type is not 2. Every
     * other case goes on to CheckSongFile when the head song number is above 0, and finishes
     * otherwise. Those cases include null, exceptions and a non-success result with server type 2.
     */
    public void ResponseGetBanSongInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                final String RESULT_SUCCESS = "success";

                if (jsonObject.get("result").getAsString().equals(RESULT_SUCCESS)) {
                    String isBan = jsonObject.get("is_ban").getAsString();
                    if (isBan.equals("y")) {
                        Utils.HideSoftKey(this);
                        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_play_song));
                        mCustomDialogLayout.SetButtonCount(1);
                        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
                        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                GlobalDefine.RemovePlayList(0);
                                StartTheFirstSongInPlayList();
                            }

                            @Override
                            public void OnNegativeClick() {

                            }
                        });
                        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                            @Override
                            public void OnDismissed() {
                                final int SONG_PLAY_DELAY = 3000;
                                // Handler message 200 is handled elsewhere in this class
                                if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, SONG_PLAY_DELAY);
                            }
                        });
                        if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                        mCustomDialogLayout.ShowDialog(0);
                        // The ban is recorded as soon as the dialog shows, before the user
                        // confirms.
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                } else {
                    if (GlobalDefine.GetServerType(getApplicationContext()) != 2) {
                        Utils.HideSoftKey(this);
                        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_exist_song));
                        mCustomDialogLayout.SetButtonCount(1);
                        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
                        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                GlobalDefine.RemovePlayList(0);
                                StartTheFirstSongInPlayList();
                            }

                            @Override
                            public void OnNegativeClick() {

                            }
                        });
                        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                            @Override
                            public void OnDismissed() {
                                final int SONG_PLAY_DELAY = 3000;
                                if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, SONG_PLAY_DELAY);
                            }
                        });
                        if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                        mCustomDialogLayout.ShowDialog(0);
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
            CheckSongFile(playSongData);
        } else finish();
    }

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Response callback method /////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void ResponseGetConnection(JsonObject response) {
		// On success, a content is_ban of y or e shows a dialog that skips the song. Otherwise, a
		// connection held by this device's UUID starts the song, one held elsewhere asks to move
		// it, and no connection sends the add request.
		if (response != null) {
			try {
				if (response.get("result").getAsString().equals("success")) {
					JsonObject content = response.getAsJsonObject("content");
					if (content.has("is_ban")) {
						String is_ban = content.get("is_ban").getAsString();
						if (is_ban.equals("y")) { // ban
							Utils.HideSoftKey(this);

							mCustomDialogLayout
									.SetMessage(getString(R.string.dialog_msg_not_play_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout
									.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout
									.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {

										@Override
										public void OnPositiveClick() {
											GlobalDefine
													.RemovePlayList(0);
											StartTheFirstSongInPlayList();
										}

										@Override
										public void OnNegativeClick() {
										}
									});

							mCustomDialogLayout
									.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

										@Override
										public void OnDismissed() {
											if (mHandler
													.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
												mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
											}
											mHandler.sendEmptyMessageDelayed(
													MSG_DISMISS_CONTROL_LAYOUT,
													3000);
										}
									});

							if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
								mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
							}

							mCustomDialogLayout.ShowDialog(0);

							// Only the y case records a ban; e only skips the song.
							GlobalDefine
									.AddBanSong(GlobalDefine
											.GetPlaySongData(0)
											.GetSongInfo().GetSongNumber());
							return;
						} else if (is_ban.equals("e")) { // not exist
							Utils.HideSoftKey(this);

							mCustomDialogLayout
									.SetMessage(getString(R.string.dialog_msg_not_exist_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout
									.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout
									.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {

										@Override
										public void OnPositiveClick() {
											GlobalDefine
													.RemovePlayList(0);
											StartTheFirstSongInPlayList();
										}

										@Override
										public void OnNegativeClick() {
										}
									});
							mCustomDialogLayout
									.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

										@Override
										public void OnDismissed() {
											if (mHandler
													.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
												mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
											}
											mHandler.sendEmptyMessageDelayed(
													MSG_DISMISS_CONTROL_LAYOUT,
													3000);
										}
									});

							if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
								mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
							}
							mCustomDialogLayout.ShowDialog(0);
							return;
						}
					}

					if (content.get("device_connection").getAsString()
							.equals("y")) {
						String deviceUUID = content.get("device_uuid")
								.getAsString();
						if (deviceUUID != null
								&& deviceUUID.equals(KaraokeDefine
										.GetDeviceUUID())) {
							CheckSongFile(GlobalDefine
									.GetPlaySongData(0)
									.Clone());
						} else {
							DismissProgressLayout();

							ShowChangeConnectionDialog();
						}
					} else {
						RequestChangeConnectionAdd();
					}
				} else {
					// A non-success result uses the fallback policy shared with the exception and
					// null branches. An expired account needs a non-expired stored state and
					// credits above 0; if so, as for an active account, only a favorite song plays
					// from local storage, and anything else shows the no-response dialog. For
					// example, an expired account with 1 credit plays a favorite song, while the
					// same account gets the dialog for a non-favorite song.
					DismissProgressLayout();

					// 만료된 상태이면 - 미리보기와 라이선스
					if (GlobalDefine.IsExpired() == true) {
						// 사용기간이 아직 남았으면
						if (GlobalDefine
								.GetContentExpireState(getApplicationContext()) == false) {
							// 미리보기 찬스가 남았으면
							if (GlobalDefine
									.GetContentPlayCount(getApplicationContext()) > 0) {
								PlaySongData playSongData = GlobalDefine
										.GetPlaySongData(0)
										.Clone();
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
									CheckSongFile(playSongData);
								} else {
									ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
								}
							} else {
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						// 만료가 안되었을 경우 - 정상사용자
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0)
								.Clone();
						if (mKaraokeSongDBHelper == null) {
							return;
						}

						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper
								.HasFavoriteSong(this, playSongData
										.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DismissProgressLayout();

				// 만료된 상태이면 - 미리보기와 라이선스
				if (GlobalDefine.IsExpired() == true) {
					// 사용기간이 아직 남았으면
					if (GlobalDefine
							.GetContentExpireState(getApplicationContext()) == false) {
						// 미리보기 찬스가 남았으면
						if (GlobalDefine
								.GetContentPlayCount(getApplicationContext()) > 0) {
							PlaySongData playSongData = GlobalDefine
									.GetPlaySongData(0);
							// 즐겨찾기한 곡만 들을 수 있다.
							if (mKaraokeSongDBHelper
									.HasFavoriteSong(this,
											playSongData.GetSongInfo()
													.GetSongNumber()) == true) {
								CheckSongFile(playSongData);
							} else {
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				} else {
					// 만료가 안되었을 경우 - 정상사용자
					PlaySongData playSongData = GlobalDefine
							.GetPlaySongData(0);
					// 즐겨찾기한 곡만 들을 수 있다.
					if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
							.GetSongInfo().GetSongNumber()) == true) {
						CheckSongFile(playSongData);
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

				mSongPlayer.CloseMedia();
			}
		} else {
			// A null response stops media first, then applies the same fallback policy.
			mSongPlayer.StopMedia();

			DismissProgressLayout();

			// 만료된 상태이면 - 미리보기와 라이선스
			if (GlobalDefine.IsExpired() == true) {
				// 사용기간이 아직 남았으면
				if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
					// 미리보기 찬스가 남았으면
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0);
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			} else {
				// 만료가 안되었을 경우 - 정상사용자
				PlaySongData playSongData = GlobalDefine
						.GetPlaySongData(0);
				// 즐겨찾기한 곡만 들을 수 있다.
				if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
						.GetSongInfo().GetSongNumber()) == true) {
					CheckSongFile(playSongData);
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}
		}
	}

	/**
	 * success starts the head song. regist_error logs out, clears the saved login and reports the
	 * forced logout. Any other result, an exception or a null response falls back to
	 * favorites-only play under the same expiry and credit rules as ResponseGetConnection.
	 */
	public void ResponseChangeConnection(JsonObject response) {
		if (response != null) {
			try {
				String result = response.get("result").getAsString();
				if (result.equals("success")) {
					CheckSongFile(GlobalDefine
							.GetPlaySongData(0)
							.Clone());
				} else if (result.equals("regist_error")) {
					GlobalDefine.SetLogout(getApplicationContext());
					GlobalDefine.ClearSavedLoginData(this);

					DismissProgressLayout();

					ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));
					mSongPlayer.CloseMedia();

				} else {
					DismissProgressLayout();

					// 만료된 상태이면 - 미리보기와 라이선스
					if (GlobalDefine.IsExpired() == true) {
						// 사용기간이 아직 남았으면
						if (GlobalDefine
								.GetContentExpireState(getApplicationContext()) == false) {
							// 미리보기 찬스가 남았으면
							if (GlobalDefine
									.GetContentPlayCount(getApplicationContext()) > 0) {
								PlaySongData playSongData = GlobalDefine
										.GetPlaySongData(0)
										.Clone();
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
									CheckSongFile(playSongData);
								} else {
									ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
								}
							} else {
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						// 만료가 안되었을 경우 - 정상사용자
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0)
								.Clone();
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper
								.HasFavoriteSong(this, playSongData
										.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();

				DismissProgressLayout();

				// 만료된 상태이면 - 미리보기와 라이선스
				if (GlobalDefine.IsExpired() == true) {
					// 사용기간이 아직 남았으면
					if (GlobalDefine
							.GetContentExpireState(getApplicationContext()) == false) {
						// 미리보기 찬스가 남았으면
						if (GlobalDefine
								.GetContentPlayCount(getApplicationContext()) > 0) {
							PlaySongData playSongData = GlobalDefine
									.GetPlaySongData(0)
									.Clone();
							if (playSongData != null) {
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
									CheckSongFile(playSongData);
								} else {
									ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
								}
							} else {
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				} else {
					// 만료가 안되었을 경우 - 정상사용자
					PlaySongData playSongData = GlobalDefine
							.GetPlaySongData(0)
							.Clone();
					if (playSongData != null) {
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

				mSongPlayer.CloseMedia();
			}
		} else {
			DismissProgressLayout();

			// 만료된 상태이면 - 미리보기와 라이선스
			if (GlobalDefine.IsExpired() == true) {
				// 사용기간이 아직 남았으면
				if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
					// 미리보기 찬스가 남았으면
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0);
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			} else {
				// 만료가 안되었을 경우 - 정상사용자
				PlaySongData playSongData = GlobalDefine
						.GetPlaySongData(0);
				// 즐겨찾기한 곡만 들을 수 있다.
				if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
						.GetSongInfo().GetSongNumber()) == true) {
					CheckSongFile(playSongData);
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}

			mSongPlayer.CloseMedia();
		}
	}

	/**
	 * Parses the result only; the value changes nothing here, and parse errors are logged.
	 */
	public void ResponseStatisticsPlay(JsonObject response) {
		if (response != null) {
			try {
				String result = response.get("result").getAsString();

				result.equals("success");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * limit y sets mLimitAppUse; a missing field, any other value, a null response or a parse
	 * error clears it. Either way, the start checks run next.
	 */
	public void ResponseLimitAppUse(JsonObject response) {
		if (response != null) {
			try {
				if (response.has("limit")) {
					String limit = response.get("limit").getAsString();
					if (limit != null && limit.equals("y")) {
						mLimitAppUse = true;
					} else {
						mLimitAppUse = false;
					}
				} else {
					mLimitAppUse = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mLimitAppUse = false;
			}
		} else {
			mLimitAppUse = false;
		}

		CheckSongStartOptions(0);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// OnClickListener Method ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Routes every registered click by view id. Control buttons cancel the pending auto-hide
		// first and re-arm it for 3000 ms at the end, so each press keeps the controls up for
		// another three seconds.
		switch (v.getId()) {
		// Tapping the playlist backdrop or its back button fades the list out.
		case R.id.layout_activity_song_play_playlist:
		case R.id.btn_activity_song_play_playlist_back: {
			// 플레이 리스트 백버튼
			ChangePlayListLayoutStatus(false);
		}
			break;

		// Ends the session: removes the head song, releases an unlimited connection, stops
		// playback, hides the controls and stops recording to start mixing.
		case R.id.btn_activity_song_play_control_back: {
			GlobalDefine.RemovePlayList(0);
			if (mSongPlayer.GetPlayLimitTime() == -1L) {
				RequestChangeConnectionDelete();
			}
			mSongPlayer.StopMedia();
			mHandler.sendEmptyMessage(MSG_DISMISS_CONTROL_LAYOUT);
			mHandler.sendEmptyMessage(MSG_STOP_RECORD_CAMERA);
		}
			break;

		case R.id.btn_activity_song_play_control_play_pause: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}
			// An active song toggles pause; otherwise the start checks run for the head song.
			if (IsPlayingSong()) {
				CheckPauseSong();
				ChangePlayPauseButtonBackground();
			} else {
				CheckSongStartOptions(0);
			}
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_main: {
			ChangeControlLayoutStatus(false);
		}
			break;

		// Taps on the lyrics view, and on the video surface (registered only for types 200–399),
		// open the controls.
		case R.id.video_activity_song_play_video:
		case R.id.lyricsview_activity_song_play_lyrics: {
			ChangeControlLayoutStatus(true);
		}
			break;

		// The favorite button toggles: an existing favorite offers deletion, otherwise addition.
		case R.id.btn_activity_song_play_control_favorite: {
			final SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
			// 즐겨찾기 버튼
			if (mKaraokeSongDBHelper.HasFavoriteSong(
					getApplicationContext(), songInfo.GetSongNumber())) {
				ShowDeleteFavoriteDialog(songInfo);
			} else {
				ShowAddFavoriteDialog(songInfo);
			}
		}
			break;

		case R.id.btn_activity_song_play_control_skip_interlude: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}
			// CheckSkipInterlude is empty, so this press only re-arms the hide.
			CheckSkipInterlude();
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.btn_activity_song_play_control_switch_vocal: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}
			// Switching vocals also closes the key and melody indicators and resets the melody
			// label; the key and melody buttons refuse changes while the chorus track is in use.
			if (mHandler.hasMessages(MSG_DISMISS_KEY_CONTROL)) {
				mHandler.removeMessages(MSG_DISMISS_KEY_CONTROL);
			}

			mCurrentKeyValueLayout.setVisibility(View.GONE);
			if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL)) {
				mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
			}
			mMelodyTitleTextView
					.setText(getString(R.string.activity_song_play_control_melody));
			mMelodyTitleTextView
					.setTextColor(getResources()
							.getColor(
									R.color.activity_song_play_control_controller_normal_text_color));

			if (IsPlayingSong()) {
				if (mSongPlayer.IsSupportVocalSwitch() == true) {
					mSongPlayer.SwitchChorusInVocalFile();
				}
			}

			// Using the chorus track resets the pitch.
			if (mSongPlayer.UseChorusInVocalFile()) {
				mSongPlayer.ResetPitch();
			}

			ChangeSwitchVocalBackground();

			// 진동기가 있으면 진동시킨다.
			if (mVibrator != null) {
				// A 50 ms haptic tick confirms the press.
				mVibrator.vibrate(50);
			}

			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_key_control_decrease: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 키는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlSongKey(false);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_key_control_increase: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 키는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlSongKey(true);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_melody_decrease: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 멜로디는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlMidiVolume(false);

				// The label shows the preset chosen by ControlMidiVolume and reverts after 2000 ms
				// through MSG_DISMISS_MIDI_CONTROL.
				mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer
						.GetMidiVolumePrestIndex()]);
				mMelodyTitleTextView
						.setTextColor(getResources()
								.getColor(
										R.color.activity_song_play_control_controller_focused_color));

				if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL)) {
					mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
				}
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MIDI_CONTROL,
						2000);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_melody_increase: {
			if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 멜로디는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlMidiVolume(true);

				mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer
						.GetMidiVolumePrestIndex()]);
				mMelodyTitleTextView
						.setTextColor(getResources()
								.getColor(
										R.color.activity_song_play_control_controller_focused_color));

				if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL)) {
					mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
				}
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MIDI_CONTROL,
						2000);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT,
					3000);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Consumes every touch on the views that register this listener.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(view.getId()) {
		}
		return true;
	}	

	
	/**
	 * Called from the song info card. It loads the parsed lyric notes into the judge, starts
	 * judging, reports the play and starts the player.
	 */
	@Override
	public void SongInfoStartSong() {		
		if(mSongPlayer != null) {
			if(EchoAudio.getInstance() != null) {
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			
			RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			
			mSongPlayer.Start();
		}
	}

	
	/**
	 * Tells the song info card whether a vocal switch is available; false when there is no player.
	 */
	@Override
	public boolean OnRequestSupportVocal() {
		if(mSongPlayer != null) {
			return mSongPlayer.IsSupportVocalSwitch();
		}
		return false;
	}

	
	/**
	 * This and the lyric callbacks below forward SongPlayer events to LyricsView while it still
	 * exists.
	 */
	@Override
	public void SetLyricsStartCount(int count, int tempo, boolean enableTouchPlayOneShot) {
		if(mLyricsView != null) {
			mLyricsView.SetLyricsStartCount(count, tempo, enableTouchPlayOneShot);
		}		
	}	

	@Override
	public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> lyricsViewCraloriedList) {
		if(mLyricsView != null) {
			mLyricsView.SetLyricsList(lyricsList, lyricsViewCraloriedList);
		}	
	}

	@Override
	public void ChangeToNextDrawTargetLyricsLine() {
		if(mLyricsView != null) {
			mLyricsView.ChangeToNextDrawTargetLyricsLine();
		}	
	}

	@Override
	public void DrawNewLyricsLine(int newBeatLength, boolean bNotExistNextLyrics) {
		// The first new line hides the song info card through MSG_DISMISS_SONG_INFO.
		if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			mHandler.sendEmptyMessage(MSG_DISMISS_SONG_INFO);			
		}
		if(mLyricsView != null) {
			mLyricsView.DrawNewLyricsLine(newBeatLength, bNotExistNextLyrics);
		}		
	}

	@Override
	public void DrawFillCurrentLyricsLine(int newfillPosibile) {
		if(mLyricsView != null) {
			mLyricsView.DrawFillCurrentLyricsLine(newfillPosibile);
		}		
	}

	
	@Override
	public void DrawFillMaxCurrentLyricsLine() {
		if(mLyricsView != null) {
			mLyricsView.DrawFillMaxCurrentLyricsLine();
		}		
	}

	@Override
	public void DrawInterlude() {
		if(mLyricsView != null) {
			mLyricsView.DrawInterlude();
		}		
	}

	@Override
	public void SkipInterlude() {
		if(mLyricsView != null) {
			mLyricsView.SkipInterlude();
		}		
	}

	@Override
	public void CompleteLyrics() {
		
		if(mLyricsView != null) {
			mLyricsView.CancelLyricsSurface();
		}		
	}

	/**
	 * Player end of song. An error cancels first; then the head song is removed, an unlimited
	 * connection released, media stopped and recording stopped, which leads to mixing and finish.
	 */
	@Override
	public void CompleteSong(boolean isError) {		
		Log.i("SongPlayWActivity", "CompleteSong");
		final long deltaTime = mSongPlayer.GetDuration();
		
		if(isError) {
			CancelSong();
		}
		
		GlobalDefine.RemovePlayList(0);

		// -1 marks a song that may only be played once
		if(mSongPlayer.GetPlayLimitTime() == -1L) {
			RequestChangeConnectionDelete();
		}

		mSongPlayer.StopMedia();
		
		mHandler.sendEmptyMessage(MSG_STOP_RECORD_CAMERA);		
	}

	
	/**
	 * Appends each accompaniment buffer to the MP3 PCM file while the stream opened by
	 * StartRecordCamera exists. Write errors are logged and that buffer is dropped.
	 */
	@Override
	public void Mp3SongDataBuffer(byte[] data, int size) {		
		if(data != null && mMp3PCMFileOutputStream != null) {
			try {
				mMp3PCMFileOutputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Same as Mp3SongDataBuffer, for the MIDI part.
	 */
	@Override
	public void MidiSongDataBuffer(byte[] data, int size) {		
		if(data != null && mMidiPCMFileOutputStream != null) {
			try {
				mMidiPCMFileOutputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	

	/**
	 * Starts judging and playback without the statistics report that SongInfoStartSong sends.
	 */
	@Override
	public void StartSong() {
		
		if(mSongPlayer != null) {
			
			if(EchoAudio.getInstance() != null) {
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			mSongPlayer.Start();
		}
	}

	/**
	 * After the score is shown, the next song goes through the start checks.
	 */
	@Override
	public void OnFinishScore() {	
		mScoreLayout.setVisibility(View.GONE);
		CheckSongStartOptions(0);	 	
	}	

	
	/**
	 * Shows or hides the control overlay, doing nothing while the song info card or progress
	 * overlay is visible. The layout is made visible first, so both fades start from a shown view.
	 */
	private void ChangeControlLayoutStatus(final boolean visible) {
		
		if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			return;				
		}
		
		if(mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
				
		if(mControlMainLayout != null) {
			if(mControlMainLayout.getVisibility() != View.VISIBLE) {
				mControlMainLayout.setVisibility(View.VISIBLE);	
			}			
		}
		
		// Showing refreshes every button state and the title, and shows the key controls only for
		// an active song. The overlay fades in over 300 ms and then arms the 3000 ms hide.
		if(visible) {
			
			// message 200 hides the control menu
			if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}			
			
			ChangePlayPauseButtonBackground();
			ChangeFavoriteSongButtonBackground();
			ChangeSwitchVocalBackground();
			ChangeControlMidiLayout();
			ChangeSkipInterludeButton();
			
			SongInfo songInfo =  mSongPlayer.GetCurrentSongInfo();
			if(songInfo != null) {
				mControlTitleTextView.setText(songInfo.GetTitle());
				mControlSingerTextView.setText(songInfo.GetSinger());
			} else {
				mControlTitleTextView.setText("");
				mControlSingerTextView.setText("");
			}
			
			if(IsPlayingSong()) {
				mKeyControlLayout.setVisibility(View.VISIBLE);
			} else {
				mKeyControlLayout.setVisibility(View.GONE);
			}
			
			mControlMainLayout.setAlpha(0f);
			mControlMainLayout.animate().withLayer()
							.alpha(1f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {				
									mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
								}
							});		
		} else {
			mControlMainLayout.setAlpha(1f);
			mControlMainLayout.animate().withLayer()
							.alpha(0f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
									mControlMainLayout.setVisibility(View.GONE);
								}
							});		
		}		
	}	

	
	/**
	 * A score is shown only when there was no error, score display is on, and a headset was used
	 * during the song; otherwise the next song's checks run at once. The flag is cleared for the
	 * next song either way.
	 */
	private void CheckScoreAndNextPlay(final boolean isError, final long deltaTime) {

	    if(GlobalDefine.IsDebugMode()) { Log.i("HJLEE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong ); }

		boolean isCalculateScore = !isError && GlobalDefine.IsScoreDisplay(this) && mIsConnectedHeadSetToPlaySong;  
		if(isCalculateScore) {
			mScoreLayout.SetScore(CalculateScore());
			mScoreLayout.setVisibility(View.VISIBLE);  
		} else {
			CheckSongStartOptions(0);			
		}
		mIsConnectedHeadSetToPlaySong = false;
	}

	
	/**
	 * Returns the engine's karaoke score, or 0 when there is no engine.
	 */
	private int CalculateScore() {
		
		int returnValue = 0;
		
		if( EchoAudio.getInstance() != null ){
			returnValue = EchoAudio.getInstance().getKaraokeScore();
		}
		
		Log.e( "SongPlayWActivity", "returnValue " + returnValue );
				
		return returnValue;
	}

	/**
	 * Refreshes the adapter before the list is made visible, so it shows the current playlist,
	 * then fades in or out over 300 ms.
	 */
	private void ChangePlayListLayoutStatus(final boolean visible){
		if(mPlayListLayout != null && mPlayListLayout.getVisibility() != View.VISIBLE) {
			mPlayListAdapter.notifyDataSetChanged();
			mPlayListLayout.setVisibility(View.VISIBLE);
		}
		
		if(visible) {
			mPlayListLayout.setAlpha(0f);
			mPlayListLayout.animate().withLayer()
							.alpha(1f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
								}
							});		
		} else {
			mPlayListLayout.setAlpha(1f);
			mPlayListLayout.animate().withLayer()
							.alpha(0f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
									mPlayListLayout.setVisibility(View.GONE);
								}
							});		
		}
	}

	
	/**
	 * Shows the pause icon only while an active song is not paused; shows the play icon otherwise.
	 */
	private void ChangePlayPauseButtonBackground() {
		if(IsPlayingSong()) {
			if(mSongPlayer.IsPausedSong()) {
				mControlPlayPauseButton.setBackgroundResource(R.drawable.icon_player_play);
			} else {
				mControlPlayPauseButton.setBackgroundResource(R.drawable.icon_player_pause);
			}
		} else {
			mControlPlayPauseButton.setBackgroundResource(R.drawable.icon_player_play);
		}
	}

	
	/**
	 * The favorite button appears only for an active song, checked when that song is in the
	 * favorites table.
	 */
	private void ChangeFavoriteSongButtonBackground() {
		
		if(IsPlayingSong()) {	
			mControlFavoriteButton.setVisibility(View.VISIBLE);	
			SongInfo songInfo =  mSongPlayer.GetCurrentSongInfo();
			if(mKaraokeSongDBHelper.HasFavoriteSong(getApplicationContext(), songInfo.GetSongNumber())) {					
				mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_checked);
			} else {
				mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_unchecked);
			}
		} else {
			mControlFavoriteButton.setVisibility(View.GONE);
		}
	}

	
	/**
	 * The vocal switch appears only for an active song that supports it; its icon shows whether
	 * the chorus track is in use.
	 */
	private void ChangeSwitchVocalBackground() {
		if(IsPlayingSong()) {
			if(mSongPlayer.IsSupportVocalSwitch()) {
				mControlSwitchVocalButton.setVisibility(View.VISIBLE);
				if(mSongPlayer.UseChorusInVocalFile()) {
					mControlSwitchVocalButton.setBackgroundResource(R.drawable.icon_player_vocalon);
				} else {
					mControlSwitchVocalButton.setBackgroundResource(R.drawable.icon_player_vocaloff);
				}
			} else {
				mControlSwitchVocalButton.setVisibility(View.GONE);
			}
		} else {
			mControlSwitchVocalButton.setVisibility(View.GONE);
		}
	}	

	
	/**
	 * Melody controls appear only for an active song that has both a MIDI and a vocal file path.
	 */
	private void ChangeControlMidiLayout() {
		if(IsPlayingSong()) {
			
			final SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
			
			if(songInfo.GetMidiFilePath() != null && songInfo.GetMidiFilePath().length() > 0) {
				if(songInfo.GetVocalFilePath() != null && songInfo.GetVocalFilePath().length() > 0) {
					if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.VISIBLE) {	
						mMelodyLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
						mMelodyLayout.setVisibility(View.GONE);
					}
				}
			} else {
				if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
					mMelodyLayout.setVisibility(View.GONE);
				}
			}
		} else {
			if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
				mMelodyLayout.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * Always hidden.
	 */
	private void ChangeSkipInterludeButton() {
		mControlSkipInterludeButton.setVisibility(View.GONE);
	}	

	/**
	 * During a song the choice is confirmed first. Otherwise entries are removed via
	 * RemovePlayList(0, position) and the start checks run.
	 */
	@Override
	public void OnItemClick(int position, PlaySongData playSongData) {
		if(IsPlayingSong()) {
			ShowStartSelectSongDialog(position);
		} else {
			GlobalDefine.RemovePlayList(0, position);
			CheckSongStartOptions(0);
		}
	}

	@Override
	public void OnItemClickDelete(int position, PlaySongData playSongData) {
		// Removes the entry and refreshes the list at once.
		GlobalDefine.RemovePlayList(position);
		mPlayListAdapter.notifyDataSetChanged();
		ShowCommonToastMessage(R.string.toast_msg_cancel_success);
	}

	@Override
	public boolean IsCurrentSongPlay() {
		return IsPlayingSong();
	}

	/**
	 * Download events matter only when no song is active and the song number matches the head
	 * song; they drive the progress overlay.
	 */
	@Override
	public void OnDownloadSongStart(int songNumber) {
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			ShowProgressLayout();
			SetProgressText("0%");
		}
	}

	@Override
	public void OnDownloadSongProgress(int songNumber, int progress) {
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			ShowProgressLayout();
			SetProgressText(progress + "%");
		}
	}

	/**
	 * A finished background download of the head song is played from the permanent song directory.
	 */
	@Override
	public void OnDownloadSongFinish(int songNumber) {
		if(!IsPlayingSong()) {
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if(playSongData.GetSongInfo().GetSongNumber() == songNumber) {
				playSongData.GetSongInfo().SetEncryptionFilePath(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this),
						playSongData.GetSongInfo().GetSongNumber()));
				StartSong(playSongData);
			}
		}
	}

	/**
	 * A failed download of the head song clears the music video path and shows the network error.
	 */
	@Override
	public void OnDownloadSongError(int songNumber, net.nordalor.karaoke.util.Result result) {
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			mCurrentPlayMusicVideoPath = null;
			DismissProgressLayout();
			ShowOneButtonDialog(getString(R.string.error_not_connect_network));
		}
	}

	/**
	 * A voice start from the player restarts echo scheduling and recording.
	 */
	@Override
	public void OnVoiceStart(float selPitch) {
        PlayEchoVoice();
		StartRecordCamera();
	}

	
	/**
	 * Connecting during a song makes it eligible for scoring; echo scheduling restarts either way.
	 */
	@Override
	public void OnConnectHeadSet() {
		Log.i("SongPlayWActivity", "OnConnectHeadSet()");
		if(IsPlayingSong()) {
			Log.i("SongPlayWActivity", "headset check : OnConnectHeadSet()");
			mIsConnectedHeadSetToPlaySong = true;						
		}
		PlayEchoVoice();
	}

	/**
	 * Pulling the headset during a song posts the stop message with arg1 1, which shows a dialog
	 * before recording stops.
	 */
	@Override
	public void OnDisconnectHeadSet() {
		Log.i("SongPlayWActivity", "OnDisconnectHeadSet()");
		if(IsPlayingSong()) {
			// stop the camera and go on to the next song, flagged as forced
			Message msg = Message.obtain();
			msg.what = MSG_STOP_RECORD_CAMERA;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}	
	}

	
	/**
	 * Creates the echo engine after a delay, or turns voice playback on if the engine already
	 * exists.
	 */
	private void PlayEchoVoice() {
				
		if(EchoAudio.getInstance() == null) {
			// wait until at least 3.5 seconds have passed since the echo engine was destroyed
			long startEchoAudioDelay = 0;
			final long destroyTime = EchoAudio.GetDestroyTime();
			// For example, an engine destroyed 1200 ms ago gives a delay of 3500 - 1200 = 2300 ms,
			// and one destroyed 5000 ms ago gives 0. A destroy time of 0 or less means no wait.
			if(destroyTime > 0) {
				final long gapTime = System.currentTimeMillis() - destroyTime;
				if(gapTime  < 3500L) {
					startEchoAudioDelay = 3500L - gapTime;
				}
			}
			Log.i("SongPlayWActivity", "PlayEchoVoice(), destoryGap : " + startEchoAudioDelay);		
			ClearEchoMessage();
			mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_INIT, startEchoAudioDelay);	
		} else {
			// An existing engine only needs voice playback switched on, after 2000 ms.
			ClearEchoMessage();
			mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 2000L);			
		}
	}

	
	/**
	 * Turns voice playback off and cancels the pending echo messages, but keeps the engine.
	 */
	private void DestoryEchoVoice(boolean isDeleteInstance) {
	
		if(EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().setPlayVoice(false);
			
			ClearEchoMessage();
		} else {
			Log.i("SongPlayWActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
		}
	}

	
	/**
	 * Removes both pending echo messages, so a later schedule replaces them rather than adding to
	 * them.
	 */
	private void ClearEchoMessage() {
		if(mHandler != null) {
			if(mHandler.hasMessages(MSG_ECHO_VOICE_INIT)) {
				mHandler.removeMessages(MSG_ECHO_VOICE_INIT);
			}
			if(mHandler.hasMessages(MSG_ECHO_VOICE_ON)) {
				mHandler.removeMessages(MSG_ECHO_VOICE_ON);
			}
		}		
	}

    /**
     * Starts camera, accompaniment and voice recording for the current song. Without a headset it
     * only shows a toast, and without an echo engine it does nothing.
     */
    public void StartRecordCamera() {
        if(!mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
            ShowCommonToastMessage(R.string.toast_msg_need_connect_headset);
        } else {
            if (EchoAudio.getInstance() != null) {
                // Asks the player for PCM buffers, which arrive through Mp3SongDataBuffer and
                // MidiSongDataBuffer.
                mSongPlayer.SetNeedPcmData(true);
                File recordFileFolder = new File(GlobalDefine.GetRecordlDirectory());
                if (!recordFileFolder.exists()) { recordFileFolder.mkdirs(); }
                // Element 3 is the video file, 1 the MP3 PCM file, 2 the MIDI PCM file, and 0 the
                // voice file handed to the echo engine.
                final String[] recordFullPath = GlobalDefine.GenerateRecordFilePath(mSongPlayer.GetCurrentSongInfo().GetSongNumber());
                mCameraView.StartRecordingVideo(recordFullPath[3]);

                try {
                    // A stream is opened only for parts with a positive sample rate. An old file
                    // of the same name is deleted first, so the capture starts empty.
                    if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                        mMp3PCMFile = new File(recordFullPath[1]);
                        if (mMp3PCMFile.exists()) {
                            mMp3PCMFile.delete();
                        }
                        if (GlobalDefine.IsDebugMode()) {
                            Log.i("HJLEE", "mp3 sound record : " + mMp3PCMFile.getAbsolutePath());
                        }

                        mMp3PCMFileOutputStream = new FileOutputStream(mMp3PCMFile);
                    }

                    if (mSongPlayer.GetMidiPlayerSampleRate() > 0) {
                        mMidiPCMFile = new File(recordFullPath[2]);
                        if (mMidiPCMFile.exists()) {
                            mMidiPCMFile.delete();
                        }
                        if (GlobalDefine.IsDebugMode()) {
                            Log.i("HJLEE", "midi sound record : " + mMidiPCMFile.getAbsolutePath());
                        }

                        mMidiPCMFileOutputStream = new FileOutputStream(mMidiPCMFile);
                    }

                    // Voice recording is turned on only after a pause. With
                    // FEATURE_USE_SOUND_TOUCH_TO_PLAY it lasts 270 or 120 ms, otherwise 350 or 150
                    // ms, the longer value when a vocal track exists. The pause blocks the calling
                    // thread, which is the main thread when started from the handler.
                    if (KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY) {

                        if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                            Thread.sleep(270);
                        } else {
                            Thread.sleep(120);
                        }

                    } else {
                        if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                            Thread.sleep(350);
                        } else {
                            Thread.sleep(150);
                        }
                    }

                } catch (Exception e) {
                    // A failure while opening a stream or during the pause is only logged; voice
                    // recording still starts below.
                    e.printStackTrace();
                }

                EchoAudio.getInstance().setRecordFilePath(recordFullPath[0]);

                if (GlobalDefine.IsDebugMode()) {
                    String path = EchoAudio.getInstance().getRecordFilePath();
                    if (GlobalDefine.IsDebugMode()) {
                        Log.i("HJLEE", "StartRecordCamera : " + path);
                    }
                }

                EchoAudio.getInstance().setRecordVoice(true);
            }
        }
    }

	/**
	 * Ends recording and, when the camera stopped cleanly, mixes the captured audio in the
	 * background. It acts only while the engine is recording voice; with no engine at all, it
	 * deletes the PCM captures and finishes.
	 */
	public void StopRecordCamera()
	{
		if (EchoAudio.getInstance() != null)
		{
			if(EchoAudio.getInstance().isRecordVoice())
			{
				// Voice recording stops first, then the video. The video path is read before
				// StopRecordingVideo.
				EchoAudio.getInstance().setRecordVoice(false);

				String strVideoFilename = mCameraView.GetRecordCameraFilePath();
				boolean result = mCameraView.StopRecordingVideo();
				String strVoiceFilename = EchoAudio.getInstance().getRecordFilePath();
				if(result)
				{
					int recodeSample = mSongPlayer.GetVoiceSupportSampleRate();
					int mp3Sample = mSongPlayer.GetVocalPlayerSampleRate();
					int midiSample = mSongPlayer.GetMidiPlayerSampleRate();
					// mMixAudioTask guards against starting a second mix for the same recording.
					if(mMixAudioTask == null) {		// mixing

						SetProgressText(getString(R.string.progress_msg_encoding));
						ShowProgressLayout();

						mMixAudioTask = MixAudio(getApplicationContext(), mMp3PCMFile, mMidiPCMFile,
								strVoiceFilename, recodeSample, mp3Sample, midiSample, new OnMixAudioTaskListener() {

									@Override
									public void OnMixAudioStart() {
										// Starts the encoding warning toast, repeated every 30000
										// ms through MSG_TOAST_MESSAGE_LOOP.
										Message msg = Message.obtain();
										msg.what = MSG_TOAST_MESSAGE_LOOP;
										msg.arg1 = 30 * 1000;
										msg.obj = getString(R.string.toast_msg_encoding_warning);
										mHandler.sendMessage(msg);
									}

									@Override
									public void OnMixAudioFinish(String path, int code) {
										// The PCM captures are deleted here too, whether or not
										// the task already removed them.
										if(mMp3PCMFile != null) {
											if(mMp3PCMFile.exists()) {
												mMp3PCMFile.delete();
											}
											mMp3PCMFile = null;
										}

										if(mMidiPCMFile != null) {
											if(mMidiPCMFile.exists()) {
												mMidiPCMFile.delete();
											}
											mMidiPCMFile = null;
										}

										if(mSongPlayer != null) {
											// to stop writing previous song pcm file data
											mSongPlayer.SetNeedPcmData(false);
										}

										// A null path means mixing produced no WAV. The toast
										// shows the task's code, for example 7 when the voice file
										// was missing or empty.
										if(path == null) {
											ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : " + code);
											finish();
										} else {
											File file = new File(path);
											if(file.exists() && file.length() > 0) {
												ConvertWavToMp3(path, strVideoFilename);
											} else {
												// Code 10 marks a WAV path that is missing or empty.
												ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 10");
												finish();
											}
										}
									}
								});
					}
				}
				else {	// fail encoding

					// StopRecordingVideo failed: the voice, video and PCM files are deleted and
					// the activity stays open.
					if(strVoiceFilename != null)
					{
						File voiceFile = new File(strVoiceFilename);
						if(new File(strVoiceFilename).exists())
						{
							new File(strVoiceFilename).delete();
						}
					}

					if(strVideoFilename != null) {
						File videoFile = new File(strVideoFilename);
						if(new File(strVideoFilename).exists())
						{
							new File(strVideoFilename).delete();
						}
					}

					if(mMp3PCMFile != null) {
						if(mMp3PCMFile.exists()) {
							mMp3PCMFile.delete();
						}
						mMp3PCMFile = null;
					}

					if(mMidiPCMFile != null) {
						if(mMidiPCMFile.exists()) {
							mMidiPCMFile.delete();
						}
						mMidiPCMFile = null;
					}
				}
			}
		}
		else {	// no EchoAudio instance

			if(mMp3PCMFile != null) {
				if(mMp3PCMFile.exists()) {
					mMp3PCMFile.delete();
				}
				mMp3PCMFile = null;
			}

			if(mMidiPCMFile != null) {
				if(mMidiPCMFile.exists()) {
					mMidiPCMFile.delete();
				}
				mMidiPCMFile = null;
			}

			finish();
		}
	}

	/**
	 * Starts the preview. With a headset, the app-use limit request begins the start chain;
	 * without one, the disconnect dialog is queued and its confirm finishes.
	 */
	@Override
	public void OnOpenedCamera() {
		mCameraView.StartPreview();
		if (mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
			RequestLimitAppUse();
		}
		else
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_DISCONNECT_HEADSET_PLUG);
	}

	/**
	 * Mixing callbacks, both run on the main thread. OnMixAudioStart runs before the background
	 * work; OnMixAudioFinish runs after it with the WAV path or null and the last error code.
	 */
	public interface OnMixAudioTaskListener {
		public void OnMixAudioStart();
		public void OnMixAudioFinish(String path, int code);
	}

	/**
	 * Encodes the mixed WAV to MP3. Success deletes the WAV and muxes the MP3 with the video;
	 * failure shows code 11 and finishes.
	 */
	private void ConvertWavToMp3(String wavPath, String videoPath) {

		if(GlobalDefine.IsDebugMode()) {
			Log.i("KARAOKE_DBG", "ConvertWavToMp3 - start");
		}

		IConvertCallback callback = new IConvertCallback() {
			@Override
			public void onSuccess(File convertedFile) {
				if(GlobalDefine.IsDebugMode()) {
					Log.i("KARAOKE_DBG", "ConvertWavToMp3 - onSuccess");
				}

				File wavFile = new File(wavPath);
				if(wavFile.exists()) {
					wavFile.delete();
				}

				MuxVideoAudio(convertedFile.getAbsolutePath(), videoPath);
			}
			@Override
			public void onFailure(Exception error) {
				if(GlobalDefine.IsDebugMode()) {
					Log.i("KARAOKE_DBG", "ConvertWavToMp3 - onFailure + ");
				}
				ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 11");
				finish();
			}
		};

		AndroidAudioConverter.with(this)
				.setFile(new File(wavPath))
				.setFormat(AudioFormat.MP3)
				.setCallback(callback)
				.convert();
	}

	/**
	 * Copies the MP3 and video streams into one MP4 with FFmpeg without re-encoding, then removes
	 * both inputs.
	 */
	private void MuxVideoAudio(final String mp3Path, final String videoPath) {

		if(GlobalDefine.IsDebugMode()) {
			Log.i("KARAOKE_DBG", "MuxVideoAudio start");
		}

		// Every mp3 substring is replaced, so /rec/song.mp3 becomes /rec/song.mp4.
		final String outputPath = mp3Path.replace("mp3", "mp4");

		String intputstring[] = {"-i", mp3Path, "-i", videoPath, "-c", "copy", outputPath};

		try {
			FFmpeg.getInstance(this).execute(intputstring, new ExecuteBinaryResponseHandler() {

				@Override
				public void onStart() {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg start");
					}
				}

				@Override
				public void onProgress(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onProgress : " + message);
					}
				}

				@Override
				public void onSuccess(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onSuccess : " + message);
					}
				}

				@Override
				public void onFailure(String message) {
					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onFailure : " + message);
					}
				}

				@Override
				public void onFinish() {

					// Both inputs are deleted in onFinish whatever the outcome.
					File mp3File = new File(mp3Path);
					if (mp3File.delete()) {
						mp3File.delete();
					}

					File videoFile = new File(videoPath);
					if (videoFile.delete()) {
						videoFile.delete();
					}

					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "ffmpeg onFinish");
					}


					// A non-empty output is renamed by replacing mp4 with dav, and the toast loop
					// ends. Otherwise the output is deleted and code 12 shown. The activity
					// finishes in both cases and the mix guard is cleared.
					File file = new File(outputPath);
					if(file.exists() && file.length() > 0) {
						String mp4Path = outputPath.replace("mp4", "dav");
						file.renameTo(new File(mp4Path));
						// Pending MSG_TOAST_MESSAGE_LOOP messages are dropped once the output
						// file exists, which ends the encoding toast loop.
						if(mHandler.hasMessages(MSG_TOAST_MESSAGE_LOOP)) {
							mHandler.removeMessages(MSG_TOAST_MESSAGE_LOOP);
						}
					}
					else {
						try {
							file.delete();
						} catch(Exception e) { e.printStackTrace();}
						ShowCommonToastMessage(getString(R.string.toast_msg_fail_encoding) + ", code : 12");

					}
					finish();

					mMixAudioTask = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a MixAudioTask on the thread-pool executor, so it does not wait behind other
	 * AsyncTasks on the default serial executor, and returns the task.
	 */
	public static MixAudioTask MixAudio(Context context, File mp3PCMFile, File midiPCMFile, String VoiceFile,
								  int voiceSamlpe, int mp3SampleRate, int midiSampleRate, OnMixAudioTaskListener listener) {
		MixAudioTask task = new MixAudioTask(context, mp3PCMFile, midiPCMFile, VoiceFile, voiceSamlpe, mp3SampleRate,
				midiSampleRate, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return task;
	}

	/**
	 * Resamples the MP3 and MIDI captures to the voice sample rate, mixes them with the voice,
	 * writes a WAV and deletes the intermediate files. mCode holds the last error: 1 MP3 resample,
	 * 2 MIDI resample, 3 three-way mix, 4 voice with MP3, 5 voice with MIDI, 6 WAV write, 7 voice
	 * file missing or empty, and 0 otherwise.
	 */
	public static class MixAudioTask extends AsyncTask<Void, Integer, Void> {

		private final String TAG = "MixAudioTask";

		private Context mContext;
		private OnMixAudioTaskListener mListener;
		private File mMp3PCMFile;
		private File mMidiPCMFile;
		private String mVoiceFilePath;
		/**
		 * Null unless the WAV was written; onPostExecute passes it to the listener.
		 */
		private String mOutputFilePath;
		private int mVoiceSampleRate;
		private int mMp3SampleRate;
		private int mMidiSampleRate;
		private int mCode;
		private boolean mIsCanceled;

		public MixAudioTask(Context context, File mp3PCMFile, File midiPCMFile, String VoiceFile,
							int voiceSamlpe, int mp3SampleRate, int midiSampleRate,
							OnMixAudioTaskListener listener) {
			mContext = context;
			mListener = listener;
			mMp3PCMFile = mp3PCMFile;
			mMidiPCMFile = midiPCMFile;
			mVoiceFilePath = VoiceFile;
			mVoiceSampleRate = voiceSamlpe;
			mMp3SampleRate = mp3SampleRate;
			mMidiSampleRate = midiSampleRate;
			mOutputFilePath = null;
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute()");
			super.onPreExecute();

			if(mListener != null) {
				mListener.OnMixAudioStart();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With a null voice path nothing is mixed, and the listener receives a null path with
			// code 0.
			mIsCanceled = false;

			// pcm file path
			if(mVoiceFilePath != null) {

				File VoiceFile = new File(mVoiceFilePath);
				if(VoiceFile.exists() && VoiceFile.length() > 0) {


					if(GlobalDefine.IsDebugMode()) {
						Log.i("KARAOKE_DBG", "mp3 sample rate : " + mMp3SampleRate);
						Log.i("KARAOKE_DBG", "midi sample rate : " + mMidiSampleRate);
					}

					// Output names come from the voice file: /r/a_voice.pcm gives the mix file
					// /r/a.pcm and the WAV /r/a.wav. Every pcm substring in the path is replaced.
					File mixFile = new File(VoiceFile.getAbsolutePath().replace("_voice", ""));
					String wavPath = mixFile.getAbsolutePath().replace("pcm", "wav");
					File wavFile = new File(wavPath);

					// resampling mp3 pcm file
					if(mMp3PCMFile != null && mMp3PCMFile.length() > 0) {
						if(GlobalDefine.IsDebugMode()) {
							Log.i("KARAOKE_DBG", "has mp3 file");
						}
						File mp3ResampleFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample"));
						// Resampling runs only when the rates differ; on success the original is
						// deleted and the resampled file is used instead. For example, a 44100 MP3
						// capture against a 48000 voice is resampled, while 48000 against 48000 is
						// used as is.
						if(mVoiceSampleRate != mMp3SampleRate) {
							try {
								boolean result = SoundUtils.ResamplePCMFile(mMp3PCMFile, mMp3SampleRate, mp3ResampleFile, mVoiceSampleRate);
								if(result) {
									if(mMp3PCMFile != null) {
										mMp3PCMFile.delete();
									}
									mMp3PCMFile = mp3ResampleFile;
								}
							} catch (Exception e) {
								mCode = 1;
							}
						}
					}

					// resampling midi pcm file
					if(mMidiPCMFile != null && mMidiPCMFile.length() > 0) {

						if(GlobalDefine.IsDebugMode()) {
							Log.i("KARAOKE_DBG", "has midi file");
						}

						File midiResampleFile = new File(mMidiPCMFile.getAbsolutePath().replace("_midi", "_midi_resample"));
						if(mVoiceSampleRate != mMidiSampleRate) {
							if(GlobalDefine.IsDebugMode()) {
								Log.i("KARAOKE_DBG", "different sample rate - midi file");
							}
							try {

								boolean result = SoundUtils.ResamplePCMFile(mMidiPCMFile, mMidiSampleRate, midiResampleFile, mVoiceSampleRate);
								if(result) {
									if(mMidiPCMFile != null) {
										mMidiPCMFile.delete();
									}
									mMidiPCMFile = midiResampleFile;
								}
							} catch (Exception e) {
								mCode = 2;
							}
						}
					}

					// With both parts, MP3 and MIDI are mixed into a temporary file, which is then
					// mixed with the voice. With one part, the voice is mixed with it directly.
					if(mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0
							&& mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0) {
						File temp = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_midi_resample"));


						try {
							SoundUtils.MixPCMData(mMp3PCMFile, mMidiPCMFile, temp);
							SoundUtils.MixPCMData(VoiceFile, temp, mixFile);

							// delete
							temp.delete();
						} catch (Exception e) {
							mCode = 3;
						}
					}
					else if(mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0) {
						try {
							SoundUtils.MixPCMData(VoiceFile, mMp3PCMFile, mixFile);
						} catch (Exception e) {
							mCode = 4;
						}
					}
					else if(mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0) {
						try {
							SoundUtils.MixPCMData(VoiceFile, mMidiPCMFile, mixFile);
						} catch (Exception e) {
							mCode = 5;
						}
					}

					// The WAV header uses the record channel type and the engine's native sample
					// rate. The mix PCM is deleted after conversion whether or not the conversion
					// succeeded.
					if(mixFile.exists() && mixFile.length() > 0) {
						try {
							SoundUtils.PcmToWave(mixFile, wavFile, KaraokeDefine.GetRecordChannelType(), EchoAudio.getInstance().GetNativeSampleRate());
							mOutputFilePath = wavPath;
						} catch (Exception e) {
							mCode = 6;
						}
						mixFile.delete();
					}
				}
				else {
					mCode = 7;
				}

				// The PCM captures and the voice file are always deleted at the end, leaving only
				// the WAV.
				if(mMp3PCMFile != null) {
					if(mMp3PCMFile.exists()) {
						mMp3PCMFile.delete();
					}
					mMp3PCMFile = null;
				}

				if(mMidiPCMFile != null) {
					if(mMidiPCMFile.exists()) {
						mMidiPCMFile.delete();
					}
					mMidiPCMFile = null;
				}

				VoiceFile.delete();
			}

			Log.i("KARAOKE_DBG", "doInBackground end");
			return null;
		}

		/**
		 * Runs on the main thread. AsyncTask skips it for a cancelled task, so a stopped mix never
		 * reports back.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if(mListener != null)
				mListener.OnMixAudioFinish(mOutputFilePath, mCode);
		}

		/**
		 * Cancels with interruption unless the task has finished, and marks the task cancelled.
		 */
		public void StopTask() {
			Log.i(TAG, "StopTask()");
			if(getStatus() != MixAudioTask.Status.FINISHED) {
				cancel(true);
			}
			mIsCanceled = true;
		}
	}


	/**
	 * Does nothing; the skip-interlude button is always hidden.
	 */
	private void CheckSkipInterlude() {}

	// ◻◻◻◻◻◻◻ songPlayer listener ◻◻◻◻◻◻◻

	@Override
	public void CurrentPosition(int position) {}

	/**
	 * Note, position and error callbacks from SongPlayer are accepted and ignored in this screen.
	 */
	@Override
	public void DrawNote(long currentPosition, long durationPosition) {}

	@Override
	public void DrawNoteEnemy(long currentPosition, long durationPosition) {}

	@Override
	public void OnError() {}

	@Override
	public void OnVoiceFinish() {}

	@Override
	public void SetNoteList() {}

	@Override
	public void SongInfoDismiss() {}
}
