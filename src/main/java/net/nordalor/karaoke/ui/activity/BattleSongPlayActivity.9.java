package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongLyricData;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoteScore;
import net.nordalor.karaoke.data.NoteScoreData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.SoundUtils;
import net.nordalor.karaoke.util.Utils;

public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener
{
    private HeadSetConnectReceiver.HeadSetConnectReceiverTask
                                    mHeadSetConnectReceiverTask					= null;															// 헤드셋 연결 상태 체크 task

    private boolean					mIsConnectedHeadSetToPlaySong				= false;														// 노래부르기 중 이어폰 연결 여부

    private SongPlayer				mSongPlayer;																								// 노래 재생 관리

    private ArrayList<String>		mBackgroundFileList							= null;															// 배경 리스트
    private int						mVideoFileIndex								= 0;																// 현재 로드된 배경 인덱스
    private String					mCurrentPlayMusicVideoPath					= null;															// 현재 로드된 배경
    private Handler					mHandler;																									// 핸들러

    private File					mMp3PCMFile									= null;															// backkground mp3 pcm file - used for recording
    private File					mMidiPCMFile								= null;															// backkground midi pcm file - used for recording
    private FileOutputStream		mMp3PCMFileOutputStream						= null;															// backkground mp3 pcm output - used for recording
    private FileOutputStream		mMidiPCMFileOutputStream					= null;															// backkground midi pcm output - used for recording

    private LinearLayout 			mLayoutAttackItem                           = null;                                                         // my attack item layout
    private LinearLayout 			mLayoutAttackItemEnemy                      = null;                                                         // enemy attack item layout
    private LinearLayout 			mLayoutUsedItem                             = null;                                                         // my used item layout
    private LinearLayout 			mLayoutUsedItemEnemy                        = null;                                                         // enemy used item layout
    private ImageButton 			mIvBattleNoteItemUfo                        = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemSoundoff                   = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemEraser                     = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemLock                       = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemStar                       = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemHammer                     = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemShield                     = null;                                                         // battle item
    private ImageButton 			mIvBattleNoteItemDouble                     = null;                                                         // battle item
    private ImageView 	        	mNoteScoreNotifyEnemy  						= null;
    private TextView 		    	mNoteScoreMyTextureEnemy  				    = null;
    private TextView 		        mNoteComboTextEnemy  						= null;
    private NoteTextureView         mNoteTextureViewEnemy  						= null;

    private NoteScoreData           noteScoreData           = null;
    /**
     * count is the number of placeholder score sets made so far, and bound is the random range
     * chosen from it in CreateTempNoteData.
     */
    int count, bound;
    private int                     mComboEnemy             = 0;
    private float		            accEnemyScore                  = 0f;

    @Override
    public void OnDownloadSongFinish(int songNumber)
    {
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
        // Losing the headset ends the activity during play types 1 and 2. In every case echo
        // playback stops and echo messages are cleared.
        Log.i("BattleSongPlayActivity", "OnDisconnectHeadSet()");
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

    /**
     * Only with a headset connected. Any pending echo message is cleared first, so only one 601 is
     * ever queued, and it fires after 2000 ms.
     */
    private void PlayEchoVoice()
    {
        boolean isConnectedHeadSet = mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet();

        if (isConnectedHeadSet)
        {
            ClearEchoMessage();
            mHandler.sendEmptyMessageDelayed(601, 2000);
        }

    }

    private void DestoryEchoVoice()
    {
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

    /**
     * Messages 600, 601 and 602 are the echo-related handler messages. This is a no-op before
     * mHandler exists.
     */
    private void ClearEchoMessage()
    {
        if (mHandler != null)
        {
            if (mHandler.hasMessages(600))
                mHandler.removeMessages(600);
            if (mHandler.hasMessages(601))
                mHandler.removeMessages(601);
            if (mHandler.hasMessages(602))
                mHandler.removeMessages(602);
        }
    }

    /**
     * Messages 2100 and 2200 are the battle-related handler messages.
     */
    private void ClearBattleMessage()
    {
        if (mHandler != null)
        {
            if (mHandler.hasMessages(2100))
                mHandler.removeMessages(2100);
            if (mHandler.hasMessages(2200))
                mHandler.removeMessages(2200);
        }
    }

    /**
     * Closes both background PCM streams first so those files are no longer being written when
     * they are resampled, mixed or deleted below.
     */
    public void FinishRecordFile(String voiceFilePath, boolean isShowToastMessage, String successMessage)
    {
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

        // Message 1000 is only sent when isShowToastMessage is true; obj holds either
        // successMessage or a failure text ending in a numeric code from 1 to 7, and stays null if
        // no step sets it.
        Message msg = Message.obtain();
        msg.what = 1000;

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

                // Output names derive from the voice path, e.g. "x_voice.pcm" gives mix "x.pcm",
                // and replacing "pcm" then gives "x.dat".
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
                    // For example, "x_mp3.pcm" becomes "x_mp3_resample.pcm".
                    String mp3PCMFileResamplePath = mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample");
                    File mp3PCMFileResample = new File(mp3PCMFileResamplePath);
                    if (voiceSupportedSampleRate != mp3SupportedSampleRate)
                    {
                        try
                        {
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

                // With both tracks present, mp3 and midi are first mixed into a temporary
                // "_mp3_midi_resample" file, the voice is mixed with that, and the temporary file
                // is deleted.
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

                // The mix is written as a wave file at the EchoAudio native sample rate, which is
                // why this point requires EchoAudio.getInstance() to be non-null. The intermediate
                // mix PCM is always deleted afterwards, whether the conversion succeeded or not.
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
            // The raw voice file is removed whenever a path was given, even if it was empty or
            // mixing failed.
            voiceFile.delete();
        }

        if (isShowToastMessage == true)
        {
            mHandler.sendMessage(msg);
        }

        // Background PCM files are deleted on every path, including when voiceFilePath is null,
        // and PCM capture is switched off at the end.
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

    /**
     * Loads note scores from a JSON file. Any exception is swallowed, and noteScoreData then keeps
     * its previous value. If parsing yields null, noteScoreData.getData() below runs on the old
     * value, and a null there is caught in the same way.
     */
    private void GetBattlNoteList(String path)
    {
        try
        {
            Gson gson = new Gson();
            NoteScoreData data = gson.fromJson(new FileReader(path), NoteScoreData.class);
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

    /**
     * Builds placeholder per-note scores for each lyric line. count picks the range: count 0 gives
     * nextInt(5)+0 = 0..4, count 1 gives 1..4, count 2 gives 2..4. From count 3 on, bound stays 3
     * while the offset keeps growing, so count 3 gives 3..5.
     */
    private void CreateTempNoteData(SongLyricData songLyricData)
    {
        Random rnd = new Random();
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

        // The average note score maps linearly to 20..100 for notes in 0..4, e.g. an average of
        // 2.5 gives 70. With no lyric lines this is 0f/0 = NaN, and (int)NaN is 0.
        int finalScore = (int) (((float)totalScore / arrNoteScore.size()) * 20 + 20);

        SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
        noteScoreData = new NoteScoreData(GlobalDefine.GetLoginID(), String.valueOf(songInfo.GetSongNumber()), finalScore, arrNoteScore);
        CreateFileNoteScore(noteScoreData);

        // Incremented only after the file is written, so the file name carries the count used for
        // this set of scores.
        count++;
    }

    /**
     * Writes the scores as JSON into the temp note directory, creating it if it is missing. The
     * name is loginID_songNumber_yyyyMMdd_HHmm followed by "0"+count, so count 0 gives "...00" and
     * count 12 gives "...012". Date, time and bytes use the device defaults.
     */
    private void CreateFileNoteScore(NoteScoreData noteScoreData)
    {

        Gson gson = new Gson();
        String temp = gson.toJson(noteScoreData);
        byte[] json = temp.getBytes();
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdftime = new SimpleDateFormat("HHmm");
        String dateString = sdf.format(currentTime);
        String timeString = sdftime.format(currentTime);
        SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
        String countStr = "0" + String.valueOf(count);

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

    /**
     * Disables each item button whose stored count is below 1. It never re-enables one, so a count
     * that rises later needs another path to turn its button back on. The hammer button follows
     * the "Remove" count.
     */
    private void initBattleItemList()
    {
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

    /**
     * Shows the container for this side and kind of item but does not add the view to it. type is
     * both the view tag and the index into resId, 0 star, 1 hammer, 2 shield, 3 double, 4 ufo, 5
     * soundoff, 6 eraser, 7 lock; any value outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    private ImageView createUsedItemView(boolean isMine, int type, boolean isAttack)
    {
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
        image.setBackgroundResource(resId[type]);

        return image;
    }

    /**
     * The enemy note texture is drawn on the calling thread, while every view change is posted to
     * the UI thread.
     */
    private void drawEnemyGameProgress(final int idx, final int noteScore, final String score, final int combo)
    {
        if (mNoteTextureViewEnemy != null)
        {
            mNoteTextureViewEnemy.DrawFilCurrentNote(idx, noteScore);
        }

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mNoteScoreNotifyEnemy.setVisibility(View.VISIBLE);
                // Note scores 4..0 map to perfect, great, nice, good and miss. Any other value
                // keeps the previous background image.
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

                // Scores of 1 and 0 shake the badge; higher scores pulse it.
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

        mComboEnemy = combo;
        // Combo 0 posts message 1400 and any other combo posts 1300 to the handler.
        if (combo == 0)
        {
            mHandler.sendEmptyMessage(1400);
        }
        else
        {
            mHandler.sendEmptyMessage(1300);
        }

        // score must be a numeric string; Float.parseFloat throws on null or on text that is not a
        // number. It is shown with two decimals in the default locale.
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

}
