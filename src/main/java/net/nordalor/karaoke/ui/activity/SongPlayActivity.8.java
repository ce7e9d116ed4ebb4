package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import net.ixnenex.KaraokeFeatures;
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
 * Playback screen. Playlist entry 0 is always the current song: starting reads it through
 * GetPlaySongData(0), and skipping or leaving removes it with RemovePlayList(0).
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener,
                                                        ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener,
                                                        SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener
{
	private LyricsSurfaceView mLyricsSurfaceView;

	private RelativeLayout mCurrentKeyValueLayout;
	private TextView mMelodyTitleTextView;

	private Button mControlRecordButton;

	private KaraokeSongDBHelper mKaraokeSongDBHelper;

	private SongPlayer mSongPlayer;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
    private Vibrator mVibrator;
	/**
	 * Set only by ResponseLimitAppUse; false unless the server answered "y".
	 */
	private boolean mLimitAppUse;
	private Handler mHandler;

	private File mMp3PCMFile;
	private File mMidiPCMFile;
	/**
	 * Opened only when recording starts and the matching player reports a sample rate above 0;
	 * they stay null otherwise.
	 */
	private FileOutputStream mMp3PCMFileOutputStream;
	private FileOutputStream mMidiPCMFileOutputStream;

	private String[] mMidiControlTextList;

    /**
     * Handles the connection-change response. "success" plays a copy of playlist entry 0.
     * "regist_error" logs out and clears saved login data. Any other result, a failed parse or a
     * null response falls back to playing entry 0 only if it is a favorite. When IsExpired() is
     * true, that fallback also needs the content expire state to be false and a play count above
     * 0. Every path except "success" ends with CloseMedia().
     */
    public void ResponseChangeConnection(JsonObject resultObject)
    {
	    if (resultObject != null)
	    {
		    try
		    {
		        // Gson returns null for a missing "result" key, so the getAsString() call throws
		        // and lands in the catch block below.
		        String result = resultObject.get("result").getAsString();
			    if (result.equals("success"))
			    {
				    CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			    }
			    else if (result.equals("regist_error"))
			    {
					GlobalDefine.SetLogout(getApplicationContext());
			    	GlobalDefine.ClearSavedLoginData(SongPlayActivity.this);
			    	DismissProgressLayout();
					ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));
					mSongPlayer.CloseMedia();
			    }
			    else
			    {
					DismissProgressLayout();

					if (GlobalDefine.IsExpired())
					{
						if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
						{
							if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
							{
								PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
								if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
								{
									CheckSongFile(songData);
								}
								else
								{
									ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
								}
							}
							else
							{
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
						if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
						{
							CheckSongFile(songData);
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
			    }
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
			    DismissProgressLayout();

				if (GlobalDefine.IsExpired())
				{
					if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
					{
						if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
						{
							PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
							if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
							{
								CheckSongFile(songData);
							}
							else
							{
								ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
							}
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}
				else
				{
					PlaySongData songData = GlobalDefine.GetPlaySongData(0).Clone();
					if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
					{
						CheckSongFile(songData);
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

			    mSongPlayer.CloseMedia();
		    }
	    }
	    else
	    {
		    DismissProgressLayout();

			if (GlobalDefine.IsExpired())
			{
				if (!GlobalDefine.GetContentExpireState(getApplicationContext()))
				{
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0)
					{
						// This branch passes the stored entry itself rather than a Clone(), unlike
						// the branches above.
						PlaySongData songData = GlobalDefine.GetPlaySongData(0);
						if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
						{
							CheckSongFile(songData);
						}
						else
						{
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					else
					{
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}
				else
				{
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}
			else
			{
				PlaySongData songData = GlobalDefine.GetPlaySongData(0);
				if (mKaraokeSongDBHelper.HasFavoriteSong(SongPlayActivity.this, songData.GetSongInfo().GetSongNumber()))
				{
					CheckSongFile(songData);
				}
				else
				{
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}

		    mSongPlayer.CloseMedia();
	    }
    }

    /**
     * A null response is ignored and a malformed one is only logged.
     */
    public void ResponseStatisticsPlay(JsonObject resultObject)
    {
	    if (resultObject != null)
	    {
		    try
		    {
		        String result = resultObject.get("result").getAsString();
			    result.equals("success");
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
		    }
	    }
    }

	/**
	 * mLimitAppUse is true only when "limit" is exactly "y"; a missing key, a null response or a
	 * parse failure all leave it false. CheckSongStartOptions(0) runs on every path, so playback
	 * continues whatever the response.
	 */
	public void ResponseLimitAppUse(JsonObject resultObject)
	{
		if (resultObject != null)
		{
			try
			{
				if (resultObject.has("limit"))
				{
					String limit = resultObject.get("limit").getAsString();
					if (limit != null && limit.equals("y"))
					{
						mLimitAppUse = true;
					}
					else
					{
						mLimitAppUse = false;
					}
				}
				else
				{
					mLimitAppUse = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mLimitAppUse = false;
			}
		}
		else
		{
			mLimitAppUse = false;
		}

		CheckSongStartOptions(0);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		view.getId();

		// Touch events are always consumed here.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		
		switch (viewId)
		{
			case R.id.layout_activity_song_play_control_main :
			{
				ChangeControlLayoutStatus(false);

				break;
			}
			// Each control tap cancels any pending message 200 and posts it again after 3000 ms,
			// so the delay is counted from the last tap.
			case R.id.btn_activity_song_play_control_play_pause :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				boolean isPlayingSong = IsPlayingSong();
				if (isPlayingSong)
				{
					CheckPauseSong();
					ChangePlayPauseButtonBackground();
				}
				else
				{
					CheckSongStartOptions(0);
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}
			case R.id.btn_activity_song_play_control_skip_interlude :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				CheckSkipInterlude();

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}
			case R.id.btn_activity_song_play_control_next_song :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				boolean isPlayingSong = IsPlayingSong();
				if (isPlayingSong)
				{
					// While a song is playing the skip goes through a dialog. Otherwise entry 0 is
					// dropped and the new entry 0 starts right away.
					ShowStartSelectSongDialog(1);
				}
				else
				{
					GlobalDefine.RemovePlayList(0);
					CheckSongStartOptions(0);
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);
				break;
			}
			// Message 200 is cancelled here and not posted again while the playlist is open.
			case R.id.btn_activity_song_play_control_playlist :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}
				ChangeControlLayoutStatus(false);
				ChangePlayListLayoutStatus(true);

				break;
			}
			case R.id.btn_activity_song_play_control_back :
			{
				// Entry 0 is dropped before leaving. The connection delete request is sent only
				// when the play limit time is -1.
				GlobalDefine.RemovePlayList(0);

				if (mSongPlayer.GetPlayLimitTime() == -1)
				{
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
				finish();
				
				break;
			}
			case R.id.btn_activity_song_play_control_favorite :
			{
				SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
				boolean hasFavoriteSong = mKaraokeSongDBHelper.HasFavoriteSong(getApplicationContext(), songInfo.GetSongNumber());
				
				if (hasFavoriteSong)
				{
					ShowDeleteFavoriteDialog(songInfo);
				}
				else
				{
					ShowAddFavoriteDialog(songInfo);
				}

				break;
			}
			// Messages 200, 400 and 300 are all cancelled, and the melody title goes back to its
			// normal text and colour before switching.
			case R.id.btn_activity_song_play_control_switch_vocal :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}
				if (mHandler.hasMessages(400))
				{
					mHandler.removeMessages(400);
				}

				mCurrentKeyValueLayout.setVisibility(View.GONE);

				if (mHandler.hasMessages(300))
				{
					mHandler.removeMessages(300);
				}

				mMelodyTitleTextView.setText(getString(R.string.activity_song_play_control_melody));
				mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_normal_text_color));

				boolean isPlayingSong = IsPlayingSong();
				// The switch happens only while playing and only if the song supports it. The
				// pitch is reset whenever the chorus-in-vocal file is in use after this point.
				if (isPlayingSong && mSongPlayer.IsSupportVocalSwitch())
				{
					mSongPlayer.SwitchChorusInVocalFile();
				}

				if (mSongPlayer.UseChorusInVocalFile())
				{
					mSongPlayer.ResetPitch();
				}

				ChangeSwitchVocalBackground();

				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}

			case R.id.layout_activity_song_play_control_key_control_increase :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				// Key and melody changes are blocked while the chorus-in-vocal file is in use; a
				// toast is shown instead.
				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlSongKey(true);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_key_control_decrease :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlSongKey(false);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_melody_increase :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlMidiVolume(true);
					// mMidiControlTextList is indexed by the player's preset index, so it needs an
					// entry for every index GetMidiVolumePrestIndex() can return, or this line
					// throws.
					mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer.GetMidiVolumePrestIndex()]);
					mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_focused_color));

					// Message 300 is posted again after 2000 ms so the focused melody title is
					// timed from the latest change.
					if (mHandler.hasMessages(300))
					{
						mHandler.removeMessages(300);
					}

					mHandler.sendEmptyMessageDelayed(300, 2000);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);

				break;
			}
			case R.id.layout_activity_song_play_control_melody_decrease :
			{
				if (mHandler.hasMessages(200))
				{
					mHandler.removeMessages(200);
				}

				boolean usePitchToVocal = mSongPlayer.UseChorusInVocalFile();
				if (usePitchToVocal)
				{
					ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
				}
				else
				{
					ControlMidiVolume(false);
					mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer.GetMidiVolumePrestIndex()]);
					mMelodyTitleTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_controller_focused_color));

					if (mHandler.hasMessages(300))
					{
						mHandler.removeMessages(300);
					}

					mHandler.sendEmptyMessageDelayed(300, 2000);

					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
				}

				mHandler.sendEmptyMessageDelayed(200, 3000);


				break;
			}
			case R.id.layout_activity_song_play_playlist :
			{
				ChangePlayListLayoutStatus(false);

				break;
			}
			case R.id.btn_activity_song_play_playlist_back :
			{
				ChangePlayListLayoutStatus(false);

				break;
			}
			case R.id.lyricssurfaceview_activity_song_play_lyrics :
			{
				// In battle mode a tap on the lyrics does not open the controls.
				if (!GlobalDefine.GetBattleMode())
				{
					ChangeControlLayoutStatus(true);
				}

				break;
			}
			case R.id.btn_activity_song_play_control_record:
			{
				// Recording needs a connected headset; without one only a toast is shown. The
				// vibration after this block still runs.
				if (!mHeadSetConnectReceiverTask.IsConnectedHeadSet())
				{
					ShowCommonToastMessage(R.string.toast_msg_need_connect_headset);
				}
				else if (EchoAudio.getInstance() != null)
				{
					if (EchoAudio.getInstance().isRecordVoice())
					{
						EchoAudio.getInstance().setRecordVoice(false);

						String voiceFilePath = EchoAudio.getInstance().getRecordFilePath();
						// A null or empty path skips finishing the file, but the button still goes
						// back to the start icon.
						if (voiceFilePath != null && voiceFilePath.length() > 0)
						{
							FinishRecordFile(voiceFilePath, true, getString(R.string.toast_msg_success_finish_record));
						}

						mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
					}
					else
					{
						mSongPlayer.SetNeedPcmData(true);
						File songRecordFileDirectory = new File(GlobalDefine.GetRecordlDirectory());
						if (!songRecordFileDirectory.exists())
						{
							songRecordFileDirectory.mkdirs();
						}

						// Index 0 is the voice file handed to EchoAudio, index 1 the mp3 PCM file
						// and index 2 the MIDI PCM file.
						String[] songRecordFilePath = GlobalDefine.GenerateRecordFilePath(mSongPlayer.GetCurrentSongInfo().GetSongNumber());
						try
						{
							// Each PCM stream is opened only when its player reports a sample rate
							// above 0; an existing file at that path is deleted first, so each
							// recording starts from an empty file.
							if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
							{
								mMp3PCMFile = new File(songRecordFilePath[1]);
								if (mMp3PCMFile.exists())
								{
									mMp3PCMFile.delete();
								}
								if (GlobalDefine.IsDebugMode())
								{
									Log.i("RecordDebug", "mp3 sound record : " + mMp3PCMFile.getAbsolutePath());
								}

								mMp3PCMFileOutputStream = new FileOutputStream(mMp3PCMFile);
							}
							if (mSongPlayer.GetMidiPlayerSampleRate() > 0)
							{
								mMidiPCMFile = new File(songRecordFilePath[2]);
								if (mMidiPCMFile.exists())
								{
									mMidiPCMFile.delete();
								}
								if (GlobalDefine.IsDebugMode())
								{
									Log.i("RecordDebug", "midi sound record : " + mMidiPCMFile.getAbsolutePath());
								}

								mMidiPCMFileOutputStream = new FileOutputStream(mMidiPCMFile);
							}
							// Short pause before voice recording starts, depending on the playback path
							if (KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY)
							{
								if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
									Thread.sleep(270);
								else
									Thread.sleep(120);
							}
							else
							{
								if (mSongPlayer.GetVocalPlayerSampleRate() > 0)
									Thread.sleep(350);
								else
									Thread.sleep(150);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						// The voice file path is set before recording is switched on at the end of
						// this branch, so the path is already in place when EchoAudio starts
						// recording. This runs even if opening a PCM stream above threw, because
						// that exception is only logged.
						EchoAudio.getInstance().setRecordFilePath(songRecordFilePath[0]);
						mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_stop);
						ShowCommonToastMessage(R.string.toast_msg_success_start_record);
						EchoAudio.getInstance().setRecordVoice(true);
					}
				}

				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}

				break;
			}
			default :
			{
				break;
			}
		}
	}

	@Override
	public void SongInfoDismiss()
	{
		Log.i("SongPlayActivity", "SongInfoDismiss()");

		// Message 700 is posted only in battle mode, 100 ms after the dialog closes.
		if (GlobalDefine.GetBattleMode())
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessageDelayed(700, 100);
			}
		}
	}

	@Override
	public void SongInfoStartSong()
	{
		Log.i("SongPlayActivity", "SongInfoStartSong()");

		// Score judging is set up from the parsed lyric notes before Start(), and the statistics
		// request is sent before playback begins.
		if (mSongPlayer != null)
		{
			if (EchoAudio.getInstance() != null)
			{
				EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
				EchoAudio.getInstance().startJudgeScore();
			}
			else
			{
				Log.i("SongPlayActivity", "SongInfoStartSong() , instance is null");
			}

			// In battle mode each start uses one ruby if any are left, and otherwise uses an ad
			// play count. The ruby count never goes below 0.
			if (GlobalDefine.GetBattleMode())
			{
				int rubyCount = GlobalDefine.GetRubyCnt(getApplicationContext());
				if (rubyCount > 0)
				{
					rubyCount = rubyCount - 1;
					GlobalDefine.SetRubyCnt(getApplicationContext(), rubyCount);
				}
				else
				{
					GlobalDefine.useAdsPlayCount();
				}
			}

			RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());

			mSongPlayer.Start();
		}
	}
	
	@Override
	public boolean OnRequestSupportVocal()
	{
		if (mSongPlayer != null)
		{
			return mSongPlayer.IsSupportVocalSwitch();
		}
		return false;
	}

	@Override
	public void SetLyricsStartCount(int countValue, int unitTime, boolean useAutoDivide)
	{
		if (mLyricsSurfaceView != null)
		{
			mLyricsSurfaceView.SetLyricsStartCount(countValue, unitTime, useAutoDivide);
		}
	}
}
