package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.data.NoteScoreData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

import retrofit2.Call;

/**
 * The activity registers itself as the listener for downloads, lyrics, scoring, song info,
 * playback, voice recording, headset events, clicks, touches and note info. Any component still
 * holding one of these listener references keeps the whole activity reachable for as long as that
 * component lives.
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
    /**
     * As a blank final, TAG must be assigned in every constructor before it can be read.
     */
    private final String TAG;
    
    //-----------------------------------------------------------------------------------------------------------
    //
    // Ïù∏ÌÑ∞ÌéòÏù¥Ïä§
    //
    //-----------------------------------------------------------------------------------------------------------
    private final int MSG_DISMISS_SONG_INFO;
    /**
     * These message codes, like MSG_DISMISS_SONG_INFO above, are blank finals, so Java requires
     * every constructor to assign each one exactly once. Any two that share a value can't be told
     * apart by code that dispatches on a message's what field.
     */
    private final int MSG_SHOW_PREVIOUS_LYRICS;
    private final int MSG_ECHO_VOICE_INIT;
    private final int MSG_ECHO_VOICE_ON;
    private final int MSG_ECHO_VOICE_OFF;
    private final int MSG_START_NEXT_SONG;
    private final int MSG_TOAST_MESSAGE;
    private final int MSG_SHOW_NOTE_LAYOUT;
    private final int MSG_DISMISS_NOTE_LAYOUT;
    private final int MSG_SHOW_MY_COMBO_LAYOUT;
    private final int MSG_DISMISS_MY_COMBO_LAYOUT;
    private final int MSG_SHOW_ENEMY_COMBO_LAYOUT;
    private final int MSG_DISMISS_ENEMY_COMBO_LAYOUT;
    private final int MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;
    private final int MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE;
    private final int MSG_SHOW_BATTLE_ITEM_UFO_LAYOUT;
    private final int MSG_DISMISS_BATTLE_ITEM_UFO_LAYOUT;
    private final int MSG_ANIMATION_START_BATTLE_ITEM_UFO_LAYOUT;
    private final int MSG_START_BATTLE_ITEM_SOUND_OFF;
    private final int MSG_END_BATTLE_ITEM_SOUND_OFF;
    private final int MSG_START_BATTLE_ITEM_ERASER;
    private final int MSG_END_BATTLE_ITEM_ERASER;
    private final int MSG_ACTIVATE_BATTLE_ITEM_STAR;
    private final int MSG_DISABLE_BATTLE_ITEM_STAR;
    private final int MSG_ACTIVATE_BATTLE_ITEM_SHIELD;
    private final int MSG_DISABLE_BATTLE_ITEM_SHIELD;
    private final int MSG_ACTIVATE_BATTLE_ITEM_DOUBLE;
    private final int MSG_DISABLE_BATTLE_ITEM_DOUBLE;
    private final int DELAY_TIME_VOICE_VOLUME_SET;
    private final int DURATION_TIME_BATTLE_ITEM;
    private final int DURATION_TIME_BATTLE_ITEM_EARLY_1000;
    private final int HAPTIC_TIME;
    //
    private long mSavedDuration;                            // ÏùºÏãúÏ†ïÏßÄ Ïãú ÌòÑÏû¨Ïû¨ÏÉù ÏãúÍ∞Ñ
    private String[] mMidiControlTextList;
    /**
     * On Android, calling vibrate() on a Vibrator requires the VIBRATE permission in the manifest.
     */
    private Vibrator mVibrator;                             // ÏßÑÎèô

    /**
     * Field initializers run before the constructor body, so this flag starts as false for every
     * instance.
     */
    private boolean onPaused=false;
    /**
     * Messages queued on this Handler keep it, and through it the activity, reachable until they
     * run. Delayed messages still fire after the activity finishes unless they are removed, for
     * example with removeCallbacksAndMessages(null).
     */
    private Handler mHandler;
    
    //-----------------------------------------------------------------------------------------------------------
    //
    // ÎÖ∏Îûò Ïû¨ÏÉù Í¥ÄÎ†®
    //
    //-----------------------------------------------------------------------------------------------------------
    private boolean mIsConnectedHeadSetToPlaySong;
    private KaraokeSongDBHelper mKaraokeSongDBHelper;       // DBÏÑ§Ï†ïÌÅ¥ÎûòÏä§
    private SongPlayer mSongPlayer;                         // ÎÖ∏Îûò Ïû¨ÏÉùÌÅ¥ÎûòÏä§
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;          // HeadSet Ïª§ÎÑ•ÌÑ∞
    private PlaySongData mPlaySongData;                     // PlaySongData
    private DownloadSongManager mDownloadSongManager;       // DownloadSongManager
    /**
     * Casting a float score into these int fields truncates toward zero, so 87.9f becomes 87 and
     * -0.5f becomes 0.
     */
    private int mScoreResultMy;
    private int mScoreResultEnemy;
    private int mComboMy;                                   // My Combo
    private int mComboEnemy;                                // Enemy Combo
    private ArrayList<String> mBackgroundFileList;

    //-----------------------------------------------------------------------------------------------------------
    //
    // ÍµêÏ†ï Í¥ÄÎ†®
    //
    //-----------------------------------------------------------------------------------------------------------
    private File mMp3PCMFile;
    private File mMidiPCMFile;
    /**
     * An open FileOutputStream holds an operating-system file handle until close() is called. A
     * write after close() throws an IOException. The same applies to the MP3 stream below.
     */
    private FileOutputStream mMidiPCMFileOutputStream;
    private FileOutputStream mMp3PCMFileOutputStream;


    //-----------------------------------------------------------------------------------------------------------
    //
    // ÏúÑÏ†Ø
    //
    //-----------------------------------------------------------------------------------------------------------

    // ÎùºÏö¥Îìú ÌîÑÎ†àÏûÑ
    private RelativeLayout mLayoutRoot;

    // ÎπÑÎîîÏò§
    private VideoSurfaceView mVideoSurfaceView;

    // ÏùåÌëú t097 ‚Äì
    private FrameLayout mLayoutNoteRoot;

    // ÏßÑÌñâÎ∞î
    private SeekBar mSbSongduration;

    // Í∞ÄÏÇ¨
    private LyricsSurfaceView mLyricsSurfaceView;

    // ÎÖ∏ÎûòÏ†ïÎ≥¥
    private SongInfoLayout mSongInfoLayout;

    // Progress
    private RelativeLayout mProgressLayout;
    private ProgressCircleView mProgressCircleView;

    // Dialog Ïª§Ïä§ÌÖÄÎ†àÏù¥ÏïÑÏõÉ
    private CustomDialogLayout mCustomDialogLayout;
    private CustomDialogLayout mCustomDialogLayoutBattle;

    // ÎÖ∏Îûò Îã§Ïö¥Î°úÎìú ÌÉúÏä§ÌÅ¨
    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask; // ÎÖ∏ÎûòÎã§Ïö¥Î°úÎìúÌÉúÏä§ÌÅ¨
    private int mSongDownloaderPreviousSongNumber;    // ÏµúÍ∑º ÎÖ∏ÎûòÎ≤àÌò∏
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;  // Ï¶êÍ≤®Ï∞æÍ∏∞Ï∂îÍ∞ÄÌÉúÏä§ÌÅ¨

    // ÎÖ∏Ìä∏Î©îÎâ¥
    private NoteTextureView mNoteTextureView;

    private TextView mNoteScoreMyTexture;

    private ImageButton mIvBattleNoteItemStar;
    private ImageButton mIvBattleNoteItemSoundoff;
    private ImageButton mIvBattleNoteItemEraser;
    private ImageButton mIvBattleNoteItemUfo;
    private ImageButton mIvBattleNoteItemDouble;
    private ImageButton mIvBattleNoteItemShield;
    private ImageButton mIvBattleNoteItemHammer;
    private ImageButton mIvBattleNoteItemLock;

    private LinearLayout mLayoutAttackItem;
    private LinearLayout mLayoutAttackItemEnemy;

    private int mVideoFileIndex;

    // Î∞∞ÌãÄ Í¥ÄÎ†®
    private NoteTextureView mNoteTextureViewEnemy;          // Î∞∞ÌãÄ ÏÉÅÎåÄÎ∞© ÎÖ∏Ìä∏Î∑∞
    private ImageView mNoteUserThumbnailImgTexture;         // ÏÇ¨Ïö©Ïûê ÏÇ¨ÏßÑ
    private ImageView mNoteUserThumbnailImgTextureEnemy;    // Î∞∞ÌãÄÏƒ±ÎåÄÎ∞© ÏÇ¨Ïö©Ïûê ÏÇ¨ÏßÑ
    private TextView mNoteScoreMyTextureEnemy;              // Î∞∞ÌãÄÏÉÅÎåÄÎ∞© Ï†êÏàò
    private TextView mNoteUserIdTextTexture;                // ÎÇ¥Ïù¥Î¶ÑÌÖçÏä§Ìä∏
    private TextView mNoteUserIdTextTextureEnemy;           // ÏÉÅÎåÄÎ∞©Ïù¥Î¶ÑÌÖçÏä§Ìä∏
    private FrameLayout mNoteLayoutTextureEnemy;
    private String mAIId;                                   // DB AI
    private BattleScoreLayout mBattleScoreLayout;
    private NoteScoreData noteScoreData;

    // ÏΩ§Î≥¥
    private RelativeLayout mNoteLayoutCombo;                // ÏΩ§Î≥¥ Î†àÏù¥ÏïÑÏõÉ
    private TextView mNoteComboText;                        // ÏΩ§Î≥¥ ÌÖçÏä§Ìä∏
    private ImageView mNoteScoreNotify;                     // Ï†êÏàò ÏãúÍ∞ÅÎ≥ÄÌôî Ìö®Í≥º

    // Î∞∞ÌãÄ ÏΩ§Î≥¥
    private RelativeLayout mNoteLayoutComboEnemy;           // ÏÉÅÎåÄ ÏΩ§Î≥¥ Î†àÏù¥ÏïÑÏõÉ
    private TextView mNoteComboTextEnemy;                   // ÏÉÅÎåÄÏΩ§Î≥¥ ÌÖçÏä§Ìä∏
    private ImageView mNoteScoreNotifyEnemy;                // ÏÉÅÎåÄÏ†êÏàò ÏãúÍ∞ÅÎ≥ÄÌôî Ìö®Í≥º
    private GameSocketManager.GameDataListener gameDataListener;

    // ÏÇ¨Ïö©ÏïÑÏù¥ÌÖú
    private LinearLayout mLayoutUsedItem;                   // ÎÇ¥ ÏÇ¨Ïö©ÏïÑÏù¥ÌÖú Î†àÏù¥ÏïÑÏõÉ
    private ImageView mIvBattleItemUsed;
    private ImageView mIvBattleStarUsed;                    // Ïä§ÌÉÄ
    private ImageView mIvBattleDoubleUsed;                  // ÎçîÎ∏î
    private ImageView mIvBattleEraserUsed;                  // Ïù¥Î†àÏùº
    private ImageView mIvBattleItemHammerActivate;          // Î∞©Ïñ¥ÌôúÏÑ±Ìôî
    private RelativeLayout mLayoutBattleBackgroundUsed;
    private RelativeLayout mLayoutBattleSoundoffUsed;       // ÏÇ¨Ïö¥ÎìúÏò§ÌîÑÏÇ¨Ïö© Î†àÏù¥ÏïÑÏõÉ
    private RelativeLayout mLayoutBattleLockChainUsed;
    private RelativeLayout mLayoutBattleItemUfoUsed;
    private ImageView mIvBattleItemHammerEffect;            // ÎßùÏπò Effect
    private ImageView mIvBattleItemUfoUsed;                 // ÏÇ¨Ïö©Ìïú UFOÏïÑÏù¥ÌÖú
    private ImageView mIvBattleItemLockChainUsed;

    // ÏÇ¨Ïö©ÏôÑÎ£åÏïÑÏù¥ÌÖú
    private LinearLayout mLayoutUsedItemEnemy;              // Î∞∞ÌãÄÏÉÅÎåÄÎ∞© ÏÇ¨Ïö©ÏôÑÎ£å ÏïÑÏù¥ÌÖú Î†àÏù¥ÏïÑÏõÉ

    // ÏÇ¨Ïö©ÏïÑÏù¥ÌÖú Î≤ÑÌäº
    private GridLayout mLayoutBattleItemList;               // ÏïÑÏù¥ÌÖúÎ¶¨Ïä§Ìä∏
    private View.OnClickListener mBattleItemClickListener;

    /**
     * A single Toast field lets a later message cancel or replace the one already showing instead
     * of stacking another toast behind it.
     */
    private Toast mCommonToast;

    // Ïï†ÎãàÎ©îÏù¥ÏÖò
    private Animation mAnimationBattleItemBg;

    // ÏÇ¨Ïö¥ÎìúÏ≤¥ÌÅ¨
    private boolean mIsDuringBattleItemDouble;
    /**
     * Each of these flags records only whether its item is active. Two overlapping uses of the
     * same item share one flag, so the first one to end clears it for both.
     */
    private boolean mIsDuringBattleItemShield;
    private boolean mIsDuringBattleItemStar;

    // DRM
    private boolean mLimitAppUse;
    /**
     * A Retrofit Call can be executed or enqueued only once. A repeated request needs clone() or a
     * new Call, and cancel() stops one that is still in flight. The same applies to the other Call
     * fields below.
     */
    private Call<JsonObject> mRetrofitLimitAppUse;

    private Call<JsonObject> mRetrofitStatisticsPlay;

    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;
    private Call<JsonObject> mRetrofitChangeConnectionAdd;

    private float dpToPixel;

    // Battle result and ready state of both players
    private boolean isBattleResult;
    /**
     * Each side's readiness is tracked separately, and isReadyEnenmy keeps its spelling as
     * declared.
     */
    private boolean isReadyOwn;
    private boolean isReadyEnenmy;

    //-----------------------------------------------------------------------------------------------------------
    //
    // ÎÇ¥ Ï†êÏàò
    //
    //-----------------------------------------------------------------------------------------------------------
    int count;
    int bound;
    /**
     * Running float sums lose precision as they grow. A float holds every integer exactly only up
     * to 16,777,216, and past that adding 1 can leave the sum unchanged. The same applies to
     * accEnemyScore.
     */
    private float accMyScore;
    private float accEnemyScore;


}
