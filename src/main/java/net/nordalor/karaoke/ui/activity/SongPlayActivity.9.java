package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

/**
 * Playback screen that receives the callbacks of the song player, lyrics view, score layouts, play
 * list and pitch judge. Handler message codes used here are 100, 200, 800, 1100 and 1200; 200 is
 * the control-bar auto-hide timer.
 */
public class SongPlayActivity extends Activity
        implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener,
        PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener,
        BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
        SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener,
        View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener
{
    private Handler mHandler;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private SeekBar mSbSongduration;

    private ScoreLayout mScoreLayout;
    private BattleScoreLayout mBattleScoreLayout;
    private SongInfoLayout mSongInfoLayout;

    private RelativeLayout mProgressLayout;
    private RelativeLayout mPlayListLayout;

    private LyricsSurfaceView mLyricsSurfaceView;

    private NoteTextureView mNoteTextureView;
    private TextView mNoteScoreMyTexture;
    private TextView mNoteComboText;
    private ImageView mNoteScoreNotify;
    /**
     * Count of consecutive notes scored 2 or more in battle mode; any lower score resets it to 0.
     */
    private int mComboMy;
    /**
     * Running sum of note scores (0 to 4 each) that feeds accMyScore.
     */
    private int mScoreResultMy;
    /**
     * Battle accuracy in percent, shown with two decimals and passed to the battle score layout.
     */
    private float accMyScore;

    private TextView mControlTitleTextView;
    private TextView mControlSingerTextView;

    private RelativeLayout mControlMainLayout;

    private RelativeLayout mKeyControlLayout;
    private Button mControlPlayPauseButton;
    private Button mControlNextSongButton;
    private Button mControlFavoriteButton;
    private Button mControlSwitchVocalButton;
    private RelativeLayout mMelodyLayout;
    private Button mControlSkipInterludeButton;
    private Button mControlRecordButton;

    // Play list layout
    private PlayListAdapter mPlayListAdapter;

    private SongPlayer mSongPlayer;

    private FileOutputStream mMp3PCMFileOutputStream = null;
    private FileOutputStream mMidiPCMFileOutputStream = null;


    /**
     * Cleared after every score check, so each song must see the headset connected again to show a
     * score.
     */
    private boolean mIsConnectedHeadSetToPlaySong = false;

    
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
        // While the song info layout is visible, every new lyric line posts message 100.
        if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE)
            mHandler.sendEmptyMessage(100);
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

    @Override
    public void CompleteSong(boolean isForceClose)
    {
        Log.i("SongPlayActivity", "CompleteSong");
        if(GlobalDefine.GetBattleMode() == true) {
            // Battle mode posts message 800 after 100 ms and stops note drawing before the score
            // check runs.
            mHandler.sendEmptyMessageDelayed(800, 100);
            mSongPlayer.StopNoteThread();
        }
        // The duration is read before a forced CancelSong, so the score check gets the value from
        // before cancelling.
        long playDuration = mSongPlayer.GetDuration();
        if(isForceClose){
            CancelSong();
        }
        // Music video playback leaves the play list and score untouched; otherwise the head entry
        // is removed before moving on.
        if (!IsPlayMusicVideo()) {
            GlobalDefine.RemovePlayList(0);
            CheckScoreAndNextPlay(isForceClose, playDuration);
        }
    }
    
    @Override
    public void Mp3SongDataBuffer(byte[] buf, int size)
    {
        // Writes happen only while the matching stream is non-null. An IO error is logged and that
        // buffer is dropped without stopping playback.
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

    @Override
    public void SetNoteList(){
        // Notes are loaded only in battle mode. Other modes never fill the note view.
        if(GlobalDefine.GetBattleMode() == true) {
            if(mNoteTextureView != null){
                mNoteTextureView.SetNoteList(mSongPlayer.GetLyricsNoteInfosFromParser());
            }
        }
    }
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

    @Override
    public void CurrentPosition(int currentTime) {
        mSbSongduration.setProgress(currentTime);
    }

    @Override
    public void DrawFillNote(final int idx, final int noteScore){
        if(GlobalDefine.GetBattleMode() == true) {

            if(mNoteTextureView != null){
                mNoteTextureView.DrawFilCurrentNote(idx, noteScore);
            }

            // A score of 2 or more extends the combo and posts 1100. Anything lower resets it and
            // posts 1200.
            if(noteScore >= 2){
                mComboMy++;
                mHandler.sendEmptyMessage(1100);
            }else{
                mComboMy = 0;
                mHandler.sendEmptyMessage(1200);
            }

            // accuracy in percent: each note is worth at most 4 points
            mScoreResultMy += noteScore;
            // Worked example: idx is zero-based, so after two notes scored 4 and 2 the value is 6
            // / (2 * 4) * 100 = 75.0.
            accMyScore = (float)mScoreResultMy / ((idx + 1) * 4.0f) * 100.0f;
            // The views are updated on the UI thread. The combo and accuracy are read when the
            // runnable runs, so they can already include later notes.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNoteScoreNotify.setVisibility(View.VISIBLE);
                    // A score outside 0 to 4 keeps the previous image but still animates it.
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

                    // Shake marks a weak score (0 or 1) and pulse marks 2 or more. This is the
                    // same threshold as the combo.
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
     * The judge gets the parsed notes and starts scoring before playback begins, so the first
     * notes are judged. With no EchoAudio instance, the song plays unscored.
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
     * Once the score view closes, the next song is checked from the head of the play list.
     */
    @Override
    public void OnFinishScore() {
        mScoreLayout.setVisibility(View.GONE);

        CheckSongStartOptions(0);
    }

    /**
     * Only battle mode reacts here. It moves to the next song, stops media and closes the screen.
     */
    @Override
    public void OnFinishBattleScore() {
        if(GlobalDefine.GetBattleMode() == true) {
            mBattleScoreLayout.setVisibility(View.GONE);

            CheckSongStartOptions(0);
            if (mSongPlayer != null) {
                if (GlobalDefine.IsLogined()) {
                    // The connection delete is sent only for a logged-in user when the play limit
                    // time is -1.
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
     * Shows or fades out the control bar. It does nothing while the song info or progress layout
     * is visible.
     */
    private void ChangeControlLayoutStatus(boolean isShow)
    {
        if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if(mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // The bar is made visible before either branch, so the fade-out in the else branch always
        // has something to animate.
        if(mControlMainLayout != null && mControlMainLayout.getVisibility() != View.VISIBLE) {
            mControlMainLayout.setVisibility(View.VISIBLE);
        }

        if(isShow) {
            // A pending auto-hide is cancelled so the 3-second timer restarts from this showing.
            if(mHandler.hasMessages(200)) {
                mHandler.removeMessages(200);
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

            if(IsPlayingSong()) {
                // Song types 300 to 399 hide the key and record controls.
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
            // Alpha is reset to 0 so each showing fades in from fully transparent.
            mControlMainLayout.setAlpha(0);
            mControlMainLayout.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Auto-hide is armed only after the fade-in ends, 3000 ms later.
                            mHandler.sendEmptyMessageDelayed(200, 3000);
                        }
                    });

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

    private void CheckScoreAndNextPlay(boolean isForceClose, long duration)
    {
        if(GlobalDefine.IsDebugMode())
            Log.i("JDOE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong);
         // A score is shown only when the song was not forced closed, score display is enabled and
         // a headset was connected during the song. Battle mode always shows one.
         boolean isShowScore = !isForceClose && GlobalDefine.IsScoreDisplay(SongPlayActivity.this) && mIsConnectedHeadSetToPlaySong;
        if(GlobalDefine.GetBattleMode() == true) {
            isShowScore = true;
        }

        if (isShowScore == true) {
            if(GlobalDefine.GetBattleMode() == true) {
                String szId = null;
                // Accounts of type "ezok" are shown by login ID. All others are shown by nickname.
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
            // With no score view, the next song is checked at once. Otherwise that happens when
            // the score view finishes.
            CheckSongStartOptions(0);
        }

        mIsConnectedHeadSetToPlaySong = false;
    }

    /**
     * Returns 0 when no EchoAudio instance exists.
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


    private void ChangePlayListLayoutStatus(boolean isShow)
    {
        // The adapter is refreshed only when the list goes from hidden to visible. Changes made
        // while it is open are not redrawn here.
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

    private void ChangeNextButtonBackground()
    {
        // The next button appears only when the play list holds more than one entry.
        if(GlobalDefine.GetPlayListSize() > 1) {
            mControlNextSongButton.setVisibility(View.VISIBLE);
        } else {
            mControlNextSongButton.setVisibility(View.GONE);
        }
    }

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

    private void ChangeSkipInterludeButton()
    {
        // The skip-interlude button is always hidden here, whatever the song.
        mControlSkipInterludeButton.setVisibility(View.GONE);
    }

    @Override
    public void OnItemClick(int position, PlaySongData playSongData)
    {
        // While a song plays, a dialog asks before switching. Otherwise the list is changed and
        // playback starts from the head.
        if(IsPlayingSong()) {
            ShowStartSelectSongDialog(position);
        } else {
            GlobalDefine.RemovePlayList(0, position);
            CheckSongStartOptions(0);
        }
    }

}
