package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;

public class SongPlayWithRecordCameraActivity extends Activity implements SongInfoLayout.OnSongInfoListener, 
		SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, ScoreLayout.OnScoreLayoutListener,
		DownloadSongManager.OnDownloadSongManagerListener, View.OnClickListener, LyricsView.OnLyricsSurfaceViewListener,
		HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnTouchListener, PlayListAdapter.OnItemClickListener, CameraView.OnCameraViewListener {
	
	private SongInfoLayout mSongInfoLayout;
	private RelativeLayout mProgressLayout;
	private LyricsView mLyricsView;
	private RelativeLayout mControlMainLayout;
	private Button mControlPlayPauseButton;
	private Button mControlFavoriteButton;
	private TextView mControlTitleTextView;
	private TextView mControlSingerTextView;
	private Button mControlSwitchVocalButton;
	private Button mControlSkipInterludeButton;
	private RelativeLayout mMelodyLayout;
	private RelativeLayout mKeyControlLayout;
	private RelativeLayout mPlayListLayout;
	private ScoreLayout mScoreLayout;
	private CameraView mCameraView;

	private SongPlayer mSongPlayer;
	private PlayListAdapter mPlayListAdapter;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
	private KaraokeSongDBHelper mKaraokeSongDBHelper;
	/**
	 * Set by a headset connect during playback and cleared after each song. It decides whether the
	 * song is scored.
	 */
	private boolean mIsConnectedHeadSetToPlaySong;
	
	/**
	 * Open only between StartRecordCamera and the end of recording; null means PCM data is not
	 * saved.
	 */
	private FileOutputStream mMp3PCMFileOutputStream;
	private FileOutputStream mMidiPCMFileOutputStream;
	private File mMp3PCMFile;
	private File mMidiPCMFile;

	private String mCurrentPlayMusicVideoPath;
	private Handler mHandler;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every touch is consumed, because true is returned for any view.
		switch(view.getId()) {
		}
		return true;
	}	
	
	@Override
	public void SongInfoStartSong() {		
		// Score judging is primed with the parsed note infos before playback starts. Unlike
		// StartSong, this path also sends a play statistics request.
		if(mSongPlayer != null) {
			if(EchoAudio.getInstance() != null) {
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			
			RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			
			mSongPlayer.Start();
		}
	}
	
	@Override
	public boolean OnRequestSupportVocal() {
		if(mSongPlayer != null) {
			return mSongPlayer.IsSupportVocalSwitch();
		}
		return false;
	}
	
	@Override
	public void SetLyricsStartCount(int count, int tempo, boolean enableTouchPlayOneShot) {
		if(mLyricsView != null) {
			mLyricsView.SetLyricsStartCount(count, tempo, enableTouchPlayOneShot);
		}		
	}	

	@Override
	public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> lyricsViewCraloriedList) {
		if(mLyricsView != null) {
			mLyricsView.SetLyricsList(lyricsList, lyricsViewCraloriedList);
		}	
	}

	@Override
	public void ChangeToNextDrawTargetLyricsLine() {
		if(mLyricsView != null) {
			mLyricsView.ChangeToNextDrawTargetLyricsLine();
		}	
	}

	@Override
	public void DrawNewLyricsLine(int newBeatLength, boolean bNotExistNextLyrics) {
		if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			// Message 100 is sent on every new lyrics line for as long as the song info layout is
			// visible.
			mHandler.sendEmptyMessage(100);			
		}
		if(mLyricsView != null) {
			mLyricsView.DrawNewLyricsLine(newBeatLength, bNotExistNextLyrics);
		}		
	}

	@Override
	public void DrawFillCurrentLyricsLine(int newfillPosibile) {
		if(mLyricsView != null) {
			mLyricsView.DrawFillCurrentLyricsLine(newfillPosibile);
		}		
	}
	
	@Override
	public void DrawFillMaxCurrentLyricsLine() {
		if(mLyricsView != null) {
			mLyricsView.DrawFillMaxCurrentLyricsLine();
		}		
	}

	@Override
	public void DrawInterlude() {
		if(mLyricsView != null) {
			mLyricsView.DrawInterlude();
		}		
	}

	@Override
	public void SkipInterlude() {
		if(mLyricsView != null) {
			mLyricsView.SkipInterlude();
		}		
	}

	@Override
	public void CompleteLyrics() {
		
		if(mLyricsView != null) {
			mLyricsView.CancelLyricsSurface();
		}		
	}

	@Override
	public void CompleteSong(boolean isError) {		
		Log.i("SongPlayWActivity", "CompleteSong");
		final long deltaTime = mSongPlayer.GetDuration();
		
		// An error cancels the song before the playlist head is removed and the media is stopped.
		if(isError) {
			CancelSong();
		}
		
		// The finished song is always index 0 of the playlist.
		GlobalDefine.RemovePlayList(0);

		// -1 marks a song that may only be played once
		if(mSongPlayer.GetPlayLimitTime() == -1L) {
			RequestChangeConnectionDelete();
		}

		mSongPlayer.StopMedia();
		
		// Message 800 carries on to the next step. Here arg1 stays 0, which sets it apart from the
		// forced case on headset disconnect.
		mHandler.sendEmptyMessage(800);		
	}
	
	@Override
	public void Mp3SongDataBuffer(byte[] data, int size) {		
		// Buffers arrive only while the stream is open. A write failure drops that buffer and the
		// stream stays in use.
		if(data != null && mMp3PCMFileOutputStream != null) {
			try {
				mMp3PCMFileOutputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

	@Override
	public void MidiSongDataBuffer(byte[] data, int size) {		
		if(data != null && mMidiPCMFileOutputStream != null) {
			try {
				mMidiPCMFileOutputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	@Override
	public void StartSong() {
		
		if(mSongPlayer != null) {
			
			if(EchoAudio.getInstance() != null) {
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			mSongPlayer.Start();
		}
	}

	@Override
	public void OnFinishScore() {	
		mScoreLayout.setVisibility(View.GONE);
		// Closing the score screen continues with the playlist, the same way an unscored song
		// does.
		CheckSongStartOptions(0);	 	
	}	
	
	private void ChangeControlLayoutStatus(final boolean visible) {
		
		// Control changes are ignored while the song info or progress layout covers the screen.
		if(mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			return;				
		}
		
		if(mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
				
		if(mControlMainLayout != null) {
			if(mControlMainLayout.getVisibility() != View.VISIBLE) {
				mControlMainLayout.setVisibility(View.VISIBLE);	
			}			
		}
		
		if(visible) {
			
			// message 200 hides the control menu
			if(mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}			
			
			ChangePlayPauseButtonBackground();
			ChangeFavoriteSongButtonBackground();
			ChangeSwitchVocalBackground();
			ChangeControlMidiLayout();
			ChangeSkipInterludeButton();
			
			SongInfo songInfo =  mSongPlayer.GetCurrentSongInfo();
			if(songInfo != null) {
				mControlTitleTextView.setText(songInfo.GetTitle());
				mControlSingerTextView.setText(songInfo.GetSinger());
			} else {
				mControlTitleTextView.setText("");
				mControlSingerTextView.setText("");
			}
			
			if(IsPlayingSong()) {
				mKeyControlLayout.setVisibility(View.VISIBLE);
			} else {
				mKeyControlLayout.setVisibility(View.GONE);
			}
			
			mControlMainLayout.setAlpha(0f);
			mControlMainLayout.animate().withLayer()
							.alpha(1f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {				
									// The auto-hide is scheduled 3 s after the 300 ms fade-in
									// ends, not from when the call is made.
									mHandler.sendEmptyMessageDelayed(200, 3000L);
								}
							});		
		} else {
			mControlMainLayout.setAlpha(1f);
			mControlMainLayout.animate().withLayer()
							.alpha(0f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
									// The view only becomes GONE after the fade-out ends, so it
									// stays touchable during the 300 ms.
									mControlMainLayout.setVisibility(View.GONE);
								}
							});		
		}		
	}	
	
	private void CheckScoreAndNextPlay(final boolean isError, final long deltaTime) {

	    if(GlobalDefine.IsDebugMode()) { Log.i("HJLEE", "CheckScoreAndNextPlay(), mIsConnectedHeadSetToPlaySong :" + mIsConnectedHeadSetToPlaySong ); }

		// A score is shown only for a song that ended without error, with score display on, and
		// with a headset connected while the song was playing.
		boolean isCalculateScore = !isError && GlobalDefine.IsScoreDisplay(this) && mIsConnectedHeadSetToPlaySong;  
		if(isCalculateScore) {
			mScoreLayout.SetScore(CalculateScore());
			mScoreLayout.setVisibility(View.VISIBLE);  
		} else {
			CheckSongStartOptions(0);			
		}
		// The flag is reset after every song, so the next song needs its own connect event to be
		// scored.
		mIsConnectedHeadSetToPlaySong = false;
	}
	
	private int CalculateScore() {
		
		int returnValue = 0;
		
		// Without an echo engine the score is 0.
		if( EchoAudio.getInstance() != null ){
			returnValue = EchoAudio.getInstance().getKaraokeScore();
		}
		
		Log.e( "SongPlayWActivity", "returnValue " + returnValue );
				
		return returnValue;
	}

	private void ChangePlayListLayoutStatus(final boolean visible){
		if(mPlayListLayout != null && mPlayListLayout.getVisibility() != View.VISIBLE) {
			// The adapter is refreshed only when the list goes from hidden to visible.
			mPlayListAdapter.notifyDataSetChanged();
			mPlayListLayout.setVisibility(View.VISIBLE);
		}
		
		if(visible) {
			mPlayListLayout.setAlpha(0f);
			mPlayListLayout.animate().withLayer()
							.alpha(1f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
								}
							});		
		} else {
			mPlayListLayout.setAlpha(1f);
			mPlayListLayout.animate().withLayer()
							.alpha(0f).setDuration(300).withEndAction(
							new Runnable() {
								@Override
								public void run() {
									mPlayListLayout.setVisibility(View.GONE);
								}
							});		
		}
	}
	
	private void ChangePlayPauseButtonBackground() {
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
	
	private void ChangeFavoriteSongButtonBackground() {
		
		if(IsPlayingSong()) {	
			mControlFavoriteButton.setVisibility(View.VISIBLE);	
			SongInfo songInfo =  mSongPlayer.GetCurrentSongInfo();
			// While a song is playing, its song info is expected to be non-null here.
			if(mKaraokeSongDBHelper.HasFavoriteSong(getApplicationContext(), songInfo.GetSongNumber())) {					
				mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_checked);
			} else {
				mControlFavoriteButton.setBackgroundResource(R.drawable.icon_player_favorite_unchecked);
			}
		} else {
			mControlFavoriteButton.setVisibility(View.GONE);
		}
	}
	
	private void ChangeSwitchVocalBackground() {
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
	
	private void ChangeControlMidiLayout() {
		if(IsPlayingSong()) {
			
			final SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
			
			// The melody layout appears only when both a MIDI path and a vocal path are non-empty.
			if(songInfo.GetMidiFilePath() != null && songInfo.GetMidiFilePath().length() > 0) {
				if(songInfo.GetVocalFilePath() != null && songInfo.GetVocalFilePath().length() > 0) {
					if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.VISIBLE) {	
						mMelodyLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
						mMelodyLayout.setVisibility(View.GONE);
					}
				}
			} else {
				if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
					mMelodyLayout.setVisibility(View.GONE);
				}
			}
		} else {
			if(mMelodyLayout != null &&  mMelodyLayout.getVisibility() != View.GONE) {	
				mMelodyLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void ChangeSkipInterludeButton() {
		mControlSkipInterludeButton.setVisibility(View.GONE);
	}	

	@Override
	public void OnItemClick(int position, PlaySongData playSongData) {
		// While a song is playing the choice goes through a dialog. Otherwise the playlist is
		// adjusted and index 0 starts at once.
		if(IsPlayingSong()) {
			ShowStartSelectSongDialog(position);
		} else {
			GlobalDefine.RemovePlayList(0, position);
			CheckSongStartOptions(0);
		}
	}

	@Override
	public void OnItemClickDelete(int position, PlaySongData playSongData) {
		GlobalDefine.RemovePlayList(position);
		mPlayListAdapter.notifyDataSetChanged();
		ShowCommonToastMessage(R.string.toast_msg_cancel_success);
	}

	@Override
	public boolean IsCurrentSongPlay() {
		return IsPlayingSong();
	}

	@Override
	public void OnDownloadSongStart(int songNumber) {
		// Download events are handled only when nothing is playing and the song is the head of the
		// playlist. This expects index 0 to exist.
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			ShowProgressLayout();
			SetProgressText("0%");
		}
	}

	@Override
	public void OnDownloadSongProgress(int songNumber, int progress) {
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			ShowProgressLayout();
			SetProgressText(progress + "%");
		}
	}

	@Override
	public void OnDownloadSongFinish(int songNumber) {
		if(!IsPlayingSong()) {
			PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
			if(playSongData.GetSongInfo().GetSongNumber() == songNumber) {
				// Once a download finishes, the song's encrypted file path points at the
				// downloaded file, and playback starts at once.
				playSongData.GetSongInfo().SetEncryptionFilePath(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this),
						playSongData.GetSongInfo().GetSongNumber()));
				StartSong(playSongData);
			}
		}
	}

	@Override
	public void OnDownloadSongError(int songNumber, net.nordalor.karaoke.util.Result result) {
		if(!IsPlayingSong() && GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber() == songNumber) {
			// A failed download clears the pending video path and hides the progress layout.
			mCurrentPlayMusicVideoPath = null;
			DismissProgressLayout();
			ShowOneButtonDialog(getString(R.string.error_not_connect_network));
		}
	}

	@Override
	public void OnVoiceStart(float selPitch) {
        PlayEchoVoice();
		StartRecordCamera();
	}
	
	@Override
	public void OnConnectHeadSet() {
		Log.i("SongPlayWActivity", "OnConnectHeadSet()");
		if(IsPlayingSong()) {
			Log.i("SongPlayWActivity", "headset check : OnConnectHeadSet()");
			// Connecting outside playback does not mark the song for scoring.
			mIsConnectedHeadSetToPlaySong = true;						
		}
		PlayEchoVoice();
	}

	@Override
	public void OnDisconnectHeadSet() {
		Log.i("SongPlayWActivity", "OnDisconnectHeadSet()");
		if(IsPlayingSong()) {
			// stop the camera and go on to the next song, flagged as forced
			Message msg = Message.obtain();
			msg.what = 800;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}	
	}
	
	private void PlayEchoVoice() {
				
		if(EchoAudio.getInstance() == null) {
			// wait until at least 3.5 seconds have passed since the echo engine was destroyed
			long startEchoAudioDelay = 0;
			final long destroyTime = EchoAudio.GetDestroyTime();
			if(destroyTime > 0) {
				final long gapTime = System.currentTimeMillis() - destroyTime;
				if(gapTime  < 3500L) {
					startEchoAudioDelay = 3500L - gapTime;
				}
			}
			Log.i("SongPlayWActivity", "PlayEchoVoice(), destoryGap : " + startEchoAudioDelay);		
			// Any pending 600 or 601 is cancelled first, so only one echo start is ever queued.
			ClearEchoMessage();
			mHandler.sendEmptyMessageDelayed(600, startEchoAudioDelay);	
		} else {
			ClearEchoMessage();
			// When an instance already exists, message 601 follows 2 s later instead of 600.
			mHandler.sendEmptyMessageDelayed(601, 2000L);			
		}
	}
	
	private void DestoryEchoVoice(boolean isDeleteInstance) {
	
		// Voice playback is muted and queued echo starts are cancelled, but the engine instance
		// stays alive.
		if(EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().setPlayVoice(false);
			
			ClearEchoMessage();
		} else {
			Log.i("SongPlayWActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
		}
	}
	
	private void ClearEchoMessage() {
		if(mHandler != null) {
			if(mHandler.hasMessages(600)) {
				mHandler.removeMessages(600);
			}
			if(mHandler.hasMessages(601)) {
				mHandler.removeMessages(601);
			}
		}		
	}

    public void StartRecordCamera() {
        // Recording needs a headset; without one only a toast is shown and nothing is recorded.
        if(!mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
            ShowCommonToastMessage(R.string.toast_msg_need_connect_headset);
        } else {
            if (EchoAudio.getInstance() != null) {
                mSongPlayer.SetNeedPcmData(true);
                File recordFileFolder = new File(GlobalDefine.GetRecordlDirectory());
                if (!recordFileFolder.exists()) { recordFileFolder.mkdirs(); }
                // Index 0 is the voice record path, 1 is the mp3 PCM file, 2 is the MIDI PCM file
                // and 3 is the camera video.
                final String[] recordFullPath = GlobalDefine.GenerateRecordFilePath(mSongPlayer.GetCurrentSongInfo().GetSongNumber());
                mCameraView.StartRecordingVideo(recordFullPath[3]);

                try {
                    // A PCM file is opened only for a player that reports a sample rate above 0. A
                    // stream left null makes the matching buffer callback drop its data.
                    if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                        mMp3PCMFile = new File(recordFullPath[1]);
                        if (mMp3PCMFile.exists()) {
                            mMp3PCMFile.delete();
                        }
                        if (GlobalDefine.IsDebugMode()) {
                            Log.i("HJLEE", "mp3 sound record : " + mMp3PCMFile.getAbsolutePath());
                        }

                        mMp3PCMFileOutputStream = new FileOutputStream(mMp3PCMFile);
                    }

                    if (mSongPlayer.GetMidiPlayerSampleRate() > 0) {
                        mMidiPCMFile = new File(recordFullPath[2]);
                        if (mMidiPCMFile.exists()) {
                            mMidiPCMFile.delete();
                        }
                        if (GlobalDefine.IsDebugMode()) {
                            Log.i("HJLEE", "midi sound record : " + mMidiPCMFile.getAbsolutePath());
                        }

                        mMidiPCMFileOutputStream = new FileOutputStream(mMidiPCMFile);
                    }

                    // These sleeps block the calling thread for 120 to 350 ms before voice
                    // recording is switched on. They are longer when a vocal player is active.
                    if (KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY) {

                        if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                            Thread.sleep(270);
                        } else {
                            Thread.sleep(120);
                        }

                    } else {
                        if (mSongPlayer.GetVocalPlayerSampleRate() > 0) {
                            Thread.sleep(350);
                        } else {
                            Thread.sleep(150);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The record path has to be set before recording is switched on.
                EchoAudio.getInstance().setRecordFilePath(recordFullPath[0]);

                if (GlobalDefine.IsDebugMode()) {
                    String path = EchoAudio.getInstance().getRecordFilePath();
                    if (GlobalDefine.IsDebugMode()) {
                        Log.i("HJLEE", "StartRecordCamera : " + path);
                    }
                }

                EchoAudio.getInstance().setRecordVoice(true);
            }
        }
    }

}
