/*
 * Runs the match-up screen shown before a karaoke battle: a spinner while an opponent is sought,
 * both players' details, then a countdown before the game starts. Callers reset it with
 * InitDailog, fill in the player, song and opponent, then drive it either through ReadyBattleGame
 * or directly through StartGame or MatchingSuccess. From there, delayed messages on mHandler step
 * it along: prepare, count down, ready, start. At the end, readyToPlayGame fires on the listener.
 * A background CountDownTimer thread and the handler share mCount. CancelBattle or dismiss stops
 * the countdown and the pending steps.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.GameSocketManager;

public class BattleDialog extends Dialog{

    private final String TAG = "BattleDialog";
    /**
     * Message codes handled by mHandler; PREPARE_GAME leads to StartGame, READY_TO_GAME leads to
     * START_TO_GAME four seconds later, and COUNT_DOWN redraws the countdown text.
     */
    public static final int MSG_BATTLE_READY_TO_GAME = 0;
    public static final int MSG_BATTLE_START_TO_GAME = 1;
    public static final int MSG_BATTLE_COUNT_DOWN = 2;
    public static final int MSG_BATTLE_PREPARE_GAME = 3;

    public static final int LOADING_ENEMY = 3000;
    private Context mContext;
    private SongInfo songInfo;

    private ImageView mIvThumbnailMy, mIvThumbnailEnemy, mIvLoading, mIvVersus;
    private TextView mTvIdMy, mTvLevelMy, mTvWinrateMy, mTvRecordMy, mTvIdEnemy, mTvLevelEnemy, mTvWinrateEnemy, mTvRecordEnemy, mTvCountdown;
    private Button mBtnCancel;
    private LinearLayout mLayoutEnemyInfo;

    private String mLevel;
    private Animation mAnimationLoading;
    private BattleDialogListener battleDialogListener;

    /**
     * Created anew on every StartGame or MatchingSuccess and interrupted by dismiss;
     * countDownTimer itself is created only in InitDailog, so that must run first.
     */
    private Thread countDownTimerThread;
    private CountDownTimer countDownTimer;
    private boolean mIsMatchingSuccess;
    /**
     * Written by the countdown thread and by dismiss and InitDailog, and read on the handler's
     * thread when a tick is drawn.
     */
    private int mCount; //Count down timer


    /**
     * readyToPlayGame fires once the delayed start message arrives; cancelBattle fires from
     * CancelBattle after the dialog is dismissed.
     */
    public interface BattleDialogListener {
        void readyToPlayGame();
        void cancelBattle();
    }

    public BattleDialog(Context context) throws  Exception {
        super(context, R.style.AppTheme_CustomDialog);
        this.mContext = context;

        // The window feature has to be requested before setContentView, or Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_battle);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        //My user info
        mIvThumbnailMy = findViewById(R.id.dialog_battle_thumbnail_my);
        mTvIdMy = findViewById(R.id.dialog_battle_id_my);
        mTvLevelMy = findViewById(R.id.dialog_battle_level_my);
        mTvWinrateMy = findViewById(R.id.dialog_battle_winrate_my);
        mTvRecordMy = findViewById(R.id.dialog_battle_record_my);

        //Enemy user info
        mIvThumbnailEnemy = findViewById(R.id.dialog_battle_thumbnail_enemy);
        mTvIdEnemy = findViewById(R.id.dialog_battle_id_enemy);
        mTvLevelEnemy = findViewById(R.id.dialog_battle_level_enemy);
        mTvWinrateEnemy = findViewById(R.id.dialog_battle_winrate_enemy);
        mTvRecordEnemy = findViewById(R.id.dialog_battle_record_enemy);

        //Buttons
        mBtnCancel = findViewById(R.id.img_dialog_battle_cancel);

        //Loadings
        mIvLoading = findViewById(R.id.img_dialog_battle_loading);
        mAnimationLoading = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);

        //Layouts
        mLayoutEnemyInfo = findViewById(R.id.dialog_battle_layout_enemy_info);

        //Images
        mIvVersus = findViewById(R.id.iv_dialog_battle_versus);

        //TextViews
        mTvCountdown = findViewById(R.id.tv_dialog_battle_countdown);

        mIsMatchingSuccess = false;
        // The level label is read once here and prefixed to every level number shown, e.g. level 7
        // becomes the label, a space, then "7".
        mLevel = getContext().getString(R.string.activity_game_level);


        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelBattle();
            }
        });
    }

    /**
     * Resets the dialog for a new match: countdown back to 6, own id cleared, enemy panel hidden,
     * versus image back, countdown text hidden and a fresh timer runnable.
     */
    public void InitDailog() {
        // Six ticks one second apart: the thread lowers mCount to 5 and posts, so the screen shows
        // 5, 4, 3, 2, 1 and then "Start" when it reaches 0.
        mCount = 6;

        mTvIdMy.setText("");

        if (songInfo != null) {
            songInfo.ClearData();
        }

        mAnimationLoading.reset();
        mIvLoading.setAnimation(mAnimationLoading);
        if (mLayoutEnemyInfo.getVisibility() == View.VISIBLE) {
            mLayoutEnemyInfo.setVisibility(View.GONE);
        }
        if (mIvVersus.getVisibility() == View.GONE) {
            mIvVersus.setVisibility(View.VISIBLE);
        }

        if (mTvCountdown.getVisibility() == View.VISIBLE) {
            mTvCountdown.setVisibility(View.GONE);
        }

        countDownTimer = new CountDownTimer();
    }

    /**
     * Keeps its own clone of the song; any previous clone is cleared first, and songinfo must not
     * be null since Clone is called on it.
     */
    public void SetSonginfo(SongInfo songinfo) {

        if (songInfo != null) {
            songInfo.ClearData();
        }
        songInfo = songinfo.Clone();
    }

    public void SetMyInfo(String id, int level) {
        // An empty id shows the fixed name "KaraokeKing" instead of a blank.
        if ("".equals(id)) {
            mTvIdMy.setText("KaraokeKing");
        } else {
            mTvIdMy.setText(id);
        }

        mTvLevelMy.setText(mLevel + " " + level);
    }

    /**
     * Unlike SetEnemyInfo, this only stops the spinner animation; it neither hides the spinner
     * view nor shows the enemy panel, and the AI's level is always shown as 1.
     */
    public void SetAIInfo(String aiId) {
        mAnimationLoading.cancel();
        mIvLoading.clearAnimation();
        mTvIdEnemy.setText(aiId);
        mTvLevelEnemy.setText(mLevel + " " + "1");
        mIsMatchingSuccess = true;

        // Once an opponent is set the match can no longer be cancelled, so the cancel button is
        // greyed and disabled until the next show().
        mBtnCancel.setBackgroundResource(R.drawable.btn_dialog_battle_cancel_disable);
        mBtnCancel.setEnabled(false);
    }

    public void SetEnemyInfo(GameSocketManager.GameUserData gameUserData) {

        // A null opponent leaves the dialog unchanged, still searching.
        if( gameUserData == null )
            return;

        final GameSocketManager.GameUserData userData = gameUserData;
        mAnimationLoading.cancel();
        mIvLoading.clearAnimation();

        if (mIvLoading.getVisibility() == View.VISIBLE) {
            mIvLoading.setVisibility(View.GONE);
        }

        if (mLayoutEnemyInfo.getVisibility() != View.VISIBLE) {
            mLayoutEnemyInfo.setVisibility(View.VISIBLE);
        }

        mTvIdEnemy.setText( userData.getUserId() );
        mTvLevelEnemy.setText(mLevel + " " + userData.getLevel());
        mIsMatchingSuccess = true;

        mBtnCancel.setBackgroundResource(R.drawable.btn_dialog_battle_cancel_disable);
        mBtnCancel.setEnabled(false);
    }

    /**
     * Two seconds later the handler calls StartGame, which adds two more before READY_TO_GAME and
     * then four before readyToPlayGame: eight seconds in all.
     */
    public  void ReadyBattleGame() {
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_PREPARE_GAME, 2000);
    }

    /**
     * Swaps the versus image for the countdown and starts the tick thread, then schedules the
     * ready step; readyToPlayGame follows about six seconds later, just after "Start" appears.
     */
    public void StartGame() {
        mIvVersus.setVisibility(View.GONE);
        mTvCountdown.setVisibility(View.VISIBLE);
        countDownTimerThread = new Thread(countDownTimer);
        countDownTimerThread.start();
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_READY_TO_GAME, 2000);
    }

    public void SetBattleDialogListener(BattleDialogListener listener) {
        this.battleDialogListener = listener;
    }

    /**
     * Same countdown and timing as StartGame, but also marks the match found, hides the spinner,
     * locks the cancel button and shows the enemy panel.
     */
    public void MatchingSuccess() {
        mIsMatchingSuccess = true;
        mIvVersus.setVisibility(View.GONE);
        mTvCountdown.setVisibility(View.VISIBLE);
        mAnimationLoading.cancel();
        mIvLoading.clearAnimation();
        mIvLoading.setVisibility(View.GONE);
        mBtnCancel.setBackgroundResource(R.drawable.btn_dialog_battle_cancel_disable);
        mBtnCancel.setEnabled(false);
        if (mLayoutEnemyInfo.getVisibility() != View.VISIBLE) {
            mLayoutEnemyInfo.setVisibility(View.VISIBLE);
        }

        countDownTimerThread = new Thread(countDownTimer);
        countDownTimerThread.start();
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_READY_TO_GAME, 2000);
    }

    /**
     * Back is ignored, so with outside taps also disabled the cancel button is the only way out.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void show() {
        mBtnCancel.setEnabled(true);
        mBtnCancel.setBackgroundResource(R.drawable.btn_dialog_battle_cancel_enable);
        mIvLoading.setVisibility(View.VISIBLE);
        mAnimationLoading.start();
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        mAnimationLoading.cancel();
        // Setting mCount to 0 makes the countdown loop stop at its next check; the interrupt wakes
        // it from its one-second sleep so that check comes at once.
        mCount = 0;
        if (countDownTimerThread != null) {
            countDownTimerThread.interrupt();
            countDownTimerThread = null;
        }
    }

    public void ReadyToBattle() {
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_START_TO_GAME, 4000);
    }

    /**
     * Pending ready, start and prepare messages are removed after dismissing, so a cancelled
     * battle cannot still reach readyToPlayGame; queued countdown ticks are left as they are.
     */
    public void CancelBattle() {
        dismiss();
        battleDialogListener.cancelBattle();
        if (mHandler.hasMessages(MSG_BATTLE_READY_TO_GAME)) {
            mHandler.removeMessages(MSG_BATTLE_READY_TO_GAME);
        }
        if (mHandler.hasMessages(MSG_BATTLE_START_TO_GAME)) {
            mHandler.removeMessages(MSG_BATTLE_START_TO_GAME);
        }
        mHandler.removeMessages(MSG_BATTLE_PREPARE_GAME);
    }

    /**
     * Posts one COUNT_DOWN message per second until mCount reaches 0; an interrupt only cuts the
     * current sleep short, and the loop ends because mCount is zero.
     */
    class CountDownTimer implements  Runnable {

        @Override
        public void run() {
            while (mCount > 0) {
                mCount--;
                mHandler.sendEmptyMessage(MSG_BATTLE_COUNT_DOWN);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Created while the dialog is constructed, so messages run on that thread's looper, which is
     * where the views are touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_BATTLE_READY_TO_GAME:
                    ReadyToBattle();
                    break;
                case MSG_BATTLE_START_TO_GAME:
                    // The game starts only if both a listener and a song are set; otherwise the
                    // start message is dropped.
                    if (battleDialogListener != null && songInfo != null) {
                        battleDialogListener.readyToPlayGame();
                    }
                    break;
                case MSG_BATTLE_COUNT_DOWN:
                    // Shows mCount as it is when the message runs, not when it was posted, then
                    // plays a drop-out animation on it.
                    mTvCountdown.setText(String.valueOf(mCount));
                    YoYo.with(Techniques.DropOut).duration(500).playOn(mTvCountdown);
                    if (mCount == 0) {
                        mTvCountdown.setText("Start");
                    }
                    break;
                case MSG_BATTLE_PREPARE_GAME:
                    StartGame();
                    break;
                default:
                    break;
            }
        }
    };
}
