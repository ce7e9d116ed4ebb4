/*
 * Runs one karaoke session: onCreate builds the views and a SongPlayer, asks the server whether
 * app use is limited, and that reply calls CheckSongStartOptions. CheckSongStartOptions checks
 * entry 0 of the GlobalDefine play list against login, subscription, offline play count and ad
 * credit, then goes through StartTheFirstSongInPlayList, the connection and ban requests,
 * CheckSongFile (local file, cache or download) and StartSong. SongPlayer then calls back to draw
 * lyrics, battle notes and progress, and CompleteSong leads to a score screen and on to the next
 * entry. One main-thread Handler carries the delayed UI work (auto-hiding controls, echo voice on
 * and off, toasts) and is shared by most methods. EchoAudio is a process-wide singleton used for
 * voice monitoring, score judging and recording; recording also collects PCM streams from
 * SongPlayer callbacks, which FinishRecordFile resamples, mixes and turns into a WAV file.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongLyricData;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoteScore;
import net.nordalor.karaoke.data.NoteScoreData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.SoundUtils;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements every callback interface the activity registers itself for: SongPlayer playback and
 * PCM-record events, lyric and song-info views, score layouts, play-list rows, headset changes,
 * download progress, clicks and EchoAudio note info. Most of these callbacks test their view or
 * player for null first, because onDestroy sets those fields to null while other objects may still
 * hold this listener.
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener
        , LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener
        , BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener
        , SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener
        , HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {
    /**
     * Log tag for onCreate only; the other lifecycle methods and callbacks pass the same text as a
     * literal, so renaming this leaves their log lines unchanged.
     */
    private final String TAG = "SongPlayActivity";

    /**
     * Created in onCreate and set to null in onDestroy. Most methods dereference it without a null
     * check, so they must run between those two calls.
     */
    private SongPlayer mSongPlayer;                                     // 노래 플레이어
    private KaraokeSongDBHelper mKaraokeSongDBHelper;                   // 실행 곡 정보 DB

    /**
     * Message codes for mHandler. Each must stay distinct, because removeMessages and hasMessages
     * match on this value and a shared code would cancel another kind of pending work.
     */
    private final int MSG_DISMISS_SONG_INFO = 100;
    private final int MSG_DISMISS_CONTROL_LAYOUT = 200;
    private final int MSG_DISMISS_MIDI_CONTROL = 300;
    private final int MSG_DISMISS_KEY_CONTROL = 400;
    private final int MSG_SHOW_PREVIOUS_LYRICS = 500;
    private final int MSG_ECHO_VOICE_INIT = 600;
    private final int MSG_ECHO_VOICE_ON = 601;
    private final int MSG_ECHO_VOICE_OFF = 602;
    private final int MSG_START_NEXT_SONG = 603;

    /**
     * This message carries its toast text as a String in Message.obj; FinishRecordFile posts it so
     * the toast is shown from the handler rather than from the caller.
     */
    private final int MSG_TOAST_MESSAGE = 1000;

    private final int MSG_SHOW_NOTE_LAYOUT = 700;
    private final int MSG_DISMISS_NOTE_LAYOUT = 800;
    private final int MSG_SHOW_MY_COMBO_LAYOUT = 1100;
    private final int MSG_DISMISS_MY_COMBO_LAYOUT = 1200;
    /**
     * The fade methods pass the literal 300 rather than these constants, so a new duration has to
     * be changed in both places.
     */
    private final int FADE_IN_ANIMATION_DURATION = 300;
    private final int FADE_OUT_ANIMATION_DURATION = 300;
    /**
     * ControlSongKey and the melody branches in onClick pass a literal 2000, and the dialogs and
     * onClick pass a literal 3000, matching these values; they are not linked to the constants.
     */
    private final int DELAY_TIME_FOR_DISMISS_KEY_CONTROL = 2000;
    private final int DELAY_TIME_FOR_DISMISS_MIDI_CONTROL = 2000;
    private final int DELAY_TIME_DISMISS_CONTROL_LAYOUT = 3000;
    private final int DELAY_TIME_VOICE_VOLUME_SET = 2000;
    private final int DELAY_TIME_INIT_VOICE = 2700;
    private final int DELAY_TIME_FAIL_TO_RECORD = 3000;

    /**
     * Passed as the second argument of EchoAudio.InitEchoAudio by MSG_ECHO_VOICE_INIT; StartSong
     * passes the literal 50, which is the same value.
     */
    private final int HAPTIC_TIME = 50;

    /**
     * Index into mBackgroundFileList of the background clip now loaded. It is reset to 0 whenever
     * the list is rebuilt, and the video onError and onCompletion handlers advance it.
     */
    private int mVideoFileIndex = 0;                                    // 재생될 배경 동영상 파일 인덱스
    /**
     * Length of the current run of battle notes scored 2 or more; DrawFillNote resets it to 0 on a
     * note scored 0 or 1.
     */
    private int mComboMy = 0;
    /**
     * Set only by onPause in battle mode, so onRestart flips the battle pause state back once and
     * only when onPause flipped it.
     */
    private boolean onPaused = false;                                   // Activity onPause() 활성화 여부

    /**
     * Created with the no-argument constructor while the activity object is built on the main
     * thread, so every message below runs on the UI thread. Callbacks such as DrawNewLyricsLine
     * and DrawFillNote send messages here so their view changes run on that thread. onDestroy
     * removes all pending messages first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_SONG_INFO:
                    mSongInfoLayout.setVisibility(View.GONE);
                    break;

                case MSG_DISMISS_CONTROL_LAYOUT:
                    // Drops any other queued copies, so a second dismiss request posted before
                    // this one ran does not start the fade again.
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                    if (mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE) {
                        // The alpha is reset to 1 before fading to 0 so the fade starts fully
                        // opaque even if a fade-in was cut short; after the 300 ms fade the end
                        // action sets GONE so the hidden layout stops taking touches. The end
                        // action tests for null because onDestroy may clear the field before it
                        // runs.
                        mControlMainLayout.setAlpha(1f);
                        mControlMainLayout.animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (mControlMainLayout != null) {
                                    mControlMainLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    if (mPlayListLayout != null && mPlayListLayout.getVisibility() != View.GONE) {
                        mPlayListLayout.setAlpha(1f);
                        mPlayListLayout.animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mPlayListLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;

                case MSG_DISMISS_MIDI_CONTROL:
                    // Posted 2 seconds after a melody preset change, this puts back the generic
                    // melody title that onClick replaced with the preset's label.
                    mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
                    mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    break;

                case MSG_DISMISS_KEY_CONTROL:
                    // Posted 2 seconds after the last key change by ControlSongKey; hides the row
                    // of key circles and returns the key title to its normal colour.
                    mCurrentKeyValueLayout.setVisibility(View.GONE);
                    mKeyControlTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    break;

                case MSG_SHOW_PREVIOUS_LYRICS:
                    // onResume posts this 100 ms after returning, so the lyric view redraws the
                    // lines it was showing before the pause.
                    mLyricsSurfaceView.DrawPreviousLyrics();
                    break;

                case MSG_ECHO_VOICE_INIT:
                    // Runs only while a song is in progress. It creates EchoAudio with the current
                    // headset state, clears the other echo messages so no older on or off runs
                    // afterwards, and turns voice playback on 500 ms later only when a headset is
                    // connected.
                    if (mSongPlayer != null && mSongPlayer.IsPlayingSong()) {
                        boolean isHeadSetOn = false;
                        if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
                            isHeadSetOn = true;
                        }
                        EchoAudio.InitEchoAudio(getApplicationContext(), HAPTIC_TIME, 0.3f, isHeadSetOn);
                        ClearEchoMessage();

                        if (isHeadSetOn) {
                            mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500);
                        }
                    }
                    break;

                case MSG_ECHO_VOICE_ON:
                    // Turns on voice playback through EchoAudio. For SongPlayer play types 1 and 2
                    // it also creates the record directory so a recording started later has a
                    // place to write.
                    if (EchoAudio.getInstance() != null) {
                        EchoAudio.getInstance().setPlayVoice(true);
                        if (mSongPlayer != null) {
                            int playType = mSongPlayer.GetPlayType();
                            if (playType == 1 || playType == 2) {
                                File recordDir = new File(GlobalDefine.GetRecordlDirectory());
                                if (!recordDir.exists()) {
                                    recordDir.mkdirs();
                                }
                            }
                        }
                    }
                    break;

                case MSG_ECHO_VOICE_OFF:
                    if (EchoAudio.getInstance() != null) {
                        EchoAudio.getInstance().setPlayVoice(false);
                    }
                    break;

                case MSG_START_NEXT_SONG:
                    // Starts the next entry only when nothing is in progress, so a late message
                    // cannot cut off a song that started in the meantime.
                    if (!IsPlayingSong()) {
                        CheckSongStartOptions(0);
                    }
                    break;

                case MSG_TOAST_MESSAGE:
                    // Shows the text that FinishRecordFile put in obj, including its failure
                    // codes.
                    ShowCommonToastMessage((String)msg.obj);
                    break;

                case MSG_SHOW_NOTE_LAYOUT:
                    // Battle mode only: SongInfoDismiss posts this 100 ms after the info card goes
                    // away, and the note pass line is shown along with the note layout.
                    mNoteLayoutTexture.setVisibility(View.VISIBLE);
                    if (mNoteTextureView != null) {
                        mNoteTextureView.ShowPassLine(true);
                    }
                    break;

                case MSG_DISMISS_NOTE_LAYOUT:
                    mNoteLayoutTexture.setVisibility(View.GONE);
                    if (mNoteTextureView != null) {
                        mNoteTextureView.ShowPassLine(false);
                    }
                    break;

                case MSG_SHOW_MY_COMBO_LAYOUT:
                    // DrawFillNote sends one of these for every note, so other queued copies are
                    // removed before acting.
                    mHandler.removeMessages(MSG_SHOW_MY_COMBO_LAYOUT);
                    if (mNoteLayoutCombo != null) {
                        mNoteLayoutCombo.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_MY_COMBO_LAYOUT:
                    mHandler.removeMessages(MSG_DISMISS_MY_COMBO_LAYOUT);
                    if (mNoteLayoutCombo != null) {
                        mNoteLayoutCombo.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Each Call field holds the request in flight. Every callback acts only while its field is
     * still non-null and then sets it to null; onDestroy cancels and clears the fields, so replies
     * that arrive later are ignored. RequestGetBanSongInfo and RequestGetConnection share this one
     * field.
     */
    private Call<JsonObject> mRetrofitGetConnection;                    // 실행 상태를 조사하기 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionAdd;              // 실행 정보 추가를 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;           // 실행 정보 갱신을 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionDelete;           // 실행 정보 삭제를 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitStatisticsPlay;                   // 노래 실행 통계 정보를 전송하기 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitLimitAppUse;                      // 앱 사용 제한 정보를 받기 위한 레트로핏 사용 객체
    /**
     * Shuffled list of background clip paths; null means not loaded. onPause clears it and so does
     * a music video taking over, so callers rebuild it before use.
     */
    private ArrayList<String> mBackgroundFileList;                      // 백그라운드 파일 리스트
    /**
     * Labels for the melody volume presets, indexed by SongPlayer.GetMidiVolumePrestIndex in the
     * melody branches of onClick.
     */
    private String[] mMidiControlTextList;                              // 미디 컨트롤 텍스트 배열

    /**
     * All view fields below are set in InitializeLayout and set to null in onDestroy; handler
     * messages and animation end actions that may run after onDestroy test them for null.
     */
    private RelativeLayout mProgressLayout;                             // 진행 표시 레이아웃
    private SongInfoLayout mSongInfoLayout;                             // 노래정보 레이아웃(곡정보, 인터루드, 가사)
    private RelativeLayout mControlMainLayout;                          // 각종버튼 컨트롤러 전체 메인 레이아웃
    private RelativeLayout mPlayListLayout;                             // 플레이 리스트 레이아웃
    private LyricsSurfaceView mLyricsSurfaceView;                       // 가사 서페이스 뷰
    private VideoSurfaceView mVideoSurfaceView;                         // 동영상 서페이스 뷰
    private ScoreLayout mScoreLayout;                                   // 1 : 1 노래점수 레이아웃
    private BattleScoreLayout mBattleScoreLayout;                       // 1 : 다 노래 점수 레이아웃
    private ProgressCircleView mProgressCircleView;                    // 취소 버튼이 있는 진행차오름 이미지
    private SeekBar mSbSongduration;                                    // 노래 진행 SeekBar
    private NoteTextureView mNoteTextureView;
    private Toast mCommonToast;

    private Button mControlPlayPauseButton;                             // 각종버튼 컨트롤러 좌측하단 - 영상 플레이 중지 버튼
    private Button mControlSkipInterludeButton;                         // 각종버튼 컨트롤러 우측하단 - 인터루드 구간 스킵 버튼
    private Button mControlNextSongButton;                              // 각종버튼 컨트롤러 좌측하단 - 다음곡으로 넘어가는 버튼
    private Button mControlPlayListButton;                              // 각종버튼 컨트롤러 상단 - 플레이리스트 버튼
    private Button mPlayListBackButton;                                 // 플레이 리스트 되돌아가기 버튼
    private Button mControlBackButton;                                  // 각종버튼 컨트롤러 상단 - 되돌아가기 버튼
    private Button mControlSwitchVocalButton;                           // 각종버튼 컨트롤러 우측하단 - 보컬 온오프 버튼
    private Button mControlRecordButton;                                // 각종버튼 컨트롤러 우측하단 - 녹음 버튼
    private Button mControlFavoriteButton;                              // 각종버튼 컨트롤러 상단 - 즐겨찾기 버튼
    private TextView mControlTitleTextView;                             // 각종버튼 컨트롤러 상단 - 제목 텍스트 뷰
    private TextView mControlSingerTextView;                            // 각종버튼 컨트롤러 상단 - 가수 텍스트 뷰
    private ListView mPlayListView;                                     // 플레이 리스트 리스트뷰

    private RelativeLayout mMelodyLayout;                               // 멜로디 조정 레이아웃(감소, 증가 레이아웃 포함)
    private RelativeLayout mKeyControlLayout;                           // 키 조정 레이아웃(감소, 증가 레이아웃 포함)
    private TextView mMelodyTitleTextView;                              // 멜로디 제목 텍스트 뷰
    private RelativeLayout mMelodyDecreaseLayout;                       // 멜로디 조정 감소 레이아웃
    private RelativeLayout mMelodyIncreaseLayout;                       // 멜로디 조정 증가 레이아웃
    private TextView mKeyControlTitleTextView;                          // 키 조정 제목 텍스트 뷰
    private RelativeLayout mKeyControlDecreaseLayout;                   // 키 조정 감소 레이아웃
    private RelativeLayout mKeyControlIncreaseLayout;                   // 키 조정 증가 레이아웃

    private CustomDialogLayout mCustomDialogLayout;                     // 커스텀 다이얼로그 창
    private CustomDialogLayout mCustomDialogLayoutBattle;               // 배틀모드 커스텀 다이얼로그 창

    private PlayListAdapter mPlayListAdapter;                           // 플레이 리스트 어댑터
    /**
     * Set by ResponseLimitAppUse. When true, the prepared callback in StartSong caps every song at
     * 60 seconds whatever the login or subscription state.
     */
    private boolean mLimitAppUse;
    /**
     * Set when a headset is connected at preparation time or connects while a song is in progress.
     * CheckScoreAndNextPlay needs it to show the non-battle score and then clears it for the next
     * song.
     */
    private boolean mIsConnectedHeadSetToPlaySong;
    private Vibrator mVibrator;                                         // Vibrator Object

    /**
     * When it is above 0, onDestroy puts that song back on the download manager's list. Every
     * play-download result resets it to 0.
     */
    private int mSongDownloaderPreviousSongNumber;                      // 이전에 다운로드되고 있던 곡의 번호
    /**
     * Non-null while a music video file or a stream URL drives the video view (song types 200 to
     * 399). IsPlayMusicVideo tests it, and that choice decides whether the video or SongPlayer
     * reports the end of the song.
     */
    private String mCurrentPlayMusicVideoPath;                          // 현재 플레이 중인 음악의 뮤직비디오 위치
    /**
     * Song length in milliseconds read when preparation ends; the seek bar maximum is this value
     * divided by 1000.
     */
    private long mSavedDuration;

    /**
     * PCM files and streams for the accompaniment while recording. They are opened by the record
     * branch of onClick, filled by Mp3SongDataBuffer and MidiSongDataBuffer, and closed,
     * resampled, mixed and deleted by FinishRecordFile.
     */
    private File mMidiPCMFile;
    private FileOutputStream mMidiPCMFileOutputStream;
    private File mMp3PCMFile;
    private FileOutputStream mMp3PCMFileOutputStream;

    private DownloadSongManager mDownloadSongManager;                   // 노래 다운로드 관리자
    /**
     * Play downloads (afterOperation 1) and favourite downloads (afterOperation 2) use separate
     * task fields, so starting a favourite download does not stop a song download and the reverse.
     */
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;                 // 다운로드되고 있는 곡의 정보
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;              // 즐겨찾기에 추가할 노래 파일 다운로드 클래스
    /**
     * Created in onCreate; many methods ask it whether a headset is connected before turning on
     * echo, recording or score display.
     */
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;     // 이어폰 연결 Thread Class

    private RelativeLayout mNoteLayoutCombo;
    private TextView mNoteComboText;
    private RelativeLayout mCurrentKeyValueLayout;                      // 각종버튼 컨트롤러 상단 - 현재 키값 레이아웃
    private TextView mCurrentKeyPlusTextView;                           // 각종버튼 컨트롤러 상단 - 현재 키값 증가 텍스트 뷰
    private TextView mCurrentKeyMinusTextView;                          // 각종버튼 컨트롤러 상단 - 현재 키값 감소 텍스트 뷰
    private ImageView[] mCurrentKeyCircleImageViewList;                 // 각종버튼 컨트롤러 상단 - 현재 키값 원형 표시 이미지뷰 배열
    private ImageView mNoteUserThumbnailImgTexture, mIvCombo1My, mIvCombo10My, mIvCombo100My, mIvComboMyText, mIvComboBackgroundMy;

    private TextView mNoteScoreMyTexture;
    private TextView mNoteUserIdTextTexture;

    private FrameLayout mNoteLayoutTexture;

    private ImageView mNoteScoreNotify;

    /**
     * Set by GetBattlNoteList from a JSON file or by CreateTempNoteData from generated scores.
     */
    private NoteScoreData noteScoreData;
    /**
     * Running total of the battle note scores; it is reset only in onCreate.
     */
    private int mScoreResultMy;
    /**
     * Battle accuracy in percent, recomputed by DrawFillNote, shown on screen and passed to the
     * battle score layout.
     */
    private float accMyScore;

    /**
     * Created again each time a join or buy dialog is shown without ad credit; the free button
     * shows it only once it has loaded.
     */
    private RewardedAd mRewardedAd;
    /**
     * Selects which of the three generated score profiles CreateTempNoteData uses (0, 1 or 2) and
     * is added to the file name by CreateFileNoteScore; CreateTempNoteData increments it after
     * each file.
     */
    int count = 0;
    int bound = 0;
    /**
     * When the rewarded ad finishes loading, the dialog's loading state is cleared with
     * SetInvisibleLoading. A load failure does nothing, so the free button stays without an ad to
     * show.
     */
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            if (mCustomDialogLayout != null) {
                mCustomDialogLayout.SetInvisibleLoading();
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {

        }
    };
    /**
     * On reward, the granted amount is stored with GlobalDefine.SetAdsPlayCount. On close, the
     * first song starts only if isAvailableAdsPlay now reports credit, so closing without a reward
     * leaves the dialog flow as it was.
     */
    private RewardedAdCallback adCallback = new RewardedAdCallback() {

        @Override
        public void onRewardedAdOpened() {

        }

        @Override
        public void onRewardedAdClosed() {
            if (GlobalDefine.isAvailableAdsPlay()) {
                StartTheFirstSongInPlayList();
            }

        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            if (rewardItem != null) {
                GlobalDefine.SetAdsPlayCount(rewardItem.getAmount());
            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {

        }
    };

    /**
     * Applies the chosen language before setContentView, so strings inflated from the layout use
     * that locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        String language = GlobalDefine.GetUseLanguage(this);
        if (!language.equals("default")) {
            Utils.ChangeLanguage(this, language);
        }

        setContentView(R.layout.activity_song_play);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

        Utils.HideSoftKey(this);

        // InitializeLayout must run first: PlayBackgroundResource and the battle label below use
        // views it looks up.
        InitializeLayout();

        mSongPlayer = new SongPlayer(this, getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size)
                                                , getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));
        mSongPlayer.SetMaxPitchValue(5);
        // -1 is PackageManager.PERMISSION_DENIED, so the vocal speaker is enabled only when
        // microphone permission has been granted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != -1) {
            mSongPlayer.IsUseVocalSpeaker(true);
        }
        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);
        // Default cap of 60 seconds; the prepared callback in StartSong sets the real limit for
        // each song, -1 meaning no limit.
        mSongPlayer.SetPlayLimitTime(60 * 1000);    // 1 minute

        // On a new instance the list is still null, so it is always loaded here and the first clip
        // starts muted.
        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(this, Environment.DIRECTORY_MOVIES, null);
        }
        mMidiControlTextList = getResources().getStringArray(R.array.activity_song_play_midi_control);
        PlayBackgroundResource();

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mCurrentPlayMusicVideoPath = null;
        mSongDownloaderPreviousSongNumber = 0;

        // The returned task is asked for the headset state later; this activity also gets connect
        // and disconnect callbacks.
        mHeadSetConnectReceiverTask = HeadSetConnectReceiver.CheckHeadSetConnect(this, this);
        mLimitAppUse = false;
        mIsConnectedHeadSetToPlaySong = false;

        // The progress layout stays up until the first song is prepared or fails. The reply to
        // RequestLimitAppUse calls CheckSongStartOptions, which starts the whole start sequence.
        ShowProgressLayout();
        RequestLimitAppUse();
        // Schedules echo voice only when a headset is already connected.
        PlayEchoVoice();

        mScoreResultMy = 0;
        // Battle mode labels the note area: an empty login ID gets a fixed placeholder; one
        // account type shows the login ID and every other type shows the nickname.
        if (GlobalDefine.GetBattleMode()) {

            if ("".equals(GlobalDefine.GetLoginID())) {
                mNoteUserIdTextTexture.setText("KaraokeKing"); // dummy
            } else {
                if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginNickName());
                } else {
                    mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginID());
                }
            }

        }

        // A new instance starts unpaused, so the first onRestart does not toggle the battle
        // engine.
        onPaused = false;
    }

    //region Activity life-cycle

    @Override
    protected void onResume() {
        // Keeps the screen on while visible; onPause clears the flag. In battle mode nothing else
        // is done on resume.
        Log.i("SongPlayActivity", "onResume()");
        super.onResume();

        int songType;
        SongInfo currentSongInfo;

        // 화면 꺼짐 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        if(GlobalDefine.GetBattleMode() == false) {
            // 다른 음악 앱이 재생 중이면 일시정지 및 정지 명령을 보낸다.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sends both key-down and key-up for pause and then stop, so media receivers see
            // complete key presses.
            if (am.isMusicActive() == true) {
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));

                // Also sends the legacy music-service command broadcast, pause then stop, for
                // players that listen for it instead of media keys.
                Intent AudioServicePauseIntent = new Intent("com.android.music.musicservicecommand");
                AudioServicePauseIntent.putExtra("command", "pause");
                this.sendBroadcast(AudioServicePauseIntent);
                Intent AudioServiceStopIntent = new Intent("com.android.music.musicservicecommand");
                AudioServiceStopIntent.putExtra("command", "stop");
                this.sendBroadcast(AudioServiceStopIntent);
            }

            // 이전에 실행되던 로직이 있었는지 조사한다.
            if (IsPlayingSong() == true) {
                // onPause emptied mBackgroundFileList, so it is rebuilt here. Song types 100 to
                // 199 and types outside 100 to 399 get a new muted background clip; types 200 to
                // 399 play their own video, so no background starts.
                currentSongInfo = mSongPlayer.GetCurrentSongInfo();
                if (currentSongInfo != null) {
                    songType = currentSongInfo.GetSongTypeToInt();
                    // 100 ~ 199 범위의 곡 유형은 배경 동영상을 재생
                    if (songType >= 100 && songType <= 199) {
                        // 재생할 동영상 목록에 따라 파일명을 선정
                        mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, null);
                        mVideoFileIndex = 0;
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                            InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        }
                    }
                    // 200 ~ 299 범위는 배경 동영상을 재생하지 않음
                    else if (songType >= 200 && songType <= 299) {
                    }
                    // 300 ~ 399 범위는 배경 동영상을 재생하지 않음
                    else if (songType >= 300 && songType <= 399) {
                    }
                    // 그 외의 값은 배경 동영상을 재생
                    else {
                        // 재생할 동영상 목록에 따라 파일명을 선정
                        mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, null);
                        mVideoFileIndex = 0;
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                            InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        }
                    }
                }
                // The lyric redraw goes through the handler 100 ms later instead of being drawn
                // during onResume.
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_PREVIOUS_LYRICS, 100);
            } else {
                // With nothing in progress, CancelSong resets the player, lyrics, echo and any
                // music video to the idle state.
                CancelSong();
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i("SongPlayActivity", "onRestart()");
        super.onRestart();

        // Only undoes a pause that onPause applied in battle mode, keeping the engine pause toggle
        // paired.
        if(onPaused == true) {
            onPaused = false;

            if(GlobalDefine.GetBattleMode() == true) {
                if(EchoAudio.getInstance() != null) {
                    EchoAudio.getInstance().SwitchBattlePauseEngineState();
                }
            }
        }

        // onPause turned voice playback off, so it is scheduled again here when a headset is
        // connected.
        PlayEchoVoice();
    }

    @Override
    protected void onPause() {
        Log.i("SongPlayActivity", "onPause()");
        super.onPause();

        // 화면 꺼짐 방지 해제
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Battle mode does not pause the song itself; it flips the engine pause state and stops
        // echo voice, and onRestart flips it back.
        if(GlobalDefine.GetBattleMode() == true) {
            onPaused = true;
            // 배틀 엔진 상태를 전환하고 에코보이스를 해제한다.
            if(EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().SwitchBattlePauseEngineState();
            }
            DestoryEchoVoice();
        }
        else {
            // 이전에 실행되던 로직이 있었는지 조사한다.
            if (IsPlayingSong() == true) {
                // 다른 화면을 띄웠을 때 재생이 진행되고 있다면 중지 한다.
                if(mSongPlayer.IsPausedSong() != true) {
                    // CheckPauseSong toggles, so it is called only when the song is not already
                    // paused; calling it on a paused song would resume it.
                    CheckPauseSong();
                }

                ChangePlayPauseButtonBackground();
            }
            else {
                CancelSong();
            }

            // The background list is dropped here and rebuilt in onResume, which also restarts the
            // clip from index 0.
            if(mBackgroundFileList != null) {
                mBackgroundFileList.clear();
                mBackgroundFileList = null;
            }
            mVideoFileIndex = 0;
            DestoryEchoVoice();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("SongPlayActivity", "onDestroy()");
        super.onDestroy();

        Log.i("EchoAudio", "onDestroy()");

        // Pending messages are removed first, so no queued dismiss or echo message runs against
        // the views set to null below.
        mHandler.removeCallbacksAndMessages(null);

        // Thread 관련 해제 처리
        if(mSongPlayer != null) {
            // The listener is cleared before CloseMedia, so closing the player does not call back
            // into an activity being torn down.
            mSongPlayer.SetOnSongPlayListener(null);
            mSongPlayer.CloseMedia();
            mSongPlayer = null;
        }

        // The custom views get their own DestoryValues or OnDestroyValues calls before the
        // references are dropped.
        if (mSongInfoLayout != null) {
            mSongInfoLayout.DestoryValues();
            mSongInfoLayout = null;
        }

        // 뷰 관련 해제 처리
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.OnDestroyValues();
            mVideoSurfaceView = null;
        }

        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DestoryValues();
            mLyricsSurfaceView = null;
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
        if (mControlPlayListButton != null) {
            mControlPlayListButton.setOnClickListener(null);
            mControlPlayListButton = null;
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
        if (mControlNextSongButton != null) {
            mControlNextSongButton.setOnClickListener(null);
            mControlNextSongButton = null;
        }
        if (mControlSwitchVocalButton != null) {
            mControlSwitchVocalButton.setOnClickListener(null);
            mControlSwitchVocalButton = null;
        }
        if (mControlSkipInterludeButton != null) {
            mControlSkipInterludeButton.setOnClickListener(null);
            mControlSkipInterludeButton = null;
        }
        if (mControlRecordButton != null) {
            mControlRecordButton.setOnClickListener(null);
            mControlRecordButton = null;
        }
        if (mCurrentKeyValueLayout != null) {
            mCurrentKeyValueLayout = null;
        }

        if (mCurrentKeyCircleImageViewList != null) {
            if (mCurrentKeyCircleImageViewList.length > 0) {
                for (int i = 0; i < mCurrentKeyCircleImageViewList.length; i++) {
                    mCurrentKeyCircleImageViewList[i] = null;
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
        if (mCustomDialogLayoutBattle != null) {
            mCustomDialogLayoutBattle = null;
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

        if (mBattleScoreLayout != null) {
            mBattleScoreLayout.DestoryValues();
            mBattleScoreLayout = null;
        }
        // 리스너 관련 처리
        if (mDownloadSongFileTask != null) {
            // 이전 다운로드 중이던 곡의 파일 정보를 다운로드 요청 리스트에 다시 추가한다.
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

        // 기타 변수 해제 처리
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

        // Cancelling and clearing each Call makes its callback skip any work, since the callbacks
        // act only while the field is non-null.
        if(mRetrofitGetConnection != null) {
            mRetrofitGetConnection.cancel();
            mRetrofitGetConnection = null;
        }
        if(mRetrofitChangeConnectionAdd != null) {
            mRetrofitChangeConnectionAdd.cancel();
            mRetrofitChangeConnectionAdd = null;
        }
        if(mRetrofitChangeConnectionUpdate != null) {
            mRetrofitChangeConnectionUpdate.cancel();
            mRetrofitChangeConnectionUpdate = null;
        }
        if(mRetrofitChangeConnectionDelete != null) {
            mRetrofitChangeConnectionDelete.cancel();
            mRetrofitChangeConnectionDelete = null;
        }

        if(mRetrofitStatisticsPlay != null) {
            mRetrofitStatisticsPlay.cancel();
            mRetrofitStatisticsPlay = null;
        }
        if(mRetrofitLimitAppUse != null) {
            mRetrofitLimitAppUse.cancel();
            mRetrofitLimitAppUse = null;
        }

        if(mSbSongduration != null) {
            mSbSongduration.setProgress(0);
            mSbSongduration.setMax(0);
            mSbSongduration = null;
        }

        mCurrentPlayMusicVideoPath = null;
        mKaraokeSongDBHelper = null;
        // DestoryEchoVoice ends any recording in progress before the EchoAudio singleton is
        // destroyed, so the record file is finalised while EchoAudio still exists.
        DestoryEchoVoice();

        if(EchoAudio.getInstance() != null) {
            Log.i("EchoAudio", "echo audio 종료 명령");
            EchoAudio.getInstance().DestroyEchoAudio(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("SongPlayActivity", "onConfigurationChanged(), "+ newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // Applies the chosen language again after a configuration change, so later getString calls
        // keep using it.
        String selectedLanguage = GlobalDefine.GetUseLanguage(SongPlayActivity.this);
        if(!selectedLanguage.equals("default")) {
            Utils.ChangeLanguage(SongPlayActivity.this, selectedLanguage);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The device UUID is generated again whenever state is restored.
        KaraokeDefine.GenerateDeviceUUID(SongPlayActivity.this);
    }

    //endregion

	@Override
	public void onBackPressed()
	{
		// The back key closes layers in order: the control layout, then the play list, then a
		// visible dialog, and only then asks whether to finish the activity.
		if (mControlMainLayout != null && mControlMainLayout.getVisibility() == View.VISIBLE)
		{
			ChangeControlLayoutStatus(false);
		}
		else if (mPlayListLayout != null && mPlayListLayout.getVisibility() == View.VISIBLE)
		{
			ChangePlayListLayoutStatus(false);
		}
		else
		{
			if (mCustomDialogLayout != null && mCustomDialogLayout.getVisibility() == View.VISIBLE)
			{
				// Tag 2 belongs to the change-connection, join and buy-ticket dialogs, which are
				// shown before a song can start; leaving one with back cancels the song being set
				// up.
				if (mCustomDialogLayout.GetTag() == 2)
				{
					if (IsPlayingSong())
					{
						CancelSong();
					}
				}

				mCustomDialogLayout.DismissDialog();
			}
			else
			{
				ShowDialogForFinish();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Hides the soft keys again whenever focus comes back, since dialogs or other windows may
		// have shown them.
		if (hasFocus)
		{
			Utils.HideSoftKey(this);
		}
	}

	private void InitializeLayout()
	{
		mVideoSurfaceView = findViewById(R.id.video_activity_song_play_video);

		Point ptDisplaySize = Utils.GetDisplaySize(this);

		mLyricsSurfaceView = findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics);
		// Text size, stroke width, bottom margin and line gap for the lyric lines, all taken from
		// dimension resources.
		mLyricsSurfaceView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap)
				);
		// Colour sets are registered per gender index: -1 none, 0 female, 1 male, 2 duet,
		// following the resource names. SetLyricsList passes a gender list whose entries select
		// among them.
		mLyricsSurfaceView.SetLyricsTextColor(
				-1,
				R.color.lyrics_none_text_color,
				R.color.lyrics_none_stroke_color,
				R.color.lyrics_none_inverse_text_color,
				R.color.lyrics_none_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				0,
				R.color.lyrics_female_text_color,
				R.color.lyrics_female_stroke_color,
				R.color.lyrics_female_inverse_text_color,
				R.color.lyrics_female_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				1,
				R.color.lyrics_male_text_color,
				R.color.lyrics_male_stroke_color,
				R.color.lyrics_male_inverse_text_color,
				R.color.lyrics_male_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				2,
				R.color.lyrics_duet_text_color,
				R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color,
				R.color.lyrics_duet_inverse_stroke_color
				);
		mLyricsSurfaceView.SetStartCountValue(
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size),
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size),
				getResources().getColor(R.color.song_start_count_text_color),
				getResources().getColor(R.color.song_start_count_stroke_color)
				);
		// The interlude text y position is the display height minus a margin; for example a
		// 1080-pixel-high display with a 200-pixel margin gives y = 880.
		mLyricsSurfaceView.SetInterludeValue(
				ptDisplaySize.y - getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size),
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color)
				);
		mLyricsSurfaceView.UpdateLayout();
		mLyricsSurfaceView.SetOnLyricsSurfaceViewListener(this);
		// A tap on the lyric view reaches onClick, which opens the control layout outside battle
		// mode.
		mLyricsSurfaceView.setOnClickListener(this);

		mSongInfoLayout = findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

        mNoteLayoutTexture = findViewById(R.id.layout_activity_song_play_note_texture_root);
		mNoteTextureView = findViewById(R.id.notesurfaceview_activity_song_play_note_texture);
		mNoteUserThumbnailImgTexture = findViewById(R.id.img_activity_song_play_note_profile_texture);
		mNoteUserIdTextTexture = findViewById(R.id.text_activity_song_play_note_profile_texture);
		mNoteScoreMyTexture = findViewById(R.id.activity_battle_song_play_scoring_text_texture);

        mNoteLayoutCombo = findViewById(R.id.layout_combo_texture);
        mNoteScoreNotify = findViewById(R.id.img_score_notify);
        mNoteComboText = findViewById(R.id.text_activity_song_play_note_combo_texture);

		mControlMainLayout = findViewById(R.id.layout_activity_song_play_control_main);
		// The main control layout also listens for clicks, so a tap on its empty area hides it
		// through onClick.
		mControlMainLayout.setOnClickListener(this);
		mControlBackButton = findViewById(R.id.btn_activity_song_play_control_back);
		mControlBackButton.setOnClickListener(this);
		mControlTitleTextView = findViewById(R.id.text_activity_song_play_control_titie);
		mControlSingerTextView = findViewById(R.id.text_activity_song_play_control_singer);
		mControlFavoriteButton = findViewById(R.id.btn_activity_song_play_control_favorite);
		mControlFavoriteButton.setOnClickListener(this);
		mControlPlayListButton = findViewById(R.id.btn_activity_song_play_control_playlist);
		mControlPlayListButton.setOnClickListener(this);

		mControlPlayPauseButton = findViewById(R.id.btn_activity_song_play_control_play_pause);
		mControlPlayPauseButton.setOnClickListener(this);
		mControlNextSongButton = findViewById(R.id.btn_activity_song_play_control_next_song);
		mControlNextSongButton.setOnClickListener(this);
		mControlSwitchVocalButton = findViewById(R.id.btn_activity_song_play_control_switch_vocal);
		mControlSwitchVocalButton.setOnClickListener(this);
		mControlSkipInterludeButton = findViewById(R.id.btn_activity_song_play_control_skip_interlude);
		mControlSkipInterludeButton.setOnClickListener(this);
		mControlRecordButton = findViewById(R.id.btn_activity_song_play_control_record);
		mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
		mControlRecordButton.setOnClickListener(this);

		mCurrentKeyValueLayout = findViewById(R.id.layout_activity_song_play_current_key_value);
		mCurrentKeyValueLayout.setVisibility(View.GONE);
		// Key circle view ids come from a typed array, so the number of circles equals the array
		// length; ControlSongKey fills the first ones according to the current pitch.
		TypedArray taCircleImgList = getResources().obtainTypedArray(R.array.activity_song_play_current_key_circle);
		mCurrentKeyCircleImageViewList = new ImageView[taCircleImgList.length()];
		for(int i = 0; i < mCurrentKeyCircleImageViewList.length; i++)
		{
			mCurrentKeyCircleImageViewList[i] = findViewById(taCircleImgList.getResourceId(i, 0));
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
		// A tap on the play-list background closes it through onClick, as does the back button.
		mPlayListLayout.setOnClickListener(this);
		mPlayListBackButton = findViewById(R.id.btn_activity_song_play_playlist_back);
		mPlayListBackButton.setOnClickListener(this);
		mPlayListView = findViewById(R.id.listview_activity_song_play_playlist);
		mPlayListView.setFastScrollEnabled(false);
		mPlayListView.setScrollingCacheEnabled(true);
		mPlayListAdapter = new PlayListAdapter(this);
		mPlayListAdapter.SetOnItemClickListener(this);
		mPlayListView.setAdapter(mPlayListAdapter);

		mProgressLayout = findViewById(R.id.layout_full_progress);
		if (mProgressLayout != null)
		{
			mProgressLayout.setVisibility(View.GONE);
			// Swallow all touches so nothing underneath reacts while progress is shown
			mProgressLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					return true;
				}
			});
		}

        mProgressCircleView = findViewById(R.id.progress_circle_view);

		mScoreLayout = findViewById(R.id.layout_activity_song_play_score);
		mScoreLayout.SetOnScoreLayoutListener(this);
		mScoreLayout.setVisibility(View.GONE);

		mBattleScoreLayout = findViewById(R.id.layout_activity_song_play_battle_score);
		mBattleScoreLayout.SetOnBattleScoreLayoutListener(this);

		mCustomDialogLayout = findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);
		mCustomDialogLayoutBattle = findViewById(R.id.layout_custom_dialog_battle);
		mCustomDialogLayoutBattle.setVisibility(View.GONE);

		// The skip-interlude button starts hidden, and ChangeSkipInterludeButton keeps it hidden
		// each time the controls are shown.
		mControlSkipInterludeButton.setVisibility(View.GONE);

		{
            // The note texture is not opaque, so the video and lyrics stay visible beneath the
            // battle notes.
            mNoteTextureView.setOpaque(false);

			mNoteTextureView.SetNoteArea(0, getResources().getDimension(R.dimen.activity_battle_song_play_note_height_single));
            mNoteTextureView.SetNoteHeight(getResources().getDimension(R.dimen.activity_song_play_note_one_height));
            mNoteTextureView.SetNotePassLineX(getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));
            mNoteTextureView.SetNotePassLineLayoutParams(
					BitmapFactory.decodeResource(getResources(), R.drawable.img_note_pass_line_off),
					BitmapFactory.decodeResource(getResources(), R.drawable.img_note_pass_line_on),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_height)
            );
		}

		{
            // The seek bar only shows progress: it is disabled for touch and updated by
            // CurrentPosition, with its maximum set in seconds by StartSong.
            mSbSongduration = findViewById(R.id.sb_activity_battle_song_play);
            mSbSongduration.setEnabled(false);
		}
	}

	/**
	 * Returns true when a permission request was started, false when storage write access is
	 * already granted. The request uses code 0.
	 */
	private boolean CheckPermissions()
	{
		boolean isDenied = false;

		List<String> requestPermissionList = new ArrayList<String>();
		// Only storage write access is checked; the list makes it easy to add more permissions to
		// the same request.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
		{
			requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (requestPermissionList.size() > 0)
		{
			String[] requestPermission = new String[requestPermissionList.size()];
			for (int i = 0; i < requestPermission.length; i++)
			{
				requestPermission[i] = requestPermissionList.get(i);
			}

			isDenied = true;

			ActivityCompat.requestPermissions(this, requestPermission, 0);
		}

		return isDenied;
	}

	/**
	 * Toggles pause and resume, and does so only when FEATURE_USE_ENCRYPTION_FILE_EXTENSION is
	 * non-null; otherwise the call has no effect.
	 */
	private void CheckPauseSong()
	{
		{
			if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
			{
				byte btEncryptionFileVersion = mSongPlayer.GetEncryptionFileVersion();
				// For these three file versions the video leads: it is started or paused first,
				// and the engine and player are switched only if the video's state really changed,
				// so audio and video cannot drift into opposite states.
				if (btEncryptionFileVersion == (byte) 0x03 ||
						btEncryptionFileVersion == (byte) 0xA3 ||
						btEncryptionFileVersion == (byte) 0xB3)
				{
					if (mSongPlayer.IsPausedSong())
					{
						mVideoSurfaceView.start();

						if (mVideoSurfaceView.isPlaying())
						{
							if (EchoAudio.getInstance() != null)
							{
								EchoAudio.getInstance().SwitchPauseEngineState();
							}

							mSongPlayer.SwitchPauseSongState();

							// After a resume the player seeks to the video's position, so lyrics
							// and audio line up with where the video actually restarted.
							mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
						}
					}
					else
					{
						mVideoSurfaceView.pause();

						if (!mVideoSurfaceView.isPlaying())
						{
							if (EchoAudio.getInstance() != null)
							{
								EchoAudio.getInstance().SwitchPauseEngineState();
							}

							mSongPlayer.SwitchPauseSongState();
						}
					}
				}
				else
				{
					SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();

					// Stream songs (types 300 to 399) also start or pause the video view; other
					// types only switch the echo engine and the player.
					if (currentSongInfo != null && (currentSongInfo.GetSongTypeToInt() >= 300 && currentSongInfo.GetSongTypeToInt() <= 399))
					{
						if (mSongPlayer.IsPausedSong())
						{
							mVideoSurfaceView.start();
						}
						else
						{
							mVideoSurfaceView.pause();
						}
					}

					if (EchoAudio.getInstance() != null)
					{
						EchoAudio.getInstance().SwitchPauseEngineState();
					}

					mSongPlayer.SwitchPauseSongState();
				}
			}
		}
	}

	/**
	 * Resolves a string resource and shows it with the method below.
	 */
	private void ShowCommonToastMessage(int id)
	{
		String msg = getString(id);
		ShowCommonToastMessage(msg);
	}

	private void ShowCommonToastMessage(String msg)
	{
		// The previous toast is cancelled, so a quick series of messages replaces each other
		// instead of queuing up.
		if (mCommonToast != null)
		{
			mCommonToast.cancel();
		}

		mCommonToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	/**
	 * Raises or lowers the key by one step, highlights the plus or minus label, and redraws the
	 * key circles.
	 */
	private void ControlSongKey(boolean isPlus)
	{
		if (isPlus)
		{
			mSongPlayer.IncreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
		}
		else
		{
			mSongPlayer.DecreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
		}

		if (mCurrentKeyValueLayout != null)
		{
			if (mCurrentKeyValueLayout.getVisibility() != View.VISIBLE)
			{
				mCurrentKeyValueLayout.setVisibility(View.VISIBLE);
			}
		}

		// Pitch is shifted by the maximum (5, set in onCreate) so circle i is filled when i <=
		// pitch + 5; for example pitch -2 gives 3 and fills circles 0 to 3, and pitch 0 fills
		// circles 0 to 5.
		float currentKeyValue = mSongPlayer.GetPitch() + mSongPlayer.GetMaxPitchValue();
		for(int i = 0; i < mCurrentKeyCircleImageViewList.length; i++)
		{
			if (i <= currentKeyValue)
			{
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_filled_circle);
			}
			else
			{
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_empty_circle);
			}
		}

		// Restarting the 2-second timer keeps the key display up while the user keeps tapping, and
		// hides it 2 seconds after the last tap.
		if (mHandler.hasMessages(MSG_DISMISS_KEY_CONTROL))
		{
			mHandler.removeMessages(MSG_DISMISS_KEY_CONTROL);
		}

		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_KEY_CONTROL, 2000L);
	}

	/**
	 * Changes the melody volume preset, but only when the song has a MIDI file path; while a music
	 * video plays this is refused unless FEATURE_CONTROL_KEY_WITH_MOVIE is set.
	 */
	private void ControlMidiVolume(boolean isPlus)
	{
		SongInfo currentSong = mSongPlayer.GetCurrentSongInfo();

		if (!KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE && IsPlayMusicVideo())
		{
			ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		}
		else
		{
			if (currentSong.GetMidiFilePath() != null && currentSong.GetMidiFilePath().length() > 0)
			{
				if (isPlus)
				{
					mSongPlayer.IncreaseMidiVolumePreset();
				}
				else
				{
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			}
			else
			{
				ShowCommonToastMessage(R.string.toast_msg_not_support_song);
			}
		}
	}

    /**
     * A music video or stream is playing whenever mCurrentPlayMusicVideoPath is set; CancelSong
     * and CommonPrepared* keep that field in step.
     */
    private boolean IsPlayMusicVideo()
    {
        return mCurrentPlayMusicVideoPath != null;
    }

    /**
     * True when the movie directory exists and lists at least one entry; listFiles returns null
     * for a missing or unreadable directory, which counts as false.
     */
    private boolean HasMovieFiles() 
    {
    	boolean result = false;
    	
    	File folder = new File(GlobalDefine.GetMovieDirectory(this));
    	if (folder.exists()) 
        {
        	File[] files = folder.listFiles();
        	if (files != null && files.length > 0) 
        	{
        		result = true;
        	}
        }
    	
    	return result;
    }

    /**
     * Starts the clip at mVideoFileIndex muted, and does nothing when the view or the list is
     * missing or the list is empty.
     */
    private void PlayBackgroundResource()
	{
        if (mVideoSurfaceView != null)
        {
			if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            {
				InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
			}
		}
	}

    /**
     * Loads a clip into the video view and installs a fresh listener for it. afterOperation 0 only
     * plays the clip; 1 and 3 also start score judging and SongPlayer once the video is prepared,
     * so audio and lyrics begin with the picture.
     */
    private void InitVideoPlayer(final String filePath, final boolean isMute, final int afterOperation)
    {
        // Only http or https URLs and existing local files are loaded; any other path is ignored
        // and the view keeps its current clip.
        if (filePath != null && (filePath.startsWith("http://") || filePath.startsWith("https://") || (new File(filePath).exists())))
        {
            mVideoSurfaceView.setVideoPath(filePath);
            mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    boolean result = false;

                    Log.i("SongPlayActivity", "onError()");

                    String nextFielPath = null;
                    // On error the next background clip is tried, wrapping at the end: with 3
                    // clips and index 2 the index becomes 3, is reset to 0, and clip 0 is loaded.
                    // A list of one clip retries that clip.
                    if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                    {
                        if (mBackgroundFileList.size() <= 1)
                        {
                            nextFielPath = mBackgroundFileList.get(0);
                        } else
                        {
                            mVideoFileIndex++;
                            if( mVideoFileIndex >= mBackgroundFileList.size() ) mVideoFileIndex = 0;
                            nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                        }

                        InitVideoPlayer(nextFielPath, true, 0);
                    }

                    return result;
                }

                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    Log.i("SongPlayActivity", "videoplayer onPrepared() ");
                    // Background clips are muted. Music videos play at full volume; stream songs
                    // whose VCD melody flag is "Y" play at 0.9.
                    if (isMute)
                    {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    } else
                    {
                        SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();

                        if (currentSongInfo != null && currentSongInfo.GetSongTypeToInt() >= 300 && currentSongInfo.GetSongTypeToInt() <= 399)
                        {
                            String VCD_melody_YN = currentSongInfo.GetVCDMelodyYN();
                            if (VCD_melody_YN != null && VCD_melody_YN.equals("Y"))
                            {
                                Log.i("HJLEE", "1 VCD_melody_YN : " + VCD_melody_YN);
                                mediaPlayer.setVolume(0.9f, 0.9f);
                            } else
                            {
                                Log.i("HJLEE", "2 VCD_melody_YN : " + VCD_melody_YN);
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                        } else
                        {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                    }

                    mediaPlayer.start();

                    // 1, 3: 영상 준비가 끝나면 노래 시작
                    if (afterOperation == 1 || afterOperation == 3)
                    {
                        if (EchoAudio.getInstance() != null)
                        {
                            // Judging is set up from the lyric note data before SongPlayer starts,
                            // so the first notes are scored.
                            EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                            EchoAudio.getInstance().startJudgeScore();
                        } else
                        {
                            Log.i("SongPlayActivity", "StartSong() , instance is null");
                        }

                        mSongPlayer.Start();
                    }
                }

                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    Log.i("SongPlayActivity", "onCompletion()");
                    // A music video's end is the song's end: entry 0 is removed and scoring or the
                    // next song follows, using SongPlayer's duration.
                    if (IsPlayMusicVideo())
                    {
                        GlobalDefine.RemovePlayList(0);

                        CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
                    } else
                    {
                        String nextFielPath = null;
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                        {

                            // Background clips advance in order; after the last one the list is
                            // reshuffled with the previous name passed in, and if the new first
                            // clip is that same file playback starts at index 1. For example with
                            // [a, b, c] finishing c, a new list starting with c plays its second
                            // entry.
                            mVideoFileIndex++;
                            String previousFileName = mBackgroundFileList.get(mVideoFileIndex - 1);
                            if (mBackgroundFileList.size() <= mVideoFileIndex)
                            {
                                mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(
                                        getApplicationContext(), "Movies", previousFileName);
                                mVideoFileIndex = 0;
                                if (mBackgroundFileList != null && mBackgroundFileList.size() > 1
                                        && mBackgroundFileList.size() > 1)
                                {
                                    if (mBackgroundFileList.get(mVideoFileIndex).equals(previousFileName))
                                    {
                                        mVideoFileIndex++;
                                    }
                                }
                                nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                            } else
                            {
                                nextFielPath = mBackgroundFileList.get(mVideoFileIndex);
                            }
                        }

                        if (nextFielPath != null && nextFielPath.length() > 0)
                        {
                            Log.i("SongPlayActivity", "onCompletion() - nextFileName : " + nextFielPath);

                            InitVideoPlayer(nextFielPath, true, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * True while a song is in any stage: the info card is showing, SongPlayer is playing, or
     * SongPlayer still holds current song info. A paused or prepared song therefore counts as
     * playing.
     */
    private boolean IsPlayingSong()
    {
        boolean result = false;

        if (mLyricsSurfaceView != null)
        {
            result = IsShowingSongInfo();
        }

        if (mSongPlayer != null)
        {
            result |= mSongPlayer.IsPlayingSong();
        }

        result |= mSongPlayer.GetCurrentSongInfo() != null;

        return result;
    }

    private boolean IsShowingSongInfo()
    {
        return mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * False when there is no player.
     */
    private boolean IsPreparingSong()
    {
        boolean result = false;

        if (mSongPlayer != null)
        {
            result = mSongPlayer.IsPreparingSong();
        }

        return result;
    }

    
    /**
     * Finds or fetches the files for a play-list entry and hands it to StartSong; a null entry or
     * entry without song info finishes the activity.
     */
    private void CheckSongFile(PlaySongData playSongData)
    {
        if (playSongData != null && playSongData.GetSongInfo() != null)
        {
            Log.i("SongPlayActivity", "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());


            if (IsPlayMusicVideo())
            {
                if (mVideoSurfaceView != null)
                {
                    mVideoSurfaceView.setVisibility(View.GONE);
                    mVideoSurfaceView.setVisibility(View.VISIBLE);
                    mVideoSurfaceView.pause();
                }
            }

            // Any song already in progress is cancelled before the new one is set up, so two songs
            // never share the player.
            if (IsPlayingSong())
            {
                CancelSong();
            }

            int songType = playSongData.GetSongInfo().GetSongTypeToInt();
            // Stream songs (types 300 to 399) have no local file and need the network; without it
            // an error dialog is shown and nothing starts.
            if (songType >= 300 && songType <= 399)
            {
                boolean result = Utils.IsConnectedNetwork(getApplicationContext());
                if (!result)
                {
                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                    DismissProgressLayout();

                    CancelSong();
                } else
                {
                    StartSong(playSongData);
                }
            } else
            {
                // The encrypted file is looked for first in the song directory, then in the cache
                // directory; whichever exists is stored in the song info for the player.
                String songFilePath = GlobalDefine.GenerateSongFilePath(
                        GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());
                if (songFilePath != null && (new File(songFilePath)).exists())
                {
                    playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
                } else
                {
                    songFilePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this),
                            playSongData.GetSongInfo().GetSongNumber());
                    if (songFilePath != null && (new File(songFilePath)).exists())
                    {
                        playSongData.GetSongInfo().SetEncryptionFilePath(songFilePath);
                    } else
                    {
                        songFilePath = null;
                    }
                }

                if (songFilePath != null)
                {
                    StartSong(playSongData);
                } else
                {
                    String downloadFolerPath = null;
                    // A missing favourite is downloaded into the song directory, any other song
                    // into the cache directory.
                    if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber()))
                    {
                        downloadFolerPath = GlobalDefine.GetSongDirectory(this);
                    } else
                    {
                        downloadFolerPath = GlobalDefine.GetSongCacheDirectory(this);
                        // 캐시 파일이 10개 이상이면 정렬 후 앞쪽부터 지우기
                        File cacheFolder = new File(downloadFolerPath);
                        File[] cacheFileList = cacheFolder.listFiles();
                        // With 10 or more cached files, the list is sorted by Utils.SortFileList
                        // with the arguments shown and the first length - 9 entries are deleted:
                        // 12 files delete 3, leaving 9, so the new download brings the cache to
                        // 10.
                        if (cacheFileList != null && cacheFileList.length >= 10)
                        {
                            cacheFileList = Utils.SortFileList(cacheFileList, 1, 0);
                            int deleteCount = cacheFileList.length - 10 + 1;
                            for (int i = 0; i < deleteCount; i++)
                            {
                                cacheFileList[i].delete();
                            }
                        }
                    }

                    DownloadSongFile(playSongData, downloadFolerPath, 1);
                }
            }
        } else
        {
            finish();
        }
    }

    /**
     * Loads the entry into the lyric view and player, installs the preparation callback that
     * decides the time limit and video, makes sure EchoAudio exists, then calls Prepare and shows
     * the progress layout.
     */
    private void StartSong(final PlaySongData playSongData)
    {
        mLyricsSurfaceView.SetSelectSong(playSongData.GetSongInfo());
        mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
        mSongPlayer.SetBattleMode(GlobalDefine.GetBattleMode(), GlobalDefine.GetCurrentGameMode());
        mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener()
        {
            @Override
            public void OnPrepared(boolean result)
            {
            	// onlinePlay decides the time limit: true gives no limit (-1), false caps the song
            	// at 60 seconds.
            	boolean onlinePlay = false;
            	if ((true == GlobalDefine.IsLogined())) //오프라인 플레이조건
            	{
            		if (false == Utils.IsConnectedNetwork(getApplicationContext()))
            		{
            			// do-while(false) is a block that break can leave once a decision is made.
            			do
            			{
		            		if (true == GlobalDefine.GetContentExpireState(getApplicationContext())) //이미 만료된 이력이 있으면 종료. 
		            		{
		            			ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);
		            			GlobalDefine.SetContentExpireState(getApplicationContext(), true);
		            			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
		            			onlinePlay = false;		
		            			break;
		            		}
		            		else //만료이력 체크
		            		{
			            		int leftCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
			            		if( leftCount <= 0 ) //남은 횟수가 없는 경우
			            		{
			            			ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);				
			            			GlobalDefine.SetContentExpireState(getApplicationContext(), true);			            
			            			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
			            			onlinePlay = false;
			            			break;
			            		}
			            		else 
			            		{
			            			// Offline play uses one stored count per song: a count of 3
			            			// becomes 2, is stored and plays without limit; a count of 1
			            			// becomes 0, marks the content expired and still plays without
			            			// limit this once; a count of 0 plays capped.
			            			--leftCount;
			                		ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), leftCount));
			                		if (leftCount > 0) //노래나옴.
			                		{
			                			GlobalDefine.SetContentExpireState(getApplicationContext(), false);
			                			GlobalDefine.SetContentPlayCount(getApplicationContext(), leftCount);
			                			onlinePlay = true;
			                		}
			                		else //노래 마지막곡을 플레이함.
			                		{
			                			GlobalDefine.SetContentExpireState(getApplicationContext(), true);	
			                			GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);	
			                			onlinePlay = true;
			                			break;
			                		}		            			
			            		}
		            		}
            			}while(false);
            		}
            		else //온라인
            		{
            			// Online and logged in, IsExpired true caps the song and false removes the
            			// limit.
            			if( true == GlobalDefine.IsExpired())
            			{
	            			onlinePlay = false;
            			}
            			else
            			{
            				onlinePlay = true;
            			}
            		}
            	}
            	else
            	{
        			onlinePlay = false;
            	}
            	
            	// Ad play credit overrides everything above and removes the limit, unless the
            	// app-use limit applies.
            	if( true == GlobalDefine.isAvailableAdsPlay() ) {
       			 	onlinePlay = true;
       		 	}
            	
            	if (mLimitAppUse) 
            	{
            		mSongPlayer.SetPlayLimitTime(60 * 1000);
            	}
            	else 
            	{
            		if(  onlinePlay == false ) {
            			mSongPlayer.SetPlayLimitTime(60 * 1000);
            		}
            		else
            		{
            			mSongPlayer.SetPlayLimitTime(-1);
            		}
            	}
            	
            	mSavedDuration = mSongPlayer.GetDuration();

            	if( GlobalDefine.IsDebugMode())
            		Log.i("HJLEE", "check duration :" +  mSavedDuration );


            	// The seek bar counts seconds: a 215000 ms song gives a maximum of 215.
            	mSbSongduration.setMax((int) (mSavedDuration/1000));
            	Log.i("HJLEE", "getMax : " +  mSbSongduration.getMax());

                int songType = playSongData.GetSongInfo().GetSongTypeToInt();
                // Song types 200 to 299 play a music video file and 300 to 399 a stream; every
                // other type plays lyrics over background clips.
                if (songType >= 200 && songType <= 299)
                {
                    CommonPreparedVideo(playSongData.GetSongInfo(), result);
                } else if (songType >= 300 && songType <= 399)
                {
                    CommonPreparedYouTube(playSongData.GetSongInfo(), result);
                } else
                {
                    DismissProgressLayout();

                    if (result)
                    {
                    	String originalBackgroundFileName = null;
                    	int beforeBackFileCount = 0;

                        mSongInfoLayout.SetSongInfo(playSongData.GetSongInfo());

                    	if( mBackgroundFileList != null ) 
                    	{
                    		beforeBackFileCount = mBackgroundFileList.size();
                    		if( mBackgroundFileList.size() > mVideoFileIndex )
                    			originalBackgroundFileName = mBackgroundFileList.get(mVideoFileIndex);
                    	}
                    	
                        // The background list is reshuffled with the current clip passed in, and
                        // the index goes back to 0 for the new song.
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0 && mVideoFileIndex >= 0
                        		&& mBackgroundFileList.size() > mVideoFileIndex) 
                        {
                            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", mBackgroundFileList.get(mVideoFileIndex));
                        } else {
                            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                        }
                        
                        mVideoFileIndex = 0;
                        
                        if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                        {
                        	//배경 파일이 전후 모두 같은 한 개뿐이면 재생 중인 영상을 그대로 둔다.
                        	if( !((mBackgroundFileList.size() == 1 && beforeBackFileCount == 1) && 
                        			originalBackgroundFileName.equals(mBackgroundFileList.get(mVideoFileIndex))) )
                        	{
                        		mVideoSurfaceView.pause();
	                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        	}
                        }

                        // Lyrics start drawing and the info card is shown; the first lyric line
                        // hides the card again through DrawNewLyricsLine.
                        mLyricsSurfaceView.PlayLyrics();
                        mSongInfoLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        ShowOneButtonDialog(getString(R.string.error_broken_default_file));

                        CancelSong();

                        // A file that failed to prepare is deleted only when it lies in the cache
                        // directory, so the next attempt downloads it again; files in the song
                        // directory are kept.
                        if (playSongData != null && playSongData.GetSongInfo() != null
                                && playSongData.GetSongInfo().GetEncryptionFilePath() != null)
                        {
                            if (playSongData.GetSongInfo().GetEncryptionFilePath()
                                    .startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())))
                            {
                                File cacheFile = new File(playSongData.GetSongInfo().GetEncryptionFilePath());
                                cacheFile.delete();
                            }
                        }
                    }
                }
                
                // A headset present at preparation counts toward showing the score at the end of
                // the song.
                if (mHeadSetConnectReceiverTask.IsConnectedHeadSet())
                {

                    Log.i("SongPlayActivity", "start song : OnConnectHeadSet()");
                    mIsConnectedHeadSetToPlaySong = true;
                }
                
                // Outside battle mode one ad play credit is used per prepared song; battle mode
                // uses credit in SongInfoStartSong instead.
                if( GlobalDefine.GetBattleMode() == false ) {
                	GlobalDefine.useAdsPlayCount();	
                }
            }
        });

        // EchoAudio is created here if no other path made it; it must exist before the note
        // listener is registered.
        if (EchoAudio.getInstance() == null)
        {


            boolean isConnectedHeadSet = false;
            if (mHeadSetConnectReceiverTask != null)
            {
                isConnectedHeadSet = mHeadSetConnectReceiverTask.IsConnectedHeadSet();
            }
            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isConnectedHeadSet);
        }
        EchoAudio.getInstance().SetOnCurrentNoteInfoListener(this);
        
        mSongPlayer.Prepare();

        ShowProgressLayout();
        SetProgressText(R.string.activity_song_play_preparing);
    }

    private void SetNotExistSongFile()
    {
        ShowCommonToastMessage(R.string.error_not_song_file);
        // Drops any music video and, if no background list is loaded, builds one and starts its
        // first clip muted.
        mCurrentPlayMusicVideoPath = null;

        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0)
        {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
            if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            {
				InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
            }
        }
    }

	
	/**
	 * Handles preparation of a music video song (types 200 to 299). The background list is dropped
	 * because the song's own video replaces it.
	 */
	private void CommonPreparedVideo(SongInfo currentSongInfo, boolean isVideoPlay) {
		if(isVideoPlay == true) {
			if(mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
			// With FEATURE_CONTROL_KEY_WITH_MOVIE the video is muted and SongPlayer starts when
			// the video is prepared (afterOperation 1), so SongPlayer supplies the sound and key
			// changes work; otherwise the video plays its own sound and ChangeStateToStart is
			// called.
			if(KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE == true) {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, true, 1);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			} else {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 0);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
				mSongPlayer.ChangeStateToStart();
			}
		} else {
			ShowOneButtonDialog(getString(R.string.error_broken_default_file));
			CancelSong();
			// A failed cached file is deleted so the next attempt downloads it again.
			if(currentSongInfo.GetEncryptionFilePath() != null && currentSongInfo.GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())) == true) {
				File fileCacheDeleteFilePath = new File(currentSongInfo.GetEncryptionFilePath());
				fileCacheDeleteFilePath.delete();
			}
		}
		
		DismissProgressLayout();
	}

	
	/**
	 * Handles preparation of a stream song (types 300 to 399). Both branches load the stream with
	 * sound and afterOperation 3, so SongPlayer starts when the stream is prepared; they differ
	 * only in the ChangeStateToStart call.
	 */
	private void CommonPreparedYouTube(SongInfo currentSongInfo, boolean isVideoPlay) {
		if(isVideoPlay == true) {
			if(mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetYouTubeStreamURL();
			if(KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE == true) {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 3);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			} else {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 3);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
				mSongPlayer.ChangeStateToStart();
			}
		} else {
			ShowOneButtonDialog(getString(R.string.dialog_msg_not_load_youtube_streaming_info));
			CancelSong();
		}
		
		DismissProgressLayout();
	}

	
	/**
	 * Stops everything about the current song: judging, any music video (replaced by background
	 * clips), the player, the lyrics, recording and echo voice.
	 */
	private void CancelSong() {
		if(EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().stopJudgeScore();
		}
		
		// IsPlayMusicVideo is checked before mCurrentPlayMusicVideoPath is cleared below; in the
		// other order the background clips would never come back.
		if(IsPlayMusicVideo() == true) {
			mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
			PlayBackgroundResource();
		}
		
		if(mSongPlayer != null) {
			mSongPlayer.StopMedia();
		}
		
		if(mLyricsSurfaceView != null) {
			mLyricsSurfaceView.CancelLyricsSurface();
		}
		
		mCurrentPlayMusicVideoPath = null;
		
		if(EchoAudio.getInstance() != null) {
			// A recording in progress is finalised without a toast, because cancelling is not a
			// user request to save.
			if(EchoAudio.getInstance().isRecordVoice() == true) {
				EchoAudio.getInstance().setRecordVoice(false);
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if(recordFilePath != null && recordFilePath.length() > 0) {
					FinishRecordFile(recordFilePath, false, "");
				}
			}
			
			EchoAudio.getInstance().setPlayVoice(false);
			ClearEchoMessage();
		} else {
            Log.i("SongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
        }
	}

	
	
	/**
	 * Hides the controls and play list at once, without fading, then starts entry 0 of the play
	 * list or finishes when it is empty.
	 */
	private void StartTheFirstSongInPlayList() {
		if(mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE) {
			mControlMainLayout.setVisibility(View.GONE);
		}
		if(mPlayListLayout != null && mPlayListLayout.getVisibility() != View.GONE) {
			mPlayListLayout.setVisibility(View.GONE);
		}
		
		if(GlobalDefine.GetPlaySongData(0) != null) {
			// Battle mode skips the server checks and goes straight to the file lookup.
			if(GlobalDefine.GetBattleMode() == true) {
				ShowProgressLayout();
				CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			} else {
				// Logged-in users with a usable subscription, or with offline play count left, go
				// through the connection check; everyone else only gets the ban check, and the
				// song then plays under the limit StartSong sets.
				if(GlobalDefine.IsLogined() == true) {
					if(GlobalDefine.IsExpired() == true) {
						if(GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
							if(GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
								ShowProgressLayout();
								RequestGetConnection();
							} else {
								RequestGetBanSongInfo();
							}
						} else {
							RequestGetBanSongInfo();
						}
					} else {
						ShowProgressLayout();
						RequestGetConnection();
					}
				} else {
					RequestGetBanSongInfo();
				}
			}
		} else {
			if(mSongPlayer != null) {
				// A limit of -1 means this device held an unlimited connection, so the server is
				// told to release it before leaving.
				if(mSongPlayer.GetPlayLimitTime() == -1) {
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
			}
			
			finish();
		}
	}

	
	/**
	 * Can be called repeatedly; it only changes what is not already shown and starts the spinner
	 * once, with a maximum of 360.
	 */
	private void ShowProgressLayout() {
		if(mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
		if(mProgressCircleView != null && mProgressCircleView.IsAutoSpinning() == false) {
			mProgressCircleView.SetMax(360);
			mProgressCircleView.StartAutoSpin();
		}
	}

	
	private void SetProgressText(int resid) {
		SetProgressText(getString(resid));
	}

	
	private void SetProgressText(String text) {
		if(mProgressCircleView != null) {
			mProgressCircleView.SetText(text);
		}
	}

	
	/**
	 * Hides the progress layout and stops the spinner; harmless when already hidden.
	 */
	private void DismissProgressLayout() {
		if(mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE) {
			mProgressLayout.setVisibility(View.GONE);
		}
		if(mProgressCircleView != null) {
			mProgressCircleView.StopAutoSpin();
		}
	}

	/**
	 * afterOperation 1 downloads the song to be played and starts it; 2 downloads a favourite into
	 * the song directory and adds it to the favourites list.
	 */
	private void DownloadSongFile(PlaySongData playSongData, String filePath, final int afterOperation) {
		if(afterOperation == 1) {
			// A running play download is stopped, so only the latest requested song keeps
			// downloading.
			if(mDownloadSongFileTask != null && mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;
			}
			
			ShowProgressLayout();
			mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, filePath, new DownloadManager.OnDownloadSongFileListener() {
				@Override
				public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
					if(result != null) {
						// A result code of -1 is success and starts the song; any other code falls
						// back to background clips and shows a network error.
						if(result.GetCode() == -1) {
							StartSong(resultPlaySongData);
						} else {
							mCurrentPlayMusicVideoPath = null;
							if(mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
								mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
								mVideoFileIndex = 0;
								if(mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
									InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
								}
							}
							
							DismissProgressLayout();
							ShowOneButtonDialog(getString(R.string.error_not_connect_network));
						}
					}
					
					// These fields are reset for every result, including a null one.
					mSongDownloaderPreviousSongNumber = 0;
					mDownloadSongFileTask = null;
				}
				
				@Override
				public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
					SetProgressText(progress + "%");
				}
			});
		} else if(afterOperation == 2) {
			// Only one favourite download runs at a time; a second request shows a toast and does
			// nothing.
			if(mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
				ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
			} else {
				ShowProgressLayout();
                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, filePath, new DownloadManager.OnDownloadSongFileListener() {
                    @Override
                    public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                        if(result != null) {
                            // The progress layout is hidden only when no play download is running,
                            // so this download does not hide the progress of a song being fetched.
                            if(mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                                DismissProgressLayout();
                            }

                            if(result.GetCode() == -1) {
                                AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                            } else if(result.GetCode() == 7 || result.GetCode() == 8) {
                                ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                            } else {
                                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                            }
                        }

                        mAddFavoriteSongFileTask = null;
                    }

                    @Override
                    public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                        SetProgressText(progress + "%");
                    }
                });
			} 
		}
	}

	/**
	 * Records the song as a favourite and removes its cached copies, since the favourite download
	 * put the file in the song directory.
	 */
	private void AddFavoriteSongOperation(final SongInfo songInfo) {
		if(mKaraokeSongDBHelper != null) {
			mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
		}

		ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
		
		// the song is now a favorite, so its cached copies are removed
		if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0) {
			File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
			if(songFile.exists() == true) {
				songFile.delete();
			}
		} else {
			// Without the encryption extension the song is stored as separate mp3, mid and lyric
			// files, so each cached part is removed by extension.
			File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
			if(songFile.exists() == true) {
				songFile.delete();
			}
			
			songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
			if(songFile.exists() == true) {
				songFile.delete();
			}
			
			songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
			if(songFile.exists() == true) {
				songFile.delete();
			}
		}
		
		ChangePlayPauseButtonBackground();
	}

	
	/**
	 * Shows a one-button message. Like every dialog here, it cancels the pending control auto-hide
	 * while open and posts it again 3 seconds after dismissal.
	 */
	private void ShowOneButtonDialog(String message) {
		Utils.HideSoftKey(this);
		
		if(mCustomDialogLayout != null) {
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
					// re-post handler message 200 with a 3 second delay
					if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
						mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
					}
					mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
				}
			});
			
			if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
				mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
			}
			// Tag 0 marks a plain message; onBackPressed reads the tag to decide what dismissing
			// does.
			mCustomDialogLayout.ShowDialog(0);
		}
	}

	
	/**
	 * Asked when the server reports the account connected on another device. Yes moves the
	 * connection here with an update request, whose success reply runs CheckSongFile; no cancels
	 * the song.
	 */
	private void ShowChangeConnectionDialog() {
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
				if(IsPlayingSong() == true) {
					CancelSong();
				}
			}
		});
		mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
			@Override
			public void OnDismissed() {
				if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
			}
		});
		
		if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
			mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
		}
		// The dialog cannot be cancelled, so the user has to choose; tag 2 makes a back press
		// cancel the song as well.
		mCustomDialogLayout.SetCancelable(false);
		mCustomDialogLayout.ShowDialog(2);
	}

	
	private void ShowAddFavoriteDialog(final SongInfo songInfo) {
		Utils.HideSoftKey(this);
		
		// Stream songs have no file to download, so only the database entry is added; other songs
		// are downloaded into the song directory first.
		if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
			mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song_not_download));
		} else {
			mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song));
		}
		mCustomDialogLayout.SetButtonCount(2);
		mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
		mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
		mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
			@Override
			public void OnPositiveClick() {
				if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
					if(mKaraokeSongDBHelper != null) {
						mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
					}

					ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
					ChangeControlLayoutStatus(false);
				} else {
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
				if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
			}
		});
		
		if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) == true) {
			mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
		}
		mCustomDialogLayout.ShowDialog(3);
	}

    /**
     * Removes the favourite entry and deletes its file from the song directory; tag 4.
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
            public void OnPositiveClick()
            {
                if( mKaraokeSongDBHelper != null )
                    mKaraokeSongDBHelper.RemoveFavoriteSong(songInfo.GetSongNumber());

                File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(SongPlayActivity.this.getApplicationContext())
                        , songInfo.GetSongNumber()));
                if( songFile.exists() )
                    songFile.delete();


                ChangeControlLayoutStatus(false);

                ShowCommonToastMessage(R.string.toast_msg_delete_favorite_song_success);
            }


            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
            }
        });
        if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        mCustomDialogLayout.ShowDialog(4);
    }

    /**
     * Confirms replacing the current song with another play-list entry. Yes cancels the current
     * song, updates the list with GlobalDefine.RemovePlayList(0, position), and
     * CheckSongStartOptions then starts entry 0 of the updated list.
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
            public void OnPositiveClick()
            {
                SetProgressText("");
                ShowProgressLayout();
                CancelSong();
                GlobalDefine.RemovePlayList(0, position);
                CheckSongStartOptions(0);
            }

            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
            }
        });
        if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        mCustomDialogLayout.ShowDialog(5);
    }

    /**
     * 노래 부르기를 종료하는 dialog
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
            public void OnPositiveClick()
            {
                GlobalDefine.RemovePlayList(0);
                // -1 is the no-limit marker that StartSong sets for online play, so only those
                // sessions release their server connection.
                if( mSongPlayer.GetPlayLimitTime() == -1L )
                    RequestChangeConnectionDelete();

                // 에코 종료
                if( EchoAudio.getInstance() != null )
                    EchoAudio.getInstance().DestroyEchoAudio(true);

                // 음악 파일 종료 및 정리
                mSongPlayer.StopMedia();

                finish();	// 현재 Activity를 종료한다.
            }


            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
            }
        });
        if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * 회원가입 방식 선택 다이얼로그
     * 가입해야 곡을 부를 수 있다는 정보만 알려준다
     */
    private void ShowDialogRequestJoin(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if( mCustomDialogLayout != null )
        {
            if( GlobalDefine.isAvailableAdsPlay() )
            {
                mCustomDialogLayout.SetButtonCount(2);
            }
            else
            {
                mRewardedAd = new RewardedAd(this, GlobalDefine.GetAdsId());
                mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
                mCustomDialogLayout.SetButtonCount(3);
            }
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_free));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {
                    // Returns RESULT_OK to the caller, stops the player and finishes.
                    Intent intentCallback = new Intent();
                    SongPlayActivity.this.setResult(Activity.RESULT_OK, intentCallback);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick()
                {
                    // With credit the song starts at once; otherwise the ad is shown only if it
                    // has finished loading, and a tap before that does nothing.
                    if (GlobalDefine.isAvailableAdsPlay()) {
                        StartTheFirstSongInPlayList();
                    } else {
                        if (mRewardedAd.isLoaded())
                            mRewardedAd.show(SongPlayActivity.this, adCallback);
                    }
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                    if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                        mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
                }
            });
            if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    /**
     * 구매+가입 방식 선택 다이얼로그
     * 콘텐츠 구매를 해야 곡을 부를 수 있다는 정보만 알려준다
     */
    private void ShowDialogRequestBuyTicket(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if( GlobalDefine.isAvailableAdsPlay() )
        {
            mCustomDialogLayout.SetButtonCount(2);
        }
        else
        {
            mRewardedAd = new RewardedAd(this, GlobalDefine.GetAdsId());
            mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            mCustomDialogLayout.SetButtonCount(3);
        }
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_free));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                Intent intentCallback = new Intent();
                SongPlayActivity.this.setResult(Activity.RESULT_OK, intentCallback);
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick()
            {
                if( GlobalDefine.isAvailableAdsPlay() )
                {
                    StartTheFirstSongInPlayList();
                }
                else
                {
                    if(mRewardedAd.isLoaded()) {
                        mRewardedAd.show(SongPlayActivity.this, adCallback);
                    }
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
            }
        });
        if( mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT) )
            mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    /**
     * The index parameter is only passed to the join and buy dialogs. When entry 0 exists: battle
     * mode starts at once; a logged-out user starts with ad credit or a stream song, otherwise
     * gets the join dialog; a logged-in user with IsExpired true starts with ad credit, with
     * offline count left, or with a stream song, otherwise gets the buy dialog; IsExpired false
     * starts at once.
     */
    private void CheckSongStartOptions(int index)
    {
        // 재생 목록의 첫 곡을 부를 수 있는지 확인한 후에 문제 없으면 노래를 시작한다
        PlaySongData songData = GlobalDefine.GetPlaySongData(0);
        if( songData != null )
        {
            int songType = 0;

            // 배틀모드일 때는 권한 확인 없이 곡을 시작한다
            if( GlobalDefine.GetBattleMode() )
            {
                StartTheFirstSongInPlayList();
            }
            else
            {
                songType = songData.GetSongInfo().GetSongTypeToInt();
                // 노래 부를 수 있는 조건
                // 1. 로그인이 되어있고 (GlobalDefine.IsLogined())
                // 2. 구독 권한이 있고 (GlobalDefine.IsExpired())
                // 3. 구독 권한 여부 체크하지 않아야 하는 곡일 경우 (GlobalDefine.GetContentExpireState())
                // 4. 단일 콘텐츠 플레이 카운트 값이 0보다 클 경우 (GlobalDefine.GetContentPlayCount())

                // 권한이 없을 경우
                // 1. 체험 곡 ( 300~399) → 플레이
                // 2. 그 외에는 가입 또는 구매 팝업
                if( !GlobalDefine.IsLogined() )
                {
                    if (GlobalDefine.isAvailableAdsPlay()) {
                        StartTheFirstSongInPlayList();
                    } else {
                        // 체험 곡(300~399)은 바로 부를 수 있다
                        if (songType >= 300 && songType <= 399) {
                            StartTheFirstSongInPlayList();
                        } else {
                            // 가입 요청 Dialog 나타냄
                            ShowDialogRequestJoin(index);
                        }
                    }
                }
                else
                {
                    if (GlobalDefine.IsExpired()) {

                        if (GlobalDefine.isAvailableAdsPlay())
                        {
                            StartTheFirstSongInPlayList();
                            return;
                        }

                        if (!GlobalDefine.GetContentExpireState(getApplicationContext()) ) {
                            if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                                // 체험 곡(300~399)은 바로 부를 수 있다
                                if (songType >= 300 && songType <= 399) {
                                    StartTheFirstSongInPlayList();
                                    return;
                                }
                                StartTheFirstSongInPlayList();
                                return;
                            } else {
                                // 체험 곡(300~399)은 바로 부를 수 있다
                                if (songType >= 300 && songType <= 399) {
                                    StartTheFirstSongInPlayList();
                                    return;
                                }
                                // 구매해야 부를 수 있음을 알림
                                ShowDialogRequestBuyTicket(index);
                                return;
                            }
                        } else {
                            // 체험 곡(300~399)은 바로 부를 수 있다
                            if (songType >= 300 && songType <= 399) {
                                StartTheFirstSongInPlayList();
                                return;
                            }
                            // 구매해야 부를 수 있음을 알림
                            ShowDialogRequestBuyTicket(index);
                            return;
                        }
                    }
                    // 구독 권한을 가지고 있을 경우 곡 부를 수 있음
                    StartTheFirstSongInPlayList();
                }
            }
        }
        else
        {
            // 부를 곡이 없으면 재생을 정리하고 종료한다
            if (mSongPlayer != null)
            {
                if( mSongPlayer.GetPlayLimitTime() == -1L )
                    RequestChangeConnectionDelete();

                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /*
     * 곡 부르기 가능 상태 체크
     */
    public void RequestGetBanSongInfo()
    {
        // The reply goes to ResponseGetBanSongInfo; an empty body or a failure passes null, which
        // lets the song go on to the file check.
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitGetConnection != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseGetBanSongInfo(results);
                    else
                        ResponseGetBanSongInfo(null);
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null && t != null) {
                    // failed
                    ResponseGetBanSongInfo(null);
                }
                mRetrofitGetConnection = null;
            }
        };

        // The song number of entry 0 is converted with ConvertSongNumber before being sent.
        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class)
                .GetBanSongInfo(GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(response);
    }

    /**
     * Asks the server about this account's device connection for entry 0, sending credentials,
     * device UUID and song number; ResponseGetConnection decides what follows.
     */
    public void RequestGetConnection()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitGetConnection != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseGetConnection(results);
                    else
                        ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null && t != null) {
                    // failed
                    ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("song", GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));

        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetConnection(header_params);
        mRetrofitGetConnection.enqueue(response);
    }

    /**
     * Registers this device as the account's connection; the reply is handled by
     * ResponseChangeConnection like an update.
     */
    public void RequestChangeConnectionAdd()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitChangeConnectionAdd != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseChangeConnection(results);
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionAdd != null && t != null) {
                    // failed
                    ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("type", "add");
        header_params.put("device_type", Utils.GetDeviceType(SongPlayActivity.this));
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("model_name", Build.MODEL);
        header_params.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(header_params);
        mRetrofitChangeConnectionAdd.enqueue(response);
    }

    /**
     * Moves the account's connection to this device after the user agrees in the change-connection
     * dialog.
     */
    public void RequestChangeConnectionUpdate()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitChangeConnectionUpdate != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseChangeConnection(results);
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionUpdate != null && t != null) {
                    // failed
                    ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("type", "update");
        header_params.put("device_type", Utils.GetDeviceType(SongPlayActivity.this));
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("model_name", Build.MODEL);
        header_params.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(header_params);
        mRetrofitChangeConnectionUpdate.enqueue(response);
    }

    /**
     * Releases this device's connection. The reply is not examined; the callbacks only clear the
     * field.
     */
    public void RequestChangeConnectionDelete() {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("id", GlobalDefine.GetLoginID());
        postParams.put("pw", GlobalDefine.GetLoginPassword());
        postParams.put("account_type", GlobalDefine.GetLoginAccountType());
        postParams.put("type", "delete");
        postParams.put("device_type", Utils.GetDeviceType(this));
        postParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        postParams.put("model_name", Build.MODEL);
        postParams.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitChangeConnectionDelete = apiService.ChangeConnection(postParams);
        mRetrofitChangeConnectionDelete.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                SongPlayActivity.this.mRetrofitChangeConnectionDelete = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SongPlayActivity.this.mRetrofitChangeConnectionDelete = null;
            }
        });
    }

    /**
     * Reports one play of the song; the reply only goes to ResponseStatisticsPlay.
     */
    public void RequestStatisticsPlay(SongInfo songInfo) {
        if (songInfo != null) {
            final SongInfo requestPlaySongInfo = songInfo.Clone();
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("id", GlobalDefine.GetLoginID());
            postParams.put("device_type", Utils.GetDeviceType(this));
            postParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
            postParams.put("number", GlobalDefine.ConvertSongNumber(requestPlaySongInfo.GetSongNumber()));
            postParams.put("national_code", requestPlaySongInfo.GetNationalCode());

            RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
            mRetrofitStatisticsPlay = apiService.StatisticsPlay(postParams);
            mRetrofitStatisticsPlay.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (mRetrofitStatisticsPlay != null) {
                        JsonObject jsonObject = response.body();
                        if (jsonObject != null) {
                            ResponseStatisticsPlay(response.body());
                        } else {
                            ResponseStatisticsPlay(null);
                        }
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
     * Asks whether the app is limited for this platform and package. Every reply, empty body or
     * failure reaches ResponseLimitAppUse, which starts the song sequence, unless onDestroy
     * cleared the field first.
     */
    public void RequestLimitAppUse() {
        RetrofitAPIService apiService = RetrofitClient.GetClient(SongPlayActivity.this).create(RetrofitAPIService.class);
        mRetrofitLimitAppUse = apiService.LimitAppUse("android", getPackageName());
        mRetrofitLimitAppUse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitLimitAppUse != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseLimitAppUse(response.body());
                    } else {
                        ResponseLimitAppUse(null);
                    }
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
     * A "success" result with is_ban "y" shows a dialog, records the ban, and on confirm drops the
     * entry and moves to the next. A non-success result shows a not-found dialog unless the server
     * type is 2. Every other case, including null input and parse errors, goes on to CheckSongFile
     * when entry 0 has a song number above 0, and finishes otherwise.
     */
    public void ResponseGetBanSongInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();
                if (result.equals("success")) {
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
                                if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
                            }
                        });
                        if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                        mCustomDialogLayout.ShowDialog(0);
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
                                if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
                            }
                        });
                        if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                        mCustomDialogLayout.ShowDialog(0);
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
            CheckSongFile(playSongData);
        } else {
            finish();
        }
    }

    public void ResponseGetConnection(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();
                if (result.equals("success")) {
                    JsonObject content = jsonObject.getAsJsonObject("content");
                    // In the success case, is_ban "y" is a banned song and "e" a song that does
                    // not exist; only the banned case is added to the ban list.
                    if (content.has("is_ban")) {
                        String isBan = content.get("is_ban").getAsString();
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
                                    if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
                                }
                            });
                            if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                            mCustomDialogLayout.ShowDialog(0);
                            GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                            return;
                        } else if (isBan.equals("e")) {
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
                                    if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000L);
                                }
                            });
                            if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
                            mCustomDialogLayout.ShowDialog(0);
                            return;
                        }
                    }

                    // device_connection "y" with this device's UUID goes on to the file check; "y"
                    // with another UUID asks whether to move the connection; any other value
                    // registers this device.
                    String connection = content.get("device_connection").getAsString();
                    if (connection.equals("y")) {
                        String deviceUUID = content.get("device_uuid").getAsString();
                        if (deviceUUID != null && deviceUUID.equals(KaraokeDefine.GetDeviceUUID())) {
                            CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
                        } else {
                            DismissProgressLayout();
                            ShowChangeConnectionDialog();
                        }
                    } else {
                        RequestChangeConnectionAdd();
                    }
                } else {
                    // Server errors fall back to local play: a song saved as a favourite can still
                    // start when IsExpired is false, or when the content is not expired and
                    // offline play count is left; otherwise a no-response dialog is shown.
                    DismissProgressLayout();

                    if (GlobalDefine.IsExpired()) {
                        if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                            int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                            if (contentPlayCount > 0) {
                                PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();
                                if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
                        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();

                        KaraokeSongDBHelper ksdb = this.mKaraokeSongDBHelper;
                        if (ksdb == null)
                            return;

                        if (ksdb.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
                            CheckSongFile(playSongData);
                        } else {
                            ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                        }
                    }

                    mSongPlayer.CloseMedia();
                }
            } catch (Exception e) {
                // A reply that cannot be parsed takes the same local-play fallback as a server
                // error.
                e.printStackTrace();

                DismissProgressLayout();
                if (GlobalDefine.IsExpired()) {
                    if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                        int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                        if (contentPlayCount > 0) {
                            PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                            if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
                    PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                    if (playSongData != null) {
                        if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
            // A missing reply also takes the local-play fallback, after the player is stopped.
            mSongPlayer.StopMedia();

            DismissProgressLayout();

            if (GlobalDefine.IsExpired()) {
                if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                    int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                    if (contentPlayCount > 0) {
                        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                        if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
                PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
                    CheckSongFile(playSongData);
                } else {
                    ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                }
            }
        }
    }

    /**
     * "success" goes on to the file check; "regist_error" logs out, clears saved login data and
     * shows a message; any other result, a parse error or a null reply takes the same favourites
     * fallback as ResponseGetConnection.
     */
    public void ResponseChangeConnection(JsonObject resultObject)
    {
	    if (resultObject != null)
	    {
		    try
		    {
		        String result = resultObject.get("result").getAsString();
			    if (result.equals("success"))
			    {
				    CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			    }
			    else if (result.equals("regist_error"))
			    {
					GlobalDefine.SetLogout(getApplicationContext());
			    	GlobalDefine.ClearSavedLoginData(SongPlayActivity.this);
			    	DismissProgressLayout();
					ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));
					mSongPlayer.CloseMedia();
			    }
			    else
			    {
					DismissProgressLayout();

					if (GlobalDefine.IsExpired())
					{
						if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
						{
							if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
							{
								PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
								if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
								{
									CheckSongFile(songData);
								}
								else
								{
									ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
								}
							}
							else
							{
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
						if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
						{
							CheckSongFile(songData);
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
			    }
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
			    DismissProgressLayout();

				if (GlobalDefine.IsExpired())
				{
					if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
					{
						if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
						{
							PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
							if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
							{
								CheckSongFile(songData);
							}
							else
							{
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}
				else
				{
					PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
					if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
					{
						CheckSongFile(songData);
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

			    mSongPlayer.CloseMedia();
		    }
	    }
	    else
	    {
		    DismissProgressLayout();

			if (GlobalDefine.IsExpired())
			{
				if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
				{
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
					{
						PlaySongData songData = GlobalDefine.GetPlaySongData(0);
						if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
						{
							CheckSongFile(songData);
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}
				else
				{
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}
			else
			{
				PlaySongData songData = GlobalDefine.GetPlaySongData(0);
				if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
				{
					CheckSongFile(songData);
				}
				else
				{
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}

		    mSongPlayer.CloseMedia();
	    }
    }

    /**
     * The result string is read but nothing depends on it; parse errors are only printed.
     */
    public void ResponseStatisticsPlay(JsonObject resultObject)
    {
	    if (resultObject != null)
	    {
		    try
		    {
		        String result = resultObject.get("result").getAsString();
			    result.equals("success");
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
		    }
	    }
    }

	/**
	 * The app is limited only when the reply has "limit" equal to "y"; a missing key, null reply
	 * or parse error all mean not limited. CheckSongStartOptions then starts the first song in
	 * every case.
	 */
	public void ResponseLimitAppUse(JsonObject resultObject)
	{
		if (resultObject != null)
		{
			try
			{
				if (resultObject.has("limit"))
				{
					String limit = resultObject.get("limit").getAsString();
					if (limit != null && limit.equals("y"))
					{
						mLimitAppUse = true;
					}
					else
					{
						mLimitAppUse = false;
					}
				}
				else
				{
					mLimitAppUse = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mLimitAppUse = false;
			}
		}
		else
		{
			mLimitAppUse = false;
		}

		CheckSongStartOptions(0);
	}

	
	/**
	 * Consumes every touch given to it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		view.getId();

		// Touch events are always consumed here.
		return true;
	}

	/**
	 * Routes clicks by view id. Most branches cancel the pending control auto-hide and post it
	 * again after 3 seconds, so the controls stay up while the user keeps tapping.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		
		switch (viewId)
		{
			case R.id.layout_activity_song_play_control_main :
			{
				ChangeControlLayoutStatus(false);

				break;
			}
			case R.id.btn_activity_song_play_control_play_pause :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				// With a song in progress the button toggles pause; otherwise it runs the whole
				// start sequence for entry 0.
				boolean isPlayingSong = IsPlayingSong();
				if (isPlayingSong)
				{
					CheckPauseSong();
					ChangePlayPauseButtonBackground();
				}
				else
				{
					CheckSongStartOptions(0);
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}
			case R.id.btn_activity_song_play_control_skip_interlude :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				CheckSkipInterlude();

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}
			case R.id.btn_activity_song_play_control_next_song :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				// A song in progress is replaced only after confirmation, using position 1; with
				// nothing in progress entry 0 is dropped and the next entry starts.
				boolean isPlayingSong = IsPlayingSong();
				if (isPlayingSong)
				{
					ShowStartSelectSongDialog(1);
				}
				else
				{
					GlobalDefine.RemovePlayList(0);
					CheckSongStartOptions(0);
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
				break;
			}
			case R.id.btn_activity_song_play_control_playlist :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}
				ChangeControlLayoutStatus(false);
				ChangePlayListLayoutStatus(true);

				break;
			}
			case R.id.btn_activity_song_play_control_back :
			{
				// Leaving from the controls removes the current entry, releases an unlimited
				// connection and stops the player before finishing.
				GlobalDefine.RemovePlayList(0);

				if (mSongPlayer.GetPlayLimitTime() == -1)
				{
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
				finish();
				
				break;
			}
			case R.id.btn_activity_song_play_control_favorite :
			{
				// The button toggles: a song already in the favourites list is offered for
				// removal, any other for adding.
				SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
				boolean hasFavoriteSong = mKaraokeSongDBHelper.HasFavoriteSong(getApplicationContext(), songInfo.GetSongNumber());
				
				if (hasFavoriteSong)
				{
					ShowDeleteFavoriteDialog(songInfo);
				}
				else
				{
					ShowAddFavoriteDialog(songInfo);
				}

				break;
			}
			case R.id.btn_activity_song_play_control_switch_vocal :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}
				if (mHandler.hasMessages(MSG_DISMISS_KEY_CONTROL))
				{
					mHandler.removeMessages(MSG_DISMISS_KEY_CONTROL);
				}

				// The key and melody indicators are hidden at once, and their pending dismiss
				// messages removed, since switching vocals changes what they showed.
				mCurrentKeyValueLayout.setVisibility(View.GONE);

				if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL))
				{
					mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
				}

				mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
				mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));

				boolean isPlayingSong = IsPlayingSong();
				if (isPlayingSong && mSongPlayer.IsSupportVocalSwitch())
				{
					mSongPlayer.SwitchChorusInVocalFile();
				}

				// With the vocal track on the pitch is reset, because the key branches below
				// refuse changes while it is on.
				if (mSongPlayer.UseChorusInVocalFile())
				{
					mSongPlayer.ResetPitch();
				}

				ChangeSwitchVocalBackground();

				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}

			case R.id.layout_activity_song_play_control_key_control_increase :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				// Key changes are refused while the vocal track is on, with a toast that says so.
				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlSongKey(true);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_key_control_decrease :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlSongKey(false);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_melody_increase :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlMidiVolume(true);
					// The melody title shows the new preset's label, in the focused colour, until
					// MSG_DISMISS_MIDI_CONTROL restores it 2 seconds after the last change.
					mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer.GetMidiVolumePrestIndex()]);
					mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_focused_color));

					if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL))
					{
						mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
					}

					mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MIDI_CONTROL, 2000);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_melody_decrease :
			{
				if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
				{
					mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlMidiVolume(false);
					mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer.GetMidiVolumePrestIndex()]);
					mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_focused_color));

					if (mHandler.hasMessages(MSG_DISMISS_MIDI_CONTROL))
					{
						mHandler.removeMessages(MSG_DISMISS_MIDI_CONTROL);
					}

					mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MIDI_CONTROL, 2000);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);


				break;
			}
			case R.id.layout_activity_song_play_playlist :
			{
				ChangePlayListLayoutStatus(false);

				break;
			}
			case R.id.btn_activity_song_play_playlist_back :
			{
				ChangePlayListLayoutStatus(false);

				break;
			}
			case R.id.lyricssurfaceview_activity_song_play_lyrics :
			{
				// In battle mode the lyric view does not open the controls.
				if (!GlobalDefine.GetBattleMode())
				{
					ChangeControlLayoutStatus(true);
				}

				break;
			}
			case R.id.btn_activity_song_play_control_record:
			{
				// Recording needs a headset; without one only a toast is shown.
				if (!mHeadSetConnectReceiverTask.IsConnectedHeadSet())
				{
					ShowCommonToastMessage(R.string.toast_msg_need_connect_headset);
				}
				else if (EchoAudio.getInstance() != null)
				{
					if (EchoAudio.getInstance().isRecordVoice())
					{
						// Stopping ends the voice recording first and then finishes the file,
						// which mixes in the accompaniment PCM and shows the result as a toast.
						EchoAudio.getInstance().setRecordVoice(false);

						String voiceFilePath = EchoAudio.getInstance().getRecordFilePath();
						if (voiceFilePath != null && voiceFilePath.length() > 0)
						{
							FinishRecordFile(voiceFilePath, true, getString(R.string.toast_msg_success_finish_record));
						}

						mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
					}
					else
					{
						// Starting asks SongPlayer for PCM data and makes sure the record
						// directory exists. The generated paths are used as voice file (index 0),
						// mp3 PCM (1) and MIDI PCM (2).
						mSongPlayer.SetNeedPcmData(true);
						File songRecordFileDirectory = new File(GlobalDefine.GetRecordlDirectory());
						if (!songRecordFileDirectory.exists())
						{
							songRecordFileDirectory.mkdirs();
						}

						String[] songRecordFilePath = GlobalDefine.GenerateRecordFilePath(mSongPlayer.GetCurrentSongInfo().GetSongNumber());
						try
						{
							// A PCM file is opened only for a player reporting a sample rate above
							// 0, so songs without one of the two tracks record only the other.
							if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
							{
								mMp3PCMFile = new File(songRecordFilePath[1]);
								if (mMp3PCMFile.exists())
								{
									mMp3PCMFile.delete();
								}
								if (GlobalDefine.IsDebugMode())
								{
									Log.i("RecordDebug", "mp3 sound record : " + mMp3PCMFile.getAbsolutePath());
								}

								mMp3PCMFileOutputStream = new FileOutputStream(mMp3PCMFile);
							}
							if (mSongPlayer.GetMidiPlayerSampleRate() > 0)
							{
								mMidiPCMFile = new File(songRecordFilePath[2]);
								if (mMidiPCMFile.exists())
								{
									mMidiPCMFile.delete();
								}
								if (GlobalDefine.IsDebugMode())
								{
									Log.i("RecordDebug", "midi sound record : " + mMidiPCMFile.getAbsolutePath());
								}

								mMidiPCMFileOutputStream = new FileOutputStream(mMidiPCMFile);
							}
							// Short pause before voice recording starts, depending on the playback path
							if (KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY)
							{
								// These sleeps run on the UI thread, which is blocked for 120 to
								// 350 ms depending on the sound path and whether a vocal player
								// exists.
								if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
									Thread.sleep(270);
								else
									Thread.sleep(120);
							}
							else
							{
								if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
									Thread.sleep(350);
								else
									Thread.sleep(150);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						// The voice path is set before recording is switched on, so EchoAudio
						// writes to the new file from its first sample.
						EchoAudio.getInstance().setRecordFilePath(songRecordFilePath[0]);
						mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_stop);
						ShowCommonToastMessage(R.string.toast_msg_success_start_record);
						EchoAudio.getInstance().setRecordVoice(true);
					}
				}

				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}

				break;
			}
			default :
			{
				break;
			}
		}
	}

	@Override
	public void SongInfoDismiss()
	{
		Log.i("SongPlayActivity", "SongInfoDismiss()");

		// Battle mode shows the note layout 100 ms after the info card is dismissed.
		if (GlobalDefine.GetBattleMode())
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_NOTE_LAYOUT, 100);
			}
		}
	}

	/**
	 * Called when the info card asks to start: judging is set up from the lyric notes, battle mode
	 * uses credit, the play is reported, and SongPlayer starts.
	 */
	@Override
	public void SongInfoStartSong()
	{
		Log.i("SongPlayActivity", "SongInfoStartSong()");

		if (mSongPlayer != null)
		{
			if (EchoAudio.getInstance() != null)
			{
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			else
			{
				Log.i("SongPlayActivity", "SongInfoStartSong() , instance is null");
			}

			if (GlobalDefine.GetBattleMode())
			{
				// Battle mode uses one ruby when any are left, for example 2 becomes 1; with 0
				// rubies one ad play credit is used instead.
				int rubyCount = GlobalDefine.GetRubyCnt(getApplicationContext());
				if (rubyCount > 0)
				{
					rubyCount = rubyCount - 1;
					GlobalDefine.SetRubyCnt(getApplicationContext(), rubyCount);
				}
				else
				{
					GlobalDefine.useAdsPlayCount();
				}
			}

			RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());

			mSongPlayer.Start();
		}
	}

	
	/**
	 * Tells the lyric view whether the vocal switch is available; false when there is no player.
	 */
	@Override
	public boolean OnRequestSupportVocal()
	{
		if (mSongPlayer != null)
		{
			return mSongPlayer.IsSupportVocalSwitch();
		}
		return false;
	}

	@Override
	public void SetLyricsStartCount(int countValue, int unitTime, boolean useAutoDivide)
	{
		if (mLyricsSurfaceView != null)
		{
			mLyricsSurfaceView.SetLyricsStartCount(countValue, unitTime, useAutoDivide);
		}
	}

    
    @Override
    public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> genderList)
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.SetLyricsList(lyricsList, genderList);
            for (String s : lyricsList) {
            }
        }
    }

    @Override
    public void ChangeToNextDrawTargetLyricsLine()
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.ChangeToNextDrawTargetLyricsLine();
        }
    }

    @Override
    public void DrawNewLyricsLine(int nLineIndex, boolean bNotExistNextLine)
    {
        // The first new lyric line hides the info card; the change is sent through the handler so
        // it runs on the UI thread.
        if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE)
            mHandler.sendEmptyMessage(MSG_DISMISS_SONG_INFO);
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawNewLyricsLine(nLineIndex, bNotExistNextLine);
        }
    }

    @Override
    public void DrawFillCurrentLyricsLine(int newfillPosition)
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawFillCurrentLyricsLine(newfillPosition);
        }
    }

    @Override
    public void DrawFillMaxCurrentLyricsLine()
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawFillMaxCurrentLyricsLine();
        }
    }

    @Override
    public void DrawInterlude()
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawInterlude();
        }
    }

    @Override
    public void SkipInterlude()
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.SkipInterlude();
        }
    }

    @Override
    public void CompleteLyrics()
    {
        if(mLyricsSurfaceView != null) {
            mLyricsSurfaceView.CancelLyricsSurface();
        }
    }

    /**
     * Battle mode hides the notes and stops the note thread. The duration is read before
     * CancelSong runs. When a music video plays, its own onCompletion handler removes the entry
     * and moves on, so it is not done twice here.
     */
    @Override
    public void CompleteSong(boolean isForceClose)
    {
        Log.i("SongPlayActivity", "CompleteSong");
        if(GlobalDefine.GetBattleMode() == true) {
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_NOTE_LAYOUT, 100);
            mSongPlayer.StopNoteThread();
        }
        long playDuration = mSongPlayer.GetDuration();
        if(isForceClose){
            CancelSong();
        }
        if (!IsPlayMusicVideo()) {
            GlobalDefine.RemovePlayList(0);
            CheckScoreAndNextPlay(isForceClose, playDuration);
        }
    }

    
    /**
     * Appends accompaniment PCM while a recording stream is open; with no stream the data is
     * dropped. Write errors are only printed.
     */
    @Override
    public void Mp3SongDataBuffer(byte[] buf, int size)
    {
        try {
            if(buf != null){
                if(mMp3PCMFileOutputStream != null){
                     mMp3PCMFileOutputStream.write(buf);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as Mp3SongDataBuffer for the MIDI player's PCM.
     */
    @Override
    public void MidiSongDataBuffer(byte[] buf, int size)
    {
        try {
            if(buf != null){
                if(mMidiPCMFileOutputStream != null){
                    mMidiPCMFileOutputStream.write(buf);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Battle mode only: gives the note view the notes parsed from the lyrics.
     */
    @Override
    public void SetNoteList(){
        if(GlobalDefine.GetBattleMode() == true) {
            if(mNoteTextureView != null){
                mNoteTextureView.SetNoteList(mSongPlayer.GetLyricsNoteInfosFromParser());
            }
        }
    }

    /**
     * Battle mode only: moves and redraws the notes for the given start time and time step.
     */
    @Override
    public void DrawNote(long startTime, long dt){
        if(GlobalDefine.GetBattleMode() == true) {
            if(mNoteTextureView != null){
                mNoteTextureView.MoveAndDrawNote(startTime, dt);
            }
        }
    }

    @Override
    public void DrawNoteEnemy(long startTime, long dt){
        if(GlobalDefine.GetBattleMode() == true) {

        }
    }

    /**
     * Called by SongPlayer with the current playback position for the read-only seek bar.
     */
    @Override
    public void CurrentPosition(int currentTime) {
        mSbSongduration.setProgress(currentTime);
    }

    /**
     * Scores one battle note. Example: scores 4, 2 and 1 for idx 0, 1 and 2 give a total of 7 and
     * accuracy 7 / (3 * 4) * 100 = 58.33; the combo counts 1, 2, then resets to 0 on the 1. The
     * total runs from onCreate and idx + 1 is used as the note count.
     */
    @Override
    public void DrawFillNote(final int idx, final int noteScore){
        if(GlobalDefine.GetBattleMode() == true) {

            if(mNoteTextureView != null){
                mNoteTextureView.DrawFilCurrentNote(idx, noteScore);
            }

            if(noteScore >= 2){
                mComboMy++;
                mHandler.sendEmptyMessage(MSG_SHOW_MY_COMBO_LAYOUT);
            }else{
                mComboMy = 0;
                mHandler.sendEmptyMessage(MSG_DISMISS_MY_COMBO_LAYOUT);
            }

            // accuracy in percent: each note is worth at most 4 points
            mScoreResultMy += noteScore;
            accMyScore = (float)mScoreResultMy / ((idx + 1) * 4.0f) * 100.0f;
            // View changes go through runOnUiThread; the note image changes by score 0 to 4,
            // shakes for 0 or 1 and pulses for higher scores, each for 500 ms.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNoteScoreNotify.setVisibility(View.VISIBLE);
                    switch (noteScore){
                        case 0:
                            mNoteScoreNotify.setBackgroundResource(R.drawable.img_battle_score_miss);
                            break;
                        case 1:
                            mNoteScoreNotify.setBackgroundResource(R.drawable.img_battle_score_good);
                            break;
                        case 2:
                            mNoteScoreNotify.setBackgroundResource(R.drawable.img_battle_score_nice);
                            break;
                        case 3:
                            mNoteScoreNotify.setBackgroundResource(R.drawable.img_battle_score_great);
                            break;
                        case 4:
                            mNoteScoreNotify.setBackgroundResource(R.drawable.img_battle_score_perfect);
                            break;
                    }

                    if (noteScore <= 1) {
                        YoYo.with(Techniques.Shake)
                                .duration(500).playOn(mNoteScoreNotify);
                    } else {
                        YoYo.with(Techniques.Pulse)
                                .duration(500).playOn(mNoteScoreNotify);
                    }

                    mNoteComboText.setText(String.valueOf(mComboMy));

                    mNoteScoreMyTexture.setText(String.format("%.2f", accMyScore));
                }
            });
        }
    }

    /**
     * Starts judging and the player without the statistics or credit steps that SongInfoStartSong
     * adds.
     */
    @Override
    public void StartSong() {
        if(mSongPlayer != null){
            if(EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                EchoAudio.getInstance().startJudgeScore();
            }
            mSongPlayer.Start();
        }
    }

    /**
     * Closing the score screen moves straight on to the next entry.
     */
    @Override
    public void OnFinishScore() {
        mScoreLayout.setVisibility(View.GONE);

        CheckSongStartOptions(0);
    }

    /**
     * In battle mode the activity ends after the score screen: it runs the start check, releases
     * an unlimited connection for logged-in users, stops the player and finishes.
     */
    @Override
    public void OnFinishBattleScore() {
        if(GlobalDefine.GetBattleMode() == true) {
            mBattleScoreLayout.setVisibility(View.GONE);

            CheckSongStartOptions(0);
            if (mSongPlayer != null) {
                if (GlobalDefine.IsLogined()) {
                    if (mSongPlayer.GetPlayLimitTime() == -1) {
                        RequestChangeConnectionDelete();
                    }
                }
                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /**
     * Does nothing while the info card or progress layout is visible, so the controls cannot cover
     * song setup.
     */
    private void ChangeControlLayoutStatus(boolean isShow)
    {
        if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if(mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // The layout is made visible in both cases; when hiding, it is then faded out and set to
        // GONE at the end of the fade.
        if(mControlMainLayout != null && mControlMainLayout.getVisibility() != View.VISIBLE) {
            mControlMainLayout.setVisibility(View.VISIBLE);
        }

        if(isShow) {
            if(mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT)) {
                mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);
            }

            ChangePlayPauseButtonBackground();
            ChangeNextButtonBackground();
            ChangeFavoriteSongButtonBackground();
            ChangeSwitchVocalBackground();
            ChangeControlMidiLayout();
            ChangeSkipInterludeButton();

            SongInfo info = mSongPlayer.GetCurrentSongInfo();
            if(info != null) {
                mControlTitleTextView.setText(info.GetTitle());
                mControlSingerTextView.setText(info.GetSinger());
            }else{
                mControlTitleTextView.setText("");
                mControlSingerTextView.setText("");
            }

            // Key and record controls appear only when a song is in progress and it is not a
            // stream song (types 300 to 399).
            if(IsPlayingSong()) {
                if(info.GetSongTypeToInt() >= 300 && info.GetSongTypeToInt() <= 399){
                    mKeyControlLayout.setVisibility(View.GONE);
                    mControlRecordButton.setVisibility(View.GONE);
                }else {
                    mKeyControlLayout.setVisibility(View.VISIBLE);
                    mControlRecordButton.setVisibility(View.VISIBLE);
                }
            }else{
                mKeyControlLayout.setVisibility(View.GONE);
                mControlRecordButton.setVisibility(View.GONE);
            }
            // The 3-second auto-hide is posted from the end action, so the countdown starts after
            // the 300 ms fade-in.
            mControlMainLayout.setAlpha(0);
            mControlMainLayout.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, 3000);
                        }
                    });

            // The record icon follows EchoAudio's recording state, so it stays right when the
            // controls are reopened during a recording.
            if(EchoAudio.getInstance() != null) {
                if(EchoAudio.getInstance().isRecordVoice()) {
                    mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_stop);
                }else{
                    mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
                }
            }else{
                mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
            }
        } else {
            if(mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE) {
                mControlMainLayout.setAlpha(1.0f);
                mControlMainLayout.animate()
                        .alpha(0)
                        .setDuration(300)
                        .withLayer()
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mControlMainLayout.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * Shows the score only when the song was not cut short, score display is on and a headset was
     * used during the song; battle mode always shows its score. Otherwise the next entry starts at
     * once, and the headset flag is cleared for the next song.
     */
    private void CheckScoreAndNextPlay(boolean isForceClose, long duration)
    {
        if(GlobalDefine.IsDebugMode())
            Log.i("JDOE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong);
         boolean isShowScore = !isForceClose && GlobalDefine.IsScoreDisplay(SongPlayActivity.this) && mIsConnectedHeadSetToPlaySong;
        if(GlobalDefine.GetBattleMode() == true) {
            isShowScore = true;
        }

        if (isShowScore == true) {
            if(GlobalDefine.GetBattleMode() == true) {
                String szId = null;
                // The battle name uses the login ID for one account type and the nickname for
                // every other type, as in onCreate.
                if(GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    szId = GlobalDefine.GetLoginID();
                }else{
                    szId = GlobalDefine.GetLoginNickName();
                }

                mBattleScoreLayout.SetId(szId, null);
                mBattleScoreLayout.SetType(0);
                mBattleScoreLayout.SetScore(accMyScore, 0);
                mBattleScoreLayout.setVisibility(View.VISIBLE);

            } else {
                mScoreLayout.SetScore(CalculateScore());
                mScoreLayout.setVisibility(View.VISIBLE);
            }
        } else {
            CheckSongStartOptions(0);
        }

        mIsConnectedHeadSetToPlaySong = false;
    }

    /**
     * EchoAudio's karaoke score, or 0 when EchoAudio does not exist.
     */
    private int CalculateScore()
    {
        int returnValue = 0;

        if(EchoAudio.getInstance() != null) {
            returnValue = EchoAudio.getInstance().getKaraokeScore();
        }
        Log.e("SongPlayActivity", "returnValue " + returnValue);
        return returnValue;

    }


    /**
     * The adapter is refreshed whenever the play list becomes visible, so removed or added entries
     * show up.
     */
    private void ChangePlayListLayoutStatus(boolean isShow)
    {
        if(mPlayListLayout != null && mPlayListLayout.getVisibility() != View.VISIBLE) {
            mPlayListAdapter.notifyDataSetChanged();
            mPlayListLayout.setVisibility(View.VISIBLE);
        }

        if(isShow) {
            mPlayListLayout.setAlpha(0);
            mPlayListLayout.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        } else {
            mPlayListLayout.setAlpha(1.0f);
            mPlayListLayout.animate()
                    .alpha(0)
                    .setDuration(300)
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mPlayListLayout.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * A song not in progress, or a paused song, shows the play icon; a song playing shows pause.
     */
    private void ChangePlayPauseButtonBackground()
    {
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
     * The next button appears only when at least two entries are queued, the current one and one
     * more.
     */
    private void ChangeNextButtonBackground()
    {
        if(GlobalDefine.GetPlayListSize() > 1) {
            mControlNextSongButton.setVisibility(View.VISIBLE);
        } else {
            mControlNextSongButton.setVisibility(View.GONE);
        }
    }

    /**
     * The favourite button is shown only with a song in progress, with a checked or unchecked icon
     * from the database.
     */
    private void ChangeFavoriteSongButtonBackground()
    {
        if(IsPlayingSong()) {
            mControlFavoriteButton.setVisibility(View.VISIBLE);
            SongInfo info = mSongPlayer.GetCurrentSongInfo();
            if(mKaraokeSongDBHelper.HasFavoriteSong(getApplicationContext(), info.GetSongNumber())) {
                mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_checked);
            } else {
                mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_unchecked);
            }
        } else {
            mControlFavoriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The vocal button is shown only when the song supports switching, with an icon for the
     * current state.
     */
    private void ChangeSwitchVocalBackground()
    {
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

    // The melody controls are shown only when the current song has both a midi and a vocal file
    private void ChangeControlMidiLayout()
    {
        boolean showMelody = false;
        if(IsPlayingSong()) {
            SongInfo info = mSongPlayer.GetCurrentSongInfo();
            if(info.GetMidiFilePath() != null && info.GetMidiFilePath().length() > 0) {
                if(info.GetVocalFilePath() != null && info.GetVocalFilePath().length() > 0) {
                    showMelody = true;
                }
            }
        }

        if(showMelody) {
            if(mMelodyLayout != null && mMelodyLayout.getVisibility() != View.VISIBLE) {
                mMelodyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(mMelodyLayout != null && mMelodyLayout.getVisibility() != View.GONE) {
                mMelodyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The skip-interlude button stays hidden whenever the controls are refreshed.
     */
    private void ChangeSkipInterludeButton()
    {
        mControlSkipInterludeButton.setVisibility(View.GONE);
    }

    /**
     * With a song in progress, picking an entry asks for confirmation first; otherwise the list is
     * updated and playback starts at once.
     */
    @Override
    public void OnItemClick(int position, PlaySongData playSongData)
    {
        if(IsPlayingSong()) {
            ShowStartSelectSongDialog(position);
        } else {
            GlobalDefine.RemovePlayList(0, position);
            CheckSongStartOptions(0);
        }
    }

	
	/**
	 * Removes the entry at the given position and refreshes the list.
	 */
	@Override
	public void OnItemClickDelete(int position, PlaySongData playSongData)
	{
		GlobalDefine.RemovePlayList(position);
		mPlayListAdapter.notifyDataSetChanged();
		ShowCommonToastMessage(R.string.toast_msg_cancel_success);
	}

	
	/**
	 * The adapter uses this to learn whether a song is in progress.
	 */
	@Override
	public boolean IsCurrentSongPlay()
	{
		boolean res = IsPlayingSong();
		return res;
	}

	
	/**
	 * Download events only show progress while nothing is in progress and the event is for entry
	 * 0.
	 */
	@Override
	public void OnDownloadSongStart(int song_num)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				ShowProgressLayout();
				SetProgressText("0%");
			}
		}	
	}

	
	@Override
	public void OnDownloadSongProgress(int song_num, int percent)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				ShowProgressLayout();
				String percent_text = percent + "%";
				SetProgressText(percent_text);
			}
		}
	}

	
	/**
	 * A finished download for entry 0 is played from the song directory.
	 */
	@Override
	public void OnDownloadSongFinish(int song_num)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				String file_path = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());
				playSongData.GetSongInfo().SetEncryptionFilePath(file_path);
				StartSong(playSongData);
			}
		}
	}

	
	/**
	 * A failed download for entry 0 falls back to background clips and shows a network error.
	 */
	@Override
	public void OnDownloadSongError(int song_num, Result result)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			SongInfo songInfo = playSongData.GetSongInfo();
			int song_number = songInfo.GetSongNumber();
			if (song_number == song_num)
			{
				mCurrentPlayMusicVideoPath = null;
				if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0)
				{
					mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
					mVideoFileIndex = 0;
					if (mBackgroundFileList != null && mBackgroundFileList.size() > 0)
					{
						InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
					}
				}
				
				DismissProgressLayout();
				ShowOneButtonDialog(getString(R.string.error_not_connect_network));
			}
		}
	}

	
	/**
	 * Schedules echo voice when SongPlayer reports a voice start.
	 */
	@Override
	public void OnVoiceStart(float currentTime)
	{
		PlayEchoVoice();
	}

	
	@Override
	public void OnVoiceFinish()
	{
	}

	
	/**
	 * A headset connecting during a song counts toward score display. Echo voice is scheduled; if
	 * the engine is already running and the song is not paused, pause mode 0 is set, otherwise the
	 * engine is started.
	 */
	@Override
	public void OnConnectHeadSet()
	{
		Log.i("SongPlayActivity", "OnConnectHeadSet()"); 
		
		if (IsPlayingSong())
		{
			Log.i("SongPlayActivity", "headset check : OnConnectHeadSet()");
			
			mIsConnectedHeadSetToPlaySong = true;
		}
		
		PlayEchoVoice();
		
		if (EchoAudio.getInstance() != null)
		{
			if (EchoAudio.getInstance().isStartPlay())
			{
				if (!mSongPlayer.IsPausedSong())
					EchoAudio.getInstance().SetPauseEngineMode(0);
			}
			else
			{
				EchoAudio.getInstance().StartEchoAudio();
			}
		}
	}

	
	/**
	 * Removing the headset finishes any recording with a toast, finishes the activity for play
	 * types 1 and 2, and turns echo voice off.
	 */
	@Override
	public void OnDisconnectHeadSet()
	{
		Log.i("SongPlayActivity", "OnDisconnectHeadSet()");
		
		if (IsPlayingSong())
		{
			if (EchoAudio.getInstance() != null && EchoAudio.getInstance().isRecordVoice())
			{
				EchoAudio.getInstance().setRecordVoice(false);
				FinishRecordFile(EchoAudio.getInstance().getRecordFilePath(), true, getString(R.string.toast_msg_success_finish_to_disconnect_headset));
			}
			
			switch (mSongPlayer.GetPlayType())
			{
			case 1 :
			case 2 :
				finish();
				break;
				
			default :
				break;
			}
		}
		
		DestoryEchoVoice();
	}

	
	/**
	 * Clears older echo messages and turns voice on 2 seconds later, only with a headset
	 * connected.
	 */
	private void PlayEchoVoice()
	{
		boolean isConnectHeadSet = (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) ? true : false;
		if (isConnectHeadSet)
		{
			ClearEchoMessage();
			mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 2000L);
		}
	}

	
	/**
	 * Ends any recording without a toast, turns voice playback off and clears pending echo
	 * messages.
	 */
	private void DestoryEchoVoice()
	{
		if (EchoAudio.getInstance() != null)
		{
			if (EchoAudio.getInstance().isRecordVoice())
			{
				EchoAudio.getInstance().setRecordVoice(false);
				
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if (recordFilePath != null && recordFilePath.length() > 0)
					FinishRecordFile(recordFilePath, false, "");
			}
			
			EchoAudio.getInstance().setPlayVoice(false);
			
			ClearEchoMessage();
		}
		else
		{
			Log.i("SongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
		}
	}

	
	/**
	 * Closes the PCM streams first so their data is on disk before resampling and mixing.
	 */
	public void FinishRecordFile(String filePath, boolean isShowToastMsg, String sucessMsg)
	{
		if (mMp3PCMFileOutputStream != null)
		{
			try
			{
				mMp3PCMFileOutputStream.close();
				mMp3PCMFileOutputStream = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (mMidiPCMFileOutputStream != null)
		{
			try
			{
				mMidiPCMFileOutputStream.close();
				mMidiPCMFileOutputStream = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Message msg = Message.obtain();
		msg.what = MSG_TOAST_MESSAGE;
		
		// From the voice path the file names are derived: "…/123_voice.pcm" gives the mixed PCM
		// "…/123.pcm" and the final "…/123.dat".
		if (filePath != null)
		{
			File recordFile = new File(filePath);
			if (recordFile.exists() && recordFile.length() > 0)
			{
				int voiceSupportSampleRate = mSongPlayer.GetVoiceSupportSampleRate();
				int mp3SupportSampleRate = mSongPlayer.GetVocalPlayerSampleRate();
				int midiSupportSampleRate = mSongPlayer.GetMidiPlayerSampleRate();
				
				if (GlobalDefine.IsDebugMode())
				{
					Log.i("RECLOG", "voice sample rate : " + voiceSupportSampleRate);
					Log.i("RECLOG", "mp3 sample rate : " + mp3SupportSampleRate);
					Log.i("RECLOG", "midi sample rate : " + midiSupportSampleRate);
				}
				
				File recordWaveFile = new File(recordFile.getAbsolutePath().replace("_voice", ""));
				File finalRecordWaveFile = new File(recordWaveFile.getAbsolutePath().replace("pcm", "dat"));
				
				if (mMp3PCMFile != null && mMp3PCMFile.length() > 0)
				{
					if (GlobalDefine.IsDebugMode())
						Log.i("RECLOG", "has mp3 file");
					
					File mp3ResampleFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample"));
					// Accompaniment PCM is resampled only when its rate differs from the voice
					// rate; on success the resampled file replaces the original.
					if (voiceSupportSampleRate != mp3SupportSampleRate)
					{
						try
						{
							if (SoundUtils.ResamplePCMFile(mMp3PCMFile, mp3SupportSampleRate, mp3ResampleFile, voiceSupportSampleRate))
							{
								if (mMp3PCMFile != null)
									mMp3PCMFile.delete();
								mMp3PCMFile = mp3ResampleFile;
							}
						}
						catch (Exception e)
						{
							if (isShowToastMsg)
								msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 1";
						}
					}
				}
				
				if (mMidiPCMFile != null && mMidiPCMFile.length() > 0)
				{
					if (GlobalDefine.IsDebugMode())
						Log.i("RECLOG", "has midi file");
					
					File midiResampleFile = new File(mMidiPCMFile.getAbsolutePath().replace("_midi", "_midi_resample"));
					if (voiceSupportSampleRate != midiSupportSampleRate)
					{
						if (GlobalDefine.IsDebugMode())
							Log.i("RECLOG", "different sample rate - midi file");
						
						try
						{
							if (SoundUtils.ResamplePCMFile(mMidiPCMFile, midiSupportSampleRate, midiResampleFile, voiceSupportSampleRate))
							{
								if (mMidiPCMFile != null)
									mMidiPCMFile.delete();
								mMidiPCMFile = midiResampleFile;
							}
						}
						catch (Exception e)
						{
							msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 2";
						}
					}
				}
				
				// With both tracks, mp3 and MIDI are mixed first and that mix is mixed with the
				// voice; with one track only, the voice is mixed with that track.
				if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0 && mMidiPCMFile != null && mMidiPCMFile.exists()
						&& mMidiPCMFile.length() > 0)
				{
					File mp3AndMidiFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_midi_resample"));
					
					try
					{
						SoundUtils.MixPCMData(mMp3PCMFile, mMidiPCMFile, mp3AndMidiFile);
						SoundUtils.MixPCMData(recordFile, mp3AndMidiFile, recordWaveFile);
						mp3AndMidiFile.delete();
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 3";
					}
				}
				else if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0)
				{
					try
					{
						SoundUtils.MixPCMData(recordFile, mMp3PCMFile, recordWaveFile);
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 4";
					}
				}
				else if (mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0)
				{
					try
					{
						SoundUtils.MixPCMData(recordFile, mMidiPCMFile, recordWaveFile);
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 5";
					}
				}
				
				// The mix is turned into a WAV file using the record channel type and EchoAudio's
				// native rate, and the intermediate PCM is then deleted. Codes 1 to 7 in the
				// message name the step that failed.
				if (recordWaveFile.exists() && recordWaveFile.length() > 0)
				{
					try
					{
						SoundUtils.PcmToWave(recordWaveFile, finalRecordWaveFile, KaraokeDefine.GetRecordChannelType(), EchoAudio.getInstance().GetNativeSampleRate());
						msg.obj = sucessMsg;
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 6";
					}
					
					recordWaveFile.delete();
				}
			}
			else
			{
				msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 7";
			}
			
			recordFile.delete();
		}
		
		// The message is sent only when a toast was asked for; it carries either the success text
		// or the last failure text.
		if (isShowToastMsg)
			mHandler.sendMessage(msg);
		
		// Temporary PCM files are removed and SongPlayer stops delivering PCM data, whatever the
		// outcome.
		if (mMp3PCMFile != null)
		{
			mMp3PCMFile.delete();
			mMp3PCMFile = null;
		}
		
		if (mMidiPCMFile != null)
		{
			mMidiPCMFile.delete();
			mMidiPCMFile = null;
		}
		
		if (mSongPlayer != null)
		{
			mSongPlayer.SetNeedPcmData(false);
		}
	}

	
	/**
	 * Removes every pending echo init, on and off message, so only the next one posted runs.
	 */
	private void ClearEchoMessage()
	{
		if (mHandler != null)
		{
			if (mHandler.hasMessages(MSG_ECHO_VOICE_INIT))
				mHandler.removeMessages(MSG_ECHO_VOICE_INIT);
			
			if (mHandler.hasMessages(MSG_ECHO_VOICE_ON))
				mHandler.removeMessages(MSG_ECHO_VOICE_ON);
			
			if (mHandler.hasMessages(MSG_ECHO_VOICE_OFF))
				mHandler.removeMessages(MSG_ECHO_VOICE_OFF);
		}
	}

	
	/**
	 * Loads note scores from a JSON file with Gson; the reader is closed by try-with-resources. A
	 * null result or any exception leaves the earlier noteScoreData in place.
	 */
	private void GetBattlNoteList(String battleFile)
	{
		try (FileReader fileReader = new FileReader(battleFile))
		{
			Gson gson = new Gson();
			NoteScoreData getBaseBattleObject = gson.fromJson(fileReader, NoteScoreData.class);
			
			if (getBaseBattleObject != null)
			{
				noteScoreData = getBaseBattleObject;
			}
		}
		catch (Exception e)
		{
		}
	}

	
	/**
	 * Builds generated per-note scores for profile count 0, 1 or 2, computes a total percent,
	 * saves it as JSON and moves count on. With count 3 or above no scores are added, and 0
	 * divided by 0 in float gives NaN.
	 */
	private void CreateTempNoteData(SongLyricData data)
	{
		ArrayList<NoteScore> noteScore = new ArrayList<>();
		
		String charType = null;
		
		if (count == 0)
		{
			bound = 5;
			charType = "Lisa";
		}
		else if (count == 1)
		{
			bound = 4;
			charType = "Maria";
		}
		else if (count == 2)
		{
			bound = 3;
			charType = "Jenny";
		}
		
		for (int i=0; i<data.getCount(); i++)
		{
			if (count == 0)
			{
				noteScore.add(new NoteScore(i, getLisaScore()));
			}
			else if (count == 1)
			{
				noteScore.add(new NoteScore(i, getJennyScore()));
			}
			else if (count == 2)
			{
				noteScore.add(new NoteScore(i, getMariaScore()));
			}
		}
		
		
		int sum = 0;
		for (int i=0; i<noteScore.size(); i++)
		{
			sum += noteScore.get(i).getNoteScore();
		}
		
		// each note scores at most 4
		float totalScoreF = (float)sum / ((float)(noteScore.size() * 4)) * 100f;
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
		
		noteScoreData = new NoteScoreData(charType, String.valueOf((songInfo.GetSongNumber())), totalScoreF, noteScore);
		
		CreateFileNoteScore(noteScoreData);
		
		count++;
	}

	
	/**
	 * Math.random() * 100 + 1 truncates to 1..100, so -1 is never returned. Chances are 15% for 0,
	 * 15% for 1, 25% for 2, 25% for 3 and 20% for 4, an average of 2.2, or 55%.
	 */
	private int getLisaScore()
	{
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 15)
		{
			return 0;
		}
		else if (16 <= randNum && randNum <= 30)
		{
			return 1;
		}
		
		else if (31 <= randNum && randNum <= 55)
		{
			return 2;
		}
		
		else if (56 <= randNum && randNum <= 80)
		{
			return 3;
		}
		
		else if (81 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}

	
	/**
	 * Chances are 5% for 0, 15% for 1, 25% for 2, 30% for 3 and 25% for 4, an average of 2.55, or
	 * 63.75%; -1 is never returned.
	 */
	private int getJennyScore()
	{
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 5)
		{
			return 0;
		}
		else if (6 <= randNum && randNum <= 20)
		{
			return 1;
		}
		
		else if (21 <= randNum && randNum <= 45)
		{
			return 2;
		}
		
		else if (46 <= randNum && randNum <= 75)
		{
			return 3;
		}
		
		else if (76 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}

	
	/**
	 * Chances are 5% for 0, 10% for 1, 15% for 2, 35% for 3 and 35% for 4, an average of 2.85, or
	 * 71.25%; -1 is never returned.
	 */
	private int getMariaScore()
	{
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 5)
		{
			return 0;
		}
		else if (6 <= randNum && randNum <= 15)
		{
			return 1;
		}
		
		else if (16 <= randNum && randNum <= 30)
		{
			return 2;
		}
		
		else if (31 <= randNum && randNum <= 65)
		{
			return 3;
		}
		
		else if (66 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}

	
	/**
	 * The JSON is saved under the note temp directory, created if needed. The name is song number,
	 * "_", hour and minute, then "0" and count: song 1234 at 14:05 with count 1 gives
	 * "1234_140501".
	 */
	private void CreateFileNoteScore(NoteScoreData noteScoreData)
	{
		String jsonResult = null;
		
		Gson gson = new Gson();
		jsonResult = gson.toJson(noteScoreData);
		
		byte[] data = jsonResult.getBytes();
		
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
		String dateToday = simpleFormat.format(date);
		String timeToday = timeFormat.format(date);
		
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
		
		String countText = "0" + count;
		
		String folderName = songInfo.GetSongNumber() + "_" + timeToday + countText;
		
		File f = new File(GlobalDefine.GetNoteTempDataDirectory());
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File(GlobalDefine.GetNoteTempDataDirectory()+ File.separator + folderName);
		try
		{
			OutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	
	/** 이미지 변경 시 페이드 아웃 후 페이드 인 애니메이션 적용*/
	private void setImageFadeAnimation(final ImageView imageView, final int imageId) {
		// The image is replaced when the fade-out ends and then faded in, so the change happens
		// while the view is faded out.
		final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_in);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(imageId);
                imageView.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
		imageView.startAnimation(fadeOutAnimation);
	}

	
	/**
	 * Has no body, so the skip-interlude click only restarts the control auto-hide timer.
	 */
	private void CheckSkipInterlude() {}
}
