package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;

public class SongPlayWithRecordCameraActivity extends Activity implements
        CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener,
        HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener,
        PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
        SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
        View.OnClickListener, View.OnTouchListener {
    private final String TAG = "SongPlayWActivity";
    private final boolean AVAILABLE_RECORD = true;

    /**
     * Handler message ids; each must stay distinct because removeMessages matches on these values.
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
    private final int FADE_IN_ANIMATION_DURATION = 300;
    private final int FADE_OUT_ANIMATION_DURATION = 300;
    /**
     * All delay and duration constants are in milliseconds.
     */
    private final int DELAY_TIME_FOR_DISMISS_MIDI_CONTROL = 2000; // 2초 후에 팝업 사라지기...
    private final int DELAY_TIME_DISMISS_CONTROL_LAYOUT = 3000; // 3초 후에 팝업 사라지기...
    private final int DELAY_TIME_ENCODING_TIME_TOAST_LOOP = 30000; // 30초에 한번씩 인코딩 시간 Toast Loop
    private final int DELAY_TIME_VOICE_VOLUME_SET = 2000; // 2초점 보컬소리 볼륨 조절
    private final int HAPTIC_TIME = 50; // 0.05초 진동...

    private final int RECORD_CAMERA_WIDTH = 1280; // 촬영용 카메라 너비...
    private final int RECORD_CAMERA_HEIGHT = 720; // 촬영용 카메라 높이...

    private int mVideoFileIndex = 0; // 비디오 인덱스...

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

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
    private boolean mIsConnectedHeadSetToPlaySong;

    private RelativeLayout mMelodyLayout;
    private TextView mMelodyTitleTextView;
    private RelativeLayout mMelodyDecreaseLayout;
    private RelativeLayout mMelodyIncreaseLayout;
    private String[] mMidiControlTextList;

    private RelativeLayout mKeyControlLayout;
    private TextView mKeyControlTitleTextView;
    private RelativeLayout mKeyControlDecreaseLayout;
    private RelativeLayout mKeyControlIncreaseLayout;

    private RelativeLayout mCurrentKeyValueLayout;
    private TextView mCurrentKeyPlusTextView;
    private TextView mCurrentKeyMinusTextView;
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

    private Call<JsonObject> mRetrofitStatisticsPlay;

    private Call<JsonObject> mRetrofitGetConnection;

    private Call<JsonObject> mRetrofitChangeConnectionAdd;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;

    private Call<JsonObject> mRetrofitLimitAppUse;

    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;

    private boolean mLimitAppUse;

    // 즐겨찾기 추가...
    private KaraokeSongDBHelper mKaraokeSongDBHelper;
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;

    // 다음곡 미리받기...
    private DownloadSongManager mDownloadSongManager;

    // 녹음 파일 저장하기...
    private File mMidiPCMFile;
    private FileOutputStream mMidiPCMFileOutputStream;
    private File mMp3PCMFile;
    private FileOutputStream mMp3PCMFileOutputStream;

    private MixAudioTask mMixAudioTask;

    private String mCurrentPlayMusicVideoPath;

    private CustomDialogLayout mCustomDialogLayout; // 사용자 확인을 위한 다이얼로그...

    private Toast mCommonToast; // 공통 토스트 메시지...

    private PlayListAdapter mPlayListAdapter;

    private ArrayList<String> mBackgroundFileList; // Background File List - 동영상을 배경으로 노래 부를 때...

    private VideoSurfaceView mVideoSurfaceView; // 뒷배경 화면 - Video(동영상)
    private CameraView mCameraView; // 뒷배경 화면 - Camera

    private SongPlayer mSongPlayer; // 음악 재생...

    // 다운받은 곡 번호...
    private int mSongDownloaderPreviousSongNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 카메라 ID를 받음... 전면/후면...
        Intent intent = getIntent();
        // Falls back to camera 0 when the intent has no camera_id.
        int cameraID = 0;
        if (intent.hasExtra("camera_id"))
            cameraID = intent.getIntExtra("camera_id", 0);

        Log.i(TAG, "onCreate()");

        String localName = GlobalDefine.GetUseLanguage(this);
        // Applied before setContentView so the layout is inflated after the language change.
        if (localName.equals("default") == false)
            Utils.ChangeLanguage(this, localName);

        setContentView(R.layout.activity_song_play_with_record_camera);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

        Utils.HideSoftKey(this);
        // mCameraView, mLyricsView and mVideoSurfaceView are read right after this call.
        InitializeLayout();

        // Layout is taken from the first play list entry. With no SongInfo the camera keeps its
        // layout params from the layout file.
        SongInfo playSongInfo = GlobalDefine.GetPlaySongData(0).GetSongInfo();
        if (playSongInfo != null) {
            int songType;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
            songType = playSongInfo.GetSongTypeToInt();
            // Song type ranges pick the camera layout. 200 to 399 gives a fixed-size preview at
            // the top right, hides lyrics and makes the video surface clickable. 100 to 199 and
            // every other value get a centred view with size 0, 0.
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

            mCameraView.setLayoutParams(layoutParams);
        }

        // Preview and recording always use 1280x720, whatever the song type.
        mCameraView.SetPreviewSize(RECORD_CAMERA_WIDTH, RECORD_CAMERA_HEIGHT);
        mCameraView.SetRecordVideoSize(RECORD_CAMERA_WIDTH, RECORD_CAMERA_HEIGHT);
        mCameraView.SetCameraID(cameraID);

        mSongPlayer = new SongPlayer(this,
                getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
                getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));

        mSongPlayer.SetMaxPitchValue(5);

        // The vocal speaker is enabled only when the record audio permission is not denied.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED)
            mSongPlayer.IsUseVocalSpeaker(true);

        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);

        // onPause compares this limit with -1.
        mSongPlayer.SetPlayLimitTime(60000);

        // Loads background videos only when no list is held. onPause clears and nulls the list, so
        // it is never reused across pauses.
        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0)
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(this, "Movies", null);

        mMidiControlTextList = getResources().getStringArray(R.array.activity_song_play_midi_control);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mCurrentPlayMusicVideoPath = null;

        mSongDownloaderPreviousSongNumber = 0;

        // The returned task is what the echo setup asks whether a headset is connected.
        mHeadSetConnectReceiverTask = HeadSetConnectReceiver.CheckHeadSetConnect(this, this);

        mLimitAppUse = false;

        mIsConnectedHeadSetToPlaySong = false;

        // The progress layout is shown before the echo voice starts; onRestart calls PlayEchoVoice
        // again because onPause may have destroyed it.
        ShowProgressLayout();

        PlayEchoVoice();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        // Paired with the clear in onPause so the screen stays on only while in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        AudioManager audioManager;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Another app's music is paused and stopped with media key down/up pairs and the music
        // service broadcasts. Otherwise it would play over the song and the recording.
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

        mCameraView.Resume();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart()");
        super.onRestart();
        PlayEchoVoice();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");

        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A playing song is paused if not already paused and the button updated; otherwise the
        // song is cancelled.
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

        // Background video selection restarts from the first file.
        mVideoFileIndex = 0;

        String recordPath = null;
        if(EchoAudio.getInstance() != null){
            recordPath = EchoAudio.getInstance().getRecordFilePath();
        }

        // A recording file from EchoAudio with no mix task yet ends the take here: the played song
        // is dropped from the head of the play list, media stops and the camera stop is posted.
        // The message carries arg1 0, so the handler stops recording directly instead of showing
        // the headset dialog.
        if(recordPath != null && mMixAudioTask == null){
            GlobalDefine.RemovePlayList(0);

            // The connection delete is requested only when the limit reads -1. With the 60000 set
            // in onCreate it is skipped unless SongPlayer changes the limit.
            if (mSongPlayer.GetPlayLimitTime() == -1)
                RequestChangeConnectionDelete();

            mSongPlayer.StopMedia();

            mHandler.sendEmptyMessage(MSG_DISMISS_CONTROL_LAYOUT);
            mHandler.sendEmptyMessage(MSG_STOP_RECORD_CAMERA);
        }else{
            mCameraView.Pause();
            DestoryEchoVoice(false);
        }
    }

    /**
     * Created on the main thread with the default Looper, so every case runs on the UI thread and
     * may touch views.
     */
    private Handler mHandler =
        new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                switch(message.what)
                {
                    case MSG_DISMISS_SONG_INFO :
                    {
                        mSongInfoLayout.setVisibility(View.GONE);
                    }
                    break;

                    case MSG_DISMISS_CONTROL_LAYOUT :
                    {
                        // Drops any other pending dismiss so a delayed one does not fire after
                        // this one.
                        mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                        if (mControlMainLayout != null)
                        {
                            if (mControlMainLayout.getVisibility() != View.GONE)
                            {
                                // Alpha is reset to 1 so the fade starts from fully visible; the
                                // view becomes GONE only when the fade ends. The null check is
                                // repeated because the end action runs later.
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
                    // Restores the melody title and colour after the control popup times out.
                    case MSG_DISMISS_MIDI_CONTROL:
                    {
                        mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
                        mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    }
                    break;
                    // Hides the key value indicator and restores the key title colour.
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
                    // Re-posts itself with arg1 as the delay in milliseconds, so it repeats until
                    // pending MSG_TOAST_MESSAGE_LOOP messages are removed. Only what and arg1 are
                    // carried into the new message.
                    case MSG_TOAST_MESSAGE_LOOP :
                    {
                        ShowCommonToastMessage((String) message.obj);

                        Message toastMessage = Message.obtain();

                        toastMessage.what = MSG_TOAST_MESSAGE_LOOP;
                        toastMessage.arg1 = message.arg1;

                        mHandler.sendMessageDelayed(toastMessage, message.arg1);
                    }
                    break;
                    // Echo is set up only while a song is playing, and the voice is switched on
                    // 500 ms later only with a headset connected. Camera recording starts in
                    // either case.
                    case MSG_ECHO_VOICE_INIT:
                    {
                        //Echo voice enable
                        if (mSongPlayer != null && mSongPlayer.IsPlayingSong()) {
                            boolean bUseHeadset = false;
                            if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet())
                                bUseHeadset = true;

                            EchoAudio.InitEchoAudio(getApplicationContext(), 50, (float)0.3, bUseHeadset);
                            // Clears echo messages already queued before this init posts its own.
                            ClearEchoMessage();
                            if(bUseHeadset)
                                mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500);
                        }

                        // 카메라 녹화 시작...
                        StartRecordCamera();
                    }
                    break;
                    case MSG_ECHO_VOICE_ON:
                    {
                        if(EchoAudio.getInstance() != null) {
                            EchoAudio.getInstance().setPlayVoice(true);
                            if (mSongPlayer != null) {
                                int songPlayType = mSongPlayer.GetPlayType();
                                // Play types 1 and 2 need the record directory; it is created on
                                // first use and the mkdirs result is not checked.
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
                        ShowDialogDisconnectHeadsetPlug(false);
                    }
                    break;
                    // arg1 == 1 marks the headset case. That shows the disconnect dialog with true
                    // instead of stopping the camera. Any other arg1, including the default 0,
                    // stops recording.
                    case MSG_STOP_RECORD_CAMERA : {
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

}
