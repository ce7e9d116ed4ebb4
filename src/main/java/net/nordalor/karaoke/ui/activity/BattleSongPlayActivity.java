/*
 * Runs one battle-mode karaoke round in which the local singer's note scores race an opponent: a
 * remote player reached through GameSocketManager, or an AI replayed from a stored per-note score
 * file. onCreate builds the views, SongPlayer and echo engine and asks the server for the app-use
 * limit. That reply starts the chain CheckSongStartOptions, StartTheFirstSongInPlayList,
 * CheckSongFile, an optional download, then StartSong, whose prepare callback joins a readiness
 * handshake before startBattle shows the lyrics. SongPlayer callbacks draw lyrics and notes and
 * feed DrawFillNote, which keeps score and combo. Item buttons and socket events start animations
 * whose timed effects run as mHandler messages, and CompleteSong ends on BattleScoreLayout.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import java.util.Random;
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
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.SoundUtils;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity implements every listener interface itself, so SongPlayer, the lyric view, the song
 * info and score layouts, the download manager, the headset receiver and the echo engine all call
 * straight into its methods, and these share the fields below without any other object between
 * them.
 */
public class  BattleSongPlayActivity extends Activity
        implements DownloadSongManager.OnDownloadSongManagerListener,
                   LyricsSurfaceView.OnLyricsSurfaceViewListener,
                   BattleScoreLayout.OnBattleScoreLayoutListener,
                   SongInfoLayout.OnSongInfoListener,
                   SongPlayer.OnSongPlayerListener,
                   SongPlayer.OnVoiceRecordListener,
                   HeadSetConnectReceiver.OnHeadSetConnectListener,
                   View.OnClickListener,
                   View.OnTouchListener,
                   EchoAudio.OnCurrentNoteInfoListener {
    private final String                    TAG                                     = BattleSongPlayActivity.class.getSimpleName();
    
    //-----------------------------------------------------------------------------------------------------------
    //
    // 인터페이스
    //
    //-----------------------------------------------------------------------------------------------------------
    private final int                       MSG_DISMISS_SONG_INFO                   = 100;

    /**
     * Sent by onResume 100 ms after it comes back to a playing song, so the lyric view redraws the
     * line it was showing before the pause.
     */
    private final int                       MSG_SHOW_PREVIOUS_LYRICS                = 500;

    /**
     * Handled by re-creating the echo engine while a song plays. ClearEchoMessage removes it
     * together with the ON and OFF messages, so a later init or stop cancels an earlier one.
     */
    private final int                       MSG_ECHO_VOICE_INIT                     = 600;
    private final int                       MSG_ECHO_VOICE_ON                       = 601;
    private final int                       MSG_ECHO_VOICE_OFF                      = 602;
    /**
     * The handler only acts on this when nothing is playing, and then reruns the start checks for
     * the head of the play list with index 0.
     */
    private final int                       MSG_START_NEXT_SONG                     = 603;

    /**
     * Carries the toast text in msg.obj. FinishRecordFile uses it so that its result toast goes
     * through the main-thread handler.
     */
    private final int                       MSG_TOAST_MESSAGE                       = 1000;

    private final int                       MSG_SHOW_NOTE_LAYOUT                    = 700;
    private final int                       MSG_DISMISS_NOTE_LAYOUT                 = 800;

    private final int                       MSG_SHOW_MY_COMBO_LAYOUT                = 1100;
    private final int                       MSG_DISMISS_MY_COMBO_LAYOUT             = 1200;

    private final int                       MSG_SHOW_ENEMY_COMBO_LAYOUT             = 1300;
    private final int                       MSG_DISMISS_ENEMY_COMBO_LAYOUT          = 1400;

    /**
     * For both removal messages arg1 holds the item code (0 star, 1 hammer, 2 shield, 3 double, 4
     * ufo, 5 sound off, 6 eraser, 7 lock, the order of the drawables in createUsedItemView) and
     * arg2 says who used it, 0 for this player and 1 for the opponent.
     */
    private final int                       MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE    = 2100;
    private final int                       MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE    = 2200;

    private final int                       MSG_SHOW_BATTLE_ITEM_UFO_LAYOUT         = 4000;
    private final int                       MSG_DISMISS_BATTLE_ITEM_UFO_LAYOUT      = 4100;
    private final int                       MSG_ANIMATION_START_BATTLE_ITEM_UFO_LAYOUT      = 4200;

    private final int                       MSG_START_BATTLE_ITEM_SOUND_OFF         = 4600;
    private final int                       MSG_END_BATTLE_ITEM_SOUND_OFF           = 4700;

    private final int                       MSG_START_BATTLE_ITEM_ERASER            = 4800;
    private final int                       MSG_END_BATTLE_ITEM_ERASER              = 4900;

    private final int                       MSG_ACTIVATE_BATTLE_ITEM_STAR           = 5000;
    private final int                       MSG_DISABLE_BATTLE_ITEM_STAR            = 5100;

    private final int                       MSG_ACTIVATE_BATTLE_ITEM_SHIELD         = 5200;
    private final int                       MSG_DISABLE_BATTLE_ITEM_SHIELD          = 5300;

    private final int                       MSG_ACTIVATE_BATTLE_ITEM_DOUBLE         = 5400;
    private final int                       MSG_DISABLE_BATTLE_ITEM_DOUBLE          = 5500;

    private final int                       DELAY_TIME_VOICE_VOLUME_SET             = 2000;

    /**
     * Delay after which an item's icon is removed: the click listener schedules the removal
     * message 10500 ms after a use, the same length as the star, shield, double and sound-off
     * effects.
     */
    private final int                       DURATION_TIME_BATTLE_ITEM               = 10500;
    private final int                       DURATION_TIME_BATTLE_ITEM_EARLY_1000    = 9500;

    /**
     * Also used as a multiplier: HAPTIC_TIME * 10 gives the 500 ms after which a shield removes an
     * incoming attack item.
     */
    private final int                       HAPTIC_TIME                             = 50;
    //
    private long mSavedDuration;                            // 일시정지 시 현재재생 시간
    /**
     * Loaded in onCreate from a string array resource and dropped again in onDestroy.
     */
    private String[] mMidiControlTextList;
    private Vibrator mVibrator;                             // 진동

    /**
     * Set in onPause and cleared in onResume so the echo engine pause toggle runs once for each
     * pause and resume pair; SwitchBattlePauseEngineState flips state, so an extra call would
     * leave it inverted.
     */
    private boolean onPaused=false;

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity, which is the main thread. All view changes below therefore run there. Most timed
     * effects come as a start message and an end message sent with a delay.
     * Messages queued on this Handler keep it, and through it the activity, reachable until they
     * run. Delayed messages still fire after the activity finishes unless they are removed, for
     * example with removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler() {
        // Dispatches the timed start and end messages for item effects, echo control and layout
        // changes; each case only changes views or flags, so the order in which messages were
        // queued decides what the player sees.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Removal of a defensive item (star, hammer, shield, double) once its time is over
                // or a hammer clears it.
                case MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE: {
                    int itemCode = msg.arg1;
                    int itemWhoUsed = msg.arg2;

                    // Only a socket game tells the peer. The owner index is flipped because the
                    // peer stores the item from its own side: a local use (0) is the opponent's
                    // item (1) over there.
                    if (!GlobalDefine.sIsBattleAIMode) {
                        // 0 -> 1, 1 -> 0
                        if (itemWhoUsed == 0) {
                            itemWhoUsed = 1;
                        } else if (itemWhoUsed == 1) {
                            itemWhoUsed = 0;
                        }

                        if (GameSocketManager.getInstance() != null) {
                            GameSocketManager.getInstance().sendEventItem(itemCode, false, itemWhoUsed);
                        }
                    }

                    // The local removal uses the unflipped msg.arg2, so 0 clears the icon from
                    // this player's used row and 1 from the opponent's used row.
                    removeUsedItem(true, itemCode, msg.arg2);

                } break;

                // Removal of an attack item (ufo, sound off, eraser, lock), sent 10500 ms after a
                // use, 500 ms after a shield blocks it, or 100 ms after a hammer or a disconnect.
                case MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE: {
                    int itemCode = msg.arg1;
                    int itemWhoUsed = msg.arg2;

                    if (!GlobalDefine.sIsBattleAIMode) {

                        // Worked trace: the peer sends ufo with a shield active on this side, this
                        // side queues code 4 with who 1, flips it to 0 for the peer, whose
                        // removeUsedItem(false, 4, 0) clears its enemy attack row, while this side
                        // clears its own attack row with who 1.
                        if (itemWhoUsed == 0) {
                            itemWhoUsed = 1;

                        } else if (itemWhoUsed == 1) {
                            itemWhoUsed = 0;
                        }

                        if (GameSocketManager.getInstance() != null) {
                            GameSocketManager.getInstance().sendEventItem(
                                    itemCode, false, itemWhoUsed);
                        }
                    }

                    // false selects the attack rows in removeUsedItem: who 0 is the row showing
                    // items this player threw at the opponent, any other value the row showing
                    // items aimed at this player.
                    removeUsedItem(false, itemCode, msg.arg2);

                } break;

                // Runs on the main thread, which Toast needs; FinishRecordFile puts the text in
                // msg.obj.
                case MSG_TOAST_MESSAGE: {
                    String message = (String) msg.obj;
                    ShowCommonToastMessage(message);
                } break;

                // Sent by DrawNewLyricsLine once the first lyric line appears, so the song info
                // card gives way to the lyrics.
                case MSG_DISMISS_SONG_INFO:
                    mSongInfoLayout.setVisibility(View.GONE);
                    break;

                case MSG_SHOW_PREVIOUS_LYRICS:
                    mLyricsSurfaceView.DrawPreviousLyrics();
                    break;

                // Re-creating the engine only makes sense during a song; the earphone flag comes
                // from the headset receiver and is passed to InitEchoAudio together with the
                // values 50 and 0.3F.
                case MSG_ECHO_VOICE_INIT:
                    if(mSongPlayer != null){
                        if(mSongPlayer.IsPlayingSong()) {
                            boolean bUseEarphone = false;
                            if(mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
                                bUseEarphone = true;
                            }
                            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3F, bUseEarphone);
                            // Earlier queued echo messages are dropped first so an older ON or OFF
                            // cannot undo this init.
                            ClearEchoMessage();

                            if(bUseEarphone){
                                // Voice pass-through is only turned on with earphones connected,
                                // and only after a 500 ms delay.
                                mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500L);
                            }
                        }
                    }
                    break;

                // Turns on live voice output; for play types 1 and 2 it also makes sure the
                // recording directory exists before anything records into it.
                case MSG_ECHO_VOICE_ON:
                    if(EchoAudio.getInstance() != null){
                        EchoAudio.getInstance().setPlayVoice(true);

                        if(mSongPlayer != null){
                            int playType = mSongPlayer.GetPlayType();
                            if(playType == 1 || playType == 2){
                                File recordDirectory = new File(GlobalDefine.GetRecordlDirectory());
                                if(!recordDirectory.exists()){
                                    recordDirectory.mkdirs();
                                }
                            }
                        }
                    }
                    break;

                // Stops voice pass-through without destroying the engine, so a later ON can resume
                // it.
                case MSG_ECHO_VOICE_OFF:
                    if(EchoAudio.getInstance() != null){
                        EchoAudio.getInstance().setPlayVoice(false);
                    }
                    break;

                case MSG_START_NEXT_SONG:
                    // Checked again on arrival because a song may have started between sending and
                    // handling.
                    if(!IsPlayingSong()){
                        CheckSongStartOptions(0);
                    }
                    break;

                // Shows the note area and turns on the pass line in both the local and the
                // opponent note views so the two lanes stay in step.
                case MSG_SHOW_NOTE_LAYOUT:
                    mLayoutNoteRoot.setVisibility(View.VISIBLE);
                    if(mNoteTextureView != null){mNoteTextureView.ShowPassLine(true);}
                    if(mNoteTextureViewEnemy != null){mNoteTextureViewEnemy.ShowPassLine(true);}
                    break;
                // Hides the note area again, used when a battle song completes and in onDestroy.
                case MSG_DISMISS_NOTE_LAYOUT:
                    mLayoutNoteRoot.setVisibility(View.GONE);
                    if(mNoteTextureView != null){mNoteTextureView.ShowPassLine(false);}
                    if(mNoteTextureViewEnemy != null){mNoteTextureViewEnemy.ShowPassLine(false);}
                    break;

                case MSG_SHOW_MY_COMBO_LAYOUT:
                    // DrawFillNote sends one show or dismiss per judged note; removing same-type
                    // messages still queued collapses a burst into one visibility change.
                    mHandler.removeMessages(MSG_SHOW_MY_COMBO_LAYOUT);
                    if(mNoteLayoutCombo != null){
                        mNoteLayoutCombo.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_MY_COMBO_LAYOUT:
                    mHandler.removeMessages(MSG_DISMISS_MY_COMBO_LAYOUT);

                    if(mNoteLayoutCombo != null){
                        mNoteLayoutCombo.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Same collapsing as for the local combo, driven by drawEnemyGameProgress: combo 0
                // dismisses, any other value shows.
                case MSG_SHOW_ENEMY_COMBO_LAYOUT:
                    mHandler.removeMessages(MSG_SHOW_ENEMY_COMBO_LAYOUT);
                    if(mNoteLayoutComboEnemy != null){
                        mNoteLayoutComboEnemy.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_ENEMY_COMBO_LAYOUT:
                    mHandler.removeMessages(MSG_DISMISS_ENEMY_COMBO_LAYOUT);

                    if(mNoteLayoutComboEnemy != null){
                        mNoteLayoutComboEnemy.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Sent 500 ms after the UFO item's centre animation ends; the dismiss message
                // follows 9500 ms after that same moment.
                case MSG_SHOW_BATTLE_ITEM_UFO_LAYOUT: {
                    StartAnimationBattleItemUfo(true, 500);

                } break;

                case MSG_DISMISS_BATTLE_ITEM_UFO_LAYOUT: {
                    StartAnimationBattleItemUfo(false, 0);

                } break;

                // Reads the target visibility from the bundle key spelled "visiblity", so any
                // sender must use exactly that key; the slide here lasts 1000 ms, against 2000 ms
                // in StartAnimationBattleItemUfo.
                case MSG_ANIMATION_START_BATTLE_ITEM_UFO_LAYOUT: {
                    Bundle bundle = msg.getData();
                    boolean bShow = bundle.getBoolean("visiblity");

                    Slide slide = new Slide(Gravity.TOP);
                    slide.setDuration(1000);
                    slide.addTarget(mIvBattleItemUfoUsed);
                    TransitionManager.beginDelayedTransition(mLayoutBattleItemUfoUsed, slide);
                    mIvBattleItemUfoUsed.setVisibility(bShow ? View.VISIBLE : View.GONE);

                } break;

                // Sound off mutes the song player until the end message, which comes 10500 ms
                // later or 100 ms after a hammer.
                case MSG_START_BATTLE_ITEM_SOUND_OFF: {
                    mSongPlayer.SetPlayerMute(true);

                } break;

                case MSG_END_BATTLE_ITEM_SOUND_OFF: {
                    mSongPlayer.SetPlayerMute(false);

                } break;

                // Eraser hides the lyrics view; the end message 9500 ms later, or a hammer, shows
                // it again.
                case MSG_START_BATTLE_ITEM_ERASER: {
                    mLyricsSurfaceView.setVisibility(View.GONE);

                } break;

                case MSG_END_BATTLE_ITEM_ERASER: {
                    mLyricsSurfaceView.setVisibility(View.VISIBLE);

                } break;

                // While set, DrawFillNote treats every judged note as score 4.
                case MSG_ACTIVATE_BATTLE_ITEM_STAR: {
                    mIsDuringBattleItemStar = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_STAR: {
                    mIsDuringBattleItemStar = false;

                } break;

                // While set, an incoming attack item is queued for removal after 500 ms instead of
                // playing its effect.
                case MSG_ACTIVATE_BATTLE_ITEM_SHIELD: {
                    mIsDuringBattleItemShield = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_SHIELD: {
                    mIsDuringBattleItemShield = false;

                } break;

                // While set, DrawFillNote adds each note score to the running total twice.
                case MSG_ACTIVATE_BATTLE_ITEM_DOUBLE: {
                    mIsDuringBattleItemDouble = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_DOUBLE: {
                    mIsDuringBattleItemDouble = false;

                } break;
            }
        }
    };
    
    //-----------------------------------------------------------------------------------------------------------
    //
    // 노래 재생 관련
    //
    //-----------------------------------------------------------------------------------------------------------
    private boolean mIsConnectedHeadSetToPlaySong;          // 노래부르기 중 이어폰 연결 여부
    /**
     * Singleton DB helper, used to check whether a song is a favourite and so where it is stored,
     * and to add favourites.
     */
    private KaraokeSongDBHelper mKaraokeSongDBHelper;       // DB설정클래스
    /**
     * Created in onCreate and closed in onDestroy; most methods read it without a null check, so
     * they rely on running between those two points.
     */
    private SongPlayer mSongPlayer;                         // 노래 재생클래스
    /**
     * Returned by CheckHeadSetConnect in onCreate; IsConnectedHeadSet decides whether echo voice
     * is played.
     */
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;          // HeadSet 커넥터
    /**
     * Kept by the prepare callback so startBattle, which may run later from the handshake, still
     * has the song to show and, on failure, the file to delete.
     */
    private PlaySongData mPlaySongData;                     // PlaySongData
    private DownloadSongManager mDownloadSongManager;       // DownloadSongManager
    /**
     * Running sum of this player's note scores, each 0 to 4 (8 with double), and the numerator of
     * accMyScore.
     */
    private int mScoreResultMy;
    /**
     * Running sum of the AI's recorded note scores, only kept in AI mode; a remote opponent's
     * accuracy arrives already computed.
     */
    private int mScoreResultEnemy;
    /**
     * Count of consecutive notes scored 2 or more; any note under 2 resets it to 0.
     */
    private int mComboMy;                                   // My Combo
    private int mComboEnemy;                                // Enemy Combo
    /**
     * Shuffled background video paths played while no music video is shown; mVideoFileIndex points
     * into it.
     */
    private ArrayList<String> mBackgroundFileList;          // 배경 리스트
    /**
     * Non-null exactly while a music video or stream is the song's own picture; IsPlayMusicVideo
     * tests this.
     */
    private String mCurrentPlayMusicVideoPath;              // 현재 로드된 배경

    //-----------------------------------------------------------------------------------------------------------
    //
    // 교정 관련
    //
    //-----------------------------------------------------------------------------------------------------------
    private File mMp3PCMFile;                               // backkground mp3 pcm file - used for recording
    /**
     * Written only by the PCM buffer callbacks while its stream is non-null, and resampled, mixed
     * and deleted by FinishRecordFile.
     */
    private File mMidiPCMFile;                              // backkground midi pcm file - used for recording
    private FileOutputStream mMidiPCMFileOutputStream;      // backkground midi pcm output - used for recording
    private FileOutputStream mMp3PCMFileOutputStream;       // backkground mp3 pcm output - used for recording


    //-----------------------------------------------------------------------------------------------------------
    //
    // 위젯
    //
    //-----------------------------------------------------------------------------------------------------------

    // 라운드 프레임
    private RelativeLayout mLayoutRoot;

    // 비디오
    private VideoSurfaceView mVideoSurfaceView;

    // 음표 t097 –
    private FrameLayout mLayoutNoteRoot;

    // 진행바
    private SeekBar mSbSongduration;

    // 가사
    private LyricsSurfaceView mLyricsSurfaceView;

    // 노래정보
    private SongInfoLayout mSongInfoLayout;

    // Progress
    private RelativeLayout mProgressLayout;
    /**
     * Spinner inside the progress layout; SetText shows the preparing message or the download
     * percent.
     */
    private ProgressCircleView mProgressCircleView;

    // Dialog 커스텀레이아웃
    private CustomDialogLayout mCustomDialogLayout;
    /**
     * Found and hidden in InitializeLayout; every dialog shown here uses mCustomDialogLayout
     * instead.
     */
    private CustomDialogLayout mCustomDialogLayoutBattle;

    // 노래 다운로드 태스크
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask; // 노래다운로드태스크
    /**
     * When above 0 in onDestroy, the unfinished download is handed to mDownloadSongManager under
     * this number before its task is stopped.
     */
    private int mSongDownloaderPreviousSongNumber;    // 최근 노래번호
    /**
     * Favourite download; only one may run at a time, and a second request only gets a toast.
     */
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;  // 즐겨찾기추가태스크

    // 노트메뉴
    private NoteTextureView mNoteTextureView;

    private TextView mNoteScoreMyTexture;

    /**
     * Item buttons; each starts disabled when its stored count is below 1 and is disabled after
     * one use, so an item can be used at most once per song.
     */
    private ImageButton mIvBattleNoteItemStar;              // battle item
    private ImageButton mIvBattleNoteItemSoundoff;          // battle item
    private ImageButton mIvBattleNoteItemEraser;            // battle item
    private ImageButton mIvBattleNoteItemUfo;               // battle item
    private ImageButton mIvBattleNoteItemDouble;            // battle item
    private ImageButton mIvBattleNoteItemShield;            // battle item
    private ImageButton mIvBattleNoteItemHammer;            // battle item
    private ImageButton mIvBattleNoteItemLock;              // battle item

    /**
     * Row showing attack items the opponent used against this player; the hammer clears it.
     */
    private LinearLayout mLayoutAttackItem;                 // my attack item layout
    /**
     * Row showing attack items this player used against the opponent.
     */
    private LinearLayout mLayoutAttackItemEnemy;            // enemy attack item layout

    /**
     * Index of the current background video in mBackgroundFileList; reset to 0 whenever the list
     * is rebuilt.
     */
    private int mVideoFileIndex;                            // 현재 로드된 배경 인덱스

    // 배틀 관련
    private NoteTextureView mNoteTextureViewEnemy;          // 배틀 상대방 노트뷰
    private ImageView mNoteUserThumbnailImgTexture;         // 사용자 사진
    private ImageView mNoteUserThumbnailImgTextureEnemy;    // 배틀상대방 사용자 사진
    private TextView mNoteScoreMyTextureEnemy;              // 배틀상대방 점수
    private TextView mNoteUserIdTextTexture;                // 내이름텍스트
    private TextView mNoteUserIdTextTextureEnemy;           // 상대방이름텍스트
    private FrameLayout mNoteLayoutTextureEnemy;
    /**
     * AI opponent name taken from the intent; shown in the enemy label and on the result screen.
     */
    private String mAIId;                                   // DB AI
    private BattleScoreLayout mBattleScoreLayout;
    /**
     * The AI's per-note scores read by GetBattlNoteList; DrawFillNote reads entry idx for note
     * idx, so it needs at least as many entries as the song has notes.
     */
    private NoteScoreData noteScoreData;

    // 콤보
    private RelativeLayout mNoteLayoutCombo;                // 콤보 레이아웃
    private TextView mNoteComboText;                        // 콤보 텍스트
    private ImageView mNoteScoreNotify;                     // 점수 시각변화 효과

    // 배틀 콤보
    private RelativeLayout mNoteLayoutComboEnemy;           // 상대 콤보 레이아웃
    private TextView mNoteComboTextEnemy;                   // 상대콤보 텍스트
    private ImageView mNoteScoreNotifyEnemy;                // 상대점수 시각변화 효과

    /**
     * Receives the opponent's state, score and item events; UI work is wrapped in runOnUiThread,
     * which runs at once on the main thread and posts otherwise.
     */
    private GameSocketManager.GameDataListener gameDataListener = new GameSocketManager.GameDataListener() {
        @Override
        public void onEventState(int state) {
            // Any state event marks the opponent ready. State 1 means the opponent has prepared,
            // so the local side may answer; state 2 means the opponent has already started.
            Log.e("YDLEE", "onEventState() " + state);
            isReadyEnenmy = true;

            if(state == 1) {
                checkPrepareBattle();
            } else if(state == 2) {
                // Checked and set under the activity lock, the same monitor the synchronized
                // checkPrepareBattle uses, so a state-2 event and a local start cannot both call
                // startBattle.
                synchronized (BattleSongPlayActivity.this) {
                    if (mIsBattleStartPosted) return;
                    mIsBattleStartPosted = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startBattle();
                    }
                });
            }

        }

        @Override
        public void onEventGame(int nNoteNum, int noteScore, String totalScore, int combo) {
            Log.e("YDLEE", "onEventGame() " + nNoteNum + " " + noteScore + " " + totalScore + " " + combo);

            // Score events go straight to drawEnemyGameProgress, which posts its own view changes;
            // totalScore is parsed there as a float.
            drawEnemyGameProgress(nNoteNum, noteScore, totalScore, combo);
        }

        @Override
        public void onEventItem(final int itemType, final boolean isUse, final int whoUsedItem) {
            Log.e("YDLEE", "onEventItem() " + itemType + " " + isUse + " " + whoUsedItem);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A use event: defensive items (0 to 3) join the opponent's used row and need
                    // no further action here, while attack items (4 to 7) join this player's
                    // attack row and either hit or are blocked.
                    if (isUse) {

                        switch (itemType) {

                            case 0: { // star(STAR)
                                mLayoutUsedItemEnemy.addView(createUsedItemView(false, 0, false));

                            } break;

                            case 1: {
                                // remove(해머)
                                mLayoutUsedItemEnemy.addView(createUsedItemView(false, 1, false));

                            } break;

                            case 2: { // shield(보호막)
                                mLayoutUsedItemEnemy.addView(createUsedItemView(false, 2, false));

                            } break;

                            case 3: { // double(콤보 2배)
                                mLayoutUsedItemEnemy.addView(createUsedItemView(false, 3, false));

                            } break;

                            case 4: { // ufo
                                // true and true put the UFO icon in mLayoutAttackItem, the row of
                                // items aimed at this player.
                                mLayoutAttackItem.addView(createUsedItemView(true, 4, true));

                                // With the shield active the attack is queued for removal after
                                // 500 ms, and that removal also tells the peer; without it the
                                // full effect plays locally.
                                if (mIsDuringBattleItemShield) {
                                    // 보호막을 사용하여 아이템이 제거되는 상태
                                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE, 4, 1, HAPTIC_TIME * 10);

                                } else {

                                    StartAnimationBattleItemUsed(4, false);
                                }

                            } break;

                            case 5: { // sound off
                                mLayoutAttackItem.addView(createUsedItemView(true, 5, true));

                                if (mIsDuringBattleItemShield) {
                                    // 보호막을 사용하여 아이템이 제거되는 상태
                                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE, 5, 1, HAPTIC_TIME * 10);

                                } else {
                                    StartAnimationBattleItemUsed(5, false);
                                }

                            } break;

                            case 6: { // eraser
                                mLayoutAttackItem.addView(createUsedItemView(true, 6, true));

                                if (mIsDuringBattleItemShield) {
                                    // 보호막을 사용하여 아이템이 제거되는 상태
                                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE, 6, 1, HAPTIC_TIME * 10);

                                } else {
                                    StartAnimationBattleItemUsed(6, false);
                                }

                            } break;

                            case 7: { // lock
                                mLayoutAttackItem.addView(createUsedItemView(true, 7, true));

                                if (mIsDuringBattleItemShield) {
                                    // 보호막을 사용하여 아이템이 제거되는 상태
                                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE, 7, 1, HAPTIC_TIME * 10);

                                } else  {

                                    StartAnimationBattleItemUsed(7, false);
                                }

                            } break;
                        }

                    } else {

                        // An end event: the peer has already flipped whoUsedItem to this side's
                        // view, so the code only decides between the defensive rows (0 to 3) and
                        // the attack rows (4 to 7).
                        boolean isReceived = false; // 아이템을 제거하는 것이 공격인지 방어인지 구분함

                        switch (itemType) {
                            case 0: // star
                            case 1: { // remove(해머)
                                isReceived = true;

                            } break;

                            case 2: // shield
                            case 3: { // double
                                isReceived = true;

                            } break;

                            case 4: // ufo
                            case 5: // sound off
                            case 6: // eraser
                            case 7: { // lock key
                                isReceived = false;

                            } break;
                        }

                        // For example the peer's star ends with who 1 on arrival, and
                        // removeUsedItem(true, 0, 1) clears the star from the opponent's used row.
                        removeUsedItem(isReceived, itemType, whoUsedItem);
                    }
                }
            });
        }

        @Override
        public void onDisconnect() {

            if (mLayoutAttackItem.getChildCount() != 0) {
                // sound off 아이템 사용 시
                // ufo 아이템 사용 시
                // eraser 아이템 사용 시
                // lock 아이템 사용 시

                for(int i = 0; i < mLayoutAttackItem.getChildCount(); i++) {
                    // The tag is the Integer item code set in createUsedItemView; the cast unboxes
                    // it.
                    int tag = (int) mLayoutAttackItem.getChildAt(i).getTag();

                    // Removal only happens when the message runs, so the loop indexes stay valid
                    // while it queues one message per child.
                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE, tag, 1, 100);
                }
            }

            if (mLayoutUsedItemEnemy.getChildCount() != 0) {
                // star 아이템 사용 시
                // shield 아이템 사용 시
                // double 아이템 사용 시
                for(int i = 0; i < mLayoutUsedItemEnemy.getChildCount(); i++) {
                    int tag = (int) mLayoutUsedItemEnemy.getChildAt(i).getTag();

                    SendMsgRemoveBattleItem(MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE, tag, 1, 100);
                }
            }
        }

    };

    // 사용아이템
    private LinearLayout mLayoutUsedItem;                   // 내 사용아이템 레이아웃
    /**
     * Centre image that shows an item's large icon for the FadeInUp and fade-out sequence of
     * StartAnimationBattleItemUsed.
     */
    private ImageView mIvBattleItemUsed;
    private ImageView mIvBattleStarUsed;                    // 스타
    private ImageView mIvBattleDoubleUsed;                  // 더블
    private ImageView mIvBattleEraserUsed;                  // 이레일
    /**
     * Hammer image positioned over this player's used-item row by SetHammerActivateLocation before
     * its rotate animation.
     */
    private ImageView mIvBattleItemHammerActivate;          // 방어활성화
    /**
     * Shared backdrop for the star, shield, double and sound-off items; it blinks with
     * mAnimationBattleItemBg and hides when that animation ends.
     */
    private RelativeLayout mLayoutBattleBackgroundUsed;
    private RelativeLayout mLayoutBattleSoundoffUsed;       // 사운드오프사용 레이아웃
    private RelativeLayout mLayoutBattleLockChainUsed;
    private RelativeLayout mLayoutBattleItemUfoUsed;
    private ImageView mIvBattleItemHammerEffect;            // 망치 Effect
    private ImageView mIvBattleItemUfoUsed;                 // 사용한 UFO아이템
    private ImageView mIvBattleItemLockChainUsed;

    // 사용완료아이템
    private LinearLayout mLayoutUsedItemEnemy;              // 배틀상대방 사용완료 아이템 레이아웃

    // 사용아이템 버튼
    private GridLayout mLayoutBattleItemList;               // 아이템리스트

    /**
     * Every branch acts only when its button is enabled: it sends the use event in socket games,
     * lowers the stored item count by one, disables the button, adds the icon, plays the animation
     * and picks the removal message type.
     */
    private View.OnClickListener mBattleItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both stay 0 when the pressed button was disabled, so the message queued at the end
            // then has what 0, which the handler has no case for.
            int itemCode = 0;
            int msgWhat = 0;

            switch (v.getId()) {
                case R.id.activity_battle_song_battle_item_double: { // double(콤보 2배)

                    // Double is defensive: its icon goes to this player's used row and the score
                    // effect runs locally with isJustAnimation false.
                    if (mIvBattleNoteItemDouble.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(3, true, 0);
                        }

                        itemCode = 3;

                        // Read-modify-write of the stored count: for a count of 3 it is saved as 2
                        // before the effect starts.
                        GlobalDefine.SetBattleItemDoubleCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemDoubleCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemDouble.setEnabled(false);

                        mLayoutUsedItem.addView(createUsedItemView(true, 3, false));

                        StartAnimationBattleItemUsed(3, false);

                        // 방어 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE;
                    }

                } break;

                case R.id.activity_battle_song_battle_item_eraser: { // eraser

                    // Eraser is an attack: the icon goes to the opponent's attack row and only the
                    // centre animation plays here; the peer runs the effect when its onEventItem
                    // sees code 6.
                    if (mIvBattleNoteItemEraser.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(6, true, 0);
                        }

                        itemCode = 6;

                        GlobalDefine.SetBattleItemEraserCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemEraserCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemEraser.setEnabled(false);

                        mLayoutAttackItemEnemy.addView(createUsedItemView(false, 6, true));

                        // isJustAnimation true skips the effect switch, so the lyrics are not
                        // hidden on the sender's own screen.
                        StartAnimationBattleItemUsed(6, true);

                        // 공격 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;

                    }

                } break;

                case R.id.activity_battle_song_battle_item_hammer: { // remove(해머)

                    // The hammer sets no item code or message type; its icon is removed by
                    // RemoveBattleItemByHammer once its animation chain finishes.
                    if (mIvBattleNoteItemHammer.isEnabled()) {

                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(1, true, 0);
                        }

                        GlobalDefine.SetBattleItemRemoveCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemRemoveCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemHammer.setEnabled(false);

                        // The hammer icon is added before the animation starts, so
                        // SetHammerActivateLocation counts it among this player's used items.
                        mLayoutUsedItem.addView(createUsedItemView(true, 1, false));

                        StartAnimationBattleItemUsed(1, false);
                    }

                } break;

                case R.id.activity_battle_song_battle_item_lock: { // lock
                    // Lock is an attack: the chain animation and the button lock run on the
                    // opponent's side.
                    if (mIvBattleNoteItemLock.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(7, true, 0);
                        }

                        itemCode = 7;

                        GlobalDefine.SetBattleItemLockCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemLockCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemLock.setEnabled(false);

                        mLayoutAttackItemEnemy.addView(createUsedItemView(false, 7, true));

                        StartAnimationBattleItemUsed(7, true);

                        // 공격 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;

                    }

                } break;

                case R.id.activity_battle_song_battle_item_shield: { // shield(보호막)

                    // While this shield is active on the local side, incoming attacks are blocked
                    // for the 10500 ms set in StartAnimationBattleItemUsed.
                    if (mIvBattleNoteItemShield.isEnabled()) {
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(2, true, 0);
                        }

                        itemCode = 2;

                        GlobalDefine.SetBattleItemShieldCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemShieldCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemShield.setEnabled(false);

                        mLayoutUsedItem.addView(createUsedItemView(true, 2, false));

                        StartAnimationBattleItemUsed(2, false);

                        // 방어 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE;

                    }

                } break;

                case R.id.activity_battle_song_battle_item_soundoff: {// sound off

                    if (mIvBattleNoteItemSoundoff.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(5, true, 0);
                        }

                        itemCode = 5;

                        GlobalDefine.SetBattleItemSoundoffCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemSoundoffCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemSoundoff.setEnabled(false);

                        mLayoutAttackItemEnemy.addView(createUsedItemView(false, 5, true));

                        StartAnimationBattleItemUsed(5, true);

                        // 공격 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;

                    }
                } break;

                case R.id.activity_battle_song_battle_item_star: { // star(STAR)

                    // Star is defensive and local: for its duration every note here counts as a
                    // perfect 4.
                    if (mIvBattleNoteItemStar.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(0, true, 0);
                        }

                        itemCode = 0;

                        GlobalDefine.SetBattleItemStarCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemStarCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemStar.setEnabled(false);

                        mLayoutUsedItem.addView(createUsedItemView(true, 0, false));

                        StartAnimationBattleItemUsed(0, false);

                        // 방어 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE;

                    }

                } break;

                case R.id.activity_battle_song_battle_item_ufo: { // ufo

                    // UFO is an attack whose slide-down and item-list lock run on the opponent's
                    // side.
                    if (mIvBattleNoteItemUfo.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(4, true, 0);
                        }

                        itemCode = 4;

                        GlobalDefine.SetBattleItemUfoCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemUfoCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemUfo.setEnabled(false);

                        mLayoutAttackItemEnemy.addView(createUsedItemView(false, 4, true));

                        StartAnimationBattleItemUsed(4, true);

                        // 공격 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;

                    }

                } break;
            }

            // 해머 아이템은 시간 경과 후 제거 메시지를 보내지 않는다.
            if (v.getId() != R.id.activity_battle_song_battle_item_hammer) {
                // 아이템 지속 시간이 지나면 제거 메시지 처리
                SendMsgRemoveBattleItem(msgWhat, itemCode, 0, DURATION_TIME_BATTLE_ITEM);
            }
        }
    };

    /**
     * The last toast shown; cancelled before a new one so messages replace each other instead of
     * queueing.
     */
    private Toast mCommonToast;

    // 애니메이션
    private Animation mAnimationBattleItemBg;

    // 사운드체크
    private boolean mIsDuringBattleItemDouble;
    /**
     * Checked by onEventItem to block incoming attacks; cleared by MSG_DISABLE_BATTLE_ITEM_SHIELD
     * 10500 ms after activation.
     */
    private boolean mIsDuringBattleItemShield;
    /**
     * Cleared either by the disable message or by the end of StartAnimationStar, whichever runs
     * first.
     */
    private boolean mIsDuringBattleItemStar;

    // DRM
    private boolean mLimitAppUse;
    /**
     * Each Call field is cleared by its own callback and cancelled in onDestroy; callbacks check
     * the field first, so once onDestroy has cleared it a late callback does nothing.
     */
    private Call<JsonObject> mRetrofitLimitAppUse;

    private Call<JsonObject> mRetrofitStatisticsPlay;

    /**
     * Shared by the ban-song query and the connection query, so only one of them can be tracked
     * and cancelled at a time.
     */
    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;
    private Call<JsonObject> mRetrofitChangeConnectionAdd;

    /**
     * Pixels per dp for this display, measured once in onCreate.
     */
    private float dpToPixel;

    // Battle result and ready state of both players
    private boolean isBattleResult;
    /**
     * Set by the prepare callback for ordinary song types.
     */
    private boolean isReadyOwn;
    /**
     * Set by any state event from the opponent, so the handshake knows the other side has
     * prepared.
     */
    private boolean isReadyEnenmy;
    /**
     * Ensures startBattle runs at most once; set either by checkPrepareBattle or by a state-2
     * event.
     */
    private boolean mIsBattleStartPosted;

    //-----------------------------------------------------------------------------------------------------------
    //
    // 내 점수
    //
    //-----------------------------------------------------------------------------------------------------------
    int count;
    /**
     * Upper bound passed to Random.nextInt in CreateTempNoteData; chosen from count.
     */
    int bound;
    /**
     * This player's accuracy in percent, capped at 100, and shown with two decimals.
     */
    private float accMyScore;
    /**
     * The opponent's accuracy in percent, from the socket or computed from the AI data.
     */
    private float accEnemyScore;

    /**
     * The device UUID is generated again every time state is restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    /**
     * Drops the keep-screen-on flag added in onResume and pauses the echo engine; onResume undoes
     * both.
     */
    @Override
    protected void onPause()
    {
        Log.i("BattleSongPlayActivity", "onPause()");
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        onPaused = true;
        if(EchoAudio.getInstance() != null) {
            EchoAudio.getInstance().SwitchBattlePauseEngineState();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i("BattleSongPlayActivity", "onDestroy()");
        // The song player listener is detached before CloseMedia so no playback callback arrives
        // while fields are being cleared.
        super.onDestroy();

        if(mSongPlayer != null)
        {
            mSongPlayer.SetOnSongPlayListener(null);
            mSongPlayer.CloseMedia();
            mSongPlayer = null;
        }

        if(mSongInfoLayout != null)
        {
            mSongInfoLayout.DestoryValues();
            mSongInfoLayout = null;
        }

        if(mVideoSurfaceView != null)
        {
            mVideoSurfaceView.OnDestroyValues();
            mVideoSurfaceView = null;
        }

        if(mLyricsSurfaceView != null)
        {
            mLyricsSurfaceView.DestoryValues();
            mLyricsSurfaceView = null;
        }

        if(mCustomDialogLayout != null)
        {
            mCustomDialogLayout = null;
        }

        if(mCustomDialogLayoutBattle != null)
        {
            mCustomDialogLayoutBattle = null;
        }

        if(mProgressLayout != null)
        {
            mProgressLayout.setOnTouchListener(null);
            mProgressLayout = null;
        }

        if(mProgressCircleView != null)
        {
            mProgressCircleView = null;
        }

        if(mBackgroundFileList != null)
        {
            mBackgroundFileList.clear();
            mBackgroundFileList = null;
        }

        if(mMidiControlTextList != null)
        {
            mMidiControlTextList = null;
        }

        if(mBattleScoreLayout != null)
        {
            mBattleScoreLayout.DestoryValues();
            mBattleScoreLayout = null;
        }

        // An unfinished download with a known song number is handed to the download manager with
        // operation 2 and the song directory before its task stops.
        if(mDownloadSongFileTask != null)
        {
            if(mSongDownloaderPreviousSongNumber > 0)
            {
                mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), mDownloadSongFileTask.GetDownloadSongInfo(), 2, GlobalDefine.GetSongDirectory(getApplicationContext()), mSongDownloaderPreviousSongNumber);
                mSongDownloaderPreviousSongNumber = 0;
            }
            mDownloadSongFileTask.StopTask();
            mDownloadSongFileTask = null;
        }

        if(mAddFavoriteSongFileTask != null)
        {
            mAddFavoriteSongFileTask.StopTask();
            mAddFavoriteSongFileTask = null;
        }

        if(mCommonToast != null)
        {
            mCommonToast.cancel();
            mCommonToast = null;
        }

        if(mVibrator != null)
        {
            mVibrator.cancel();
            mVibrator = null;
        }

        if(mHeadSetConnectReceiverTask != null)
        {
            mHeadSetConnectReceiverTask.StopTask();
            mHeadSetConnectReceiverTask = null;
        }

        if(mRetrofitGetConnection != null)
        {
            mRetrofitGetConnection.cancel();
            mRetrofitGetConnection = null;
        }

        if(mRetrofitChangeConnectionAdd != null)
        {
            mRetrofitChangeConnectionAdd.cancel();
            mRetrofitChangeConnectionAdd = null;
        }

        if(mRetrofitChangeConnectionUpdate != null)
        {
            mRetrofitChangeConnectionUpdate.cancel();
            mRetrofitChangeConnectionUpdate = null;
        }

        if(mRetrofitChangeConnectionDelete != null)
        {
            mRetrofitChangeConnectionDelete.cancel();
            mRetrofitChangeConnectionDelete = null;
        }

        if(mRetrofitStatisticsPlay != null)
        {
            mRetrofitStatisticsPlay.cancel();
            mRetrofitStatisticsPlay = null;
        }

        if(mRetrofitLimitAppUse != null)
        {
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

        // Voice pass-through stops first, then the engine is destroyed, which also removes the
        // queued item removal messages.
        DestoryEchoVoice();
        DestroyEchoAudioEngine();

        if(mNoteTextureView.getVisibility() == View.VISIBLE){
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_NOTE_LAYOUT, 100);
        }

        // Detaching the socket listener stops opponent events from reaching this destroyed
        // activity.
        if( gameDataListener != null) {
            if (GameSocketManager.getInstance() != null) {
                GameSocketManager.getInstance().setGameDataListener(null);
            }
            gameDataListener = null;

        }

        // Removing every callback and message drops all queued timed effects, so no delayed item
        // or echo message touches views after destruction.
        if( mHandler != null) {

            mHandler.removeCallbacksAndMessages(null);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("BattleSongPlayActivity", "onConfigurationChanged(), " + newConfig.orientation);

        super.onConfigurationChanged(newConfig);
        // The stored language is re-applied after a configuration change unless it is "default".
        String useLanguage = GlobalDefine.GetUseLanguage(this);
        if(!useLanguage.equals("default"))
        {
            Utils.ChangeLanguage(this, useLanguage);
        }
    }

    /**
     * Picks a row by isMyItem and whoUsedItem: (true, 0) own used row, (true, other) opponent used
     * row, (false, 0) opponent attack row, (false, other) own attack row. Removes the first icon
     * whose tag equals itemCode.
     */
    private void removeUsedItem(boolean isMyItem, int itemCode ,int whoUsedItem) {
        Log.e("DEVLOG", "removeUsedItem " + isMyItem + " " + itemCode + " " + whoUsedItem);

        if(isMyItem){
            // 내가 사용한 경우
            LinearLayout layout;
            if( whoUsedItem == 0){
                layout = mLayoutUsedItem;

            }else{
                layout = mLayoutUsedItemEnemy;

            }
            if( layout != null){
                int childCount = layout.getChildCount();
                if( childCount > 0){
                    // Only the first match is removed, so two icons of the same code need two
                    // messages; a code with no icon removes nothing.
                    for(int i = 0; i < childCount; i++){
                        View child = layout.getChildAt(i);
                        int tag = (int)child.getTag();
                        if( tag == itemCode){
                            layout.removeViewAt(i);
                            break;
                        }
                    }

                    // An emptied row is hidden so it takes no space; createUsedItemView shows it
                    // again on the next add.
                    if( layout.getChildCount() == 0){
                        layout.setVisibility(View.GONE);
                    }
                }
            }

        }else{
            // 상대가 사용한 경우
            LinearLayout layout;
            // Attack rows are keyed the other way round: who 0 means the item was thrown by this
            // player and is shown in the enemy attack row.
            if( whoUsedItem == 0){
                layout = mLayoutAttackItemEnemy;

            }else{
                layout = mLayoutAttackItem;

            }
            if( layout != null){
                int childCount = layout.getChildCount();
                if( childCount > 0){
                    for(int i = 0; i < childCount; i++){
                        View child = layout.getChildAt(i);
                        int tag = (int)child.getTag();
                        if( tag == itemCode){
                            layout.removeViewAt(i);
                            break;
                        }
                    }

                    if( layout.getChildCount() == 0){
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BattleSongPlayActivity", "onCreate()");

        // The language is applied before the layout is inflated.
        String useLanguage = GlobalDefine.GetUseLanguage(this);
        if(!useLanguage.equals("default")){
            Utils.ChangeLanguage(this, useLanguage);
        }

        setContentView(R.layout.activity_battle_song_play);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

        Utils.HideSoftKey(this);

        // Must run before anything else touches views, since the socket setup, item list and names
        // below use the fields it fills.
        InitializeLayout();

        // In socket games the opponent's name comes from GameSocketManager; AI mode sets it later
        // from the intent.
        if(!GlobalDefine.sIsBattleAIMode){
            setEnemyData();
        }
        mSongPlayer = new SongPlayer(this, getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size), getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));
        mSongPlayer.SetMaxPitchValue(5);

        // Vocal speaker use is turned on unless RECORD_AUDIO is denied.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED)
        {
            mSongPlayer.IsUseVocalSpeaker(true);
        }

        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);

        // A 60 s limit applies until the prepare callback decides between 60 s and unlimited (-1).
        mSongPlayer.SetPlayLimitTime(60000L);

        // Backgrounds are loaded only if none are there yet, then the first one plays muted.
        if(mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(this, "Movies", null);
        }

        mMidiControlTextList = getResources().getStringArray(R.array.activity_song_play_midi_control);

        PlayBackgroundResource();

        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        mCurrentPlayMusicVideoPath = null;
        mSongDownloaderPreviousSongNumber = 0;

        mHeadSetConnectReceiverTask = HeadSetConnectReceiver.CheckHeadSetConnect(this, this);

        mLimitAppUse = false;
        mIsConnectedHeadSetToPlaySong = false;

        // The progress layout stays up until a song prepares; RequestLimitAppUse's reply calls
        // CheckSongStartOptions, which is how playback begins.
        ShowProgressLayout();
        RequestLimitAppUse();
        PlayEchoVoice();

        if(GlobalDefine.GetBattleMode() == true) {

            // AI note scores are read from the file named in the intent; without that extra
            // noteScoreData stays null, and DrawFillNote reads it in AI mode.
            if(getIntent().getStringExtra("battle_noteList_path")!=null){
                GetBattlNoteList(getIntent().getStringExtra("battle_noteList_path"));
            }
            if(getIntent().getStringExtra("battle_ai_id")!=null){
                //ai의 id를 전달받음을 확인
                setAIData(getIntent().getStringExtra("battle_ai_id"));
            }
        }

        // 현재 배틀 중에 점수 초기화
        mScoreResultMy = 0;
        mScoreResultEnemy = 0;

        // 노트 화면에 표시할 사용자 이름 설정
        if (GlobalDefine.GetBattleMode() == true) {

            // The label shows the nickname, except for the "ezok" account type, which shows the
            // login id; CheckScoreAndNextPlay makes the same choice.
            if (GlobalDefine.GetLoginAccountType().equals("ezok") == false) {
                mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginNickName());
            } else {
                mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginID());
            }
        }

        dpToPixel = Utils.GetdpToPixel(this, 1.0F);


        // Buttons for items with a stored count below 1 are disabled before the player can press
        // them.
        initBattleItemList();


        // AI 모드에서는 소켓 안함
        if(GlobalDefine.sIsBattleAIMode == false){
            if( GameSocketManager.getInstance() != null){
                GameSocketManager.getInstance().setGameDataListener(gameDataListener);
            }
        }

        // One blink animation is loaded once and shared by every background effect;
        // StartAnimationBackground resets it before each use.
        mAnimationBattleItemBg = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_blink);

        mIsDuringBattleItemDouble = false;
        mIsDuringBattleItemStar = false;
        mIsDuringBattleItemShield = false;
        onPaused = false;
    }

    @Override
    protected void onResume()
    {
        Log.i("BattleSongPlayActivity", "onResume()");
        super.onResume();

        // Keeps the screen on while this activity is in front; onPause clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        // The echo engine toggle only runs after a real pause, keeping it paired with onPause.
        if(onPaused){
            onPaused =false;
            if(EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().SwitchBattlePauseEngineState();
            }
        }

        // If another app plays music, pause and stop key presses are sent as media key events and
        // also as music service broadcasts, so the song is not sung over other audio.
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if(am.isMusicActive())
        {
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));

            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            sendBroadcast(i);

            Intent i2 = new Intent("com.android.music.musicservicecommand");
            i2.putExtra("command", "stop");
            sendBroadcast(i2);
        }

        // IsPlayingSong is true even for a paused or preparing song, because it also checks for a
        // current SongInfo.
        if(IsPlayingSong())
        {
            SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
            if(songInfo != null)
            {
                int song_type = songInfo.GetSongTypeToInt();
                // Types 100 to 199 and every type outside 200 to 399 get a freshly shuffled
                // background; 250 or 350 keep theirs, while 150 or 450 reload.
                if(song_type >= 100 && song_type <= 199)
                {
                    mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                    mVideoFileIndex = 0;
                    if(mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                    }
                }
                // 200번대, 300번대 곡 종류는 배경 영상을 바꾸지 않는다
                else if((song_type < 200 || song_type > 299) && (song_type < 300 || song_type > 399))
                {
                    mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                    mVideoFileIndex = 0;
                    if(mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                        InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                    }
                }
            }

            // Waiting 100 ms lets the surface come back before the previous lyric line is redrawn.
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_PREVIOUS_LYRICS, 100);
        }
        else
        {
            // Returning with no song loaded clears any song state left behind.
            CancelSong();
        }
    }

    @Override
    protected void onRestart()
    {
        Log.i("BattleSongPlayActivity", "onRestart()");
        super.onRestart();

        PlayEchoVoice();
    }

    // back key action
    @Override
    public void onBackPressed()
    {
        // Back first closes an open dialog; only with no dialog shown does it ask whether to quit.
        if(mCustomDialogLayout != null && mCustomDialogLayout.getVisibility() == View.VISIBLE)
        {
            //-- 곡 선택 대화상자(태그 2)가 열려 있고 재생 중이면 곡을 취소한다
            if(mCustomDialogLayout.GetTag() == 2 && IsPlayingSong()) {
                CancelSong();
            }
            mCustomDialogLayout.DismissDialog();
        }
        else {
            // ShowDialogForFinish asks before ending the battle and telling the server or
            // opponent.
            ShowDialogForFinish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Soft keys are hidden again whenever the window gets focus back, since dialogs and other
        // windows can bring them back.
        if(hasFocus)
        {
            Utils.HideSoftKey(this);
        }
    }

	private void InitializeLayout() {
		mLayoutRoot = findViewById(R.id.layout_activity_song_play_main);

		mVideoSurfaceView = findViewById(R.id.video_activity_song_play_video);

		// The interlude text is placed relative to the screen height, so the display size is read
		// before configuring the lyric view.
		Point ptDisplaySize = Utils.GetDisplaySize(this);

		mLyricsSurfaceView = findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics);
		mLyricsSurfaceView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap));
		// Lyric colours are set per line type -1, 0, 1 and 2, each with normal and inverse text
		// and stroke colours.
		mLyricsSurfaceView.SetLyricsTextColor(-1, R.color.lyrics_none_text_color, R.color.lyrics_none_stroke_color,
				R.color.lyrics_none_inverse_text_color, R.color.lyrics_none_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(0, R.color.lyrics_female_text_color, R.color.lyrics_female_stroke_color,
				R.color.lyrics_female_inverse_text_color, R.color.lyrics_female_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(1, R.color.lyrics_male_text_color, R.color.lyrics_male_stroke_color,
				R.color.lyrics_male_inverse_text_color, R.color.lyrics_male_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(2, R.color.lyrics_duet_text_color, R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color, R.color.lyrics_duet_inverse_stroke_color);
		mLyricsSurfaceView.SetStartCountValue(
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size),
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size),
				getResources().getColor(R.color.song_start_count_text_color),
				getResources().getColor(R.color.song_start_count_stroke_color));
		// The interlude y is the display height minus a bottom margin, for example 1080 minus 200
		// gives 880.
		mLyricsSurfaceView.SetInterludeValue(
				ptDisplaySize.y
						- getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size),
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color));
		mLyricsSurfaceView.UpdateLayout();
		mLyricsSurfaceView.SetOnLyricsSurfaceViewListener(this);
		mLyricsSurfaceView.setOnClickListener(this);

		mSongInfoLayout = findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

		mLayoutNoteRoot = findViewById(R.id.layout_activity_song_play_note_texture_root);

		mNoteTextureView = findViewById(R.id.notesurfaceview_activity_song_play_note_texture);
		mNoteUserThumbnailImgTexture = findViewById(R.id.img_activity_song_play_note_profile_texture);
		mNoteUserIdTextTexture = findViewById(R.id.text_activity_song_play_note_profile_texture);
		mNoteScoreMyTexture = findViewById(R.id.activity_battle_song_play_scoring_text_texture);
		mNoteLayoutCombo = findViewById(R.id.layout_combo_texture);
		mNoteScoreNotify = findViewById(R.id.img_score_notify);
		mNoteComboText = findViewById(R.id.text_activity_song_play_note_combo_texture);

		mNoteTextureViewEnemy = findViewById(R.id.notesurfaceview_activity_song_play_note_texture_enemy);
		mNoteUserThumbnailImgTextureEnemy = findViewById(R.id.img_activity_song_play_note_profile_texture_enemy);
		mNoteUserIdTextTextureEnemy = findViewById(R.id.text_activity_song_play_note_profile_texture_enemy);
		mNoteScoreMyTextureEnemy = findViewById(R.id.activity_battle_song_play_scoring_text_texture_enemy);
		mNoteLayoutComboEnemy = findViewById(R.id.layout_combo_texture_enemy);
		mNoteScoreNotifyEnemy = findViewById(R.id.img_score_notify_enemy);
		mNoteComboTextEnemy = findViewById(R.id.text_activity_song_play_note_combo_texture_enemy);

		mProgressLayout = findViewById(R.id.layout_full_progress);
		// The progress layout starts hidden; its touch listener returns true so taps under it are
		// consumed while it shows.
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
			// 진행 표시 중에는 아래 뷰로 터치가 전달되지 않도록 막는다.
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		mProgressCircleView = findViewById(R.id.progress_circle_view);

		mBattleScoreLayout = findViewById(R.id.layout_activity_song_play_battle_score);
		// The score layout starts hidden; OnFinishBattleScore fires after CheckScoreAndNextPlay
		// shows it.
		mBattleScoreLayout.SetOnBattleScoreLayoutListener(this);
		mBattleScoreLayout.setVisibility(View.GONE);

		mCustomDialogLayout = findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);

		mCustomDialogLayoutBattle = findViewById(R.id.layout_custom_dialog_battle);
		mCustomDialogLayoutBattle.setVisibility(View.GONE);

		// Both note views are set up the same way, non-opaque with equal note area, note height
		// and pass line, so the two lanes line up.
		mNoteTextureView.setOpaque(false);
		mNoteTextureView.SetNoteArea(0.0f,
				getResources().getDimension(R.dimen.activity_battle_song_play_note_height));
		mNoteTextureView.SetNoteHeight(
				getResources().getDimension(R.dimen.activity_song_play_note_one_height));
		mNoteTextureView.SetNotePassLineX(
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));

		mNoteTextureView.SetNotePassLineLayoutParams(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_off),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_on),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_height));


		mNoteTextureViewEnemy.setOpaque(false);
		mNoteTextureViewEnemy.SetNoteArea(0.0f,
				getResources().getDimension(R.dimen.activity_battle_song_play_note_height));
		mNoteTextureViewEnemy.SetNoteHeight(
				getResources().getDimension(R.dimen.activity_song_play_note_one_height));
		mNoteTextureViewEnemy.SetNotePassLineX(
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));

		mNoteTextureViewEnemy.SetNotePassLineLayoutParams(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_off),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_on),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_height));

		mSbSongduration = findViewById(R.id.sb_activity_battle_song_play);
		// The seek bar only shows progress; disabling it stops the user from dragging it.
		mSbSongduration.setEnabled(false);

		mLayoutBattleItemList = findViewById(R.id.layout_activity_battle_song_item_list);
		mLayoutUsedItem = findViewById(R.id.layout_activity_battle_song_note_used_item);
		mLayoutUsedItemEnemy = findViewById(R.id.layout_activity_battle_song_note_used_item_enemy);

		mLayoutAttackItem = findViewById(R.id.layout_activity_battle_song_note_used_attack_item);
		mLayoutAttackItemEnemy = findViewById(R.id.layout_activity_battle_song_note_used_attack_item_enemy);

		mIvBattleNoteItemUfo = findViewById(R.id.activity_battle_song_battle_item_ufo);
		mIvBattleNoteItemSoundoff = findViewById(R.id.activity_battle_song_battle_item_soundoff);
		mIvBattleNoteItemEraser = findViewById(R.id.activity_battle_song_battle_item_eraser);
		mIvBattleNoteItemLock = findViewById(R.id.activity_battle_song_battle_item_lock);
		mIvBattleNoteItemStar = findViewById(R.id.activity_battle_song_battle_item_star);
		mIvBattleNoteItemHammer = findViewById(R.id.activity_battle_song_battle_item_hammer);
		mIvBattleNoteItemShield = findViewById(R.id.activity_battle_song_battle_item_shield);
		mIvBattleNoteItemDouble = findViewById(R.id.activity_battle_song_battle_item_double);

		// One shared listener serves all eight item buttons and tells them apart by view id.
		mIvBattleNoteItemUfo.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemSoundoff.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemEraser.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemLock.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemStar.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemHammer.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemShield.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemDouble.setOnClickListener(mBattleItemClickListener);

		mLayoutBattleItemUfoUsed = findViewById(R.id.layout_activity_battle_song_item_ufo);
		mIvBattleItemUfoUsed = findViewById(R.id.iv_battle_item_ufo_used);
		mLayoutBattleLockChainUsed = findViewById(R.id.layout_battle_item_lock_chain_used);
		mIvBattleItemLockChainUsed = findViewById(R.id.iv_battle_item_lock_chain_used);
		mIvBattleItemUsed = findViewById(R.id.iv_battle_item_used);
		mIvBattleItemHammerActivate = findViewById(R.id.iv_battle_item_hammer_activate);
		mIvBattleItemHammerEffect = findViewById(R.id.iv_battle_item_hammer_effect);
		mLayoutBattleBackgroundUsed = findViewById(R.id.layout_battle_item_background_used);
		mLayoutBattleSoundoffUsed = findViewById(R.id.layout_battle_item_soundoff_used);
		mIvBattleEraserUsed = findViewById(R.id.lv_battle_item_eraser_used);
		mIvBattleDoubleUsed = findViewById(R.id.iv_battle_item_double_used);
		mIvBattleStarUsed = findViewById(R.id.iv_battle_item_star_used);
	}

	private void setAIData(String AIId) {
		// The AI id is shown as the opponent name and used again on the result screen.
		mAIId = AIId;

		mNoteUserIdTextTextureEnemy.setText(AIId);
	}

	private void setEnemyData() {
		// A missing enemy record or id makes the setText call throw; the exception is only logged
		// and the label keeps its layout text.
		try {
			if (GameSocketManager.getInstance() != null) {
				mNoteUserIdTextTextureEnemy.setText(GameSocketManager.getInstance().getGameEnemyData().getUserId());
			}
		} catch (Exception e) {
			Log.e("KaraokeDev", "", e);
		}
	}

	private boolean CheckPermissions() {
		// Returns true when WRITE_EXTERNAL_STORAGE is denied and a request was issued with request
		// code 0; false means nothing needed asking.
		boolean bRet = false;
		ArrayList<String> permissions = new ArrayList<>();

		Context context = getApplicationContext();

		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) { // WRITE_EXTERNAL_STORAGE
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			bRet = true;
		}

		if (permissions.size() > 0) {
			String[] permissionArray = new String[permissions.size()];

			for (int i = 0; i < permissionArray.length; ++i) {
				permissionArray[i] = permissions.get(i);
			}

			ActivityCompat.requestPermissions(this, permissionArray, 0);
		}

		return bRet;
	}

	/**
	 * 재생중인 곡의 일시 정지 상태를 전환한다.
	 */
	private void CheckPauseSong() {
		// Only does anything when an encryption file extension is set. For file versions other
		// than 3, -93 and -77, the song toggles on its own and a stream video (types 300 to 399)
		// follows it.
		if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null) {

			byte bSongFileVersion = mSongPlayer.GetEncryptionFileVersion();
			if (bSongFileVersion != 3 && bSongFileVersion != -93 && bSongFileVersion != -77) {
				SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
				if (songInfo != null && (songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)) {
					// The video is started or paused according to the song's state before that
					// state flips, so the two end in the same state.
					if (mSongPlayer.IsPausedSong()) { // 이어서 재생 시작
						mVideoSurfaceView.start();
					} else { // 멈춤
						mVideoSurfaceView.pause();
					}
				}

				if (EchoAudio.getInstance() != null)
					EchoAudio.getInstance().SwitchPauseEngineState();

				mSongPlayer.SwitchPauseSongState();
			} else if (mSongPlayer.IsPausedSong()) {
				// 동영상이 실제로 재생되기 시작한 경우에만 곡 상태를 전환하고 위치를 맞춘다.
				mVideoSurfaceView.start();
				if (mVideoSurfaceView.isPlaying()) {
					if (EchoAudio.getInstance() != null)
						EchoAudio.getInstance().SwitchPauseEngineState();

					mSongPlayer.SwitchPauseSongState();
					mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
				}
			} else {
				// Likewise the song pauses only once the video has stopped.
				mVideoSurfaceView.pause();
				if (!mVideoSurfaceView.isPlaying()) {
					if (EchoAudio.getInstance() != null)
						EchoAudio.getInstance().SwitchPauseEngineState();

					mSongPlayer.SwitchPauseSongState();
				}
			}
		}
	}

	/**
	 * 일반 토스트 메시지를 생성해서 보여준다.
	 */
	private void ShowCommonToastMessage(int resId) {
		// Resolves the resource string and uses the same single-toast path as the String overload.
		ShowCommonToastMessage(getString(resId));
	}

	/**
	 * 일반 토스트 메시지를 생성해서 보여준다.
	 */
	private void ShowCommonToastMessage(String szMessage) {
		// Cancelling the previous toast shows the newest message at once instead of after the
		// queued ones.
		if (mCommonToast != null) {
			mCommonToast.cancel();
		}
		
		mCommonToast = Toast.makeText(this, szMessage, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	/**
	 * MIDI 음량을 조절 한다.
	 */
	private void ControlMidiVolume(boolean bIsIncrease) {
		// MIDI volume presets only apply to songs with a MIDI file; with a music video showing,
		// changes are allowed only when FEATURE_CONTROL_KEY_WITH_MOVIE is set, and anything else
		// gets the not-supported toast.
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();

		if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE || !IsPlayMusicVideo()) {
			if (songInfo.GetMidiFilePath() != null && songInfo.GetMidiFilePath().length() > 0) {
				if (bIsIncrease) {
					mSongPlayer.IncreaseMidiVolumePreset();
				} else {
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			} else ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		} else ShowCommonToastMessage(R.string.toast_msg_not_support_song);
	}

	/**
	 * 재생중인 곡이 뮤직 비디오 곡인지 체크 한다.
	 */
	private boolean IsPlayMusicVideo() {
		// A music video counts as playing whenever its path field is set; CancelSong and the
		// download error paths reset it to null.
		return mCurrentPlayMusicVideoPath != null ? true : false;
	}

	/**
	 * 디바이스에 동영상 파일이 있는지 체크 한다.
	 */
	private boolean HasMovieFiles() {
		// listFiles returns null when the directory cannot be read, which counts as no movies.
		boolean bRet = false;

		File dirFile = new File(GlobalDefine.GetMovieDirectory(this));
		if (dirFile.exists()) {
			File[] files = dirFile.listFiles();
			int nLength = files != null ? files.length : 0;
			if (nLength > 0)
				bRet = true;
		}

		return bRet;
	}

	/**
	 * 설정된 배경 리소스를 재생한다.
	 */
	private void PlayBackgroundResource() {
		// Plays the background at the current index muted in mode 0; an empty or missing list
		// leaves the video view as it is.
		if (mVideoSurfaceView != null && mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
			InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
		}
	}

	private void InitVideoPlayer(final String strPath, final boolean isMute, final int mode) {
		// Only http or https URLs and existing local files are loaded; any other path leaves the
		// current video and listener as they are.
		if(strPath != null && (strPath.startsWith("http://") || strPath.startsWith("https://") || (new File(strPath).exists())))
		{
        	mVideoSurfaceView.setVideoPath(strPath);
	        // Mode 0 is a muted background that rolls to the next file when done; modes 1 and 3
	        // also start scoring and the song from onPrepared, so audio begins once the picture is
	        // ready.
	        mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener() {
				public void onPrepared(MediaPlayer mediaplayer) {
					Log.i("BattleSongPlayActivity", "onPrepared()");

					// Stream songs (types 300 to 399) with VCD melody flag "Y" play at 0.9 volume;
					// every other audible video plays at 1.0.
					if (isMute) {
						mediaplayer.setVolume(0, 0);
					} else {
						SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
						if (songInfo != null) {
							if (songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
								String vcd_melody_yn = songInfo.GetVCDMelodyYN();
								if (vcd_melody_yn != null && vcd_melody_yn.equals("Y")) {
									Log.i("KARAOKE_DEBUG", "1 VCD_melody_YN : " + vcd_melody_yn);
									mediaplayer.setVolume(0.9f, 0.9f);
								} else {
									Log.i("KARAOKE_DEBUG", "2 VCD_melody_YN : " + vcd_melody_yn);
									mediaplayer.setVolume(1.0f, 1.0f);
								}
							} else {
								mediaplayer.setVolume(1.0f, 1.0f);
							}
						} else {
							mediaplayer.setVolume(1.0f, 1.0f);
						}
					}
					mediaplayer.start();

					// Scoring starts from the parser's note list before the song player starts, so
					// the first notes are judged.
					if(mode == 1 || mode == 3)
					{
		                if(EchoAudio.getInstance() != null)
		                {
		                    EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
		                    EchoAudio.getInstance().startJudgeScore();
		                    Log.i("BattleSongPlayActivity", "StartSong() , startJudgeScore");
		                }
		                else
		                	Log.i("BattleSongPlayActivity", "StartSong() , instance is null");
		                mSongPlayer.Start();
					}
				}

				public void onCompletion(MediaPlayer mediaplayer) {
					Log.i("BattleSongPlayActivity", "onCompletion()");
					// For a music video the end of the video is the end of the song: the head of
					// the play list is removed and the result shown.
					if(IsPlayMusicVideo())
					{
						GlobalDefine.RemovePlayList(0);
                        CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
	                }	            
		            else
		            {
		        		String nextFileName = null;
                		
                		if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                		{
                			// Background rotation: the next index plays while one exists; at the
                			// end the list is reshuffled with the finished file passed in and the
                			// index set to 0.
                			int nextFileIndex = mVideoFileIndex + 1;
                			String currentFileName = mBackgroundFileList.get(mVideoFileIndex);
                			
                			if(mBackgroundFileList.size() > nextFileIndex)
                			{
                				mVideoFileIndex++;
                				nextFileName = mBackgroundFileList.get(mVideoFileIndex);
                			}
                			else
                			{
                				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", currentFileName);
                				mVideoFileIndex = 0;
                				
                				if(mBackgroundFileList != null && mBackgroundFileList.size() > 1 && mBackgroundFileList.size() > 1)
                				{
                					String tempFileName = mBackgroundFileList.get(mVideoFileIndex);
                					// If the new list begins with the file just played, index 1 is
                					// used. For a list of three that ended at index 2 and
                					// reshuffled to start with it, the second entry plays next.
                					if(tempFileName.equals(currentFileName)) mVideoFileIndex++;
                				}
    							
    							nextFileName = mBackgroundFileList.get(mVideoFileIndex);
                			}
                		}
                	
                		if(nextFileName != null && nextFileName.length() > 0)
                		{
                			Log.i("BattleSongPlayActivity", "onCompletion() - nextFileName : " + nextFileName);
                			InitVideoPlayer(nextFileName, true, 0);
                		}
		            }
				}

				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("BattleSongPlayActivity", "onError()");
					// On error a single-file list retries that file, and a longer list skips ahead
					// and wraps, for example index 4 of 5 becomes 0.
					if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            		{
        				String nextFileName = null;
            			if(mBackgroundFileList.size() <= 1)
            				nextFileName = mBackgroundFileList.get(0);
            			else
            			{
            				mVideoFileIndex++;
            				if(mVideoFileIndex >= mBackgroundFileList.size()) mVideoFileIndex = 0;
            				
            				nextFileName = mBackgroundFileList.get(mVideoFileIndex);
            			}
            			
            			InitVideoPlayer(nextFileName, true, 0);
            		}
					return false;
				}
			});
		}
	}

	private boolean IsPlayingSong() {
		// True when the song info card shows, the player reports playing, or a SongInfo is loaded;
		// the last term keeps a paused or preparing song counted as playing.
		boolean bIsPlaySong = false;

		if (mLyricsSurfaceView != null) {
			bIsPlaySong |= IsShowingSongInfo();
		}
		if (mSongPlayer != null) {
			bIsPlaySong |= mSongPlayer.IsPlayingSong();
		}

		bIsPlaySong = bIsPlaySong | (mSongPlayer.GetCurrentSongInfo() != null);
		return bIsPlaySong;
	}

	private boolean IsShowingSongInfo() {
		boolean isShowingSongInfo = false;
		// The info card is only visible between startBattle and the first lyric line.
		if (mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			isShowingSongInfo = true;
		}
		return isShowingSongInfo;
	}

	private boolean IsPreparingSong() {
		boolean isPreparingSong = false;

		if (mSongPlayer != null) {
			// False when there is no player.
			isPreparingSong = mSongPlayer.IsPreparingSong();
		}

		return isPreparingSong;
	}

	// 곡정보 후 곡 플레이
	private void CheckSongFile(PlaySongData playSongData) {
		// A null play-song record or one without SongInfo ends the activity, since nothing can be
		// played.
		if (playSongData != null && playSongData.GetSongInfo() != null) {
			Log.i("BattleSongPlayActivity", "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());

			if (IsPlayMusicVideo()) {
				if (mVideoSurfaceView != null) {
					// Hiding and showing the video view before pausing resets the surface for the
					// next song.
					mVideoSurfaceView.setVisibility(View.GONE);
					mVideoSurfaceView.setVisibility(View.VISIBLE);

					mVideoSurfaceView.pause();
				}
			}

			// Any loaded song is cancelled before the new one is prepared.
			if (IsPlayingSong()) {
				CancelSong();
			}

			int nType = playSongData.GetSongInfo().GetSongTypeToInt();
			// Stream songs (300 to 399) need the network and no local file; offline they end with
			// an error dialog.
			if (nType >= 300 && nType <= 399) {
				if (Utils.IsConnectedNetwork(getApplicationContext()) == false) {
					ShowOneButtonDialog(getString(R.string.error_not_connect_network));
					DismissProgressLayout();
					CancelSong();
				} else {
					StartSong(playSongData);
				}
			} else {
				// Other songs look in the song directory first, then in the cache; the path found
				// is stored on the SongInfo for the player.
				String filePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());

				if (filePath != null && (new File(filePath)).exists()) {
					playSongData.GetSongInfo().SetEncryptionFilePath(filePath);
				} else {
					filePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), playSongData.GetSongInfo().GetSongNumber());

					if (filePath != null && (new File(filePath)).exists()) {
						playSongData.GetSongInfo().SetEncryptionFilePath(filePath);
					} else {
						filePath = null;
					}
				}

				if (filePath != null) {
					StartSong(playSongData);
				} else {
					String path = null;
					// A missing favourite downloads into the song directory and any other song
					// into the cache.
					if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
						path = GlobalDefine.GetSongDirectory(this);
					} else {
						path = GlobalDefine.GetSongCacheDirectory(this);

						// Trim the cache to make room for the song about to be downloaded
						File[] files = (new File(path)).listFiles();
						// The cache is cut to nine files before the download adds one: with 12
						// files, 12 - 10 + 1 = 3 of the files SortFileList returns first are
						// deleted.
						int nCnt = 10;
						if (files != null && files.length >= nCnt) {
							File[] sortedFiles = Utils.SortFileList(files, 1, 0);
							for (int i = 0; i < sortedFiles.length - nCnt + 1; i++) {
								sortedFiles[i].delete();
							}
						}
					}

					DownloadSongFile(playSongData, path, 1);
				}
			}
		} else {
			finish();
		}
	}

	private void SetNotExistSongFile() {
		// Falls back to a shuffled background when none is loaded, so the screen is not left
		// blank.
		ShowCommonToastMessage(R.string.error_not_song_file);

		mCurrentPlayMusicVideoPath = null;
		if(mBackgroundFileList == null || (mBackgroundFileList != null && mBackgroundFileList.size() <= 0))
    	{
        	mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
        	mVideoFileIndex = 0;
        	if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
        	{
        		InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
        	}
    	}
	}

	private void StartSong(final PlaySongData playSongData) {

		// Lyric view and player get the same SongInfo; battle mode and game mode are set before
		// Prepare.
		mLyricsSurfaceView.SetSelectSong(playSongData.GetSongInfo());

		mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
		mSongPlayer.SetBattleMode(GlobalDefine.GetBattleMode(), GlobalDefine.GetCurrentGameMode());
		mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener() {
			// Runs when SongPlayer has prepared; result false means the file could not be used. It
			// picks the play time limit, sets the seek bar and sends ordinary songs into the
			// battle handshake.
			public void OnPrepared(boolean result) {
				boolean isLimitedSong = false;

				if (GlobalDefine.IsLogined()) {
					// Logged in but offline, each play uses one stored offline play: 3 becomes 2
					// and stays valid, while 1 becomes 0 and marks the content expired.
					if (Utils.IsConnectedNetwork(getApplicationContext()) == false) {
						boolean isExpired = GlobalDefine.GetContentExpireState(getApplicationContext());
						if (isExpired == false) {
							int nPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
							if (nPlayCount > 0) {
								nPlayCount--;
								ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), nPlayCount));

								if (nPlayCount > 0) {
									GlobalDefine.SetContentExpireState(getApplicationContext(), false);
									GlobalDefine.SetContentPlayCount(getApplicationContext(), nPlayCount);
								} else {
									GlobalDefine.SetContentExpireState(getApplicationContext(), true);
									GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
								}
							} else {
								// With no offline plays left, or already expired, the song is
								// limited and the state is saved as expired with 0 plays.
								isLimitedSong = true;
								ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);

								GlobalDefine.SetContentExpireState(getApplicationContext(), true);
								GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
							}
						} else {
							isLimitedSong = true;
							ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);

							GlobalDefine.SetContentExpireState(getApplicationContext(), true);
							GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
						}
					} else {
						if (GlobalDefine.IsExpired()) {
							isLimitedSong = true;
						}
					}
				} else {
					// Songs without login are limited as well.
					isLimitedSong = true;
				}

				// -1 means unlimited, and other methods test for it before deleting the server
				// connection on exit; otherwise the player stops at 60 * 1000 = 60000 ms.
				if (mLimitAppUse) {
					mSongPlayer.SetPlayLimitTime(60 * 1000L);
				} else {
					if (isLimitedSong) {
						mSongPlayer.SetPlayLimitTime(60 * 1000L);
					} else {
						mSongPlayer.SetPlayLimitTime(-1L);
					}
				}

				mSavedDuration = mSongPlayer.GetDuration();

				if (GlobalDefine.IsDebugMode())
					Log.i("KARAOKE_DEBUG", "check duration :" + mSavedDuration);

				// The maximum is the duration in whole seconds: 215400 ms gives 215.
				mSbSongduration.setMax((int) (mSavedDuration / 1000));
				int nType = playSongData.GetSongInfo().GetSongTypeToInt();
				// Video songs (200 to 299) and streams (300 to 399) start from their video; all
				// other types set their readiness flags and enter the battle handshake.
				if (nType >= 200 && nType <= 299) {
					CommonPreparedVideo(playSongData.GetSongInfo(), result);
				} else if (nType >= 300 && nType <= 399) {
					CommonPreparedYouTube(playSongData.GetSongInfo(), result);
				} else {
					// Kept for startBattle, which may run later from a socket thread once the
					// opponent is ready too.
					isBattleResult = result;
					Log.e("BATTLE_DEBUG", "isBattleResult:" + isBattleResult);
					isReadyOwn = true;
					mPlaySongData = playSongData;
					checkPrepareBattle();
				}

				// Remembers that earphones were in use when the song started.
				if (mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
					Log.i("BattleSongPlayActivity", "start song : OnConnectHeadSet()");
					mIsConnectedHeadSetToPlaySong = true;
				}
				if (!GlobalDefine.GetBattleMode())
					GlobalDefine.useAdsPlayCount();
			}
		});

		// The echo engine is created on demand; after this getInstance is used without a null
		// check, so InitEchoAudio has to produce an instance.
		if (EchoAudio.getInstance() == null) {
			boolean isConnectedHeadSet = false;
			if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
				isConnectedHeadSet = true;
			}
			EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isConnectedHeadSet);
		}
		EchoAudio.getInstance().SetOnCurrentNoteInfoListener(this);
		
		// Prepare answers through the listener above; the progress layout shows until
		// CommonPrepared* or startBattle hides it.
		mSongPlayer.Prepare();
		ShowProgressLayout();
		SetProgressText(R.string.activity_song_play_preparing);
	}

	private void CommonPreparedVideo(SongInfo songInfo, boolean result) {
		// A good video song drops the background list and takes the song's movie path, which makes
		// IsPlayMusicVideo true.
		if (result) {
			if (mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
			// With FEATURE_CONTROL_KEY_WITH_MOVIE the video is muted in mode 1 and starts scoring
			// and playback from onPrepared; otherwise it plays aloud in mode 0 and the song state
			// is switched to start directly.
			if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE) {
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

			// Only a file under the cache directory is deleted, so a broken favourite in the song
			// directory stays.
			if (songInfo.GetEncryptionFilePath() != null && songInfo.GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext()))) {
				new File(songInfo.GetEncryptionFilePath()).delete();
			}
		}

		DismissProgressLayout();
	}

	private void CommonPreparedYouTube(SongInfo songInfo, boolean result) {
		// Stream songs use the YouTube stream URL as the video path and mode 3, so onPrepared
		// starts scoring and the song in both branches.
		if (result) {
			if (mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			mVideoFileIndex = 0;

			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetYouTubeStreamURL();

			if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE) {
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

	private void CancelSong() {
		// Stops scoring first so no further notes are judged while the song is torn down.
		if (EchoAudio.getInstance() != null)
			EchoAudio.getInstance().stopJudgeScore();

		// A cancelled music video gives way to a fresh shuffled background.
		if (IsPlayMusicVideo()) {
			mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
			PlayBackgroundResource();
		}

		if (mSongPlayer != null) {
			mSongPlayer.StopMedia();
		}

		if (mLyricsSurfaceView != null) {
			mLyricsSurfaceView.CancelLyricsSurface();
		}

		mCurrentPlayMusicVideoPath = null;

		// An open recording is finished without a toast, then voice pass-through is stopped and
		// queued echo messages cleared.
		if (EchoAudio.getInstance() != null) {
			if (EchoAudio.getInstance().isRecordVoice()) {
				EchoAudio.getInstance().setRecordVoice(false);
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if(recordFilePath != null && recordFilePath.length() > 0) FinishRecordFile(recordFilePath, false, "");
			}
			EchoAudio.getInstance().setPlayVoice(false);
			ClearEchoMessage();
		} else
			Log.i("BattleSongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
	}

	private void StartTheFirstSongInPlayList() {
		// Battle mode plays a Clone of the list head directly; other modes first pass login,
		// expiry and play-count checks against the server.
		if (GlobalDefine.GetPlaySongData(0) != null) {
			if (GlobalDefine.GetBattleMode()) {
				ShowProgressLayout();
				CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			} else {
				if (GlobalDefine.IsLogined()) {
					if (GlobalDefine.IsExpired()) {
						boolean isExpireState = GlobalDefine.GetContentExpireState(getApplicationContext());

						if (isExpireState == false) {
							int nPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());

							// An expired subscription with free plays left still asks the server
							// for connection state; with none left only the ban-song check runs,
							// which allows a limited preview.
							if (nPlayCount > 0) {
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
			// Play list is empty: stop playback and close
			if (mSongPlayer != null) {
				if (mSongPlayer.GetPlayLimitTime() == -1) {
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
			}

			finish();
		}
	}

    private void ShowProgressLayout() {
        // Calling it again while shown changes nothing, and the spinner is only started when not
        // already spinning.
        if (mProgressLayout != null) {
            if (mProgressLayout.getVisibility() != View.VISIBLE) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        }
        if (mProgressCircleView != null) {
            if (!mProgressCircleView.IsAutoSpinning()) {
                mProgressCircleView.SetMax(360);
                mProgressCircleView.StartAutoSpin();
            }
        }
    }

    private void SetProgressText(int stringID) {
        // Resolves a string resource and passes it to the String overload.
        SetProgressText(getString(stringID));
    }

    private void SetProgressText(String text) {
        if (mProgressCircleView != null) {
            mProgressCircleView.SetText(text);
        }
    }

    private void DismissProgressLayout() {
        // Hides the progress layout and stops the spinner.
        if (mProgressLayout != null) {
            if (mProgressLayout.getVisibility() != View.GONE) {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
        if (mProgressCircleView != null) {
            mProgressCircleView.StopAutoSpin();
        }
    }

    private void DownloadSongFile(final PlaySongData playSongData, String downloadFolderPath, int afterOperation) {
        // Operation 1 downloads and then plays: a running download is stopped first so only the
        // newest song downloads.
        if (afterOperation == 1) {
            if (mDownloadSongFileTask != null) {
                if (mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mDownloadSongFileTask.StopTask();
                    mDownloadSongFileTask = null;
                }
            }

            ShowProgressLayout();

            // 곡 다운로드하면서 플레이
            mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolderPath, new DownloadManager.OnDownloadSongFileListener() {
                @Override
                public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                    SetProgressText(progress + "%");
                }

                @Override
                public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                    // Result code -1 means the file is ready and the song starts; any other code
                    // falls back to a background video and the network error dialog.
                    if (result != null) {
                        if (result.GetCode() == -1) {
                            StartSong(resultPlaySongData);
                        } else {
                            mCurrentPlayMusicVideoPath = null;
                            if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
                                mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                                mVideoFileIndex = 0;
                                if (mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                                    InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                                }
                            }
                            DismissProgressLayout();
                            ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                        }
                    }
                    // Both fields are cleared whatever the result so onDestroy does not requeue a
                    // finished download.
                    mSongDownloaderPreviousSongNumber = 0;
                    mDownloadSongFileTask = null;
                }
            });
        } else if (afterOperation == 2) {
            // Operation 2 downloads a favourite; while one is running further requests only get a
            // toast.
            if (mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
            } else {
                ShowProgressLayout();

                // 즐겨찾기 곡 다운로드하기
                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolderPath, new DownloadManager.OnDownloadSongFileListener() {
                    @Override
                    public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                        SetProgressText(progress + "%");
                    }

                    @Override
                    public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                        if (result != null) {
                            // The progress layout stays up if a song download is still running.
                            if (mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                                DismissProgressLayout();
                            }
                            if (result.GetCode() == -1) {
                                AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                            } else {
                                // Codes 7 and 8 get the network error dialog; other failures only
                                // a toast.
                                if (result.GetCode() == 7 || result.GetCode() == 8) {
                                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                } else {
                                    ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                                }
                            }
                        }
                        mAddFavoriteSongFileTask = null;
                    }
                });
            }
        }
    }

    private void AddFavoriteSongOperation(final SongInfo songInfo) {
        // DB에 추가
        if (mKaraokeSongDBHelper != null) {
            mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
        }
        // 성공 메시지
        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
        // 임시 파일 삭제하기
        if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0) {
            File songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
        } else {
            File songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
            songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
            songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
        }
    }

    private void ShowOneButtonDialog(String message) {
        Utils.HideSoftKey(this);
        if (mCustomDialogLayout != null) {
            mCustomDialogLayout.SetMessage(message);
            mCustomDialogLayout.SetButtonCount(1);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
            // Empty listeners replace whatever a previous dialog set, so an old positive or
            // dismiss handler cannot fire from this message.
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
                }
            });
            // Shown with tag 0, so onBackPressed only dismisses it and does not cancel the song.
            mCustomDialogLayout.ShowDialog(0);
        }
    }

    private void ShowChangeConnectionDialog() {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_change_connection));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        // Yes takes over the connection for this device through RequestChangeConnectionUpdate; no
        // cancels the loaded song.
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                ShowProgressLayout();
                RequestChangeConnectionUpdate();
            }

            @Override
            public void OnNegativeClick() {
                if (IsPlayingSong()) {
                    CancelSong();
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                // NOP.
            }
        });
        // Not cancelable, so only the two buttons close it; ShowDialog(2) uses the same number
        // that onBackPressed compares GetTag() with.
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    private void ShowDialogForFinish() {
        // A local copy of the field is used for all the calls below.
        CustomDialogLayout mCustomDialogLayout = this.mCustomDialogLayout;
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_close_song_play));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_cancel));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                // Quitting removes the head of the play list, releases an unlimited connection,
                // tells the socket opponent the battle is over and tears down audio before
                // finishing.
                GlobalDefine.RemovePlayList(0);
                // 종료할 때, 곡 삭제해주기
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                if (!GlobalDefine.sIsBattleAIMode) {
                    if (GameSocketManager.getInstance() != null) {
                        GameSocketManager.getInstance().finishBattle();
                    }
                }
                DestroyEchoAudioEngine();
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick() {
                // NOP.
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
            }
        });
        mCustomDialogLayout.ShowDialog(1);
    }

    private void ShowDialogRequestJoin(final int removeSongIndex) {
        Utils.HideSoftKey(this);
        if (mCustomDialogLayout != null) {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetButtonCount(2);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_need_limt_play));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {
                    // RESULT_OK with an empty intent goes back to the caller when the user picks
                    // join.
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick() {
                    // Declining plays anyway: StartTheFirstSongInPlayList without login leads to
                    // the ban-song check and a song prepared with the 60 s limit.
                    ShowCommonToastMessage(R.string.toast_msg_request_login_and_start_song);
                    StartTheFirstSongInPlayList();
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                }
            });
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    private void ShowDialogRequestBuyTicket(final int removeSongIndex) {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                // Returns RESULT_OK so the caller can offer a ticket purchase.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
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
            }
        });
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    /**
     * 곡 시작시 옵션 검사
     */
    private void CheckSongStartOptions(int removeSongIndex) {
        // Battle mode always plays. Otherwise: no login plays only stream types 300 to 399, logged
        // in and not expired plays, expired plays with free plays left or for stream types, and
        // anything else asks to join or buy.
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        if (playSongData != null) {
            int songType = playSongData.GetSongInfo().GetSongTypeToInt();
            // 배틀 모드인 경우 곡 바로 재생
            if (GlobalDefine.GetBattleMode()) {
                StartTheFirstSongInPlayList();
            } else {
                if (!GlobalDefine.IsLogined()) {
                    // 로그인하지 않은 경우 무료곡만 플레이하고, 유료곡이면 가입 요청 창을 띄운다.
                    if (songType >= 300 && songType <= 399) {
                        // 무료곡이므로 그냥 플레이 한다.
                        StartTheFirstSongInPlayList();
                    } else {
                        // 유료곡이므로 가입 요청 창을 띄운다.
                        ShowDialogRequestJoin(removeSongIndex);
                    }
                } else {
                    if (GlobalDefine.IsExpired()) {
                        if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                            // 무료 곡회수가 있으면 곡 플레이 한다.
                            if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                                StartTheFirstSongInPlayList();
                            } else {
                                // 무료 곡 회수가 없으면서 무료곡이면 곡 플레이 하고 아니면 티케트 구매창이 내려가도록 한다.
                                if (songType >= 300 && songType <= 399) {
                                    // 무료곡이므로 그냥 플레이 한다.
                                    StartTheFirstSongInPlayList();
                                } else {
                                    ShowDialogRequestBuyTicket(removeSongIndex);
                                }
                            }
                        } else {
                            // 콘텐츠 만료 상태인 경우
                            if (songType >= 300 && songType <= 399) {
                                // 무료곡이므로 그냥 플레이 한다.
                                StartTheFirstSongInPlayList();
                            } else {
                                ShowDialogRequestBuyTicket(removeSongIndex);
                            }
                        }
                    } else {
                        // 만료되지 않았으면 그냥 플레이하게 한다.
                        StartTheFirstSongInPlayList();
                    }
                }
            }
        } else {
            // With an empty play list the activity finishes, releasing the connection first when
            // the player is unlimited.
            if (mSongPlayer != null) {
                // 종료할 때, 곡 삭제해주기
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /**
     * Asks whether the head song is banned; the call is stored in mRetrofitGetConnection so
     * onDestroy can cancel it. A null body and a failure both reach ResponseGetBanSongInfo(null),
     * which still lets the song play.
     */
    public void RequestGetBanSongInfo() {
        // 현재 곡 정보 구하기
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);

        // API 호출하기
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitGetConnection = service.GetBanSongInfo(GlobalDefine.ConvertSongNumber(playSongData.GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null) {
                        ResponseGetBanSongInfo(jsonResponse);
                    } else {
                        ResponseGetBanSongInfo(null);
                    }
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null) {
                    if (t != null) {
                        ResponseGetBanSongInfo(null);
                    }
                }
                mRetrofitGetConnection = null;
            }
        });
    }

    /**
     * Sends the account credentials, device UUID and head song number; the reply decides ban,
     * device connection or playback in ResponseGetConnection.
     */
    public void RequestGetConnection() {
        // 사용자 정보 구하기
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", GlobalDefine.GetLoginID());
        parameters.put("pw", GlobalDefine.GetLoginPassword());
        parameters.put("account_type", GlobalDefine.GetLoginAccountType());
        parameters.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        // 현재 곡 정보 구하기
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        parameters.put("song", GlobalDefine.ConvertSongNumber(playSongData.GetSongInfo().GetSongNumber()));
        // API 호출하기
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitGetConnection = service.GetConnection(parameters);
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Handled only while the field is still set; onDestroy clears it, so a late reply
                // after destruction is dropped.
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null) {
                        ResponseGetConnection(jsonResponse);
                    } else {
                        ResponseGetConnection(null);
                    }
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
	 * The three connection requests differ only in the type value: "add" registers this device,
	 * "update" takes over from another device and "delete" releases it.
	 */
	public void RequestChangeConnectionAdd() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "add");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
		mRetrofitChangeConnectionAdd.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitChangeConnectionAdd != null) {
					JsonObject jsonObject = response.body();
					if (jsonObject != null) {
						ResponseChangeConnection(response.body());
					} else {
						ResponseChangeConnection(null);
					}
				}
				mRetrofitChangeConnectionAdd = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failure is reported as a null reply, which takes the offline favourite
				// fallback.
				if (mRetrofitChangeConnectionAdd != null && t != null) {
					ResponseChangeConnection(null);
				}
				mRetrofitChangeConnectionAdd = null;
			}
		});
	}

	public void RequestChangeConnectionUpdate() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "update");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
		mRetrofitChangeConnectionUpdate.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitChangeConnectionUpdate != null) {
					JsonObject jsonObject = response.body();
					if (jsonObject != null) {
						ResponseChangeConnection(response.body());
					} else {
						ResponseChangeConnection(null);
					}
				}
				mRetrofitChangeConnectionUpdate = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitChangeConnectionUpdate != null && t != null) {
					ResponseChangeConnection(null);
				}
				mRetrofitChangeConnectionUpdate = null;
			}
		});
	}

	/**
	 * The reply is ignored because the activity is usually finishing when this is sent.
	 */
	public void RequestChangeConnectionDelete() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "delete");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionDelete = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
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
	 * Play statistics are built from a Clone of the song info, with the song number passed through
	 * ConvertSongNumber; the reply is only parsed.
	 */
	public void RequestStatisticsPlay(SongInfo songInfo) {
		if (songInfo != null) {
			final SongInfo activitySongInfo = songInfo.Clone();

			HashMap<String, String> params = new HashMap<>();
			params.put("id", GlobalDefine.GetLoginID());
			params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
			params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
			params.put("number", GlobalDefine.ConvertSongNumber(activitySongInfo.GetSongNumber()));
			params.put("national_code", activitySongInfo.GetNationalCode());

			mRetrofitStatisticsPlay = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).StatisticsPlay(params);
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
					if (mRetrofitStatisticsPlay != null && t != null) {
						ResponseStatisticsPlay(null);
					}
					mRetrofitStatisticsPlay = null;
				}
			});
		}
	}

	/**
	 * Asks the server whether use is limited for this platform and package; ResponseLimitAppUse
	 * then starts song selection whatever the answer.
	 */
	public void RequestLimitAppUse() {
		mRetrofitLimitAppUse = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).LimitAppUse("android", getPackageName());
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
				if (mRetrofitLimitAppUse != null && t != null) {
					ResponseLimitAppUse(null);
				}
				mRetrofitLimitAppUse = null;
			}
		});
	}

	public void ResponseGetBanSongInfo(JsonObject jsonObject) {
		// Any missing field or non-string value throws inside the try, which leads to the fallback
		// playback at the end.
		if (jsonObject != null) {
			try {
				if (jsonObject.get("result").getAsString().equals("success")) {
					// A banned song gets a dialog and is recorded with AddBanSong; confirming
					// removes it and tries the next song in the list.
					if (jsonObject.get("is_ban").getAsString().equals("y")) {
						Utils.HideSoftKey(BattleSongPlayActivity.this);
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

							}
						});
						mCustomDialogLayout.ShowDialog(0);
						GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
						return;
					}
				} else if (GlobalDefine.GetServerType(getApplicationContext()) != 2) {
					Utils.HideSoftKey(BattleSongPlayActivity.this);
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

						}
					});
					mCustomDialogLayout.ShowDialog(0);
					GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
		// Reached for null replies, exceptions, songs not banned and server type 2; a head with
		// song number 0 or less ends the activity.
		if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
			CheckSongFile(playSongData);
		} else {
			finish();
		}
	}

	public void ResponseGetConnection(JsonObject jsonObject) {
		if (jsonObject != null) {
			try {
				if (jsonObject.get("result").getAsString().equals("success")) {
					// "y" in is_ban blocks and records the song, "e" only says it does not exist;
					// both wait for the dialog to move to the next song.
					JsonObject contentJsonObject = jsonObject.getAsJsonObject("content");
					if (contentJsonObject.has("is_ban")) {
						String isBan = contentJsonObject.get("is_ban").getAsString();
						if (isBan.equals("y")) {
							Utils.HideSoftKey(BattleSongPlayActivity.this);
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

								}
							});
							mCustomDialogLayout.ShowDialog(0);
							GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
							return;
						} else if (isBan.equals("e")) {
							Utils.HideSoftKey(BattleSongPlayActivity.this);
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

								}
							});
							mCustomDialogLayout.ShowDialog(0);
							return;
						}
					}

					// A connection owned by another device UUID asks the user whether to take
					// over; no connection at all registers this device first and plays from that
					// reply.
					String deviceConnection = contentJsonObject.get("device_connection").getAsString();
					if (deviceConnection.equals("y")) {
						final String deviceUUID = contentJsonObject.get("device_uuid").getAsString();
						// the account is connected on another device
						if (deviceUUID == null || !deviceUUID.equals(KaraokeDefine.GetDeviceUUID())) {
							DismissProgressLayout();
							ShowChangeConnectionDialog();
							return;
						}
					} else {
						RequestChangeConnectionAdd();
						return;
					}

					// Connection belongs to this device: play a Clone of the head so changes to
					// the playing copy stay out of the list.
					CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
				} else {
					// Without a good server answer only favourites play. When expired this also
					// needs the content not marked expired and plays left; otherwise the
					// no-response dialog shows.
					DismissProgressLayout();
					// without a server answer only songs stored as favorites can be played
					if (GlobalDefine.IsExpired()) {
						if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
							if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
								PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();
								if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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
						if (mKaraokeSongDBHelper == null) {
							return;
						}
						if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					// The player is closed after the fallback decision in every non-success
					// branch.
					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DismissProgressLayout();
				if (GlobalDefine.IsExpired()) {
					if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
						if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
							PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
							if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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
					if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
						CheckSongFile(playSongData);
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}
				mSongPlayer.CloseMedia();
			}
		} else {
			// A null reply means no response: the player is stopped and the same favourites-only
			// fallback applies.
			mSongPlayer.StopMedia();
			DismissProgressLayout();
			if (GlobalDefine.IsExpired()) {
				if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
						PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
						if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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
				if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
					CheckSongFile(playSongData);
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}
		}
	}

    public void ResponseChangeConnection(JsonObject output) {
        if (output != null) {
            try {
                String result = "";
                result = output.get("result").getAsString();
                // success means the connection was added or updated, so the head song is played.
                if (result.equals("success")) {
                    CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
                } else if (result.equals("regist_error")) {
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(BattleSongPlayActivity.this);

                    DismissProgressLayout();

                    ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));

                    mSongPlayer.CloseMedia();
                } else {
                    // Any other result takes the same favourites-only fallback used when the
                    // server does not answer.
                    DismissProgressLayout();

                    if (GlobalDefine.IsExpired()) {
                        if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                            if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                                PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();

                                if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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

                        if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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

                if (GlobalDefine.IsExpired()) {
                    if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                        if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                            PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();

                            if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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

                    if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
                        CheckSongFile(playSongData);
                    } else {
                        ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                    }
                }

                mSongPlayer.CloseMedia();
            }
        } else {
            // A null reply uses the list head directly rather than a Clone.
            DismissProgressLayout();

            if (GlobalDefine.IsExpired()) {
                if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                    if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);

                        if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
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

                if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
                    CheckSongFile(playSongData);
                } else {
                    ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                }
            }

            mSongPlayer.CloseMedia();
        }
    }

    public void ResponseStatisticsPlay(JsonObject output) {
        // Only parses the result field; neither outcome changes anything.
        if (output != null) {
            try {
                String result = "";
                result = output.get("result").getAsString();
                if (result.equals("success")) {
                } else {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void ResponseLimitAppUse(JsonObject output) {
        // Only a "limit" value of "y" turns the limit on; a missing field, another value, an
        // exception or no reply all leave it off.
        if (output != null) {
            try {
                if (output.has("limit")) {
                    String limit = output.get("limit").getAsString();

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

        // Always called whatever the answer, so the song chain starts even when the server cannot
        // be reached.
        CheckSongStartOptions(0);
    }



    /**
     * No view ids are handled yet, so clicks routed here do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Returns true and so consumes every touch given to this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {

        }

        return true;
    }

    /**
     * In battle mode the note lanes appear 100 ms after the song info card closes.
     */
    @Override
    public void SongInfoDismiss() {
        if (GlobalDefine.GetBattleMode()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_NOTE_LAYOUT, 100);
            }
        }
    }

    /**
     * Called when the song info card starts the song: scoring is set up from the parsed notes
     * before playback starts.
     */
    @Override
    public void SongInfoStartSong() {
        Log.i(this.getClass().getSimpleName(), "SongInfoStartSong()");
        if (mSongPlayer != null) {
            if (EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                EchoAudio.getInstance().startJudgeScore();
                Log.i(this.getClass().getSimpleName(), "SongInfoStartSong() , startJudgeScore");
            } else {
                Log.i(this.getClass().getSimpleName(), "SongInfoStartSong() , instance is null" );
            }

            // A battle costs one ruby when any are stored; with none, an ad play count is used
            // instead.
            if (GlobalDefine.GetBattleMode()) {
                int battleBaseRubyCnt = GlobalDefine.GetRubyCnt(getApplicationContext());
                if (battleBaseRubyCnt > 0) {
                    GlobalDefine.SetRubyCnt(getApplicationContext(), battleBaseRubyCnt - 1);
                } else {
                    GlobalDefine.useAdsPlayCount();
                }
            }

            RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());

            mSongPlayer.Start();
        }
    }

    /**
     * Lets the lyric view ask whether the loaded song can switch vocals; false with no player.
     */
    @Override
    public boolean OnRequestSupportVocal() {
        if (mSongPlayer != null) {
            return mSongPlayer.IsSupportVocalSwitch();
        }

        return false;
    }



    @Override
    public void SetLyricsStartCount(int startTime, int startCount, boolean isRequested){
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.SetLyricsStartCount(startTime, startCount, isRequested);
        }
    }

    @Override
    public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> lyricsTypeList) {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.SetLyricsList(lyricsList, lyricsTypeList);

            for (String lyricsLine : lyricsList) {

            }
        }
    }

    @Override
    public void ChangeToNextDrawTargetLyricsLine() {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.ChangeToNextDrawTargetLyricsLine();
        }
    }

    @Override
    public void DrawNewLyricsLine(int nLineIndex, boolean bIsInterlude) {
        if (mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(MSG_DISMISS_SONG_INFO);
        }

        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawNewLyricsLine(nLineIndex, bIsInterlude);

        }
    }

    @Override
    public void DrawFillCurrentLyricsLine(int newfillPosition) {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawFillCurrentLyricsLine(newfillPosition);
        }
    }

    @Override
    public void DrawFillMaxCurrentLyricsLine() {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawFillMaxCurrentLyricsLine();
        }
    }

    @Override
    public void DrawInterlude() {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.DrawInterlude();
        }
    }

    @Override
    public void SkipInterlude() {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.SkipInterlude();
        }
    }

    @Override
    public void CompleteLyrics() {
        if (mLyricsSurfaceView != null) {
            mLyricsSurfaceView.CancelLyricsSurface();
        }
    }

    /**
     * Battle songs hide the note lanes and stop the note thread first. The duration is read before
     * a forced close cancels the song.
     */
    @Override
    public void CompleteSong(boolean isForceClose) {
        Log.i(this.getClass().getSimpleName(),"CompleteSong");
        if (GlobalDefine.GetBattleMode()) {
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_NOTE_LAYOUT, 100);
            mSongPlayer.StopNoteThread();
        }
        long comletTime = mSongPlayer.GetDuration();
        if (isForceClose) {
            CancelSong();
        }
        // Music video songs skip this; their end is handled by the video's onCompletion, which
        // removes the head and shows the result.
        if (!IsPlayMusicVideo()) {
            GlobalDefine.RemovePlayList(0);
            CheckScoreAndNextPlay(isForceClose, comletTime);
        }
    }

    @Override
    public void Mp3SongDataBuffer(byte[] musicBuffer, int bufferLen) {
        try {
            if (musicBuffer != null && mMp3PCMFileOutputStream != null) {
                mMp3PCMFileOutputStream.write(musicBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void MidiSongDataBuffer(byte[] musicBuffer, int bufferLen) {
        try {
            if (musicBuffer != null && mMidiPCMFileOutputStream != null) {
                mMidiPCMFileOutputStream.write(musicBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SetNoteList() {
        if (GlobalDefine.GetBattleMode()) {
            if (mNoteTextureView != null) {
                mNoteTextureView.SetNoteList(mSongPlayer.GetLyricsNoteInfosFromParser());
            }
            if (mNoteTextureViewEnemy != null) {
                mNoteTextureViewEnemy.SetNoteList(mSongPlayer.GetLyricsNoteInfosFromParser());
            }
        }
    }

    @Override
    public void DrawNote(long mDrawTime, long mPlayTime) {
        if (GlobalDefine.GetBattleMode()) {
            if (mNoteTextureView != null) {
                mNoteTextureView.MoveAndDrawNote(mDrawTime, mPlayTime);
            }
        }
    }

    @Override
    public void DrawNoteEnemy(long mDrawTime, long mPlayTime) {
        if (GlobalDefine.GetBattleMode()) {
            if (mNoteTextureViewEnemy != null) {
                mNoteTextureViewEnemy.MoveAndDrawNote(mDrawTime, mPlayTime);
            }
        }
    }

    @Override
    public void CurrentPosition(final int currentTime) {
        mSbSongduration.setProgress(currentTime);
    }

    /**
     * Judges one note: applies star and double, updates the score image, combo, running total and
     * accuracy, sends them to a socket opponent and, in AI mode, replays the AI's score for the
     * same note.
     */
    @Override
    public void DrawFillNote(final int idx, int noteScore) {
        if (GlobalDefine.GetBattleMode()) {
            // Star forces a perfect 4 for every note while active, whatever was sung.
            if (mIsDuringBattleItemStar) {
                noteScore = 4;
            }
            if (mNoteTextureView != null) {
                mNoteTextureView.DrawFilCurrentNote(idx, noteScore);
            }

            final int finalNoteScore = noteScore;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNoteScoreNotify.setVisibility(View.VISIBLE);
                    // Scores 0 to 4 map to miss, good, nice, great and perfect; 0 and 1 shake, 2
                    // and up pulse.
                    switch (finalNoteScore) {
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
                    if (finalNoteScore <= 1) { // 0(miss),1(good)
                        YoYo.with(Techniques.Shake).duration(500).playOn(mNoteScoreNotify);
                    } else {
                        YoYo.with(Techniques.Pulse).duration(500).playOn(mNoteScoreNotify);
                    }
                }
            });

            // A note scoring 2 or more extends the combo, anything lower ends it.
            if (noteScore >= 2) {
                mComboMy++;
                mHandler.sendEmptyMessage(MSG_SHOW_MY_COMBO_LAYOUT);
            } else {
                mComboMy = 0;
                mHandler.sendEmptyMessage(MSG_DISMISS_MY_COMBO_LAYOUT);
            }
            // Double adds the score a second time, so a perfect 4 adds 8.
            mScoreResultMy += noteScore;
            if (mIsDuringBattleItemDouble) {
                mScoreResultMy += noteScore;
            }
            // Accuracy = total / (notes so far * 4) * 100: after note idx 9 with a total of 30
            // that is 30 / 40 * 100 = 75.00. Double can push it past 100, for example 8 / 4 * 100
            // = 200, hence the cap.
            accMyScore = ((float) mScoreResultMy / (float) ((idx + 1) * 4)) * 100.0f;
            if (accMyScore > 100.0f) {
                accMyScore = 100.0f;
            }
            if (!GlobalDefine.sIsBattleAIMode) {
                if (GameSocketManager.getInstance() != null) {
                    // The peer gets the star-adjusted note score, the capped accuracy as text and
                    // the current combo.
                    GameSocketManager.getInstance().sendEventGame(idx, noteScore, String.valueOf(accMyScore), mComboMy);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNoteScoreMyTexture.setText(String.format("%.2f", accMyScore));
                    mNoteComboText.setText(String.valueOf(mComboMy));

                    YoYo.with(Techniques.Landing).duration(300).playOn(mNoteScoreMyTexture);
                    YoYo.with(Techniques.DropOut).duration(300).playOn(mNoteComboText);
                }
            });

            // AI mode replays the stored score of the same note index and computes the AI accuracy
            // the same way, without the cap.
            if (GlobalDefine.sIsBattleAIMode) {
                if (noteScoreData.getData().get(idx).getNoteScore() >= 2) {
                    mComboEnemy++;
                } else {
                    mComboEnemy = 0;
                }
                mScoreResultEnemy += noteScoreData.getData().get(idx).getNoteScore();
                accEnemyScore = ((float) mScoreResultEnemy / (float) ((idx + 1) * 4)) * 100.0f;
                drawEnemyGameProgress(idx, noteScoreData.getData().get(idx).getNoteScore(),
                        String.valueOf(accEnemyScore), mComboEnemy);
            }
        }
    }

    /**
     * SongPlayer's start request: scoring is set up from the parsed notes before playback starts,
     * as in SongInfoStartSong.
     */
    @Override
    public void StartSong() {
        if (mSongPlayer != null) {

            if (EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                EchoAudio.getInstance().startJudgeScore();
            }
            mSongPlayer.Start();
        }
    }

    @Override
    public void OnFinishBattleScore() {
        if (GlobalDefine.GetBattleMode()) {
            mBattleScoreLayout.setVisibility(View.GONE);

            if (mSongPlayer != null) {
                if (GlobalDefine.IsLogined()) {
                    if (mSongPlayer.GetPlayLimitTime() == -1) {
                        RequestChangeConnectionDelete();
                    }
                }

                DestroyEchoAudioEngine();

                mSongPlayer.StopMedia();
            }

            if (!GlobalDefine.sIsBattleAIMode) {
                if (GameSocketManager.getInstance() != null) {
                    GameSocketManager.getInstance().finishBattle();
                }
            }
            BattleSongPlayActivity.this.finish();
        }
    }

    /**
     * In battle mode the result screen gets both names, type 1 and both accuracies; comletTime and
     * isForceClose do not change what is shown.
     */
    private void CheckScoreAndNextPlay(boolean isForceClose, long comletTime) {
        if (GlobalDefine.IsDebugMode()) {
            Log.i("HJLEE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong );

        }
        // 배틀모드 노래 완료 후 이동처리
        if (GlobalDefine.GetBattleMode()) {
            String nickName = "";
            if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                nickName = GlobalDefine.GetLoginNickName();
            } else {
                nickName = GlobalDefine.GetLoginID();
            }

            String enemyName = "";
            if (GlobalDefine.sIsBattleAIMode) {
                enemyName = mAIId;
            } else {
                // The enemy name is read from the socket manager's current enemy data.
                enemyName = GameSocketManager.getInstance().getGameEnemyData().getUserId();
            }

            mBattleScoreLayout.SetId(nickName, enemyName);
            mBattleScoreLayout.SetType(1);
            mBattleScoreLayout.SetScore(accMyScore, accEnemyScore);
            mBattleScoreLayout.setVisibility(View.VISIBLE);
        }

        // Reset so the next song starts without the earphone flag.
        mIsConnectedHeadSetToPlaySong = false;
    }

    private int CalculateScore() {
        // Returns the engine's karaoke score, or 0 when there is no engine.
        int returnValue = 0;
        if (EchoAudio.getInstance() != null) {
            returnValue = EchoAudio.getInstance().getKaraokeScore();
        }
        Log.e("BattleSongPlayActivity", "returnValue " + returnValue);
        return returnValue;
    }

    /**
     * Download progress is only shown when nothing is playing and the song is the head of the play
     * list, so a background download for another song does not cover the screen.
     */
    @Override
    public void OnDownloadSongStart(int songNumber) {
        if (!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {

            ShowProgressLayout();
            SetProgressText("0%");
        }
    }

    @Override
    public void OnDownloadSongProgress(int songNumber, int percentage) {

        if (!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
            ShowProgressLayout();
            SetProgressText(percentage + "%");
        }
    }

    @Override
    public void OnDownloadSongFinish(int songNumber)
    {
        // A finished download only starts the song if it is still the head of the list and nothing
        // else plays; its path is taken from the song directory.
        if (IsPlayingSong() == false)
        {
            PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
            if (playSongData.GetSongInfo().GetSongNumber() == songNumber)
            {
                playSongData.GetSongInfo().SetEncryptionFilePath(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber()));
                StartSong(playSongData);
            }
        }
    }

    @Override
    public void OnDownloadSongError(int songNumber, Result result)
    {
        // A failed download of the head song falls back to a background video and shows the
        // network error.
        if (IsPlayingSong() == false)
        {
            if (GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber)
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

    @Override
    public void OnVoiceStart(float f)
    {
        PlayEchoVoice();
    }

    @Override
    public void OnConnectHeadSet()
    {
        Log.i("BattleSongPlayActivity", "OnConnectHeadSet()");
        // Marks that earphones were connected during a song, then starts echo practice playback
        // and the engine.
        if (IsPlayingSong())
        {
            Log.i("BattleSongPlayActivity", "headset check : OnConnectHeadSet()");
            mIsConnectedHeadSetToPlaySong = true;
        }

        // 에코 연습재생
        PlayEchoVoice();

        if (EchoAudio.getInstance() != null)
        {
            EchoAudio.getInstance().StartEchoAudio();
        }
    }

    @Override
    public void OnDisconnectHeadSet()
    {
        Log.i("BattleSongPlayActivity", "OnDisconnectHeadSet()");
        // Losing the headset during play types 1 or 2 ends the activity; any other type only stops
        // echo.
        if (IsPlayingSong())
        {
            if (mSongPlayer.GetPlayType() == 1 || mSongPlayer.GetPlayType() == 2)
            {
                finish();
            }
        }

        // 마이크 테스트, 에코연습 중단
        DestoryEchoVoice();
    }

    private void PlayEchoVoice()
    {
        // Echo only plays through earphones; queued echo messages are cleared first so repeated
        // calls do not stack, then voice turns on after 2000 ms.
        boolean isConnectedHeadSet = mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet();

        if (isConnectedHeadSet)
        {
            ClearEchoMessage();
            mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 2000);
        }

    }

    private void DestoryEchoVoice()
    {
        // Stops voice output and drops queued init, on and off messages so a delayed ON cannot
        // turn voice back on.
        if (EchoAudio.getInstance() != null)
        {
            EchoAudio.getInstance().setPlayVoice(false);
            ClearEchoMessage();
        }
        else
        {
            Log.i("BattleSongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
        }
    }

    private void ClearEchoMessage()
    {
        // Removes the three echo message types; hasMessages is checked first but removeMessages on
        // an absent type would also be harmless.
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

    private void ClearBattleMessage()
    {
        // Only the two icon removal messages are removed; effect end messages such as the end of
        // sound off stay queued.
        if (mHandler != null)
        {
            if (mHandler.hasMessages(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE))
                mHandler.removeMessages(MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE);
            if (mHandler.hasMessages(MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE))
                mHandler.removeMessages(MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE);
        }
    }

    public void FinishRecordFile(String voiceFilePath, boolean isShowToastMessage, String successMessage)
    {
        // Both background PCM streams are closed first so their files are complete before
        // resampling and mixing.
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

        // One message collects the outcome; later steps overwrite msg.obj, and it is only sent
        // when isShowToastMessage is true.
        Message msg = Message.obtain();
        msg.what = MSG_TOAST_MESSAGE;

        // A missing or empty voice file gives code 7 and nothing is mixed; an existing voice file
        // is always deleted at the end.
        if (voiceFilePath != null)
        {
            File voiceFile = new File(voiceFilePath);
            if (voiceFile.exists() == true && voiceFile.length() > 0)
            {
                // 1. convert to same sample rate
                // 2. mix pcms
                // 3. generate dat file
                int voiceSupportedSampleRate = mSongPlayer.GetVoiceSupportSampleRate();
                int mp3SupportedSampleRate = mSongPlayer.GetVocalPlayerSampleRate();
                int midiSupportedSampleRate = mSongPlayer.GetMidiPlayerSampleRate();

                if (GlobalDefine.IsDebugMode() == true)
                {
                    Log.i("HJLEE", "voice sample rate : " + voiceSupportedSampleRate);
                    Log.i("HJLEE", "mp3 sample rate : " + mp3SupportedSampleRate);
                    Log.i("HJLEE", "midi sample rate : " + midiSupportedSampleRate);
                }

                // Output names are derived from the voice path: for song12_voice.pcm the mix is
                // song12.pcm and the final file song12.dat.
                String mixPCMFilePath = voiceFile.getAbsolutePath().replace("_voice", "");
                String datFilePath = mixPCMFilePath.replace("pcm", "dat");
                File mixPCMFile = new File(mixPCMFilePath);
                File datFile = new File(datFilePath);

                // convert mp3 sample rate
                if (mMp3PCMFile != null && mMp3PCMFile.length() > 0)
                {
                    if (GlobalDefine.IsDebugMode() == true)
                    {
                        Log.i("HJLEE", "has mp3 file");
                    }
                    String mp3PCMFileResamplePath = mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample");
                    File mp3PCMFileResample = new File(mp3PCMFileResamplePath);
                    if (voiceSupportedSampleRate != mp3SupportedSampleRate)
                    {
                        try
                        {
                            // When resampling succeeds the original PCM is deleted and the field
                            // points to the resampled file, so later steps use the new rate.
                            if (SoundUtils.ResamplePCMFile(mMp3PCMFile, mp3SupportedSampleRate, mp3PCMFileResample, voiceSupportedSampleRate) == true)
                            {
                                if (mMp3PCMFile != null)
                                {
                                    mMp3PCMFile.delete();
                                }
                                mMp3PCMFile = mp3PCMFileResample;
                            }
                        }
                        catch (Exception e)
                        {
                            if (isShowToastMessage)
                            {
                                msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 1";
                            }
                        }
                    }
                }

                // convert midi sample rate
                if (mMidiPCMFile != null && mMidiPCMFile.length() > 0)
                {
                    if (GlobalDefine.IsDebugMode() == true)
                    {
                        Log.i("HJLEE", "has midi file");
                    }
                    String midiPCMFileResamplePath = mMidiPCMFile.getAbsolutePath().replace("_midi", "_midi_resample");
                    File midiPCMFileResample = new File(midiPCMFileResamplePath);
                    if (voiceSupportedSampleRate != midiSupportedSampleRate)
                    {
                        if (GlobalDefine.IsDebugMode() == true)
                        {
                            Log.i("HJLEE", "different sample rate - midi file");
                        }
                        try
                        {
                            if (SoundUtils.ResamplePCMFile(mMidiPCMFile, midiSupportedSampleRate, midiPCMFileResample, voiceSupportedSampleRate) == true)
                            {
                                if (mMidiPCMFile != null)
                                {
                                    mMidiPCMFile.delete();
                                }
                                mMidiPCMFile = midiPCMFileResample;
                            }
                        }
                        catch (Exception e)
                        {
                            msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 2";
                        }
                    }
                }

                // With both tracks, mp3 and MIDI are mixed into a temporary file that is then
                // mixed with the voice; with one track only that one is mixed with the voice.
                if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0 && mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0)
                {
                    String backgroundFilePath = mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_midi_resample");
                    File file = new File(backgroundFilePath);
                    try
                    {
                        SoundUtils.MixPCMData(mMp3PCMFile, mMidiPCMFile, file);
                        SoundUtils.MixPCMData(voiceFile, file, mixPCMFile);
                        file.delete();
                    }
                    catch (Exception e)
                    {
                        msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 3";
                    }
                } // pure mp3 file
                else if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0)
                {
                    try
                    {
                        SoundUtils.MixPCMData(voiceFile, mMp3PCMFile, mixPCMFile);
                    }
                    catch (Exception e)
                    {
                        msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 4";
                    }
                } // pure midi file
                else if (mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0)
                {
                    try
                    {
                        SoundUtils.MixPCMData(voiceFile, mMidiPCMFile, mixPCMFile);
                    }
                    catch (Exception e)
                    {
                        msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 5";
                    }
                }

                // The mixed PCM becomes the final file at the engine's native sample rate; success
                // replaces any earlier failure text with successMessage.
                if (mixPCMFile.exists() == true && mixPCMFile.length() > 0)
                {
                    try
                    {
                        SoundUtils.PcmToWave(mixPCMFile, datFile, KaraokeDefine.GetRecordChannelType(), EchoAudio.getInstance().GetNativeSampleRate());
                        msg.obj = successMessage;
                    }
                    catch (Exception e)
                    {
                        msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 6";
                    }
                    mixPCMFile.delete();
                }
            }
            else
            {
                msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 7";
            }
            voiceFile.delete();
        }

        if (isShowToastMessage == true)
        {
            mHandler.sendMessage(msg);
        }

        // Background PCM files are deleted in every case and PCM capture is turned off, so the
        // buffer callbacks stop writing.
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

    private void GetBattlNoteList(String path)
    {
        // Any exception is swallowed, which leaves noteScoreData as it was, possibly null, while
        // DrawFillNote in AI mode expects one entry per note.
        try
        {
            Gson gson = new Gson();
            FileReader reader = new FileReader(path);
            NoteScoreData data;
            try
            {
                data = gson.fromJson(reader, NoteScoreData.class);
            }
            finally
            {
                // The reader is closed even when parsing throws.
                reader.close();
            }
            if (data != null)
            {
                noteScoreData = new NoteScoreData();
                noteScoreData = data;
            }

            // 노트 데이터가 있으면 노트 디렉토리 삭제
            if (noteScoreData.getData().size() != 0)
            {
                Utils.DeleteDirectoryRecursive(GlobalDefine.GetNoteDirectory(getApplicationContext()));
            }
        }
        catch (Exception e)
        {
        }
    }

    private void CreateTempNoteData(SongLyricData songLyricData)
    {
        Random rnd = new Random();
        // count picks the range of random scores: 0 gives nextInt(5) + 0 = 0 to 4, 1 gives 1 to 4,
        // 2 gives 2 to 4, and from 3 on bound stays 3 so count 3 gives 3 to 5.
        switch (count)
        {
            case 0:
                bound = 5;
                break;
            case 1:
                bound = 4;
                break;
            case 2:
                bound = 3;
                break;
            default:
                break;
        }
        ArrayList<NoteScore> arrNoteScore = new ArrayList<>();
        int i = 0;
        for (; i < songLyricData.getCount(); i++)
        {
            NoteScore noteScore = new NoteScore(i, rnd.nextInt(bound)+count);
            arrNoteScore.add(noteScore);
        }

        int totalScore = 0;
        for (i=0; i < arrNoteScore.size(); i++)
        {
            int score = arrNoteScore.get(i).getNoteScore();
            totalScore = totalScore + score;
        }

        // Final score = average * 20 + 20: an average of 2.5 gives 70, all 0 gives 20, all 4 gives
        // 100. An empty list makes 0 / 0 NaN, which becomes 0 when cast to int.
        int finalScore = (int) (((float)totalScore / arrNoteScore.size()) * 20 + 20);

        SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
        noteScoreData = new NoteScoreData(GlobalDefine.GetLoginID(), String.valueOf(songInfo.GetSongNumber()), finalScore, arrNoteScore);
        CreateFileNoteScore(noteScoreData);

        // count rises after each call, so successive calls get higher ranges and new file names.
        count++;
    }

    private void CreateFileNoteScore(NoteScoreData noteScoreData)
    {

        Gson gson = new Gson();
        // The JSON is encoded with the platform default charset.
        String temp = gson.toJson(noteScoreData);
        byte[] json = temp.getBytes();
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdftime = new SimpleDateFormat("HHmm");
        String dateString = sdf.format(currentTime);
        String timeString = sdftime.format(currentTime);
        SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
        String countStr = "0" + String.valueOf(count);

        // Name = login id, song number, yyyyMMdd, HHmm and "0" + count: at 15:30 with count 1 it
        // ends in _153001, with count 10 in _1530010.
        String rename = GlobalDefine.GetLoginID() + "_" + songInfo.GetSongNumber() + "_" + dateString + "_" + timeString + countStr;

        File noteDir = new File(GlobalDefine.GetNoteTempDataDirectory());
        if (!noteDir.exists())
        {
            noteDir.mkdirs();
        }

        File file = new File(GlobalDefine.GetNoteTempDataDirectory() + File.separator + rename);

        try
        {
            OutputStream os = new FileOutputStream(file);
            os.write(json);
            os.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void setImageFadeAnimation(final ImageView iv, final int resource)
    {
        // Fades the view out, swaps its image when that ends, then fades it in, so the change is
        // never shown abruptly.
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_in);

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {

            }

            public void onAnimationRepeat(Animation animation)
            {

            }

            public void onAnimationEnd(Animation animation)
            {
                iv.setImageResource(resource);
                iv.startAnimation(fadeInAnimation);
            }
        });

        iv.startAnimation(fadeOutAnimation);
    }

    private void initBattleItemList()
    {
        // Buttons whose stored count is below 1 are disabled; buttons with items keep their layout
        // state.
        if (GlobalDefine.GetBattleItemUfoCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemUfo.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemSoundoffCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemSoundoff.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemEraserCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemEraser.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemLockCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemLock.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemStarCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemStar.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemRemoveCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemHammer.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemShieldCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemShield.setEnabled(false);
        }
        if (GlobalDefine.GetBattleItemDoubleCnt(getApplicationContext()) < 1)
        {
            mIvBattleNoteItemDouble.setEnabled(false);
        }
    }

    private ImageView createUsedItemView(boolean isMine, int type, boolean isAttack)
    {
        // Makes the target row visible before the icon is added, since removeUsedItem hides rows
        // that become empty.
        if (isMine)
        {
            if (isAttack)
            {
                mLayoutAttackItem.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayoutUsedItem.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (isAttack)
            {
                mLayoutAttackItemEnemy.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayoutUsedItemEnemy.setVisibility(View.VISIBLE);
            }
        }

        ImageView image = new ImageView(this);
        // The tag holds the item code so removeUsedItem and the hammer can find the icon later.
        image.setTag(type);
        float w = getResources().getDimension(R.dimen.activity_battle_song_used_item_width);
        float h = getResources().getDimension(R.dimen.activity_battle_song_used_item_height);
        float marginRight = getResources().getDimension(R.dimen.activity_battle_song_used_item_marginright);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) w, (int) h);
        params.rightMargin = (int) marginRight;
        params.gravity = Gravity.CENTER_VERTICAL;
        image.setLayoutParams(params);

        int[] resId =
        { R.drawable.img_battle_item_using_star, R.drawable.img_battle_item_using_hammer, R.drawable.img_battle_item_using_shield, R.drawable.img_battle_item_using_double, R.drawable.img_battle_item_using_ufo, R.drawable.img_battle_item_using_soundoff, R.drawable.img_battle_item_using_eraser,
                R.drawable.img_battle_item_using_lock };
        // Item code indexes the drawable array (star, hammer, shield, double, ufo, sound off,
        // eraser, lock); a code outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        image.setBackgroundResource(resId[type]);

        return image;
    }

    private void drawEnemyGameProgress(final int idx, final int noteScore, final String score, final int combo)
    {
        if (mNoteTextureViewEnemy != null)
        {
            // The enemy lane is filled with the raw score; the score image set uses the note
            // drawables rather than the battle ones used for this player.
            mNoteTextureViewEnemy.DrawFilCurrentNote(idx, noteScore);
        }

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mNoteScoreNotifyEnemy.setVisibility(View.VISIBLE);
                switch (noteScore)
                {
                    case 4:
                        mNoteScoreNotifyEnemy.setBackgroundResource(R.drawable.img_note_score_perfect);
                        break;
                    case 3:
                        mNoteScoreNotifyEnemy.setBackgroundResource(R.drawable.img_note_score_great);
                        break;
                    case 2:
                        mNoteScoreNotifyEnemy.setBackgroundResource(R.drawable.img_note_score_nice);
                        break;
                    case 1:
                        mNoteScoreNotifyEnemy.setBackgroundResource(R.drawable.img_note_score_good);
                        break;
                    case 0:
                        mNoteScoreNotifyEnemy.setBackgroundResource(R.drawable.img_note_score_miss);
                        break;
                }

                if (noteScore <= 1)
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(mNoteScoreNotifyEnemy);
                }
                else
                {
                    YoYo.with(Techniques.Pulse).duration(500).playOn(mNoteScoreNotifyEnemy);
                }
            }
        });

        // The combo shown is the one the opponent reported; 0 hides the combo layout, any other
        // value shows it.
        mComboEnemy = combo;
        if (combo == 0)
        {
            mHandler.sendEmptyMessage(MSG_DISMISS_ENEMY_COMBO_LAYOUT);
        }
        else
        {
            mHandler.sendEmptyMessage(MSG_SHOW_ENEMY_COMBO_LAYOUT);
        }

        // The accuracy text has to parse as a float; anything else throws NumberFormatException.
        accEnemyScore = Float.parseFloat(score);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mNoteScoreMyTextureEnemy.setText(String.format("%.2f", accEnemyScore));
                mNoteComboTextEnemy.setText(String.valueOf(mComboEnemy));
                YoYo.with(Techniques.Landing).duration(300).playOn(mNoteScoreMyTextureEnemy);
                YoYo.with(Techniques.DropOut).duration(300).playOn(mNoteComboTextEnemy);
            }
        });
    }

	
	private synchronized void checkPrepareBattle() {
		// Handshake: AI mode starts at once. In socket games, when both sides are ready and no
		// start is posted, send 2 and start; when only this side is ready, send 1 and wait.
		Log.e("YDLEE", "checkPrepareBattle() isReadyOwn:"+isReadyOwn + " isReadyEnenmy:" + isReadyEnenmy);
		if(GlobalDefine.sIsBattleAIMode) {//AI모드
			startBattle();	
		} else {
			// Trace: A prepares first and sends 1; B receives it, is ready, sends 2 and starts; A
			// receives 2 and starts. If B was not ready yet, its own prepare finds both flags set
			// and sends 2.
			if(isReadyOwn && isReadyEnenmy && !mIsBattleStartPosted) {
				mIsBattleStartPosted = true;
				GameSocketManager.getInstance().sendState(2); // 서로 생성이 준비됨을 알림
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						startBattle();
					}
				});
			} else if(isReadyOwn && !isReadyEnenmy) {
				GameSocketManager.getInstance().sendState(1); // 생성이 준비됨을 알림
			}
		}		
	}

	
	private void startBattle() {
		Log.e("YDLEE", "startBattle()");
		DismissProgressLayout();
		// A failed prepare shows an error, cancels the song and deletes a cached file; a good one
		// shows the song info card, whose start button leads to SongInfoStartSong.
		if(isBattleResult) {
			mSongInfoLayout.SetSongInfo(mPlaySongData.GetSongInfo());
			
			// The current video is saved before the list is rebuilt, so a reshuffle can avoid it
			// and the check below can spot a list that only contains it.
			int nVideoFileCount = (mBackgroundFileList != null)? mBackgroundFileList.size() : 0;
			String firstVideo = (mVideoFileIndex >= 0 && nVideoFileCount > mVideoFileIndex)? mBackgroundFileList.get(mVideoFileIndex) : null;

			if(mBackgroundFileList != null && mBackgroundFileList.size() > 0 && mVideoFileIndex >=0 && mBackgroundFileList.size() > mVideoFileIndex )
			{
				// Environment.DIRECTORY_MOVIES is "Movies", the same directory name passed
				// elsewhere in this class.
				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, mBackgroundFileList.get(mVideoFileIndex));
			}
			else
			{
				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), Environment.DIRECTORY_MOVIES, null);
			}
			
			mVideoFileIndex = 0;
			if(mBackgroundFileList != null && mBackgroundFileList.size() > 0 )
			{
				// When the only video is the one already playing it keeps running instead of
				// restarting.
				if(!(mBackgroundFileList.size() == 1 && nVideoFileCount == 1 && mBackgroundFileList.get(mVideoFileIndex).equals(firstVideo)))	//패턴 1개일때 바로 전의 곡과 같으면 중지
				{
					mVideoSurfaceView.pause();
					InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
				}
			}
			
			// Lyrics begin drawing while the info card shows; DrawNewLyricsLine later hides the
			// card.
			mLyricsSurfaceView.PlayLyrics();
			mSongInfoLayout.setVisibility(View.VISIBLE);
		}else {
			ShowOneButtonDialog(getString(R.string.error_broken_default_file));
			CancelSong();
			if(mPlaySongData != null && mPlaySongData.GetSongInfo() != null && mPlaySongData.GetSongInfo().GetEncryptionFilePath() != null && mPlaySongData.GetSongInfo().GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())))
			{
				File fileErrorSong = new File(mPlaySongData.GetSongInfo().GetEncryptionFilePath());
				fileErrorSong.delete();
			}
		}
	}

	

	private void StartAnimationBattleItemUsed(int what, boolean isJustAnimation)
	{
		int[] imgResId = {
				R.drawable.img_battle_item_star_center,
				R.drawable.img_battle_item_hammer_center,
				R.drawable.img_battle_item_shield_center,
				R.drawable.img_battle_item_double_center,
				R.drawable.img_battle_item_ufo_center,
				R.drawable.img_battle_item_soundoff_center,
				R.drawable.img_battle_item_eraser_center,
				R.drawable.img_battle_item_lock_center
		};
		
		// The item code indexes the centre image array in the same order as the used-item
		// drawables.
		mIvBattleItemUsed.setBackgroundResource(imgResId[what]);
		YoYo.with(Techniques.FadeInUp)
		.duration(500)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mIvBattleItemUsed.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				StartAnimationFadeOut(mIvBattleItemUsed);
				if (!isJustAnimation)
				{
					switch (what) {
					// Star, shield and double turn their flag on now and off 10500 ms later; star
					// also plays its own animation, which clears the flag when it ends.
					case 0: //별 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_star);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						StartAnimationStar();
						mHandler.sendEmptyMessage(MSG_ACTIVATE_BATTLE_ITEM_STAR);
						mHandler.sendEmptyMessageDelayed(MSG_DISABLE_BATTLE_ITEM_STAR, 10500);
						break;
					// The hammer is placed over this player's used-item row first, because the
					// activate and effect animations use the positions set here.
					case 1: //해머 아이템
						SetHammerActivateLocation();
						SetHammerEffectLocation();
						StartAnimationActivateHammer();
						break;
					case 2: //방패 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_shield);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						mHandler.sendEmptyMessage(MSG_ACTIVATE_BATTLE_ITEM_SHIELD);
						mHandler.sendEmptyMessageDelayed(MSG_DISABLE_BATTLE_ITEM_SHIELD, 10500);
						break;
					case 3: //더블 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_double);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						StartAnimationDouble();
						mHandler.sendEmptyMessage(MSG_ACTIVATE_BATTLE_ITEM_DOUBLE);
						mHandler.sendEmptyMessageDelayed(MSG_DISABLE_BATTLE_ITEM_DOUBLE, 10500);
						break;
					// The UFO slides in 500 ms later and leaves at 9500 ms, locking the item
					// buttons in between.
					case 4: //UFO 아이템
						mHandler.sendEmptyMessageDelayed(MSG_SHOW_BATTLE_ITEM_UFO_LAYOUT, 500);
						mHandler.sendEmptyMessageDelayed(MSG_DISMISS_BATTLE_ITEM_UFO_LAYOUT, 9500);
						break;
					// Sound off mutes at once and unmutes 10500 ms later unless a hammer ends it
					// sooner.
					case 5: //음소거 아이템
						mLayoutBattleBackgroundUsed.setBackgroundResource(R.drawable.bg_layout_battle_item_soundoff);
						StartAnimationBackground(mLayoutBattleBackgroundUsed, what);
						mHandler.sendEmptyMessageDelayed(MSG_START_BATTLE_ITEM_SOUND_OFF, 0);
						mHandler.sendEmptyMessageDelayed(MSG_END_BATTLE_ITEM_SOUND_OFF, 10500);
						break;
					case 6: //지우개 아이템
						StartAnimationEraser();
						break;
					// Lock has no break, so it falls into default, which does nothing more.
					case 7: //자물쇠
						StartAnimationLock();
					default:
						break;
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemUsed);
	}

	/*
	 * UFO 아이템
	 */
	private void StartAnimationBattleItemUfo(boolean isStart, int delay)
	{
		// Slide Transition 생성
		Transition slide = new Slide(Gravity.TOP);
		// Slides the UFO image in from the top over 2000 ms and fades its backdrop over 1000 ms
		// after 500 ms; item buttons are unclickable while it shows.
		slide.setDuration(2000);
		slide.addTarget(mIvBattleItemUfoUsed);
		
		//UFO start&end
		TransitionManager.beginDelayedTransition(mLayoutBattleItemUfoUsed, slide);
		mIvBattleItemUfoUsed.setVisibility((isStart)? View.VISIBLE : View.GONE);

		if(isStart) {
			// Only clickability changes, so the enabled state that tracks items left stays as it
			// was.
			EnableBattletleItemList(mLayoutBattleItemList, false);	//UFO가 시작하면 아이템 박스 잠시 잠금
		}else {
			EnableBattletleItemList(mLayoutBattleItemList, true);	//UFO가 끝나면 아이템 박스 잠금 풀림
		}

		//Background start&end
		Transition fade = new Fade();
		fade.setDuration(1000);
		fade.setStartDelay(500);
		fade.addTarget(mLayoutBattleItemUfoUsed);
		
		TransitionManager.beginDelayedTransition(mLayoutNoteRoot, fade);
		
		mLayoutBattleItemUfoUsed.setVisibility((isStart)? View.VISIBLE : View.GONE);
	}

	
	/*
	 * 자물쇠 아이템
	 */
	private void StartAnimationLock()
	{
		// Chain drops in for 1000 ms and locks the item buttons, then pulses 500 ms at a time with
		// repeat(17) before fading, hiding and unlocking the buttons.
		YoYo.with(Techniques.DropOut)
		.duration(1000)
		.withListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mLayoutBattleLockChainUsed.setVisibility(View.VISIBLE);
				EnableBattletleItemList(mLayoutBattleItemList, false);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				YoYo.with(Techniques.Pulse)
				.duration(500)
				.repeat(17)
				.withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						StartAnimationFadeOut(mIvBattleItemLockChainUsed);
						mLayoutBattleLockChainUsed.setVisibility(View.INVISIBLE);
						EnableBattletleItemList(mLayoutBattleItemList, true);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				})
				.playOn(mIvBattleItemLockChainUsed);
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleItemLockChainUsed);
	}

	
	private void EnableBattletleItemList(GridLayout v, boolean isEnable)
	{
		// Works on clickability only: an unclickable button ignores taps without turning grey, and
		// its enabled state, used to mark spent items, is not touched.
		int size = v.getChildCount();
		GridLayout mGridLayout = (GridLayout)v;
		for (int i=0; i<size; i++)
		{
			mGridLayout.getChildAt(i).setClickable(isEnable);
		}
	}

	
	public void StartAnimationActivateHammer()
	{
		// Hammer rotates in for 1000 ms with an anticipate curve, then fades out and starts the
		// impact effect.
		YoYo.with(Techniques.RotateInDownRight)
		.duration(1000)
		.interpolate(new AnticipateInterpolator())
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				 mIvBattleItemHammerActivate.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animator) {
				StartAnimationFadeOut(mIvBattleItemHammerActivate);
				StartHammerEffect();
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemHammerActivate);
	}

	
	public void StartHammerEffect()
	{
		// Impact plays RubberBand for 500 ms with repeat(1); when it ends, the effects currently
		// applied are removed.
		YoYo.with(Techniques.RubberBand)
		.duration(500)
		.repeat(1)
		.interpolate(new AnticipateInterpolator())
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mIvBattleItemHammerEffect.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animator) {
				StartAnimationFadeOut(mIvBattleItemHammerEffect);
				RemoveBattleItemByHammer();
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
		})
		.playOn(mIvBattleItemHammerEffect);
	}

	
	private void StartAnimationFadeOut(View view)
	{
		// Shared 600 ms fade-out used to clear every centre and effect image.
		YoYo.with(Techniques.FadeOut)
		.duration(600)
		.playOn(view);
	}

	
	/**
	 * 해머로 적용 중인 아이템 효과를 제거한다.
	 */
	private void RemoveBattleItemByHammer()
	{
		// Drops a queued eraser start, then ends sound off and eraser 100 ms later; the star,
		// shield and double flags are not touched.
		if(mHandler.hasMessages(MSG_START_BATTLE_ITEM_ERASER)){
			mHandler.removeMessages(MSG_START_BATTLE_ITEM_ERASER);
		}
		if(mHandler.hasMessages(MSG_START_BATTLE_ITEM_ERASER)){
			mHandler.removeMessages(MSG_START_BATTLE_ITEM_ERASER);
		}

		mHandler.sendEmptyMessageDelayed(MSG_END_BATTLE_ITEM_SOUND_OFF, 100);
		mHandler.sendEmptyMessageDelayed(MSG_END_BATTLE_ITEM_ERASER, 100);

		// The blink is cancelled and cleared from the backdrop whichever item started it.
		if(mAnimationBattleItemBg!=null){
			mAnimationBattleItemBg.cancel();
		}
		
		mLayoutBattleBackgroundUsed.clearAnimation();
		
		// Every attack icon aimed at this player is queued for removal with who 1, which also
		// tells a socket opponent; the loop only queues, so indexes stay valid.
		for (int i=0; i<mLayoutAttackItem.getChildCount(); i++)
		{
			Message msg = new Message();
			msg.what = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;
			msg.arg1 = (int) mLayoutAttackItem.getChildAt(i).getTag();
			msg.arg2 = 1;
			mHandler.sendMessageDelayed(msg, 100);
		}
		
		// Removes the hammer's own icon (code 1, who 0) from this player's used row right away.
		Message msg = new Message();
		msg.what = MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE;
		msg.arg1 = 1;
		msg.arg2 = 0;
		mHandler.sendMessage(msg);
	}

	
	private void SetHammerActivateLocation()
	{	
		// leftMargin = start + icons * offset; the hammer icon is already counted, so with only
		// the hammer the image sits at start + offset.
		float offset = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_offset);
		float start = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_start);
		float topMargin = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_topmargin);
		float width = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_width);
		float height = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_activate_height);
		
		int count_item = mLayoutUsedItem.getChildCount();	
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width, (int)height);
		param.topMargin = (int) topMargin;
		param.leftMargin = (int) (start + (count_item*offset));
		mIvBattleItemHammerActivate.setLayoutParams(param);
	}

	
	private void SetHammerEffectLocation()
	{
		// Same slot formula as SetHammerActivateLocation with the effect dimensions, so the effect
		// lands where the hammer struck.
		float offset = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_offset);
		float start = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_start);
		float topMargin = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_topmargin);
		float width = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_width);
		float height = getResources().getDimension(R.dimen.activity_battle_song_battle_item_hammer_effect_height);
		
		int count_item = mLayoutUsedItem.getChildCount();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width, (int)height);
		param.topMargin = (int) topMargin;
		param.leftMargin = (int) (start + (count_item*offset));
		mIvBattleItemHammerEffect.setLayoutParams(param);
	}

	private void StartAnimationBackground(final View view, int i) {
		// The shared animation is reset before each start so a second item restarts the blink
		// instead of continuing it.
		mAnimationBattleItemBg.reset();
		view.startAnimation(mAnimationBattleItemBg);
		
		// The backdrop shows when the blink starts and hides when it ends, so it only appears
		// during an effect.
		view.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
	}

	
	private void StartAnimationEraser()
	{
		// Eraser image shakes for 1000 ms with repeat(1); afterwards the lyrics hide at once and
		// come back 9500 ms later.
		YoYo.with(Techniques.Shake)
		.duration(1000)
		.repeat(1)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleEraserUsed.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				StartAnimationFadeOut(mIvBattleEraserUsed);
				mHandler.sendEmptyMessageDelayed(MSG_START_BATTLE_ITEM_ERASER, 0);
				mHandler.sendEmptyMessageDelayed(MSG_END_BATTLE_ITEM_ERASER, 9500);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleEraserUsed);
	}

	
	private void StartAnimationDouble()
	{
		// Double badge drops 500 ms at a time with repeat(18) and hides at the end; the score
		// bonus is governed by the flag messages instead.
		YoYo.with(Techniques.DropOut)
		.duration(500)
		.repeat(18)
		.withListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleDoubleUsed.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				mIvBattleDoubleUsed.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleDoubleUsed);

	}

	
	private void StartAnimationStar()
	{
		// Star glow pulses with repeat(18); ending also clears the star flag, which may happen
		// before the 10500 ms disable message.
		YoYo.with(Techniques.Pulse)
		.duration(500)
		.repeat(18)
		.withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIvBattleStarUsed.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				mIvBattleStarUsed.setVisibility(View.GONE);
				mIsDuringBattleItemStar = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		})
		.playOn(mIvBattleStarUsed);
	}

		
	/*
	 * 배틀모드 아이템 제거 메세지 등록
	 */
	private void SendMsgRemoveBattleItem(int what, int item_code, int who, long delay) {
		// arg1 carries the item code and arg2 who used it, in the form the handler's removal cases
		// read.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = item_code;
		msg.arg2 = who;
		mHandler.sendMessageDelayed(msg, delay);
	}

	

	/*
	 * 배틀 메세지를 제거하고 에코 오디오 엔진을 해제한다.
	 */
	private void DestroyEchoAudioEngine(){
		//핸들러 메세지 제거
		ClearBattleMessage();

		//에코 오디오 엔진 해제
		if(EchoAudio.getInstance() != null) {
			// Destroys the shared echo engine with argument true after the icon removal messages
			// are cleared.
			EchoAudio.getInstance().DestroyEchoAudio(true);
		}		
	}

	
	/**
	 * Interlude skipping is left empty here.
	 */
	private void CheckSkipInterlude() {}

	/**
	 * Nothing needs to happen when voice input finishes.
	 */
	@Override
	public void OnVoiceFinish() {}
}
