/*
 * Shows a singing score as digit images, plays a matching sound clip and tells a listener when the
 * clip ends. SetScore normalizes and stores the score. Setting the view VISIBLE creates a
 * MediaPlayer for the clip GetRawFile picks, starts it and draws the digits. Hiding the view
 * resets the score to -1 and releases the player, so a later show without a new SetScore plays
 * nothing and leaves the digits unchanged.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import net.nordalor.karaoke.R;

public class ScoreLayout extends RelativeLayout {

    /**
     * Normalized score: 0 or 60 to 100 after SetScore, -1 after the view is hidden, and 0 before
     * any call.
     */
    private int mScore;

    private OnScoreLayoutListener mOnScoreLayoutListener;

    private MediaPlayer mScoreSoundMediaPlayer;

    private Context mContext;

    private ImageView mScore1ImageView;
    private ImageView mScore2ImageView;
    private ImageView mScore3ImageView;

    /**
     * Digit drawables indexed by digit value, 0 to 9.
     */
    private int[] SCORE_IMAGE_DRAWABLE = { R.drawable.icon_scorenumber_0, R.drawable.icon_scorenumber_1, R.drawable.icon_scorenumber_2,
                                           R.drawable.icon_scorenumber_3, R.drawable.icon_scorenumber_4, R.drawable.icon_scorenumber_5,
                                           R.drawable.icon_scorenumber_6, R.drawable.icon_scorenumber_7, R.drawable.icon_scorenumber_8,
                                           R.drawable.icon_scorenumber_9 };

    public ScoreLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;

        inflate(context, R.layout.layout_score, this);

        mScore1ImageView = findViewById(R.id.img_layout_score_value_my_1);

        mScore2ImageView = findViewById(R.id.img_layout_score_value_my_2);

        mScore3ImageView = findViewById(R.id.img_layout_score_value_my_3);

    }

    public void SetOnScoreLayoutListener(OnScoreLayoutListener onScoreLayoutListener) {
        mOnScoreLayoutListener = onScoreLayoutListener;
    }

    public interface OnScoreLayoutListener {

        void OnFinishScore();

    }

    /**
     * Showing the view with a score of 0 or more replaces any earlier player with one for the
     * score's clip, starts it and draws the digits. OnFinishScore fires when the clip completes.
     */
    public void setVisibility(int visibility) {

        if (visibility == View.VISIBLE) {

            if (mScore >= 0) {

                // Releases the previous player first, so repeated shows do not leave an old player
                // running.
                if (mScoreSoundMediaPlayer != null) {
                    mScoreSoundMediaPlayer.release();
                    mScoreSoundMediaPlayer = null;
                }
                mScoreSoundMediaPlayer = MediaPlayer.create(mContext, GetRawFile());
                mScoreSoundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {

                        if (mOnScoreLayoutListener != null) {
                            mOnScoreLayoutListener.OnFinishScore();
                        }

                    }

                });

                mScoreSoundMediaPlayer.start();

                ChangeScoreImage();

            }

        } else {

            // -1 marks the score as used up, so a later show plays nothing until SetScore runs
            // again.
            mScore = -1;

            if (mScoreSoundMediaPlayer != null) {

                mScoreSoundMediaPlayer.release();
                mScoreSoundMediaPlayer = null;
            }

        }

        super.setVisibility(visibility);

    }

    /**
     * Maps raw scores to what is shown. Below 10 becomes 0, and 10 to 59 becomes 60 plus its last
     * digit (37 gives 67, 50 gives 60). Anything above 100 is capped at 100, and 60 to 100 pass
     * through unchanged.
     */
    public void SetScore(int score) {

        mScore = score;

        if (mScore < 10) {
            mScore = 0;
        } else if (mScore >= 10 && mScore < 60) {
            mScore = (mScore % 10) + 60;
        }

        if (mScore > 100) {
            mScore = 100;
        }

    }

    /**
     * Picks the clip resource by score band. A score of 100 or more picks one of two clips at
     * random, and a negative score falls into the below-10 band.
     */
    public int GetRawFile() {

        if (mScore >= 100) {

            return (new Random().nextInt(2) == 0 ? R.raw.point2_1 : R.raw.point2_2);

        } else if (mScore >= 90 && mScore <= 99) {
            return R.raw.point2_3;
        } else if (mScore >= 80 && mScore <= 89) {
            return R.raw.point2_4;
        } else if (mScore >= 70 && mScore <= 79) {
            return R.raw.point2_5;
        } else if (mScore >= 60 && mScore <= 69) {
            return R.raw.point2_6;
        } else if (mScore >= 50 && mScore <= 59) {
            return R.raw.point2_7;
        } else if (mScore >= 40 && mScore <= 49) {
            return R.raw.point2_8;
        } else if (mScore >= 10 && mScore <= 39) {
            return R.raw.point2_10;
        } else if (mScore < 10) {
            return R.raw.point2_9;
        }

        return 0;

    }

    /**
     * Draws the score with one, two or three digit images. Below 10 shows a single 0 and 100 shows
     * "100"; otherwise tens and units are shown, so 67 shows 6 then 7 with the third image hidden.
     */
    private void ChangeScoreImage() {

        if (mScore < 10) {

            mScore1ImageView.setVisibility(View.VISIBLE);
            mScore2ImageView.setVisibility(View.GONE);
            mScore3ImageView.setVisibility(View.GONE);

            mScore1ImageView.setBackgroundResource(R.drawable.icon_scorenumber_0);

        } else if (mScore >= 100) {

            mScore1ImageView.setVisibility(View.VISIBLE);
            mScore2ImageView.setVisibility(View.VISIBLE);
            mScore3ImageView.setVisibility(View.VISIBLE);

            mScore1ImageView.setBackgroundResource(R.drawable.icon_scorenumber_1);
            mScore2ImageView.setBackgroundResource(R.drawable.icon_scorenumber_0);
            mScore3ImageView.setBackgroundResource(R.drawable.icon_scorenumber_0);

        } else {

            mScore1ImageView.setVisibility(View.VISIBLE);
            mScore2ImageView.setVisibility(View.VISIBLE);
            mScore3ImageView.setVisibility(View.GONE);

            // The score is 10 to 99 here, so both the tens and the units index stay within 0 to 9.
            mScore1ImageView.setBackgroundResource(SCORE_IMAGE_DRAWABLE[mScore / 10]);
            mScore2ImageView.setBackgroundResource(SCORE_IMAGE_DRAWABLE[mScore % 10]);

        }

    }

    /**
     * Drops the digit views, releases the sound player and clears the listener; the context and
     * score are kept.
     */
    public void DestoryValues() {

        if (mScore1ImageView != null) {
            mScore1ImageView = null;
        }

        if (mScore2ImageView != null) {
            mScore2ImageView = null;
        }

        if (mScore3ImageView != null) {
            mScore3ImageView = null;
        }

        if (mScoreSoundMediaPlayer != null) {

            mScoreSoundMediaPlayer.release();
            mScoreSoundMediaPlayer = null;
        }

        mOnScoreLayoutListener = null;

    }

}
