package net.nordalor.karaoke.ui.activity;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import java.io.File;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

/**
 * 배틀 모드 곡 플레이어 화면
 *
 */
public class BattleSongPlayActivity extends Activity implements
        DownloadSongManager.OnDownloadSongManagerListener,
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
    private final String                    TAG                                     = BattleSongPlayActivity.class.getSimpleName();

    private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

    private SongInfoLayout                  mSongInfoLayout;
    private FrameLayout                     mLayoutNoteRoot;
    private LinearLayout                    mLayoutUsedItem;
    private LinearLayout                    mLayoutUsedItemEnemy;
    private RelativeLayout                  mNoteLayoutCombo;
    private RelativeLayout                  mNoteLayoutComboEnemy;

    private NoteTextureView                 mNoteTextureView;
    private NoteTextureView                 mNoteTextureViewEnemy;

    private ImageButton                     mIvBattleNoteItemUfo;
    private ImageButton                     mIvBattleNoteItemStar;
    private ImageButton                     mIvBattleNoteItemSoundoff;
    private ImageButton                     mIvBattleNoteItemShield;
    private ImageButton                     mIvBattleNoteItemEraser;
    private ImageButton                     mIvBattleNoteItemDouble;
    private ImageButton                     mIvBattleNoteItemHammer;
    private ImageButton                     mIvBattleNoteItemLock;

    private LinearLayout                    mLayoutAttackItem;
    private LinearLayout                    mLayoutAttackItemEnemy;

    private LyricsSurfaceView               mLyricsSurfaceView;

    private RelativeLayout                  mLayoutBattleItemUfoUsed;
    private ImageView                       mIvBattleItemUfoUsed;

    private PlaySongData                    mPlaySongData;

    private SongPlayer                      mSongPlayer;

    /**
     * The what codes must stay distinct, since mHandler switches on them and removeMessages
     * matches by value.
     */
    private final int                       MSG_DISMISS_SONG_INFO                   = 100;

    private final int                       MSG_SHOW_PREVIOUS_LYRICS                = 500;

    private final int                       MSG_ECHO_VOICE_INIT                     = 600;
    private final int                       MSG_ECHO_VOICE_ON                       = 601;
    private final int                       MSG_ECHO_VOICE_OFF                      = 602;
    private final int                       MSG_START_NEXT_SONG                     = 603;

    private final int                       MSG_TOAST_MESSAGE                       = 1000;

    private final int                       MSG_SHOW_NOTE_LAYOUT                    = 700;
    private final int                       MSG_DISMISS_NOTE_LAYOUT                 = 800;

    private final int                       MSG_SHOW_MY_COMBO_LAYOUT                = 1100;
    private final int                       MSG_DISMISS_MY_COMBO_LAYOUT             = 1200;

    private final int                       MSG_SHOW_ENEMY_COMBO_LAYOUT             = 1300;
    private final int                       MSG_DISMISS_ENEMY_COMBO_LAYOUT          = 1400;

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
     * Delay in ms before a self-used item is removed. HAPTIC_TIME * 10 = 500 ms is used for
     * shielded attacks.
     */
    private final int                       DURATION_TIME_BATTLE_ITEM               = 10500;
    private final int                       DURATION_TIME_BATTLE_ITEM_EARLY_1000    = 9500;

    private final int                       HAPTIC_TIME                             = 50;

    private int                             mVideoFileIndex                         = 0;

    /**
     * Current combo counts for this player and for the opponent.
     */
    private int                             mComboMy                                = 0; // combo count for me
    private int                             mComboEnemy                             = 0; // combo count for enemy
    private boolean                         isBattleResult;
    private boolean                         isReadyOwn                  = false;
    private boolean                         isReadyEnenmy               = false;

    private boolean                         onPaused                    = false;

    private boolean                         mIsDuringBattleItemStar;
    private boolean                         mIsDuringBattleItemShield;
    private boolean                         mIsDuringBattleItemDouble;

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity, which is the main thread. All view changes below therefore run there. Most timed
     * effects come as a start message and an end message sent with a delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REMOVE_BATTLE_DEFEND_ITEM_REMOVE: {
                    int itemCode = msg.arg1;
                    int itemWhoUsed = msg.arg2;

                    // Outside AI mode the peer is told the item ended. The who-used value is
                    // flipped first: locally 0 means this player used it and 1 the opponent, and
                    // the peer reads it from its own side. The local removal below still uses the
                    // unflipped msg.arg2.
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

                    removeUsedItem(true, itemCode, msg.arg2);

                } break;

                // Attack-item counterpart of the defend case above, with the same flip of the
                // who-used value for the peer. removeUsedItem gets false here, marking an attack
                // item, and true in the defend case.
                case MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE: {
                    int itemCode = msg.arg1;
                    int itemWhoUsed = msg.arg2;

                    if (!GlobalDefine.sIsBattleAIMode) {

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

                    removeUsedItem(false, itemCode, msg.arg2);

                } break;

                // msg.obj must be a String, or the cast throws.
                case MSG_TOAST_MESSAGE: {
                    String message = (String) msg.obj;
                    ShowCommonToastMessage(message);
                } break;

                case MSG_DISMISS_SONG_INFO:
                    mSongInfoLayout.setVisibility(View.GONE);
                    break;

                case MSG_SHOW_PREVIOUS_LYRICS:
                    mLyricsSurfaceView.DrawPreviousLyrics();
                    break;

                // Echo is only set up while a song is playing. The voice path is switched on 500
                // ms later, and only when a headset is connected. Without a headset the echo is
                // initialised but voice stays off.
                case MSG_ECHO_VOICE_INIT:
                    if(mSongPlayer != null){
                        if(mSongPlayer.IsPlayingSong()) {
                            boolean bUseEarphone = false;
                            if(mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
                                bUseEarphone = true;
                            }
                            EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3F, bUseEarphone);
                            ClearEchoMessage();

                            if(bUseEarphone){
                                mHandler.sendEmptyMessageDelayed(MSG_ECHO_VOICE_ON, 500L);
                            }
                        }
                    }
                    break;

                case MSG_ECHO_VOICE_ON:
                    if(EchoAudio.getInstance() != null){
                        EchoAudio.getInstance().setPlayVoice(true);

                        // The record directory is only created for play types 1 and 2, and only
                        // when voice turns on.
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

                case MSG_ECHO_VOICE_OFF:
                    if(EchoAudio.getInstance() != null){
                        EchoAudio.getInstance().setPlayVoice(false);
                    }
                    break;

                // Acts only when nothing is playing, so a late message cannot start a second song
                // over a running one.
                case MSG_START_NEXT_SONG:
                    if(!IsPlayingSong()){
                        CheckSongStartOptions(0);
                    }
                    break;

                // The pass line on both note views follows the note layout's visibility. A null
                // view is simply skipped.
                case MSG_SHOW_NOTE_LAYOUT:
                    mLayoutNoteRoot.setVisibility(View.VISIBLE);
                    if(mNoteTextureView != null){mNoteTextureView.ShowPassLine(true);}
                    if(mNoteTextureViewEnemy != null){mNoteTextureViewEnemy.ShowPassLine(true);}
                    break;
                case MSG_DISMISS_NOTE_LAYOUT:
                    mLayoutNoteRoot.setVisibility(View.GONE);
                    if(mNoteTextureView != null){mNoteTextureView.ShowPassLine(false);}
                    if(mNoteTextureViewEnemy != null){mNoteTextureViewEnemy.ShowPassLine(false);}
                    break;

                case MSG_SHOW_MY_COMBO_LAYOUT:
                    // Removes any other queued copies of this same message, so a burst of show
                    // requests leaves no stale duplicate to fire later.
                    mHandler.removeMessages(MSG_SHOW_MY_COMBO_LAYOUT);
                    if(mNoteLayoutCombo != null){
                        mNoteLayoutCombo.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_MY_COMBO_LAYOUT:
                    // Same clean-up for queued dismiss requests, so only one scheduled hide is
                    // left pending.
                    mHandler.removeMessages(MSG_DISMISS_MY_COMBO_LAYOUT);

                    if(mNoteLayoutCombo != null){
                        mNoteLayoutCombo.setVisibility(View.INVISIBLE);
                    }
                    break;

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

                case MSG_SHOW_BATTLE_ITEM_UFO_LAYOUT: {
                    StartAnimationBattleItemUfo(true, 500);

                } break;

                case MSG_DISMISS_BATTLE_ITEM_UFO_LAYOUT: {
                    StartAnimationBattleItemUfo(false, 0);

                } break;

                // The bundle key must be spelled "visiblity" exactly as here, or getBoolean
                // returns false and the image is hidden. beginDelayedTransition has to come before
                // setVisibility so the change plays as a 1000 ms slide from the top. Only the UFO
                // image is targeted.
                case MSG_ANIMATION_START_BATTLE_ITEM_UFO_LAYOUT: {
                    Bundle bundle = msg.getData();
                    boolean bShow = bundle.getBoolean("visiblity");

                    Slide slide = new Slide(Gravity.TOP);
                    slide.setDuration(1000);
                    slide.addTarget(mIvBattleItemUfoUsed);
                    TransitionManager.beginDelayedTransition(mLayoutBattleItemUfoUsed, slide);
                    mIvBattleItemUfoUsed.setVisibility(bShow ? View.VISIBLE : View.GONE);

                } break;

                // Sound-off mutes the song player until the matching end message arrives. Eraser
                // below hides the lyrics view in the same way.
                case MSG_START_BATTLE_ITEM_SOUND_OFF: {
                    mSongPlayer.SetPlayerMute(true);

                } break;

                case MSG_END_BATTLE_ITEM_SOUND_OFF: {
                    mSongPlayer.SetPlayerMute(false);

                } break;

                case MSG_START_BATTLE_ITEM_ERASER: {
                    mLyricsSurfaceView.setVisibility(View.GONE);

                } break;

                case MSG_END_BATTLE_ITEM_ERASER: {
                    mLyricsSurfaceView.setVisibility(View.VISIBLE);

                } break;

                // The star, shield and double flags are set and cleared only by their paired
                // handler messages. mIsDuringBattleItemShield is read in onEventItem to decide
                // whether an incoming attack is blocked.
                case MSG_ACTIVATE_BATTLE_ITEM_STAR: {
                    mIsDuringBattleItemStar = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_STAR: {
                    mIsDuringBattleItemStar = false;

                } break;

                case MSG_ACTIVATE_BATTLE_ITEM_SHIELD: {
                    mIsDuringBattleItemShield = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_SHIELD: {
                    mIsDuringBattleItemShield = false;

                } break;

                case MSG_ACTIVATE_BATTLE_ITEM_DOUBLE: {
                    mIsDuringBattleItemDouble = true;

                } break;

                case MSG_DISABLE_BATTLE_ITEM_DOUBLE: {
                    mIsDuringBattleItemDouble = false;

                } break;
            }
        }
    };

    int                                         count           = 0;
    int                                         bound           = 0;

    private GameSocketManager.GameDataListener gameDataListener = new GameSocketManager.GameDataListener() {
        @Override
        public void onEventState(int state) {
            // Any state event marks the opponent as ready. State 1 goes to checkPrepareBattle on
            // the calling thread. State 2 starts the battle on the UI thread. Other values only
            // set the flag.
            Log.e("YDLEE", "onEventState() " + state);
            isReadyEnenmy = true;

            if(state == 1) {
                checkPrepareBattle();
            } else if(state == 2) {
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

            drawEnemyGameProgress(nNoteNum, noteScore, totalScore, combo);
        }

        @Override
        public void onEventItem(final int itemType, final boolean isUse, final int whoUsedItem) {
            Log.e("YDLEE", "onEventItem() " + itemType + " " + isUse + " " + whoUsedItem);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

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
                                mLayoutAttackItem.addView(createUsedItemView(true, 4, true));

                                // While our shield is active, the incoming attack is shown and
                                // then scheduled for removal after HAPTIC_TIME * 10 = 500 ms, with
                                // who-used 1 for the opponent, instead of playing its effect
                                // animation.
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

                        // Removal events are split the same way: 0 to 3 are defend items (true)
                        // and 4 to 7 are attacks (false). An unknown code falls through with false
                        // and is treated as an attack item.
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
                    int tag = (int) mLayoutAttackItem.getChildAt(i).getTag();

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

    /**
     * Shared handler for the eight item buttons. A press only acts while the button is enabled,
     * and it disables the button, so each button fires once until something re-enables it. Each
     * use writes the stored item count back one lower, and it reports to the server only outside
     * AI mode. Defend items (0 to 3) go to mLayoutUsedItem. Attack items (4 to 7) go to
     * mLayoutAttackItemEnemy and animate with true. Every item except the hammer is removed after
     * DURATION_TIME_BATTLE_ITEM, 10500 ms.
     */
    private View.OnClickListener mBattleItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int itemCode = 0;
            int msgWhat = 0;

            switch (v.getId()) {
                case R.id.activity_battle_song_battle_item_double: { // double(콤보 2배)

                    if (mIvBattleNoteItemDouble.isEnabled()) {
                        // 배틀 모드가 아닌 싱글 모드의 경우엔 서버 아이템 처리안함
                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(3, true, 0);
                        }

                        itemCode = 3;

                        // The stored count is read, lowered by one and written back. The button is
                        // disabled right after, so a second tap cannot lower it again.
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

                        StartAnimationBattleItemUsed(6, true);

                        // 공격 아이템 초기화 msg
                        msgWhat = MSG_REMOVE_BATTLE_ATTACK_ITEM_REMOVE;

                    }

                } break;

                // The hammer leaves itemCode and msgWhat unset and is skipped by the timed removal
                // at the end, so it has no duration.
                case R.id.activity_battle_song_battle_item_hammer: { // remove(해머)

                    if (mIvBattleNoteItemHammer.isEnabled()) {

                        if (!GlobalDefine.sIsBattleAIMode) {
                            GameSocketManager.getInstance().sendEventItem(1, true, 0);
                        }

                        GlobalDefine.SetBattleItemRemoveCnt(
                                getApplicationContext(),
                                GlobalDefine.GetBattleItemRemoveCnt(getApplicationContext()) - 1);

                        mIvBattleNoteItemHammer.setEnabled(false);

                        mLayoutUsedItem.addView(createUsedItemView(true, 1, false));

                        StartAnimationBattleItemUsed(1, false);
                    }

                } break;

                case R.id.activity_battle_song_battle_item_lock: { // lock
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
}
