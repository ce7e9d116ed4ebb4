package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoteScoreData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener,
                                                                LyricsSurfaceView.OnLyricsSurfaceViewListener,
                                                                BattleScoreLayout.OnBattleScoreLayoutListener,
                                                                SongInfoLayout.OnSongInfoListener,
                                                                SongPlayer.OnSongPlayerListener,
                                                                SongPlayer.OnVoiceRecordListener,
                                                                HeadSetConnectReceiver.OnHeadSetConnectListener,
                                                                View.OnClickListener,
                                                                View.OnTouchListener,
                                                                EchoAudio.OnCurrentNoteInfoListener {

    private BattleScoreLayout mBattleScoreLayout;
    private SongInfoLayout mSongInfoLayout;
    private LyricsSurfaceView mLyricsSurfaceView;
    private SongPlayer mSongPlayer;
    private FileOutputStream mMidiPCMFileOutputStream = null;
    private FileOutputStream mMp3PCMFileOutputStream = null;

    private boolean mIsConnectedHeadSetToPlaySong = false;

    private boolean mLimitAppUse = false;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private int mComboMy;
    private int mComboEnemy;

    /**
     * Accuracy percentages. Mine is held to at most 100; the enemy's is not.
     */
    private float accMyScore, accEnemyScore;

    private TextView mNoteScoreMyTexture, mNoteComboText;

    private NoteTextureView mNoteTextureView;
    private NoteTextureView mNoteTextureViewEnemy;

    private String mAIId;

    private NoteScoreData noteScoreData;

    /**
     * Running sums of per-note scores (0 to 4 each). The double item adds the same note twice.
     */
    private int mScoreResultMy;
    private int mScoreResultEnemy;

    private ImageView mNoteScoreNotify;
    private SeekBar mSbSongduration;

    private boolean mIsDuringBattleItemDouble, mIsDuringBattleItemStar;

    private Handler mHandler;

    public void ResponseChangeConnection(JsonObject output) {
        if (output != null) {
            try {
                // Only "success" goes straight to playback. "regist_error" forces a logout. Any
                // other result, a parse failure or a null response falls back to the offline rules
                // below.
                String result = "";
                result = output.get("result").getAsString();
                if (result.equals("success")) {
                    CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
                } else if (result.equals("regist_error")) {
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(BattleSongPlayActivity.this);

                    DismissProgressLayout();

                    ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));

                    mSongPlayer.CloseMedia();
                } else {
                    DismissProgressLayout();

                    // Offline fallback: when expired, the song plays only if the content-expire
                    // state is false, the play count is above zero and the song is a favorite.
                    // When not expired, being a favorite is enough. Otherwise a no-response dialog
                    // is shown.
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

                    // In every non-success path the media is closed after the fallback decision,
                    // including when CheckSongFile was just called.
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
            DismissProgressLayout();

            if (GlobalDefine.IsExpired()) {
                if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                    if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                        // This branch passes the stored playlist entry itself to CheckSongFile,
                        // where the other branches pass a Clone().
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
        if (output != null) {
            try {
                if (output.has("limit")) {
                    String limit = output.get("limit").getAsString();

                    // Only the exact value "y" enables the limit. A missing key, another value, a
                    // parse failure or a null response all leave it disabled.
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

        // Runs on every outcome, so a failed limit check never blocks the song start.
        CheckSongStartOptions(0);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {

        }

        // Returning true consumes every touch delivered to this listener, so views using it get no
        // further touch handling.
        return true;
    }

    @Override
    public void SongInfoDismiss() {
        if (GlobalDefine.GetBattleMode()) {
            if (mHandler != null) {
                // Battle mode only; the message is posted with a 100 ms delay and skipped if the
                // handler is not yet created.
                mHandler.sendEmptyMessageDelayed(700, 100);
            }
        }
    }

    @Override
    public void SongInfoStartSong() {
        Log.i(this.getClass().getSimpleName(), "SongInfoStartSong()");
        if (mSongPlayer != null) {
            if (EchoAudio.getInstance() != null) {
                // The score judge is loaded with this song's note infos and started before
                // playback, so judging covers the first note.
                EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
                EchoAudio.getInstance().startJudgeScore();
                Log.i(this.getClass().getSimpleName(), "SongInfoStartSong() , startJudgeScore");
            } else {
                Log.i(this.getClass().getSimpleName(), "SongInfoStartSong() , instance is null" );
            }

            if (GlobalDefine.GetBattleMode()) {
                // Each battle start costs one ruby while any remain. With none left, an ad play
                // count is used instead.
                int battleBaseRubyCnt = GlobalDefine.GetRubyCnt(getApplicationContext());
                if (battleBaseRubyCnt > 0) {
                    GlobalDefine.SetRubyCnt(getApplicationContext(), battleBaseRubyCnt - 1);
                } else {
                    GlobalDefine.useAdsPlayCount();
                }
            }

            // Play statistics are requested before playback starts, and the response does not gate
            // it.
            RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());

            mSongPlayer.Start();
        }
    }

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
            // While the song info panel is still visible, each new lyrics line posts message 100.
            // The handler is not null-checked on this path.
            mHandler.sendEmptyMessage(100);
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

    @Override
    public void CompleteSong(boolean isForceClose) {
        Log.i(this.getClass().getSimpleName(),"CompleteSong");
        if (GlobalDefine.GetBattleMode()) {
            // In battle mode the note thread stops here, and message 800 follows after 100 ms.
            mHandler.sendEmptyMessageDelayed(800, 100);
            mSongPlayer.StopNoteThread();
        }
        // The duration is read before a forced close cancels the song.
        long comletTime = mSongPlayer.GetDuration();
        if (isForceClose) {
            CancelSong();
        }
        // For music videos the playlist head is kept and no score step runs.
        if (!IsPlayMusicVideo()) {
            GlobalDefine.RemovePlayList(0);
            CheckScoreAndNextPlay(isForceClose, comletTime);
        }
    }

    @Override
    public void Mp3SongDataBuffer(byte[] musicBuffer, int bufferLen) {
        // Data is written only while a capture stream is open. A write failure is logged and
        // dropped, so playback continues.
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
        // Both lanes get the same parsed note list, so note indexes match between the player and
        // the opponent.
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

    @Override
    public void DrawFillNote(final int idx, int noteScore) {
        if (GlobalDefine.GetBattleMode()) {
            if (mIsDuringBattleItemStar) {
                // While the star item is active every note counts as 4, whatever pitch judgement
                // arrived, and this overridden value drives the badge, combo, sum and network
                // event.
                noteScore = 4;
            }
            if (mNoteTextureView != null) {
                mNoteTextureView.DrawFilCurrentNote(idx, noteScore);
            }

            final int finalNoteScore = noteScore;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Badge index: 0 miss, 1 good, 2 nice, 3 great, 4 perfect. Low scores shake,
                    // higher ones pulse.
                    mNoteScoreNotify.setVisibility(View.VISIBLE);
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

            // Only scores of 2 or more (nice, great, perfect) extend the combo; good or miss
            // resets it to zero.
            if (noteScore >= 2) {
                mComboMy++;
                mHandler.sendEmptyMessage(1100);
            } else {
                mComboMy = 0;
                mHandler.sendEmptyMessage(1200);
            }
            mScoreResultMy += noteScore;
            if (mIsDuringBattleItemDouble) {
                mScoreResultMy += noteScore;
            }
            // Accuracy is the percentage of the best possible total so far, where each note is
            // worth at most 4 and idx is zero-based. For example, scores 4, 2 and 3 at idx 2 give
            // 9 / 12 * 100 = 75.0.
            accMyScore = ((float) mScoreResultMy / (float) ((idx + 1) * 4)) * 100.0f;
            // The double item counts a note twice, so the sum can pass the maximum, e.g. 4 + 4 for
            // one note gives 200; the value is held at 100.
            if (accMyScore > 100.0f) {
                accMyScore = 100.0f;
            }
            if (!GlobalDefine.sIsBattleAIMode) {
                if (GameSocketManager.getInstance() != null) {
                    // The per-note score sent here is after the star override but without the
                    // double bonus. The accuracy string does include the bonus.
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

            if (GlobalDefine.sIsBattleAIMode) {
                // The AI opponent's result for this note is read from noteScoreData at the same
                // index, so that list needs at least idx + 1 entries. Its score gets no item
                // effects, and its accuracy is not held at 100.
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
                    // The connection is released only for a logged-in user whose play limit is -1.
                    if (mSongPlayer.GetPlayLimitTime() == -1) {
                        RequestChangeConnectionDelete();
                    }
                }

                // The echo engine is torn down before the media is stopped.
                DestroyEchoAudioEngine();

                mSongPlayer.StopMedia();
            }

            // Only a networked battle reports the finish to the game socket. AI battles just
            // close.
            if (!GlobalDefine.sIsBattleAIMode) {
                if (GameSocketManager.getInstance() != null) {
                    GameSocketManager.getInstance().finishBattle();
                }
            }
            BattleSongPlayActivity.this.finish();
        }
    }

    private void CheckScoreAndNextPlay(boolean isForceClose, long comletTime) {
        if (GlobalDefine.IsDebugMode()) {
            Log.i("HJLEE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong );

        }
        // 배틀모드 노래 완료 후 이동처리
        if (GlobalDefine.GetBattleMode()) {
            String nickName = "";
            // Accounts of type "ezok" are shown by login ID; all others by nickname.
            if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                nickName = GlobalDefine.GetLoginNickName();
            } else {
                nickName = GlobalDefine.GetLoginID();
            }

            String enemyName = "";
            if (GlobalDefine.sIsBattleAIMode) {
                enemyName = mAIId;
            } else {
                // For a networked battle the opponent's name comes from the socket's enemy data,
                // which must exist by now.
                enemyName = GameSocketManager.getInstance().getGameEnemyData().getUserId();
            }

            mBattleScoreLayout.SetId(nickName, enemyName);
            mBattleScoreLayout.SetType(1);
            mBattleScoreLayout.SetScore(accMyScore, accEnemyScore);
            mBattleScoreLayout.setVisibility(View.VISIBLE);
        }

        // The headset flag is cleared on every completion, battle or not.
        mIsConnectedHeadSetToPlaySong = false;
    }

    private int CalculateScore() {
        int returnValue = 0;
        // Returns 0 when no echo engine instance exists.
        if (EchoAudio.getInstance() != null) {
            returnValue = EchoAudio.getInstance().getKaraokeScore();
        }
        Log.e("BattleSongPlayActivity", "returnValue " + returnValue);
        return returnValue;
    }

    @Override
    public void OnDownloadSongStart(int songNumber) {
        // Progress is shown only before playback and only for the song at the head of the
        // playlist, so downloads of other queued songs stay hidden.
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


}
