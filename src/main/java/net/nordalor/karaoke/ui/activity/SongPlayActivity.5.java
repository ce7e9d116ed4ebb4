package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

public class SongPlayActivity extends Activity implements 
		DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener,
		PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener,
		SongInfoLayout.OnSongInfoListener,
		SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener,
		View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {

	private SongPlayer                              mSongPlayer;
	private ArrayList<String>						mBackgroundFileList;
	private int                                     mVideoFileIndex;
	private String                                  mCurrentPlayMusicVideoPath;
	
	private LyricsSurfaceView                       mLyricsSurfaceView;
	private RelativeLayout                          mControlMainLayout;
	private RelativeLayout                          mProgressLayout;
	private RelativeLayout                          mPlayListLayout;
	private ProgressCircleView                      mProgressCircleView;
	private CustomDialogLayout                      mCustomDialogLayout;
	
	private DownloadManager.DownloadSongFileTask 	mDownloadSongFileTask;
	private DownloadManager.DownloadSongFileTask 	mAddFavoriteSongFileTask;
	private int										mSongDownloaderPreviousSongNumber;
	private KaraokeSongDBHelper                     mKaraokeSongDBHelper;
	
	private Handler									mHandler;
	
	private void CommonPreparedVideo(SongInfo currentSongInfo, boolean isVideoPlay) {
		if(isVideoPlay == true) {
			// The shuffled background list is dropped because the song's own video replaces it.
			if(mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetMovieFilePath();
			// With control keys on movies, the player is not moved to the start state here.
			// Without them, playback starts at once.
			if(KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE == true) {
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
			// Only a file under the song cache directory is deleted here. A null path, or one
			// outside the cache, leaves the file in place.
			if(currentSongInfo.GetEncryptionFilePath() != null && currentSongInfo.GetEncryptionFilePath().startsWith(GlobalDefine.GetSongCacheDirectory(getApplicationContext())) == true) {
				File fileCacheDeleteFilePath = new File(currentSongInfo.GetEncryptionFilePath());
				fileCacheDeleteFilePath.delete();
			}
		}
		
		// The progress layout is hidden on both the success and the failure path.
		DismissProgressLayout();
	}
	
	private void CommonPreparedYouTube(SongInfo currentSongInfo, boolean isVideoPlay) {
		// The YouTube stream URL takes the place of a local movie file. Failure shows the
		// streaming-info dialog, and no file is deleted.
		if(isVideoPlay == true) {
			if(mBackgroundFileList != null) {
				mBackgroundFileList.clear();
				mBackgroundFileList = null;
			}
			
			mVideoFileIndex = 0;
			mCurrentPlayMusicVideoPath = mSongPlayer.GetCurrentSongInfo().GetYouTubeStreamURL();
			if(KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE == true) {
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
		// Score judging stops first, before the media and lyrics are torn down.
		if(EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().stopJudgeScore();
		}
		
		// When a music video was showing, a new shuffled background list takes its place, starting
		// from index 0.
		if(IsPlayMusicVideo() == true) {
			mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
			mVideoFileIndex = 0;
			PlayBackgroundResource();
		}
		
		if(mSongPlayer != null) {
			mSongPlayer.StopMedia();
		}
		
		if(mLyricsSurfaceView != null) {
			mLyricsSurfaceView.CancelLyricsSurface();
		}
		
		// Clearing the path marks that no song video is current.
		mCurrentPlayMusicVideoPath = null;
		
		if(EchoAudio.getInstance() != null) {
			// An active recording is switched off first, then its file is finished with a false
			// flag. A null or empty record path skips FinishRecordFile.
			if(EchoAudio.getInstance().isRecordVoice() == true) {
				EchoAudio.getInstance().setRecordVoice(false);
				String recordFilePath = EchoAudio.getInstance().getRecordFilePath();
				if(recordFilePath != null && recordFilePath.length() > 0) {
					FinishRecordFile(recordFilePath, false, "");
				}
			}
			
			EchoAudio.getInstance().setPlayVoice(false);
			ClearEchoMessage();
		} else {
            Log.i("SongPlayActivity", "DestoryEchoVoice() - EchoAudio.getInstance() is null");
        }
	}
	
	
	private void StartTheFirstSongInPlayList() {
		if(mControlMainLayout != null && mControlMainLayout.getVisibility() != View.GONE) {
			mControlMainLayout.setVisibility(View.GONE);
		}
		if(mPlayListLayout != null && mPlayListLayout.getVisibility() != View.GONE) {
			mPlayListLayout.setVisibility(View.GONE);
		}
		
		// An empty first play-list slot ends the activity. When the player's play limit is -1,
		// RequestChangeConnectionDelete runs before playback stops.
		if(GlobalDefine.GetPlaySongData(0) != null) {
			// Battle mode skips the login and expiry checks and goes straight to the file check.
			if(GlobalDefine.GetBattleMode() == true) {
				ShowProgressLayout();
				CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
			} else {
				// A connection is requested when the user is logged in and either not expired, or
				// expired but with content not expired and a play count above 0. Every other case
				// requests the ban-song info instead.
				if(GlobalDefine.IsLogined() == true) {
					if(GlobalDefine.IsExpired() == true) {
						if(GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
							if(GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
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
			if(mSongPlayer != null) {
				if(mSongPlayer.GetPlayLimitTime() == -1) {
					RequestChangeConnectionDelete();
				}
				mSongPlayer.StopMedia();
			}
			
			finish();
		}
	}
	
	private void ShowProgressLayout() {
		if(mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
		// Max and spin are set only when the view is not already spinning, so a second call does
		// not restart it.
		if(mProgressCircleView != null && mProgressCircleView.IsAutoSpinning() == false) {
			mProgressCircleView.SetMax(360);
			mProgressCircleView.StartAutoSpin();
		}
	}
	
	private void SetProgressText(int resid) {
		SetProgressText(getString(resid));
	}
	
	private void SetProgressText(String text) {
		if(mProgressCircleView != null) {
			mProgressCircleView.SetText(text);
		}
	}
	
	private void DismissProgressLayout() {
		if(mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE) {
			mProgressLayout.setVisibility(View.GONE);
		}
		if(mProgressCircleView != null) {
			mProgressCircleView.StopAutoSpin();
		}
	}

	/**
	 * afterOperation 1 downloads for playback and afterOperation 2 downloads for a favorite. Any
	 * other value does nothing.
	 */
	private void DownloadSongFile(PlaySongData playSongData, String filePath, final int afterOperation) {
		if(afterOperation == 1) {
			// Only one song download runs at a time. A running one is stopped and replaced by the
			// new request.
			if(mDownloadSongFileTask != null && mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;
			}
			
			ShowProgressLayout();
			mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, filePath, new DownloadManager.OnDownloadSongFileListener() {
				@Override
				public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
					if(result != null) {
						// A code of -1 counts as success and starts the downloaded song. Any other
						// code falls back to the background video list and reports a network
						// error.
						if(result.GetCode() == -1) {
							StartSong(resultPlaySongData);
						} else {
							mCurrentPlayMusicVideoPath = null;
							// The background list is rebuilt only when it is null or empty. A list
							// that is already playing keeps its position.
							if(mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
								mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
								mVideoFileIndex = 0;
								if(mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
									InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
								}
							}
							
							DismissProgressLayout();
							ShowOneButtonDialog(getString(R.string.error_not_connect_network));
						}
					}
					
					// Both fields are reset after every result, including a null result, so the
					// next request starts fresh.
					mSongDownloaderPreviousSongNumber = 0;
					mDownloadSongFileTask = null;
				}
				
				@Override
				public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
					// Progress is shown as a percentage text, for example 42 becomes "42%".
					SetProgressText(progress + "%");
				}
			});
		} else if(afterOperation == 2) {
			// Unlike a song download, a running favorite download is not replaced. The new request
			// is refused with a toast.
			if(mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
				ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
			} else {
				ShowProgressLayout();
                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, filePath, new DownloadManager.OnDownloadSongFileListener() {
                    @Override
                    public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                        if(result != null) {
                            // Both download tasks share one progress layout, so it is hidden only
                            // when no song download is still running. Otherwise the spinner of a
                            // running song download would vanish too.
                            if(mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                                DismissProgressLayout();
                            }

                            // A code of -1 counts as success here too. Codes 7 and 8 get the
                            // network dialog, and every other code gets the generic failure toast.
                            if(result.GetCode() == -1) {
                                AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                            } else if(result.GetCode() == 7 || result.GetCode() == 8) {
                                ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                            } else {
                                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                            }
                        }

                        mAddFavoriteSongFileTask = null;
                    }

                    @Override
                    public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                        SetProgressText(progress + "%");
                    }
                });
			} 
		}
	}

	private void AddFavoriteSongOperation(final SongInfo songInfo) {
		if(mKaraokeSongDBHelper != null) {
			mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
		}

		ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
		
		// the song is now a favorite, so its cached copies are removed
		if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0) {
			File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
			if(songFile.exists() == true) {
				songFile.delete();
			}
		} else {
			File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
			if(songFile.exists() == true) {
				songFile.delete();
			}
			
			songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
			if(songFile.exists() == true) {
				songFile.delete();
			}
			
			songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
			if(songFile.exists() == true) {
				songFile.delete();
			}
		}
		
		ChangePlayPauseButtonBackground();
	}
	
	private void ShowOneButtonDialog(String message) {
		Utils.HideSoftKey(this);
		
		if(mCustomDialogLayout != null) {
			mCustomDialogLayout.SetMessage(message);
			mCustomDialogLayout.SetButtonCount(1);
			mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
			mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
				@Override
				public void OnPositiveClick() {
				}
				
				@Override
				public void OnNegativeClick() {
					
				}
			});
			mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
				@Override
				public void OnDismissed() {
					// re-post handler message 200 with a 3 second delay
					if(mHandler.hasMessages(200) == true) {
						mHandler.removeMessages(200);
					}
					mHandler.sendEmptyMessageDelayed(200, 3000L);
				}
			});
			
			// Any pending message 200 is removed while the dialog is shown. The dismiss listener
			// posts it again 3000 ms after the dialog closes.
			if(mHandler.hasMessages(200) == true) {
				mHandler.removeMessages(200);
			}
			mCustomDialogLayout.ShowDialog(0);
		}
	}
	
	private void ShowChangeConnectionDialog() {
		Utils.HideSoftKey(this);
		
		mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_change_connection));
		mCustomDialogLayout.SetButtonCount(2);
		mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
		mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
		mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
			@Override
			public void OnPositiveClick() {
				ShowProgressLayout();
				RequestChangeConnectionUpdate();
			}
			
			@Override
			public void OnNegativeClick() {
				// Answering no cancels the song only if one is playing. Otherwise the dialog
				// simply closes.
				if(IsPlayingSong() == true) {
					CancelSong();
				}
			}
		});
		mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
			@Override
			public void OnDismissed() {
				if(mHandler.hasMessages(200) == true) {
					mHandler.removeMessages(200);
				}
				mHandler.sendEmptyMessageDelayed(200, 3000L);
			}
		});
		
		// The pending message 200 is removed while the dialog is shown, and posted again 3000 ms
		// after dismissal.
		if(mHandler.hasMessages(200) == true) {
			mHandler.removeMessages(200);
		}
		// This dialog cannot be cancelled, so the user must answer yes or no.
		mCustomDialogLayout.SetCancelable(false);
		mCustomDialogLayout.ShowDialog(2);
	}
	
	private void ShowAddFavoriteDialog(final SongInfo songInfo) {
		Utils.HideSoftKey(this);
		
		// Song types 300 to 399 are stored as favorites directly, with no download. All other
		// types are downloaded first, using afterOperation 2.
		if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
			mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song_not_download));
		} else {
			mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song));
		}
		mCustomDialogLayout.SetButtonCount(2);
		mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
		mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
		mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
			@Override
			public void OnPositiveClick() {
				if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
					if(mKaraokeSongDBHelper != null) {
						mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
					}

					ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
					ChangeControlLayoutStatus(false);
				} else {
					ShowProgressLayout();
					DownloadSongFile(new PlaySongData(0, songInfo), GlobalDefine.GetSongDirectory(getApplicationContext()), 2);
					ChangeControlLayoutStatus(false);
				}
			}
			
			@Override
			public void OnNegativeClick() {
				
			}
		});
		mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
			@Override
			public void OnDismissed() {
				if(mHandler.hasMessages(200) == true) {
					mHandler.removeMessages(200);
				}
				mHandler.sendEmptyMessageDelayed(200, 3000L);
			}
		});
		
		// The pending message 200 is removed while the dialog is shown, and posted again 3000 ms
		// after dismissal.
		if(mHandler.hasMessages(200) == true) {
			mHandler.removeMessages(200);
		}
		mCustomDialogLayout.ShowDialog(3);
	}
}
