package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoteScoreData;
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
 * Full-screen song playback screen. It is the listener for downloads, lyrics, play list, score,
 * song info, player, voice recording, headset, click, touch and echo note events.
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener
        , LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener
        , BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener
        , SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener
        , HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {
    private final String TAG = "SongPlayActivity";

    private SongPlayer mSongPlayer;
    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    /**
     * Message codes for mHandler. They must stay distinct from each other, because each value
     * selects one case in handleMessage.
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

    private final int MSG_TOAST_MESSAGE = 1000;

    private final int MSG_SHOW_NOTE_LAYOUT = 700;
    private final int MSG_DISMISS_NOTE_LAYOUT = 800;
    private final int MSG_SHOW_MY_COMBO_LAYOUT = 1100;
    private final int MSG_DISMISS_MY_COMBO_LAYOUT = 1200;
    /**
     * Durations and delays below are in milliseconds.
     */
    private final int FADE_IN_ANIMATION_DURATION = 300;
    private final int FADE_OUT_ANIMATION_DURATION = 300;
    private final int DELAY_TIME_FOR_DISMISS_KEY_CONTROL = 2000;
    private final int DELAY_TIME_FOR_DISMISS_MIDI_CONTROL = 2000;
    private final int DELAY_TIME_DISMISS_CONTROL_LAYOUT = 3000;
    private final int DELAY_TIME_VOICE_VOLUME_SET = 2000;
    private final int DELAY_TIME_INIT_VOICE = 2700;
    private final int DELAY_TIME_FAIL_TO_RECORD = 3000;

    private final int HAPTIC_TIME = 50;

    private int mVideoFileIndex = 0;
    private int mComboMy = 0;
    private boolean onPaused = false;

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity. Every case here touches views, so messages have to be handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_SONG_INFO:
                    mSongInfoLayout.setVisibility(View.GONE);
                    break;

                case MSG_DISMISS_CONTROL_LAYOUT:
                    // Drops any other queued dismiss message, so the fade below is not started
                    // twice.
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                    if (mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE) {
                        // Resets to full opacity first, so the fade always runs from 1 to 0, even
                        // if an earlier fade was cut off part way.
                        mControlMainLayout.setAlpha(1f);
                        mControlMainLayout.animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The end action runs FADE_OUT_ANIMATION_DURATION (300 ms) later,
                                // so the field is checked again at that point.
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
                    mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
                    mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    break;

                case MSG_DISMISS_KEY_CONTROL:
                    mCurrentKeyValueLayout.setVisibility(View.GONE);
                    mKeyControlTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));
                    break;

                case MSG_SHOW_PREVIOUS_LYRICS:
                    mLyricsSurfaceView.DrawPreviousLyrics();
                    break;

                case MSG_ECHO_VOICE_INIT:
                    // Echo is only set up if a song is still playing when this delayed message
                    // arrives. Otherwise the message is ignored.
                    if (mSongPlayer != null && mSongPlayer.IsPlayingSong()) {
                        boolean isHeadSetOn = false;
                        if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
                            isHeadSetOn = true;
                        }
                        EchoAudio.InitEchoAudio(getApplicationContext(), HAPTIC_TIME, 0.3f, isHeadSetOn);
                        // Pending echo messages are cleared before the new ON is queued, so an
                        // older OFF cannot follow it.
                        ClearEchoMessage();

                        // Voice playback is switched on 500 ms after init, and only with a headset
                        // connected. Without one, the echo stays initialised but silent.
                        if (isHeadSetOn) {
                            mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500);
                        }
                    }
                    break;

                case MSG_ECHO_VOICE_ON:
                    if (EchoAudio.getInstance() != null) {
                        EchoAudio.getInstance().setPlayVoice(true);
                        if (mSongPlayer != null) {
                            int playType = mSongPlayer.GetPlayType();
                            // Only play types 1 and 2 create the recording directory before voice
                            // playback starts. The result of mkdirs is not checked.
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
                    // A late message does not restart playback over a song that started in the
                    // meantime.
                    if (!IsPlayingSong()) {
                        CheckSongStartOptions(0);
                    }
                    break;

                case MSG_TOAST_MESSAGE:
                    // The sender must put a String in msg.obj. Any other type throws a
                    // ClassCastException here.
                    ShowCommonToastMessage((String)msg.obj);
                    break;

                case MSG_SHOW_NOTE_LAYOUT:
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
                    // Collapses repeated show requests that are already queued into this one.
                    mHandler.removeMessages(MSG_SHOW_MY_COMBO_LAYOUT);
                    if (mNoteLayoutCombo != null) {
                        mNoteLayoutCombo.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_MY_COMBO_LAYOUT:
                    // Collapses repeated dismiss requests that are already queued into this one.
                    mHandler.removeMessages(MSG_DISMISS_MY_COMBO_LAYOUT);
                    if (mNoteLayoutCombo != null) {
                        mNoteLayoutCombo.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnectionAdd;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitStatisticsPlay;
    private Call<JsonObject> mRetrofitLimitAppUse;
    private ArrayList<String> mBackgroundFileList;
    private String[] mMidiControlTextList;

    private RelativeLayout mProgressLayout;
    private SongInfoLayout mSongInfoLayout;
    private RelativeLayout mControlMainLayout;
    private RelativeLayout mPlayListLayout;
    private LyricsSurfaceView mLyricsSurfaceView;
    private VideoSurfaceView mVideoSurfaceView;
    private ScoreLayout mScoreLayout;
    private BattleScoreLayout mBattleScoreLayout;
    private ProgressCircleView mProgressCircleView;
    private SeekBar mSbSongduration;
    private NoteTextureView mNoteTextureView;
    private Toast mCommonToast;

    private Button mControlPlayPauseButton;
    private Button mControlSkipInterludeButton;
    private Button mControlNextSongButton;
    private Button mControlPlayListButton;
    private Button mPlayListBackButton;
    private Button mControlBackButton;
    private Button mControlSwitchVocalButton;
    private Button mControlRecordButton;
    private Button mControlFavoriteButton;
    private TextView mControlTitleTextView;
    private TextView mControlSingerTextView;
    private ListView mPlayListView;

    private RelativeLayout mMelodyLayout;
    private RelativeLayout mKeyControlLayout;
    private TextView mMelodyTitleTextView;
    private RelativeLayout mMelodyDecreaseLayout;
    private RelativeLayout mMelodyIncreaseLayout;
    private TextView mKeyControlTitleTextView;
    private RelativeLayout mKeyControlDecreaseLayout;
    private RelativeLayout mKeyControlIncreaseLayout;

    private CustomDialogLayout mCustomDialogLayout;
    private CustomDialogLayout mCustomDialogLayoutBattle;

    private PlayListAdapter mPlayListAdapter;
    private boolean mLimitAppUse;
    private boolean mIsConnectedHeadSetToPlaySong;
    private Vibrator mVibrator;

    private int mSongDownloaderPreviousSongNumber;
    private String mCurrentPlayMusicVideoPath;
    private long mSavedDuration;

    private File mMidiPCMFile;
    private FileOutputStream mMidiPCMFileOutputStream;
    private File mMp3PCMFile;
    private FileOutputStream mMp3PCMFileOutputStream;

    private DownloadSongManager mDownloadSongManager;
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

    private RelativeLayout mNoteLayoutCombo;
    private TextView mNoteComboText;
    private RelativeLayout mCurrentKeyValueLayout;
    private TextView mCurrentKeyPlusTextView;
    private TextView mCurrentKeyMinusTextView;
    private ImageView[] mCurrentKeyCircleImageViewList;
    private ImageView mNoteUserThumbnailImgTexture, mIvCombo1My, mIvCombo10My, mIvCombo100My, mIvComboMyText, mIvComboBackgroundMy;

    private TextView mNoteScoreMyTexture;
    private TextView mNoteUserIdTextTexture;

    private FrameLayout mNoteLayoutTexture;

    private ImageView mNoteScoreNotify;

    private NoteScoreData noteScoreData;
    private int mScoreResultMy;
    private float accMyScore;

    private RewardedAd mRewardedAd;
    int count = 0;
    int bound = 0;
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Once the rewarded ad is loaded, the loading indicator in the dialog is hidden.
            if (mCustomDialogLayout != null) {
                mCustomDialogLayout.SetInvisibleLoading();
            }
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {

        }
    };
    private RewardedAdCallback adCallback = new RewardedAdCallback() {

        @Override
        public void onRewardedAdOpened() {

        }

        @Override
        public void onRewardedAdClosed() {
            // Closing the ad starts playback only when GlobalDefine reports that ad-based plays
            // are available.
            if (GlobalDefine.isAvailableAdsPlay()) {
                StartTheFirstSongInPlayList();
            }

        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            if (rewardItem != null) {
                // The reward amount becomes the stored ads play count. A null item leaves the
                // count unchanged.
                GlobalDefine.SetAdsPlayCount(rewardItem.getAmount());
            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The language is applied before setContentView, so the layout is inflated after the
        // change. Any value other than "default" is passed on. GetUseLanguage must not return
        // null.
        String language = GlobalDefine.GetUseLanguage(this);
        if (!language.equals("default")) {
            Utils.ChangeLanguage(this, language);
        }

        setContentView(R.layout.activity_song_play);

        mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

        Utils.HideSoftKey(this);

        // This must run before the view fields below are used, including mNoteUserIdTextTexture in
        // battle mode.
        InitializeLayout();

        mSongPlayer = new SongPlayer(this, getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size)
                                                , getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size));
        mSongPlayer.SetMaxPitchValue(5);
        // -1 is PackageManager.PERMISSION_DENIED, so the vocal speaker is enabled only once
        // RECORD_AUDIO is granted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != -1) {
            mSongPlayer.IsUseVocalSpeaker(true);
        }
        mSongPlayer.SetOnSongPlayListener(this);
        mSongPlayer.SetOnVoiceRecordListener(this);
        // 60 * 1000 = 60000 ms.
        mSongPlayer.SetPlayLimitTime(60 * 1000);    // 1 minute

        // The list is loaded only when it is null or empty. A list that is already filled keeps
        // its order.
        if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
            mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(this, Environment.DIRECTORY_MOVIES, null);
        }
        mMidiControlTextList = getResources().getStringArray(R.array.activity_song_play_midi_control);
        PlayBackgroundResource();

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Playback and download state are reset before the headset check and the limit request
        // below.
        mCurrentPlayMusicVideoPath = null;
        mSongDownloaderPreviousSongNumber = 0;

        // The task is kept so the echo init can later ask whether a headset is connected.
        mHeadSetConnectReceiverTask = HeadSetConnectReceiver.CheckHeadSetConnect(this, this);
        mLimitAppUse = false;
        mIsConnectedHeadSetToPlaySong = false;

        // The progress layout is shown before the app-use limit is requested.
        ShowProgressLayout();
        RequestLimitAppUse();
        PlayEchoVoice();

        mScoreResultMy = 0;
        if (GlobalDefine.GetBattleMode()) {

            // An empty login ID shows the fixed placeholder name.
            if ("".equals(GlobalDefine.GetLoginID())) {
                mNoteUserIdTextTexture.setText("KaraokeKing"); // dummy
            } else {
                // For account type "ezok" the login ID is shown, and for every other type the
                // nickname. GetLoginAccountType must not return null.
                if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginNickName());
                } else {
                    mNoteUserIdTextTexture.setText(GlobalDefine.GetLoginID());
                }
            }

        }

        onPaused = false;
    }

}
