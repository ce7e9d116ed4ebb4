package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;

/**
 * Song playback screen. It receives callbacks from the player, lyrics, score, download, headset
 * and echo audio components, and switches its lifecycle handling between battle mode and normal
 * mode.
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener,
        LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener,
        ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener,
        SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
        HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener,
        EchoAudio.OnCurrentNoteInfoListener {
    //region Members

    private VideoSurfaceView mVideoSurfaceView;                         // 동영상 서페이스 뷰
    private LyricsSurfaceView mLyricsSurfaceView;                       // 가사 서페이스 뷰
    private SongInfoLayout mSongInfoLayout;                             // 노래정보 레이아웃(곡정보, 인터루드, 가사)
    private RelativeLayout mControlMainLayout;                          // 각종버튼 컨트롤러 전체 메인 레이아웃
    private Button mControlBackButton;                                  // 각종버튼 컨트롤러 상단 - 되돌아가기 버튼
    private TextView mControlTitleTextView;                             // 각종버튼 컨트롤러 상단 - 제목 텍스트 뷰
    private TextView mControlSingerTextView;                            // 각종버튼 컨트롤러 상단 - 가수 텍스트 뷰
    private Button mControlFavoriteButton;                              // 각종버튼 컨트롤러 상단 - 즐겨찾기 버튼
    private Button mControlPlayListButton;                              // 각종버튼 컨트롤러 상단 - 플레이리스트 버튼
    private Button mControlPlayPauseButton;                             // 각종버튼 컨트롤러 좌측하단 - 영상 플레이 중지 버튼
    private Button mControlNextSongButton;                              // 각종버튼 컨트롤러 좌측하단 - 다음곡으로 넘어가는 버튼
    private Button mControlSwitchVocalButton;                           // 각종버튼 컨트롤러 우측하단 - 보컬 온오프 버튼
    private Button mControlSkipInterludeButton;                         // 각종버튼 컨트롤러 우측하단 - 인터루드 구간 스킵 버튼
    private Button mControlRecordButton;                                // 각종버튼 컨트롤러 우측하단 - 녹음 버튼
    private RelativeLayout mCurrentKeyValueLayout;                      // 각종버튼 컨트롤러 상단 - 현재 키값 레이아웃
    private ImageView[] mCurrentKeyCircleImageViewList;                 // 각종버튼 컨트롤러 상단 - 현재 키값 원형 표시 이미지뷰 배열
    private TextView mCurrentKeyMinusTextView;                          // 각종버튼 컨트롤러 상단 - 현재 키값 감소 텍스트 뷰
    private TextView mCurrentKeyPlusTextView;                           // 각종버튼 컨트롤러 상단 - 현재 키값 증가 텍스트 뷰
    private RelativeLayout mKeyControlLayout;                           // 키 조정 레이아웃(감소, 증가 레이아웃 포함)
    private TextView mKeyControlTitleTextView;                          // 키 조정 제목 텍스트 뷰
    private RelativeLayout mKeyControlDecreaseLayout;                   // 키 조정 감소 레이아웃
    private RelativeLayout mKeyControlIncreaseLayout;                   // 키 조정 증가 레이아웃
    private RelativeLayout mMelodyLayout;                               // 멜로디 조정 레이아웃(감소, 증가 레이아웃 포함)
    private TextView mMelodyTitleTextView;                              // 멜로디 제목 텍스트 뷰
    private RelativeLayout mMelodyDecreaseLayout;                       // 멜로디 조정 감소 레이아웃
    private RelativeLayout mMelodyIncreaseLayout;                       // 멜로디 조정 증가 레이아웃
    private RelativeLayout mPlayListLayout;                             // 플레이 리스트 레이아웃
    private PlayListAdapter mPlayListAdapter;                           // 플레이 리스트 어댑터
    private ListView mPlayListView;                                     // 플레이 리스트 리스트뷰
    private Button mPlayListBackButton;                                 // 플레이 리스트 되돌아가기 버튼
    private ScoreLayout mScoreLayout;                                   // 1 : 1 노래점수 레이아웃
    private BattleScoreLayout mBattleScoreLayout;                       // 1 : 다 노래 점수 레이아웃
    private RelativeLayout mProgressLayout;                             // 진행 표시 레이아웃
    private ProgressCircleView mProgressCircleView;                    // 취소 버튼이 있는 진행차오름 이미지
    private CustomDialogLayout mCustomDialogLayout;                     // 커스텀 다이얼로그 창
    private CustomDialogLayout mCustomDialogLayoutBattle;               // 배틀모드 커스텀 다이얼로그 창
    /**
     * Null while the activity is paused. It is built with a new shuffle on each resume in normal
     * mode.
     */
    private ArrayList<String> mBackgroundFileList = null;               // 백그라운드 파일 리스트
    private String mCurrentPlayMusicVideoPath = null;                   // 현재 플레이 중인 음악의 뮤직비디오 위치
    private String[] mMidiControlTextList = null;                       // 미디 컨트롤 텍스트 배열

    private SeekBar mSbSongduration;                                    // 노래 진행 SeekBar
    /**
     * Index into mBackgroundFileList. It is reset to 0 whenever the list is rebuilt or released.
     */
    private int mVideoFileIndex = 0;                                    // 재생될 배경 동영상 파일 인덱스

    private SongPlayer mSongPlayer = null;                              // 노래 플레이어
    /**
     * True only between a battle mode onPause and the next onRestart.
     */
    private boolean onPaused = false;                                   // Activity onPause() 활성화 여부
    private Toast mCommonToast = null;
    private Handler mHandler;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;                   // 실행 곡 정보 DB
    private DownloadSongManager mDownloadSongManager;                   // 노래 다운로드 관리자
    /**
     * Above 0 means a song download was interrupted and must be queued again on destroy. 0 means
     * there is nothing to queue.
     */
    private int mSongDownloaderPreviousSongNumber;                      // 이전에 다운로드되고 있던 곡의 번호
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;                 // 다운로드되고 있는 곡의 정보
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;              // 즐겨찾기에 추가할 노래 파일 다운로드 클래스
    private Vibrator mVibrator;                                         // Vibrator Object

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;     // 이어폰 연결 Thread Class

    private Call<JsonObject> mRetrofitGetConnection;                    // 실행 상태를 조사하기 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionAdd;              // 실행 정보 추가를 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;           // 실행 정보 갱신을 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitChangeConnectionDelete;           // 실행 정보 삭제를 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitStatisticsPlay;                   // 노래 실행 통계 정보를 전송하기 위한 레트로핏 사용 객체
    private Call<JsonObject> mRetrofitLimitAppUse;                      // 앱 사용 제한 정보를 받기 위한 레트로핏 사용 객체

    //endregion

    //region Activity life-cycle

    @Override
    protected void onResume() {
        Log.i("SongPlayActivity", "onResume()");
        super.onResume();

        int songType;
        SongInfo currentSongInfo;

        // 화면 꺼짐 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        // In battle mode onResume does nothing beyond keeping the screen on and hiding the soft
        // keys. Other players are not paused and the background video is not rebuilt.
        if(GlobalDefine.GetBattleMode() == false) {
            // 다른 음악 앱이 재생 중이면 일시정지 및 정지 명령을 보낸다.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only when another app is playing audio. Pause and stop are each sent as a down/up
            // pair so each counts as a full key press. The music service command broadcasts follow
            // the key events.
            if (am.isMusicActive() == true) {
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));

                Intent AudioServicePauseIntent = new Intent("com.android.music.musicservicecommand");
                AudioServicePauseIntent.putExtra("command", "pause");
                this.sendBroadcast(AudioServicePauseIntent);
                Intent AudioServiceStopIntent = new Intent("com.android.music.musicservicecommand");
                AudioServiceStopIntent.putExtra("command", "stop");
                this.sendBroadcast(AudioServiceStopIntent);
            }

            // 이전에 실행되던 로직이 있었는지 조사한다.
            if (IsPlayingSong() == true) {
                currentSongInfo = mSongPlayer.GetCurrentSongInfo();
                if (currentSongInfo != null) {
                    songType = currentSongInfo.GetSongTypeToInt();
                    // 100 ~ 199 범위의 곡 유형은 배경 동영상을 재생
                    if (songType >= 100 && songType <= 199) {
                        // 재생할 동영상 목록에 따라 파일명을 선정
                        mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, null);
                        mVideoFileIndex = 0;
                        // A null or empty list leaves the song running with no background video.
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
                // Posts handler message 500 after 100 ms, but only while a song is still playing.
                // When nothing is playing the screen cancels the song instead.
                mHandler.sendEmptyMessageDelayed(500, 100);
            } else {
                // Nothing is left playing, so the song is cancelled rather than resumed.
                CancelSong();
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i("SongPlayActivity", "onRestart()");
        super.onRestart();

        // onRestart follows onStop only, so this branch pairs with a battle mode pause that went
        // on to stop. The flag is cleared first so a later restart without a new pause does not
        // toggle the engine a second time.
        if(onPaused == true) {
            onPaused = false;

            if(GlobalDefine.GetBattleMode() == true) {
                if(EchoAudio.getInstance() != null) {
                    EchoAudio.getInstance().SwitchBattlePauseEngineState();
                }
            }
        }

        // Runs in both modes because onPause always releases the echo voice, whichever branch it
        // takes.
        PlayEchoVoice();
    }

    @Override
    protected void onPause() {
        Log.i("SongPlayActivity", "onPause()");
        super.onPause();

        // 화면 꺼짐 방지 해제
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Battle mode and normal mode release resources differently. Battle mode only toggles the
        // battle engine and marks the pause, keeping the background list and song state. Normal
        // mode pauses or cancels the song and also drops the background video list.
        if(GlobalDefine.GetBattleMode() == true) {
            // This flag is set only here, on a battle mode pause. onRestart reads it so the engine
            // toggle runs again on return, which keeps each pause toggle paired with one resume
            // toggle.
            onPaused = true;
            // 배틀 엔진 상태를 전환하고 에코보이스를 해제한다.
            if(EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().SwitchBattlePauseEngineState();
            }
            // Released on every battle mode pause. onRestart starts it again.
            DestoryEchoVoice();
        }
        else {
            // 이전에 실행되던 로직이 있었는지 조사한다.
            if (IsPlayingSong() == true) {
                // 다른 화면을 띄웠을 때 재생이 진행되고 있다면 중지 한다.
                if(mSongPlayer.IsPausedSong() != true) {
                    // A song already paused by the user is left alone. Either way the button image
                    // is updated to show the paused state.
                    CheckPauseSong();
                }

                ChangePlayPauseButtonBackground();
            }
            else {
                // Cancelled here too when nothing is playing, so leaving the screen never keeps an
                // unfinished song.
                CancelSong();
            }

            // Released here and rebuilt in onResume, so it is null between pause and resume. The
            // index is reset to match.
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

        // Thread 관련 해제 처리
        if(mSongPlayer != null) {
            // The listener is detached before CloseMedia so that closing the player and any later
            // player events no longer call back into this activity.
            mSongPlayer.SetOnSongPlayListener(null);
            mSongPlayer.CloseMedia();
            mSongPlayer = null;
        }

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

        // An empty array skips the loop, and the array reference itself is still cleared
        // afterwards.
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
                // The interrupted song is queued again before its task is stopped, so its download
                // can resume later. The counter then goes back to 0 so the same song is not queued
                // twice.
                mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), mDownloadSongFileTask.GetDownloadSongInfo(), 2, GlobalDefine.GetSongDirectory(getApplicationContext()), mSongDownloaderPreviousSongNumber);
                mSongDownloaderPreviousSongNumber = 0;
            }
            // Stopped whether or not the song was queued again, so no download task outlives the
            // activity.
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
        // The headset receiver task is stopped here because it was started for this screen.
        if (mHeadSetConnectReceiverTask != null) {
            mHeadSetConnectReceiverTask.StopTask();
            mHeadSetConnectReceiverTask = null;
        }

        // Each pending request is cancelled and cleared so none of them completes into a destroyed
        // activity.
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

        // The progress is reset before the maximum is reduced, so the bar is never left holding a
        // progress above a maximum of 0.
        if(mSbSongduration != null) {
            mSbSongduration.setProgress(0);
            mSbSongduration.setMax(0);
            mSbSongduration = null;
        }

        mCurrentPlayMusicVideoPath = null;
        mKaraokeSongDBHelper = null;
        // The echo voice is released before the shared EchoAudio instance is torn down.
        // getInstance() can return null, so it is checked each time it is used.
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

        String selectedLanguage = GlobalDefine.GetUseLanguage(SongPlayActivity.this);
        // "default" leaves the current locale as it is. Any other stored language is applied again
        // after every configuration change, such as a rotation.
        if(!selectedLanguage.equals("default")) {
            Utils.ChangeLanguage(SongPlayActivity.this, selectedLanguage);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        // The device UUID is generated again whenever state is restored through the persistable
        // overload.
        KaraokeDefine.GenerateDeviceUUID(SongPlayActivity.this);
    }

    //endregion
}
