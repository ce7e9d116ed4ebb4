package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener,
		LyricsSurfaceView.OnLyricsSurfaceViewListener, BattleScoreLayout.OnBattleScoreLayoutListener,
		SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
		HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener,
		EchoAudio.OnCurrentNoteInfoListener {
	private ArrayList<String> mBackgroundFileList;
	private String mCurrentPlayMusicVideoPath;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;
	private boolean mIsConnectedHeadSetToPlaySong;
	private KaraokeSongDBHelper mKaraokeSongDBHelper;
	private boolean mLimitAppUse;
	private LyricsSurfaceView mLyricsSurfaceView;
	private long mSavedDuration;
	private SeekBar mSbSongduration;
	private SongInfoLayout mSongInfoLayout;
	private SongPlayer mSongPlayer;
	private VideoSurfaceView mVideoSurfaceView;
	private int mVideoFileIndex;
	private boolean isBattleResult;
	private boolean isReadyOwn;
	private PlaySongData mPlaySongData;

	private void InitVideoPlayer(final String strPath, final boolean isMute, final int mode) {
		// The path is used only if it is an http(s) URL or an existing file. Otherwise no listener
		// is set and nothing plays.
		if(strPath != null && (strPath.startsWith("http://") || strPath.startsWith("https://") || (new File(strPath).exists())))
		{
        	mVideoSurfaceView.setVideoPath(strPath);
	        mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener() {
				public void onPrepared(MediaPlayer mediaplayer) {
					Log.i("BattleSongPlayActivity", "onPrepared()");

					if (isMute) {
						mediaplayer.setVolume(0, 0);
					} else {
						SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
						if (songInfo != null) {
							// Song types 300–399 are the streamed songs, the same range that goes
							// to CommonPreparedYouTube. Streams flagged with VCD melody "Y" play
							// slightly quieter, at 0.9.
							if (songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
								String vcd_melody_yn = songInfo.GetVCDMelodyYN();
								if (vcd_melody_yn != null && vcd_melody_yn.equals("Y")) {
									Log.i("KARAOKE_DEBUG", "1 VCD_melody_YN : " + vcd_melody_yn);
									mediaplayer.setVolume(0.9f, 0.9f);
								} else {
									Log.i("KARAOKE_DEBUG", "2 VCD_melody_YN : " + vcd_melody_yn);
									mediaplayer.setVolume(1.0f, 1.0f);
								}
							} else {
								mediaplayer.setVolume(1.0f, 1.0f);
							}
						} else {
							mediaplayer.setVolume(1.0f, 1.0f);
						}
					}
					mediaplayer.start();

					// Modes 1 and 3 start score judging and the song player only after the video
					// has actually started. Mode 0 is a muted background clip and starts nothing
					// else.
					if(mode == 1 || mode == 3)
					{
		                if(EchoAudio.getInstance() != null)
		                {
		                    EchoAudio.getInstance().initKaraokeScoreJudgeInfos(mSongPlayer.GetLyricsNoteInfosFromParser());
		                    EchoAudio.getInstance().startJudgeScore();
		                    Log.i("BattleSongPlayActivity", "StartSong() , startJudgeScore");
		                }
		                else
		                	Log.i("BattleSongPlayActivity", "StartSong() , instance is null");
		                mSongPlayer.Start();
					}
				}

				public void onCompletion(MediaPlayer mediaplayer) {
					Log.i("BattleSongPlayActivity", "onCompletion()");
					// When a music video ends, it is the current song finishing, so it is removed
					// from the head of the play list before scoring and moving on. Any other
					// completion is a background clip, which rotates to the next one.
					if(IsPlayMusicVideo())
					{
						GlobalDefine.RemovePlayList(0);
                        CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
	                }	            
		            else
		            {
		        		String nextFileName = null;
                		
                		if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
                		{
                			int nextFileIndex = mVideoFileIndex + 1;
                			String currentFileName = mBackgroundFileList.get(mVideoFileIndex);
                			
                			if(mBackgroundFileList.size() > nextFileIndex)
                			{
                				mVideoFileIndex++;
                				nextFileName = mBackgroundFileList.get(mVideoFileIndex);
                			}
                			else
                			{
                				// At the end of the list, fetch a new shuffled list, passing the
                				// clip that just finished.
                				mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", currentFileName);
                				mVideoFileIndex = 0;
                				
                				// If the new list starts with the clip that just ended, skip it so
                				// the same clip does not play twice in a row. With a one-item list
                				// there is nothing else to pick, so it repeats.
                				if(mBackgroundFileList != null && mBackgroundFileList.size() > 1 && mBackgroundFileList.size() > 1)
                				{
                					String tempFileName = mBackgroundFileList.get(mVideoFileIndex);
                					if(tempFileName.equals(currentFileName)) mVideoFileIndex++;
                				}
    							
    							nextFileName = mBackgroundFileList.get(mVideoFileIndex);
                			}
                		}
                	
                		if(nextFileName != null && nextFileName.length() > 0)
                		{
                			Log.i("BattleSongPlayActivity", "onCompletion() - nextFileName : " + nextFileName);
                			InitVideoPlayer(nextFileName, true, 0);
                		}
		            }
				}

				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("BattleSongPlayActivity", "onError()");
					if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
            		{
        				String nextFileName = null;
            			// A single background clip is retried as is. Otherwise move to the next
            			// clip and wrap to 0 past the end.
            			if(mBackgroundFileList.size() <= 1)
            				nextFileName = mBackgroundFileList.get(0);
            			else
            			{
            				mVideoFileIndex++;
            				if(mVideoFileIndex >= mBackgroundFileList.size()) mVideoFileIndex = 0;
            				
            				nextFileName = mBackgroundFileList.get(mVideoFileIndex);
            			}
            			
            			InitVideoPlayer(nextFileName, true, 0);
            		}
					return false;
				}
			});
		}
	}

	private boolean IsPlayingSong() {
		boolean bIsPlaySong = false;

		if (mLyricsSurfaceView != null) {
			bIsPlaySong |= IsShowingSongInfo();
		}
		if (mSongPlayer != null) {
			bIsPlaySong |= mSongPlayer.IsPlayingSong();
		}

		bIsPlaySong = bIsPlaySong | (mSongPlayer.GetCurrentSongInfo() != null);
		return bIsPlaySong;
	}

	private boolean IsShowingSongInfo() {
		boolean isShowingSongInfo = false;
		if (mSongInfoLayout != null && mSongInfoLayout.getVisibility() == View.VISIBLE) {
			isShowingSongInfo = true;
		}
		return isShowingSongInfo;
	}

	private boolean IsPreparingSong() {
		boolean isPreparingSong = false;

		if (mSongPlayer != null) {
			isPreparingSong = mSongPlayer.IsPreparingSong();
		}

		return isPreparingSong;
	}

	// 곡정보 후 곡 플레이
	private void CheckSongFile(PlaySongData playSongData) {
		if (playSongData != null && playSongData.GetSongInfo() != null) {
			Log.i("BattleSongPlayActivity", "CheckSongFile(), songInfo :" + playSongData.GetSongInfo().GetSongNumber());

			if (IsPlayMusicVideo()) {
				if (mVideoSurfaceView != null) {
					mVideoSurfaceView.setVisibility(View.GONE);
					mVideoSurfaceView.setVisibility(View.VISIBLE);

					mVideoSurfaceView.pause();
				}
			}

			if (IsPlayingSong()) {
				CancelSong();
			}

			int nType = playSongData.GetSongInfo().GetSongTypeToInt();
			// Streamed songs have no local file, so they need a network connection and skip the
			// file lookup.
			if (nType >= 300 && nType <= 399) {
				if (Utils.IsConnectedNetwork(getApplicationContext()) == false) {
					ShowOneButtonDialog(getString(R.string.error_not_connect_network));
					DismissProgressLayout();
					CancelSong();
				} else {
					StartSong(playSongData);
				}
			} else {
				// The permanent song directory is checked before the cache. The first existing
				// file found becomes the song's encryption file path.
				String filePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(this), playSongData.GetSongInfo().GetSongNumber());

				if (filePath != null && (new File(filePath)).exists()) {
					playSongData.GetSongInfo().SetEncryptionFilePath(filePath);
				} else {
					filePath = GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), playSongData.GetSongInfo().GetSongNumber());

					if (filePath != null && (new File(filePath)).exists()) {
						playSongData.GetSongInfo().SetEncryptionFilePath(filePath);
					} else {
						filePath = null;
					}
				}

				if (filePath != null) {
					StartSong(playSongData);
				} else {
					String path = null;
					if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
						path = GlobalDefine.GetSongDirectory(this);
					} else {
						path = GlobalDefine.GetSongCacheDirectory(this);

						// Trim the cache to make room for the song about to be downloaded
						File[] files = (new File(path)).listFiles();
						// The cache trim runs only for non-favorite songs, because favorites
						// download into the permanent song directory instead.
						int nCnt = 10;
						if (files != null && files.length >= nCnt) {
							File[] sortedFiles = Utils.SortFileList(files, 1, 0);
							// Deletes the first (length - 9) files in SortFileList order and keeps
							// nine, so the cache holds ten once this download lands. For example,
							// 12 cached files means 3 are deleted.
							for (int i = 0; i < sortedFiles.length - nCnt + 1; i++) {
								sortedFiles[i].delete();
							}
						}
					}

					DownloadSongFile(playSongData, path, 1);
				}
			}
		} else {
			finish();
		}
	}

	private void SetNotExistSongFile() {
		ShowCommonToastMessage(R.string.error_not_song_file);

		mCurrentPlayMusicVideoPath = null;
		if(mBackgroundFileList == null || (mBackgroundFileList != null && mBackgroundFileList.size() <= 0))
    	{
        	mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
        	mVideoFileIndex = 0;
        	if(mBackgroundFileList != null && mBackgroundFileList.size() > 0)
        	{
        		InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
        	}
    	}
	}

	private void StartSong(final PlaySongData playSongData) {

		mLyricsSurfaceView.SetSelectSong(playSongData.GetSongInfo());

		mSongPlayer.SetSongInfo(playSongData.GetSongInfo(), playSongData.GetType());
		mSongPlayer.SetBattleMode(GlobalDefine.GetBattleMode(), GlobalDefine.GetCurrentGameMode());
		mSongPlayer.SetOnPreparedListener(new SongPlayer.OnPreparedListener() {
			public void OnPrepared(boolean result) {
				boolean isLimitedSong = false;

				if (GlobalDefine.IsLogined()) {
					if (Utils.IsConnectedNetwork(getApplicationContext()) == false) {
						boolean isExpired = GlobalDefine.GetContentExpireState(getApplicationContext());
						if (isExpired == false) {
							// Offline play is rationed by a stored count, and each prepare uses
							// one play. For example, a count of 3 becomes 2 and is saved; a count
							// of 1 becomes 0 and marks the content expired.
							int nPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
							if (nPlayCount > 0) {
								nPlayCount--;
								ShowCommonToastMessage(String.format(getString(R.string.toast_msg_offline_mode), nPlayCount));

								if (nPlayCount > 0) {
									GlobalDefine.SetContentExpireState(getApplicationContext(), false);
									GlobalDefine.SetContentPlayCount(getApplicationContext(), nPlayCount);
								} else {
									GlobalDefine.SetContentExpireState(getApplicationContext(), true);
									GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
								}
							} else {
								isLimitedSong = true;
								ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);

								GlobalDefine.SetContentExpireState(getApplicationContext(), true);
								GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
							}
						} else {
							isLimitedSong = true;
							ShowCommonToastMessage(R.string.toast_msg_offline_mode_expired_unlimit);

							GlobalDefine.SetContentExpireState(getApplicationContext(), true);
							GlobalDefine.SetContentPlayCount(getApplicationContext(), 0);
						}
					} else {
						if (GlobalDefine.IsExpired()) {
							isLimitedSong = true;
						}
					}
				} else {
					isLimitedSong = true;
				}

				// Limited playback is capped at 60 s. -1 means no limit, and
				// StartTheFirstSongInPlayList relies on that value.
				if (mLimitAppUse) {
					mSongPlayer.SetPlayLimitTime(60 * 1000L);
				} else {
					if (isLimitedSong) {
						mSongPlayer.SetPlayLimitTime(60 * 1000L);
					} else {
						mSongPlayer.SetPlayLimitTime(-1L);
					}
				}

				mSavedDuration = mSongPlayer.GetDuration();

				if (GlobalDefine.IsDebugMode())
					Log.i("KARAOKE_DEBUG", "check duration :" + mSavedDuration);

				// The seek bar works in whole seconds. For example, 215,000 ms gives a maximum of
				// 215.
				mSbSongduration.setMax((int) (mSavedDuration / 1000));
				int nType = playSongData.GetSongInfo().GetSongTypeToInt();
				if (nType >= 200 && nType <= 299) {
					CommonPreparedVideo(playSongData.GetSongInfo(), result);
				} else if (nType >= 300 && nType <= 399) {
					CommonPreparedYouTube(playSongData.GetSongInfo(), result);
				} else {
					// Types outside 200–399 do not start here. The result is stored and
					// checkPrepareBattle decides when playback begins.
					isBattleResult = result;
					Log.e("BATTLE_DEBUG", "isBattleResult:" + isBattleResult);
					isReadyOwn = true;
					mPlaySongData = playSongData;
					checkPrepareBattle();
				}

				if (mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
					Log.i("BattleSongPlayActivity", "start song : OnConnectHeadSet()");
					mIsConnectedHeadSetToPlaySong = true;
				}
				// The ad play count is used only outside battle mode.
				if (!GlobalDefine.GetBattleMode())
					GlobalDefine.useAdsPlayCount();
			}
		});

		// EchoAudio is created once, using the headset state at that moment. The note listener is
		// attached again on every start.
		if (EchoAudio.getInstance() == null) {
			boolean isConnectedHeadSet = false;
			if (mHeadSetConnectReceiverTask != null && mHeadSetConnectReceiverTask.IsConnectedHeadSet()) {
				isConnectedHeadSet = true;
			}
			EchoAudio.InitEchoAudio(getApplicationContext(), 50, 0.3f, isConnectedHeadSet);
		}
		EchoAudio.getInstance().SetOnCurrentNoteInfoListener(this);
		
		// Preparation is asynchronous. The progress layout shown here is dismissed by the
		// CommonPrepared* methods.
		mSongPlayer.Prepare();
		ShowProgressLayout();
		SetProgressText(R.string.activity_song_play_preparing);
	}

	private void CommonPreparedVideo(SongInfo songInfo, boolean result) {
		if (result) {
			if (mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
			// With movie control keys on, the video plays muted in mode 1 and the song player
			// starts from onPrepared. Otherwise the video carries the sound and the player's state
			// is switched to start right away.
			if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE) {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, true, 1);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			} else {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 0);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
				mSongPlayer.ChangeStateToStart();
			}
		} else {
			ShowOneButtonDialog(getString(R.string.error_broken_default_file));
			CancelSong();

			// A broken file is deleted only when it sits in the cache directory. Files in the
			// permanent song directory are kept.
			if (songInfo.GetEncryptionFilePath() != null && songInfo.GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext()))) {
				new File(songInfo.GetEncryptionFilePath()).delete();
			}
		}

		DismissProgressLayout();
	}

	private void CommonPreparedYouTube(SongInfo songInfo, boolean result) {
		if (result) {
			if (mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			mVideoFileIndex = 0;

			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetYouTubeStreamURL();

			if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE) {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 3);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
			} else {
				InitVideoPlayer(mCurrentPlayMusicVideoPath, false, 3);
				RequestStatisticsPlay(mSongPlayer.GetCurrentSongInfo());
				mSongPlayer.ChangeStateToStart();
			}
		} else {
			ShowOneButtonDialog(getString(R.string.dialog_msg_not_load_youtube_streaming_info));
			CancelSong();
		}

		DismissProgressLayout();
	}

	private void CancelSong() {
		if (EchoAudio.getInstance() != null)
			EchoAudio.getInstance().stopJudgeScore();

		// If a music video was playing, the view falls back to a fresh shuffled background list.
		if (IsPlayMusicVideo()) {
			mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
			PlayBackgroundResource();
		}

		if (mSongPlayer != null) {
			mSongPlayer.StopMedia();
		}

		if (mLyricsSurfaceView != null) {
			mLyricsSurfaceView.CancelLyricsSurface();
		}

		mCurrentPlayMusicVideoPath = null;

		// An active recording is stopped and its file finalized before voice playback is turned
		// off.
		if (EchoAudio.getInstance() != null) {
			if (EchoAudio.getInstance().isRecordVoice()) {
				EchoAudio.getInstance().setRecordVoice(false);
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if(recordFilePath != null && recordFilePath.length() > 0) FinishRecordFile(recordFilePath, false, "");
			}
			EchoAudio.getInstance().setPlayVoice(false);
			ClearEchoMessage();
		} else
			Log.i("BattleSongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
	}

	private void StartTheFirstSongInPlayList() {
		if (GlobalDefine.GetPlaySongData(0) != null) {
			// Battle mode skips the login and expiry checks and goes straight to the file check.
			if (GlobalDefine.GetBattleMode()) {
				ShowProgressLayout();
				CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			} else {
				if (GlobalDefine.IsLogined()) {
					if (GlobalDefine.IsExpired()) {
						boolean isExpireState = GlobalDefine.GetContentExpireState(getApplicationContext());

						// When the login has expired but offline plays remain, a connection is
						// requested. Otherwise the ban-song request is sent.
						if (isExpireState == false) {
							int nPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());

							if (nPlayCount > 0) {
								ShowProgressLayout();
								RequestGetConnection();
							} else {
								RequestGetBanSongInfo();
							}
						} else {
							RequestGetBanSongInfo();
						}
					} else {
						ShowProgressLayout();
						RequestGetConnection();
					}
				} else {
					RequestGetBanSongInfo();
				}
			}
		} else {
			// Play list is empty: stop playback and close
			if (mSongPlayer != null) {
				// A play limit of -1 marks unlimited playback, and only then is the connection
				// deletion requested.
				if (mSongPlayer.GetPlayLimitTime() == -1) {
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
			}

			finish();
		}
	}
}
