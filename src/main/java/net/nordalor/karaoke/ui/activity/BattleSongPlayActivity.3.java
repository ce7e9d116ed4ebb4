package net.nordalor.karaoke.ui.activity;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.gson.JsonObject;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;

/**
 * Battle-mode play screen. It drives one SongPlayer for a round, shows my score and the
 * opponent's, and shows the battle items each side has used. In AI mode the opponent comes from
 * the "battle_ai_id" extra; otherwise opponent data arrives through GameSocketManager.
 */
public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener,
                                                                LyricsSurfaceView.OnLyricsSurfaceViewListener,
                                                                BattleScoreLayout.OnBattleScoreLayoutListener,
                                                                SongInfoLayout.OnSongInfoListener,
                                                                SongPlayer.OnSongPlayerListener,
                                                                SongPlayer.OnVoiceRecordListener,
                                                                HeadSetConnectReceiver.OnHeadSetConnectListener,
                                                                View.OnClickListener,
                                                                View.OnTouchListener,
                                                                EchoAudio.OnCurrentNoteInfoListener
{
    /**
     * The device UUID is generated again every time state is restored through this
     * persistable-bundle overload.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    /**
     * The onPaused flag and the SwitchBattlePauseEngineState call pair up with onResume. The
     * engine is switched back only after a real pause, so the two calls stay balanced.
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

    /**
     * Releases everything this screen owns. The player's listener is cleared before CloseMedia so
     * this activity stops receiving player callbacks while the media closes.
     */
    @Override
    protected void onDestroy()
    {
        Log.i("BattleSongPlayActivity", "onDestroy()");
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

        if(mDownloadSongFileTask != null)
        {
            // A nonzero previous song number means a download was still tracked. It is passed to
            // mDownloadSongManager with that number before the task is stopped, and the counter
            // goes back to 0 so it is queued only once.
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

        DestoryEchoVoice();
        DestroyEchoAudioEngine();

        if(mNoteTextureView.getVisibility() == View.VISIBLE){
            mHandler.sendEmptyMessageDelayed(800, 100);
        }

        if( gameDataListener != null) {

            gameDataListener = null;

        }

        // Drops every message and runnable still queued on mHandler, so none of them run against
        // the released fields above.
        if( mHandler != null) {

            mHandler.removeCallbacksAndMessages(null);

        }
    }

    /**
     * Applies the chosen app language again after a configuration change. "default" keeps the
     * system language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("BattleSongPlayActivity", "onConfigurationChanged(), " + newConfig.orientation);

        super.onConfigurationChanged(newConfig);
        String useLanguage = GlobalDefine.GetUseLanguage(this);
        if(!useLanguage.equals("default"))
        {
            Utils.ChangeLanguage(this, useLanguage);
        }
    }

    private float dpToPixel;

    /**
     * isMyItem and whoUsedItem choose one of four layouts. Mine with 0 uses mLayoutUsedItem,
     * otherwise mLayoutUsedItemEnemy. Not mine with 0 uses mLayoutAttackItemEnemy, otherwise
     * mLayoutAttackItem. Only the first child whose tag equals itemCode is removed, and a layout
     * left empty is hidden.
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
                    for(int i = 0; i < childCount; i++){
                        View child = layout.getChildAt(i);
                        // Every child in these layouts must carry an Integer tag; a null or
                        // non-Integer tag throws here.
                        int tag = (int)child.getTag();
                        if( tag == itemCode){
                            layout.removeViewAt(i);
                            // Removing a child shifts the later indices, so the loop stops after
                            // the first match. Two identical items need two calls.
                            break;
                        }
                    }

                    // The layout is hidden only once its last item view is gone, so a partly used
                    // list stays visible.
                    if( layout.getChildCount() == 0){
                        layout.setVisibility(View.GONE);
                    }
                }
            }

        }else{
            // 상대가 사용한 경우
            LinearLayout layout;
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
    private boolean mIsDuringBattleItemShield;
    private boolean mIsDuringBattleItemStar;
    private boolean mIsDuringBattleItemDouble;
    private Animation mAnimationBattleItemBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BattleSongPlayActivity", "onCreate()");

        // The language is applied before setContentView so the inflated layout picks up the chosen
        // locale.
        String useLanguage = GlobalDefine.GetUseLanguage(this);
        if(!useLanguage.equals("default")){
            Utils.ChangeLanguage(this, useLanguage);
        }

        setContentView(R.layout.activity_battle_song_play);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

        Utils.HideSoftKey(this);

        InitializeLayout();

        // Opponent data is set from here only for a human opponent; AI mode sets it later from the
        // intent extra.
        if(!GlobalDefine.sIsBattleAIMode){
            setEnemyData();
        }
        mSongPlayer = new SongPlayer(this, getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size), getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));
        mSongPlayer.SetMaxPitchValue(5);

        // A result other than PERMISSION_DENIED means RECORD_AUDIO was granted, and only then is
        // the vocal speaker enabled.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED)
        {
            mSongPlayer.IsUseVocalSpeaker(true);
        }

        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);

        // Each battle play is capped at 60000 ms, that is 60 seconds.
        mSongPlayer.SetPlayLimitTime(60000L);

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

        ShowProgressLayout();
        RequestLimitAppUse();
        PlayEchoVoice();

        // Both extras are optional. A missing note-list path or AI id simply skips that step.
        if(GlobalDefine.GetBattleMode() == true) {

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

            // Accounts of type "ezok" show the login ID on the note view; all other accounts show
            // the nickname.
            if (GlobalDefine.GetLoginAccountType().equals("ezok") == false) {
                mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginNickName());
            } else {
                mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginID());
            }
        }

        dpToPixel = Utils.GetdpToPixel(this, 1.0F);


        initBattleItemList();


        // AI 모드에서는 소켓 안함
        if(GlobalDefine.sIsBattleAIMode == false){
            if( GameSocketManager.getInstance() != null){
                GameSocketManager.getInstance().setGameDataListener(gameDataListener);
            }
        }

        mAnimationBattleItemBg = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_blink);

        // No battle item effect is active at the start of a round.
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

        // The screen stays on while this screen is in the foreground; onPause clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.HideSoftKey(this);

        if(onPaused){
            onPaused =false;
            if(EchoAudio.getInstance() != null) {
                EchoAudio.getInstance().SwitchBattlePauseEngineState();
            }
        }

        // If another app is playing music, it is asked to pause and then stop. Each key is sent as
        // a down and up pair, and the same commands are also broadcast to the music service
        // intent.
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

        // While a song is playing, the background video is reshuffled from the first file and
        // message 500 is queued after 100 ms. If no song is playing, the pending song is
        // cancelled.
        if(IsPlayingSong())
        {
            SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
            if(songInfo != null)
            {
                int song_type = songInfo.GetSongTypeToInt();
                // Types 100-199 and any type outside 200-399 get a freshly shuffled background.
                // Types 200-399 keep the current one.
                if(song_type >= 100 && song_type <= 199)
                {
                    mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                    mVideoFileIndex = 0;
                    // An empty or null background list leaves the video player untouched.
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

            mHandler.sendEmptyMessageDelayed(500, 100);
        }
        else
        {
            CancelSong();
        }
    }
    private boolean mIsConnectedHeadSetToPlaySong;
    /**
     * The echo voice is started in onCreate and again on every restart after the activity was
     * stopped.
     */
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
        // Back first closes a visible dialog. With no dialog open, ShowDialogForFinish is shown
        // instead of finishing directly.
        if(mCustomDialogLayout != null && mCustomDialogLayout.getVisibility() == View.VISIBLE)
        {
            //-- 곡 선택 대화상자(태그 2)가 열려 있고 재생 중이면 곡을 취소한다
            if(mCustomDialogLayout.GetTag() == 2 && IsPlayingSong()) {
                CancelSong();
            }
            mCustomDialogLayout.DismissDialog();
        }
        else {
            ShowDialogForFinish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Soft keys are hidden again whenever the window regains focus, since the system bars can
        // come back while focus is elsewhere.
        if(hasFocus)
        {
            Utils.HideSoftKey(this);
        }
    }

    private int mSongDownloaderPreviousSongNumber;
    /**
     * True from onPause until the next onResume; onCreate resets it.
     */
    private boolean onPaused = false;

    private String mCurrentPlayMusicVideoPath;

    private Toast mCommonToast;
    private Vibrator mVibrator;

    private ProgressCircleView mProgressCircleView;

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

    private CustomDialogLayout mCustomDialogLayout;
    private CustomDialogLayout mCustomDialogLayoutBattle;

    private boolean mLimitAppUse;
    private RelativeLayout mProgressLayout;

    private Handler mHandler;
    private SongPlayer mSongPlayer;
    private VideoSurfaceView mVideoSurfaceView;
    private LyricsSurfaceView mLyricsSurfaceView;
    private SongInfoLayout mSongInfoLayout;
    private BattleScoreLayout mBattleScoreLayout;
    private NoteTextureView mNoteTextureView;

    /**
     * Scores for the current battle only; onCreate resets both to 0.
     */
    private int mScoreResultMy = 0;
    private int mScoreResultEnemy = 0;

    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;

    /**
     * Item views in these four layouts are keyed by an Integer tag holding the item code;
     * removeUsedItem relies on it.
     */
    private LinearLayout mLayoutUsedItem, mLayoutUsedItemEnemy, mLayoutAttackItem, mLayoutAttackItemEnemy;

    private String[] mMidiControlTextList;

    private TextView mNoteUserIdTextTexture;

    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnectionAdd;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;

    private Call<JsonObject> mRetrofitStatisticsPlay;
    private Call<JsonObject> mRetrofitLimitAppUse;

    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;

    private ArrayList<String> mBackgroundFileList;
    private int mVideoFileIndex;
    private DownloadSongManager mDownloadSongManager;
    private KaraokeSongDBHelper mKaraokeSongDBHelper;
    private SeekBar mSbSongduration;
    private GameSocketManager.GameDataListener gameDataListener;
}
