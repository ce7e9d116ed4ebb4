/*
 * Shows the score result after a song, either for one singer (single) or as a two-player
 * comparison (battle), and pays coins into a stored count. Callers set the mode with SetType and
 * the names with SetId, then call SetScore, which rounds the scores, picks the winner in battle
 * mode and fills the texts through SetResult. Making the view visible plays a sound chosen from
 * the score or the outcome and adds the reward once. mScoreMy is then set to -1, so showing the
 * view again does nothing until the next SetScore. The cancel button reports to the listener, and
 * DestoryValues releases the player and the listener.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class BattleScoreLayout extends RelativeLayout implements View.OnClickListener {
  /**
   * Coin amounts: 500 for a battle win, 100 for a battle loss and also for single mode, and 200
   * each for a draw. The same numbers are shown as "X" labels by SetResult and added by
   * SetResultReward.
   */
  private final int AWARD_WINNER_COIN = 500;
  private final int AWARD_LOSER_COIN = 100;
  private final int AWARD_DRAW_COIN = 200;

  private Context mContext;
  private MediaPlayer mScoreSoundMediaPlayer;//점수사운드

  /**
   * Values accepted by SetType; any other value leaves both result layouts as they were.
   */
  public final static int SCORE_TYPE_SINGLE = 0;
  public final static int SCORE_TYPE_BATTLE = 1;

  /**
   * Outcome codes kept in mWinner. SetScore sets them only in battle mode.
   */
  public final static int SCORE_WINNER_MY = 0;
  public final static int SCORE_WINNER_ENEMY = 1;
  public final static int SCORE_WINNER_DRAW = 2;

  private RelativeLayout mLayoutScoreSingle;
  private RelativeLayout mLayoutScoreBattle;
  //싱글 결과
  private ImageView mIvProfileThumbSingle;
  private TextView mTvNicknameSingle;
  private TextView mTvCoinSingle;
  private TextView mTvResultScoreSingle;
  //배틀 결과
  private ImageView mIvProfileThumbWinner;
  private ImageView mIvProfileThumbLoser;
  private TextView mTvNicknameWinner;
  private TextView mTvNicknameloser;
  private OutlineTextView mOtvWinner;
  private OutlineTextView mOtvLoser;

  private TextView mTvCoinWinner;
  private TextView mTvCoinLoser;

  private ImageView mIvTrophyWinner;
  private ImageView mIvTrophyLoser;

  private TextView mTvResultWinnerScore;
  private TextView mTvResultLoserScore;

  private ImageButton mBtnCancel;

  public interface OnBattleScoreLayoutListener {
    /** 배틀 점수판 종료 */
    void OnFinishBattleScore();
  }

  private OnBattleScoreLayoutListener mOnBattleScoreLayoutListener;

  private int mType;
  private int mWinner;
  private String mUserNickname;
  private String mEnemyNickname;

  /**
   * Holds the rounded score, or -1 once the result has been shown and rewarded. Any value of 0 or
   * more, including the initial 0, lets the next VISIBLE call play a sound and pay coins.
   */
  private float mScoreMy;
  private float mScoreEnemy;

  public BattleScoreLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mContext = context;
    // The layout is inflated with this view as its parent, so the findViewById calls below find
    // its children.
    inflate(context, R.layout.layout_battle_score, this);
    mLayoutScoreSingle	= findViewById(R.id.layout_battle_result_single);
    mLayoutScoreBattle	= findViewById(R.id.layout_battle_result_battle);
    //싱글모드
    mIvProfileThumbSingle   = findViewById(R.id.iv_layout_battle_score_profile_thumbnail_single);
    mTvNicknameSingle       = findViewById(R.id.tv_layout_battle_score_profile_single);
    mTvCoinSingle = findViewById(R.id.tv_layout_battle_score_result_coin);
    mTvResultScoreSingle  = findViewById(R.id.tv_layout_battle_score_result_value_single);
    //배틀모드
    mIvProfileThumbWinner = findViewById(R.id.iv_layout_battle_result_thumbnail_winner);
    mIvProfileThumbLoser  = findViewById(R.id.iv_layout_battle_result_thumbnail_loser);
    mTvNicknameWinner     = findViewById(R.id.tv_layout_battle_score_profile_nickname_winner);
    mTvNicknameloser      = findViewById(R.id.tv_layout_battle_score_profile_nickname_loser);
    mOtvWinner            = findViewById(R.id.tv_layout_battle_score_text_win);
    mOtvLoser             = findViewById(R.id.tv_layout_battle_score_text_lose);
    mTvCoinWinner = findViewById(R.id.tv_layout_battle_score_result_coin_winner);
    mTvCoinLoser = findViewById(R.id.tv_layout_battle_score_result_kcoin_loser);
    mIvTrophyWinner = findViewById(R.id.iv_layout_battle_score_trophy_winner);
    mIvTrophyLoser = findViewById(R.id.iv_layout_battle_score_trophy_loser);
    mTvResultWinnerScore  = findViewById(R.id.tv_layout_battle_score_result_value_winner);
    mTvResultLoserScore   = findViewById(R.id.tv_layout_battle_score_result_value_loser);

    mBtnCancel = findViewById(R.id.btn_layout_battle_score_cancel);
    mBtnCancel.setOnClickListener(this);
  }

  public void SetOnBattleScoreLayoutListener(OnBattleScoreLayoutListener l) {
    this.mOnBattleScoreLayoutListener = l;
  }

  @Override
  public void setVisibility(int visibility) {
    if (visibility == View.VISIBLE) {
      // This check on the -1 marker is what stops one result from being paid twice when
      // setVisibility(VISIBLE) is called repeatedly.
      if (mScoreMy >= 0) {
        if (mScoreSoundMediaPlayer != null) {
          // Any earlier player is released before a new one is created, so only one player is held
          // at a time.
          mScoreSoundMediaPlayer.release();
        }
        this.mScoreSoundMediaPlayer = MediaPlayer.create(mContext, GetRawFile());
        mScoreSoundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {

          }
        });
        this.mScoreSoundMediaPlayer.start();

        // The reward is paid before the marker is set, so each SetScore leads to at most one
        // payment.
        SetResultReward();
        mScoreMy = -1;
      }
    }
    else {
      // Hiding also clears the marker and frees the player, so showing the view again without a
      // new SetScore plays nothing and pays nothing.
      mScoreMy = -1;
      if (mScoreSoundMediaPlayer != null) {
        mScoreSoundMediaPlayer.release();
        mScoreSoundMediaPlayer = null;
      }
    }

    // The base visibility change runs in both branches, after the sound and reward handling.
    super.setVisibility(visibility);
  }

  public void SetType(int type) {
    this.mType = type;
    if (mType == SCORE_TYPE_SINGLE) {
      mLayoutScoreSingle.setVisibility(View.VISIBLE);
      mLayoutScoreBattle.setVisibility(View.GONE);
    }
    else if (mType == SCORE_TYPE_BATTLE) {
      mLayoutScoreSingle.setVisibility(View.GONE);
      mLayoutScoreBattle.setVisibility(View.VISIBLE);
    }
  }

  public void SetScore(float scoreMy, float scoreEnemy) {
    Log.e("YDLEE", "myScore " + scoreMy + " enemyScore " + scoreEnemy);

    // Scores are rounded to whole numbers before being compared, e.g. 87.4 and 86.6 both become
    // 87, which gives a draw.
    mScoreMy = (int)Math.round(scoreMy);
    mScoreEnemy = (int)Math.round(scoreEnemy);

    // The winner depends on mType, so SetType must be called before SetScore. In single mode
    // mWinner keeps its old value.
    if (mType == SCORE_TYPE_BATTLE) {
      if (mScoreMy > mScoreEnemy) {
        mWinner = SCORE_WINNER_MY;
      }
      else if (mScoreMy == mScoreEnemy) {
        mWinner = SCORE_WINNER_DRAW;
      }
      else {
        mWinner = SCORE_WINNER_ENEMY;
      }
    }

    Log.e("YDLEE", "mScoreMy " + mScoreMy + " mScoreEnemy " + mScoreEnemy);

    // The texts are filled now from the current nicknames, so SetId must come before SetScore.
    SetResult();
  }

  @SuppressWarnings("deprecation")
  public void SetResult() {
    Log.e("YDLEE", "mType 0");
    Log.e("YDLEE", "mWinner " + mWinner);

    if (mType == SCORE_TYPE_SINGLE) {
      mTvNicknameSingle.setText(mUserNickname);
      // Single mode shows the rounded score and the 100-coin amount that SetResultReward adds.
      mTvResultScoreSingle.setText(String.format("%d", (int) (mScoreMy)));
      mTvCoinSingle.setText("X" + AWARD_LOSER_COIN);
    }
    else if (mType == SCORE_TYPE_BATTLE) {
      switch (mWinner) {
        case SCORE_WINNER_MY://내가 승리

          // A win puts the user's name, score and winner trophy in the winner slot, with 500 and
          // 100 coins shown.
          mTvNicknameWinner.setText(mUserNickname);
          mTvNicknameloser.setText(mEnemyNickname);
          mOtvWinner.setText(R.string.battle_score_result_win);
          mOtvLoser.setText(R.string.battle_score_result_lose);
          mOtvWinner.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_winner));
          mOtvLoser.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_loser));
          mTvCoinWinner.setText("X" + AWARD_WINNER_COIN);
          mTvCoinLoser.setText("X" + AWARD_LOSER_COIN);
          mIvTrophyWinner.setBackground(getResources().getDrawable(R.drawable.icon_battle_winner));
          mIvTrophyLoser.setBackground(getResources().getDrawable(R.drawable.icon_battle_loser));
          mTvResultWinnerScore.setText(String.format("%d", (int) (mScoreMy)));
          mTvResultLoserScore.setText(String.format("%d", (int) (mScoreEnemy)));

          break;
        case SCORE_WINNER_ENEMY:

          // A loss swaps the slots: the opponent takes the winner slot and the user the loser
          // slot.
          mTvNicknameWinner.setText(mEnemyNickname);
          mTvNicknameloser.setText(mUserNickname);
          mOtvWinner.setText(R.string.battle_score_result_win);
          mOtvLoser.setText(R.string.battle_score_result_lose);
          mOtvWinner.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_winner));
          mOtvLoser.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_loser));
          mTvCoinWinner.setText("X" + AWARD_WINNER_COIN);
          mTvCoinLoser.setText("X" + AWARD_LOSER_COIN);
          mIvTrophyWinner.setBackground(getResources().getDrawable(R.drawable.icon_battle_winner));
          mIvTrophyLoser.setBackground(getResources().getDrawable(R.drawable.icon_battle_loser));
          mTvResultWinnerScore.setText(String.format("%d", (int) (mScoreEnemy)));
          mTvResultLoserScore.setText(String.format("%d", (int) (mScoreMy)));

          break;
        case SCORE_WINNER_DRAW://같음

          // A draw keeps the opponent in the first slot and the user in the second, labels both as
          // a draw in the winner colour, gives both the loser icon and shows 200 coins each.
          mTvNicknameWinner.setText(mEnemyNickname);
          mTvNicknameloser.setText(mUserNickname);
          mOtvWinner.setText(R.string.battle_score_result_draw);
          mOtvLoser.setText(R.string.battle_score_result_draw);
          mOtvWinner.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_winner));
          mOtvLoser.setTextColor(getContext().getResources().getColor(R.color.layout_battle_score_winner));
          mTvCoinWinner.setText("X" + AWARD_DRAW_COIN);
          mTvCoinLoser.setText("X" + AWARD_DRAW_COIN);
          mIvTrophyWinner.setBackground(getResources().getDrawable(R.drawable.icon_battle_loser));
          mIvTrophyLoser.setBackground(getResources().getDrawable(R.drawable.icon_battle_loser));
          mTvResultWinnerScore.setText(String.format("%d", (int) (mScoreEnemy)));
          mTvResultLoserScore.setText(String.format("%d", (int) (mScoreMy)));

          break;
        default:
          break;
      }
    }
  }

  /**
   * 10~60 사이의 점수는 최소 60으로, 10 미만은 0으로, 100 초과는 100으로 보정한다.
   */
  private int CaculateScore(int score) {
    if (score < 10) {
      score = 0;
    }
    else if (score >= 10 && score < 60) {
      int result = score % 10;
      score = 60 + result;
    }
    else if (score > 100) {
      score = 100;
    }

    return score;
  }

  /**
   * In single mode the sound comes from the rounded score band, e.g. 85 gives point2_4, 55 gives
   * point2_7 and 25 gives point2_10. Battle mode chooses by outcome. If the type is neither mode,
   * 0 is returned.
   */
  public int GetRawFile() {
    int rawId;

    rawId = 0;

    if (mType == SCORE_TYPE_SINGLE) {
      if (mScoreMy >= 100) {
        // A score of 100 or more picks one of two sounds with equal chance, using a new Random on
        // each call.
        if (new Random().nextInt(2) == 0) {
          rawId = R.raw.point2_1;
        }
        else {
          rawId = R.raw.point2_2;
        }
      }
      else if (mScoreMy >= 90 && mScoreMy <= 99) {
        rawId = R.raw.point2_3;
      }
      else if (mScoreMy >= 80 && mScoreMy <= 89) {
        rawId = R.raw.point2_4;
      }
      else if (mScoreMy >= 70 && mScoreMy <= 79) {
        rawId = R.raw.point2_5;
      }
      else if (mScoreMy >= 60 && mScoreMy <= 69) {
        rawId = R.raw.point2_6;
      }
      else if (mScoreMy >= 50 && mScoreMy <= 59) {
        rawId = R.raw.point2_7;
      }
      else if (mScoreMy >= 40 && mScoreMy <= 49) {
        rawId = R.raw.point2_8;
      }
      else if (mScoreMy >= 10 && mScoreMy <= 39) {
        rawId = R.raw.point2_10;
      }
      else if (mScoreMy < 10) {
        rawId = R.raw.point2_9;
      }
    }
    else if (mType == SCORE_TYPE_BATTLE) {
      // In battle mode a user win gets the same random pair as a top single score, a loss gets
      // point2_10, and a draw gets point2_5.
      if (mWinner == SCORE_WINNER_MY) {
        if (new Random().nextInt(2) == 0) {
          rawId = R.raw.point2_1;
        }
        else {
          rawId = R.raw.point2_2;
        }
      }
      else if (mWinner == SCORE_WINNER_ENEMY) {
        rawId = R.raw.point2_10;
      }
      else {
        rawId = R.raw.point2_5;
      }
    }

    return rawId;
  }

  private void SetResultReward() {
    if (mType == SCORE_TYPE_SINGLE) {
      // Reads the stored coin count and writes it back with the award added; e.g. 1200 becomes
      // 1300 in single mode.
      GlobalDefine.SetKcoinCnt(getContext(), GlobalDefine.GetKcoinCnt(getContext()) + AWARD_LOSER_COIN);
    }
    else if (mType == SCORE_TYPE_BATTLE) {
      if (mWinner == SCORE_WINNER_MY) {
        // Example: a stored 1200 becomes 1700 after a battle win, 1300 after a loss or 1400 after
        // a draw.
        GlobalDefine.SetKcoinCnt(getContext(), GlobalDefine.GetKcoinCnt(getContext()) + AWARD_WINNER_COIN);
      }
      else if (mWinner == SCORE_WINNER_ENEMY) {
        GlobalDefine.SetKcoinCnt(getContext(), GlobalDefine.GetKcoinCnt(getContext()) + AWARD_LOSER_COIN);
      }
      else if (mWinner == SCORE_WINNER_DRAW) {
        GlobalDefine.SetKcoinCnt(getContext(), GlobalDefine.GetKcoinCnt(getContext()) + AWARD_DRAW_COIN);
      }
    }

  }

  /**
   * Only stores the names. They appear on screen the next time SetResult runs, which happens
   * through SetScore.
   */
  public void SetId(String user, String enemy) {
    mUserNickname = user;
    mEnemyNickname = enemy;
  }

  /**
   * Frees the sound player and drops the listener.
   */
  public void DestoryValues() {
    if (mScoreSoundMediaPlayer != null) {
      mScoreSoundMediaPlayer.release();
      mScoreSoundMediaPlayer = null;
    }

    mOnBattleScoreLayoutListener = null;
  }

  @Override
  public void onClick(View v) {
    // Only the cancel button is handled. It forwards to the listener set through
    // SetOnBattleScoreLayoutListener.
    if (v.getId() == R.id.btn_layout_battle_score_cancel) {
      mOnBattleScoreLayoutListener.OnFinishBattleScore();
    }
  }

}
