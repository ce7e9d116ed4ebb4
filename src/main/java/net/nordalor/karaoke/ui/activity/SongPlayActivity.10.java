package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.ixnenex.KaraokeDefine;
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
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.SoundUtils;

public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener,
    PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
    SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener,
    EchoAudio.OnCurrentNoteInfoListener

{
	private ArrayList<String> mBackgroundFileList;
	private String mCurrentPlayMusicVideoPath;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
	private boolean mIsConnectedHeadSetToPlaySong;
	private File mMidiPCMFile;
	private FileOutputStream mMidiPCMFileOutputStream;
	private File mMp3PCMFile;
	private FileOutputStream mMp3PCMFileOutputStream;
	private PlayListAdapter mPlayListAdapter;
	private SongPlayer mSongPlayer;
	private int mVideoFileIndex;
	private Handler mHandler;
	
	@Override
	public void OnItemClickDelete(int position, PlaySongData playSongData)
	{
		GlobalDefine.RemovePlayList(position);
		mPlayListAdapter.notifyDataSetChanged();
		ShowCommonToastMessage(R.string.toast_msg_cancel_success);
	}
	
	@Override
	public boolean IsCurrentSongPlay()
	{
		boolean res = IsPlayingSong();
		return res;
	}
	
	@Override
	public void OnDownloadSongStart(int song_num)
	{
		// Progress is shown only while nothing plays and only for the song at the head of the play
		// list (index 0).
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				ShowProgressLayout();
				SetProgressText("0%");
			}
		}	
	}
	
	@Override
	public void OnDownloadSongProgress(int song_num, int percent)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				ShowProgressLayout();
				String percent_text = percent + "%";
				SetProgressText(percent_text);
			}
		}
	}
	
	@Override
	public void OnDownloadSongFinish(int song_num)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if (playSongData.GetSongInfo().GetSongNumber() == song_num)
			{
				// The downloaded file's path is set on the queued song before it is started.
				String file_path = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());
				playSongData.GetSongInfo().SetEncryptionFilePath(file_path);
				StartSong(playSongData);
			}
		}
	}
	
	@Override
	public void OnDownloadSongError(int song_num, Result result)
	{
		if (!IsPlayingSong())
		{
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			SongInfo songInfo = playSongData.GetSongInfo();
			int song_number = songInfo.GetSongNumber();
			if (song_number == song_num)
			{
				mCurrentPlayMusicVideoPath = null;
				// Background videos are loaded only when none are loaded yet. Playback starts from
				// the first shuffled entry.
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
	public void OnVoiceStart(float currentTime)
	{
		PlayEchoVoice();
	}
	
	@Override
	public void OnVoiceFinish()
	{
	}
	
	@Override
	public void OnConnectHeadSet()
	{
		Log.i("SongPlayActivity", "OnConnectHeadSet()"); 
		
		if (IsPlayingSong())
		{
			Log.i("SongPlayActivity", "headset check : OnConnectHeadSet()");
			
			// Set only while a song is playing. Connecting between songs leaves this flag
			// unchanged.
			mIsConnectedHeadSetToPlaySong = true;
		}
		
		PlayEchoVoice();
		
		// If the echo engine is already running, it is touched only while the song is not paused.
		// Otherwise the engine is started.
		if (EchoAudio.getInstance() != null)
		{
			if (EchoAudio.getInstance().isStartPlay())
			{
				if (!mSongPlayer.IsPausedSong())
					EchoAudio.getInstance().SetPauseEngineMode(0);
			}
			else
			{
				EchoAudio.getInstance().StartEchoAudio();
			}
		}
	}
	
	@Override
	public void OnDisconnectHeadSet()
	{
		Log.i("SongPlayActivity", "OnDisconnectHeadSet()");
		
		if (IsPlayingSong())
		{
			// The recording is finished here with a toast before the activity can finish below.
			// DestoryEchoVoice then sees recording already off and does not finish the file a
			// second time.
			if (EchoAudio.getInstance() != null && EchoAudio.getInstance().isRecordVoice())
			{
				EchoAudio.getInstance().setRecordVoice(false);
				FinishRecordFile(EchoAudio.getInstance().getRecordFilePath(), true, getString(R.string.toast_msg_success_finish_to_disconnect_headset));
			}
			
			switch (mSongPlayer.GetPlayType())
			{
			// Play types 1 and 2 end the activity when the headset is removed during a song. Other
			// types keep playing.
			case 1 :
			case 2 :
				finish();
				break;
				
			default :
				break;
			}
		}
		
		DestoryEchoVoice();
	}
	
	private void PlayEchoVoice()
	{
		boolean isConnectHeadSet = (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) ? true : false;
		if (isConnectHeadSet)
		{
			// Pending echo messages are removed first, so repeated calls leave only one delayed
			// 601 queued.
			ClearEchoMessage();
			mHandler.sendEmptyMessageDelayed(601, 2000L);
		}
	}
	
	private void DestoryEchoVoice()
	{
		if (EchoAudio.getInstance() != null)
		{
			if (EchoAudio.getInstance().isRecordVoice())
			{
				EchoAudio.getInstance().setRecordVoice(false);
				
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if (recordFilePath != null && recordFilePath.length() > 0)
					FinishRecordFile(recordFilePath, false, "");
			}
			
			EchoAudio.getInstance().setPlayVoice(false);
			
			ClearEchoMessage();
		}
		else
		{
			Log.i("SongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
		}
	}
	
	public void FinishRecordFile(String filePath, boolean isShowToastMsg, String sucessMsg)
	{
		// Both PCM streams are closed before any length check, resample or mix, so the files read
		// below hold everything written to them.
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
		
		// msg.obj is overwritten at each step, so the last failure code or the success text wins.
		// If filePath is null, obj stays null.
		Message msg = Message.obtain();
		msg.what = 1000;
		
		if (filePath != null)
		{
			File recordFile = new File(filePath);
			if (recordFile.exists() && recordFile.length() > 0)
			{
				int voiceSupportSampleRate = mSongPlayer.GetVoiceSupportSampleRate();
				int mp3SupportSampleRate = mSongPlayer.GetVocalPlayerSampleRate();
				int midiSupportSampleRate = mSongPlayer.GetMidiPlayerSampleRate();
				
				if (GlobalDefine.IsDebugMode())
				{
					Log.i("RECLOG", "voice sample rate : " + voiceSupportSampleRate);
					Log.i("RECLOG", "mp3 sample rate : " + mp3SupportSampleRate);
					Log.i("RECLOG", "midi sample rate : " + midiSupportSampleRate);
				}
				
				File recordWaveFile = new File(recordFile.getAbsolutePath().replace("_voice", ""));
				// Both derived names use String.replace, which changes every match in the whole
				// absolute path, directories included. For example, ".../rec_voice.pcm" becomes
				// ".../rec.pcm" (mixed PCM) and then ".../rec.dat" (final wave file).
				File finalRecordWaveFile = new File(recordWaveFile.getAbsolutePath().replace("pcm", "dat"));
				
				if (mMp3PCMFile != null && mMp3PCMFile.length() > 0)
				{
					if (GlobalDefine.IsDebugMode())
						Log.i("RECLOG", "has mp3 file");
					
					File mp3ResampleFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_resample"));
					// Accompaniment is resampled to the voice rate before mixing. On success the
					// original is deleted and the field points at the resampled file, so the
					// cleanup at the end removes that one instead.
					if (voiceSupportSampleRate != mp3SupportSampleRate)
					{
						try
						{
							if (SoundUtils.ResamplePCMFile(mMp3PCMFile, mp3SupportSampleRate, mp3ResampleFile, voiceSupportSampleRate))
							{
								if (mMp3PCMFile != null)
									mMp3PCMFile.delete();
								mMp3PCMFile = mp3ResampleFile;
							}
						}
						catch (Exception e)
						{
							if (isShowToastMsg)
								msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 1";
						}
					}
				}
				
				if (mMidiPCMFile != null && mMidiPCMFile.length() > 0)
				{
					if (GlobalDefine.IsDebugMode())
						Log.i("RECLOG", "has midi file");
					
					File midiResampleFile = new File(mMidiPCMFile.getAbsolutePath().replace("_midi", "_midi_resample"));
					if (voiceSupportSampleRate != midiSupportSampleRate)
					{
						if (GlobalDefine.IsDebugMode())
							Log.i("RECLOG", "different sample rate - midi file");
						
						try
						{
							if (SoundUtils.ResamplePCMFile(mMidiPCMFile, midiSupportSampleRate, midiResampleFile, voiceSupportSampleRate))
							{
								if (mMidiPCMFile != null)
									mMidiPCMFile.delete();
								mMidiPCMFile = midiResampleFile;
							}
						}
						catch (Exception e)
						{
							msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 2";
						}
					}
				}
				
				if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0 && mMidiPCMFile != null && mMidiPCMFile.exists()
						&& mMidiPCMFile.length() > 0)
				{
					// The mp3 and midi tracks are first mixed into a temporary file, and the voice
					// is then mixed with that result. The temporary file is deleted afterwards.
					File mp3AndMidiFile = new File(mMp3PCMFile.getAbsolutePath().replace("_mp3", "_mp3_midi_resample"));
					
					try
					{
						SoundUtils.MixPCMData(mMp3PCMFile, mMidiPCMFile, mp3AndMidiFile);
						SoundUtils.MixPCMData(recordFile, mp3AndMidiFile, recordWaveFile);
						mp3AndMidiFile.delete();
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 3";
					}
				}
				else if (mMp3PCMFile != null && mMp3PCMFile.exists() && mMp3PCMFile.length() > 0)
				{
					try
					{
						SoundUtils.MixPCMData(recordFile, mMp3PCMFile, recordWaveFile);
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 4";
					}
				}
				else if (mMidiPCMFile != null && mMidiPCMFile.exists() && mMidiPCMFile.length() > 0)
				{
					try
					{
						SoundUtils.MixPCMData(recordFile, mMidiPCMFile, recordWaveFile);
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 5";
					}
				}
				
				if (recordWaveFile.exists() && recordWaveFile.length() > 0)
				{
					try
					{
						// A success here replaces any earlier failure code in msg.obj.
						SoundUtils.PcmToWave(recordWaveFile, finalRecordWaveFile, KaraokeDefine.GetRecordChannelType(), EchoAudio.getInstance().GetNativeSampleRate());
						msg.obj = sucessMsg;
					}
					catch (Exception e)
					{
						msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 6";
					}
					
					recordWaveFile.delete();
				}
			}
			else
			{
				// Code 7 means the voice recording is missing or empty.
				msg.obj = getString(R.string.toast_msg_fail_start_record) + ", code : 7";
			}
			
			recordFile.delete();
		}
		
		// The result message is posted only when a toast is wanted. The file cleanup below runs
		// either way.
		if (isShowToastMsg)
			mHandler.sendMessage(msg);
		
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
	
	int count = 0;
	int bound = 0;
	
	private void GetBattlNoteList(String battleFile)
	{
		try
		{
			FileReader fileReader = new FileReader(battleFile);
			Gson gson = new Gson();
			NoteScoreData getBaseBattleObject = gson.fromJson(fileReader, NoteScoreData.class);
			
			// A missing file, bad JSON or null result leaves the previous noteScoreData in place.
			// Exceptions are swallowed.
			if (getBaseBattleObject != null)
			{
				noteScoreData = getBaseBattleObject;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private NoteScoreData noteScoreData;
	
	private void CreateTempNoteData(SongLyricData data)
	{
		ArrayList<NoteScore> noteScore = new ArrayList<>();
		
		String charType = null;
		
		// count picks the profile for this call and advances by one after the file is written.
		// From 3 onward charType stays null and no notes are added.
		if (count == 0)
		{
			bound = 5;
			charType = "Lisa";
		}
		else if (count == 1)
		{
			bound = 4;
			charType = "Maria";
		}
		else if (count == 2)
		{
			bound = 3;
			charType = "Jenny";
		}
		
		for (int i=0; i<data.getCount(); i++)
		{
			if (count == 0)
			{
				noteScore.add(new NoteScore(i, getLisaScore()));
			}
			else if (count == 1)
			{
				noteScore.add(new NoteScore(i, getJennyScore()));
			}
			else if (count == 2)
			{
				noteScore.add(new NoteScore(i, getMariaScore()));
			}
		}
		
		
		int sum = 0;
		for (int i=0; i<noteScore.size(); i++)
		{
			sum += noteScore.get(i).getNoteScore();
		}
		
		// each note scores at most 4
		float totalScoreF = (float)sum / ((float)(noteScore.size() * 4)) * 100f;
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
		
		noteScoreData = new NoteScoreData(charType, String.valueOf((songInfo.GetSongNumber())), totalScoreF, noteScore);
		
		CreateFileNoteScore(noteScoreData);
		
		count++;
	}
	
	private int getLisaScore()
	{
		// Math.random() is in [0, 1), so randNum is always 1..100 and the trailing -1 is never
		// returned. Weights are 15/15/25/25/20 percent for scores 0..4, a mean of 2.2 per note
		// (about 55%).
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 15)
		{
			return 0;
		}
		else if (16 <= randNum && randNum <= 30)
		{
			return 1;
		}
		
		else if (31 <= randNum && randNum <= 55)
		{
			return 2;
		}
		
		else if (56 <= randNum && randNum <= 80)
		{
			return 3;
		}
		
		else if (81 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}
	
	private int getJennyScore()
	{
		// randNum is always 1..100. Weights are 5/15/25/30/25 percent for scores 0..4, a mean of
		// 2.55 per note (about 64%).
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 5)
		{
			return 0;
		}
		else if (6 <= randNum && randNum <= 20)
		{
			return 1;
		}
		
		else if (21 <= randNum && randNum <= 45)
		{
			return 2;
		}
		
		else if (46 <= randNum && randNum <= 75)
		{
			return 3;
		}
		
		else if (76 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}
	
	private int getMariaScore()
	{
		// randNum is always 1..100. Weights are 5/10/15/35/35 percent for scores 0..4, a mean of
		// 2.85 per note (about 71%).
		int randNum = (int)(Math.random() * 100 + 1);
		
		if (1 <= randNum && randNum <= 5)
		{
			return 0;
		}
		else if (6 <= randNum && randNum <= 15)
		{
			return 1;
		}
		
		else if (16 <= randNum && randNum <= 30)
		{
			return 2;
		}
		
		else if (31 <= randNum && randNum <= 65)
		{
			return 3;
		}
		
		else if (66 <= randNum && randNum <= 100)
		{
			return 4;
		}
		
		return -1;
	}
	
	private void CreateFileNoteScore(NoteScoreData noteScoreData)
	{
		String jsonResult = null;
		
		Gson gson = new Gson();
		jsonResult = gson.toJson(noteScoreData);
		
		byte[] data = jsonResult.getBytes();
		
		Date date = new Date();
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
		String dateToday = simpleFormat.format(date);
		String timeToday = timeFormat.format(date);
		
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
		
		// count has not been incremented yet, so the first file gets suffix "00". For example,
		// song 123 at 14:05 gives "123_140500". A count of 10 gives "010", one digit longer.
		String countText = "0" + count;
		
		String folderName = songInfo.GetSongNumber() + "_" + timeToday + countText;
		
		File f = new File(GlobalDefine.GetNoteTempDataDirectory());
		if(!f.exists()){
			f.mkdirs();
		}
		// folderName names a plain file that receives the JSON, not a directory.
		f = new File(GlobalDefine.GetNoteTempDataDirectory()+ File.separator + folderName);
		try
		{
			OutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/** 이미지 변경 시 페이드 아웃 후 페이드 인 애니메이션 적용*/
	private void setImageFadeAnimation(final ImageView imageView, final int imageId) {
		final Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_in);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // The image is swapped only after the fade-out ends, so the old image is the one that
            // fades out.
            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(imageId);
                imageView.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
		imageView.startAnimation(fadeOutAnimation);
	}
	
	private void CheckSkipInterlude() {}
}
