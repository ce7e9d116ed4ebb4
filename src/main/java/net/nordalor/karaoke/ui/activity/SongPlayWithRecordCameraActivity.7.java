package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;

import net.ixnenex.KaraokeDefine;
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
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.Utils;

/**
 * Song play screen with camera recording. This one activity receives camera, download, headset,
 * lyrics, play list, score, song info, player and view events. Delayed work goes through mHandler
 * under message codes 200, 300, 400 and 800, and a pending code is removed before it is sent again
 * so that only one copy waits.
 */
public class SongPlayWithRecordCameraActivity extends Activity implements
		CameraView.OnCameraViewListener,
		DownloadSongManager.OnDownloadSongManagerListener,
		HeadSetConnectReceiver.OnHeadSetConnectListener,
		LyricsView.OnLyricsSurfaceViewListener,
		PlayListAdapter.OnItemClickListener,
		ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
		SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
		View.OnClickListener, View.OnTouchListener {

	private Handler mHandler;
	private KaraokeSongDBHelper mKaraokeSongDBHelper;

	/**
	 * Labels indexed by the player's MIDI volume preset index. The array length must cover every
	 * index the player can return.
	 */
	private String mMidiControlTextList[];
	private TextView mMelodyTitleTextView;

	private RelativeLayout mCurrentKeyValueLayout;

	private CustomDialogLayout mCustomDialogLayout;

	private SongPlayer mSongPlayer;

	/**
	 * May be null. Every use checks for null before vibrating.
	 */
	private Vibrator mVibrator;

	/**
	 * Set only by ResponseLimitAppUse. It is true only when the server answered "limit" with "y".
	 */
	private boolean mLimitAppUse;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Response callback method /////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void ResponseGetConnection(JsonObject response) {
		if (response != null) {
			try {
				if (response.get("result").getAsString().equals("success")) {
					JsonObject content = response.getAsJsonObject("content");
					if (content.has("is_ban")) {
						String is_ban = content.get("is_ban").getAsString();
						if (is_ban.equals("y")) { // ban
							Utils.HideSoftKey(this);

							mCustomDialogLayout
									.SetMessage(getString(R.string.dialog_msg_not_play_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout
									.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout
									.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {

										@Override
										public void OnPositiveClick() {
											GlobalDefine
													.RemovePlayList(0);
											StartTheFirstSongInPlayList();
										}

										@Override
										public void OnNegativeClick() {
										}
									});

							mCustomDialogLayout
									.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

										@Override
										public void OnDismissed() {
											if (mHandler
													.hasMessages(200)) {
												mHandler.removeMessages(200);
											}
											mHandler.sendEmptyMessageDelayed(
													200,
													3000);
										}
									});

							// Pending message 200 is dropped before the dialog shows. The dismiss
							// listener re-arms it with a 3000 ms delay, so it cannot fire while
							// the dialog is up.
							if (mHandler.hasMessages(200)) {
								mHandler.removeMessages(200);
							}

							mCustomDialogLayout.ShowDialog(0);

							// The banned song number is read from index 0 now, while that song
							// still heads the play list. The confirm handler removes the entry
							// only later, and after that index 0 holds a different song.
							GlobalDefine
									.AddBanSong(GlobalDefine
											.GetPlaySongData(0)
											.GetSongInfo().GetSongNumber());
							return;
						} else if (is_ban.equals("e")) { // not exist
							Utils.HideSoftKey(this);

							mCustomDialogLayout
									.SetMessage(getString(R.string.dialog_msg_not_exist_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout
									.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout
									.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {

										@Override
										public void OnPositiveClick() {
											GlobalDefine
													.RemovePlayList(0);
											StartTheFirstSongInPlayList();
										}

										@Override
										public void OnNegativeClick() {
										}
									});
							mCustomDialogLayout
									.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

										@Override
										public void OnDismissed() {
											if (mHandler
													.hasMessages(200)) {
												mHandler.removeMessages(200);
											}
											mHandler.sendEmptyMessageDelayed(
													200,
													3000);
										}
									});

							if (mHandler.hasMessages(200)) {
								mHandler.removeMessages(200);
							}
							mCustomDialogLayout.ShowDialog(0);
							return;
						}
					}

					// Reached when "is_ban" is absent or holds any value other than "y" or "e". If
					// this device's UUID owns the connection, the song goes straight to the file
					// check. If another device owns it, the user is asked whether to move it. If
					// there is no connection, the server is asked to add one.
					if (content.get("device_connection").getAsString()
							.equals("y")) {
						String deviceUUID = content.get("device_uuid")
								.getAsString();
						if (deviceUUID != null
								&& deviceUUID.equals(KaraokeDefine
										.GetDeviceUUID())) {
							CheckSongFile(GlobalDefine
									.GetPlaySongData(0)
									.Clone());
						} else {
							DismissProgressLayout();

							ShowChangeConnectionDialog();
						}
					} else {
						RequestChangeConnectionAdd();
					}
				} else {
					// Offline rule: an expired user may play only if the content period has not
					// run out, at least one preview play remains, and the song is a favorite. A
					// non-expired user needs only the favorite. Every other case shows the
					// no-response dialog.
					DismissProgressLayout();

					// 만료된 상태이면 - 미리보기와 라이선스
					if (GlobalDefine.IsExpired() == true) {
						// 사용기간이 아직 남았으면
						if (GlobalDefine
								.GetContentExpireState(getApplicationContext()) == false) {
							// 미리보기 찬스가 남았으면
							if (GlobalDefine
									.GetContentPlayCount(getApplicationContext()) > 0) {
								PlaySongData playSongData = GlobalDefine
										.GetPlaySongData(0)
										.Clone();
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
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
						// 만료가 안되었을 경우 - 정상사용자
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0)
								.Clone();
						if (mKaraokeSongDBHelper == null) {
							return;
						}

						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper
								.HasFavoriteSong(this, playSongData
										.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				// A missing member or a wrong type anywhere in the response lands here, because
				// Gson returns null for an absent member and the chained call on it throws. The
				// same offline rule as a failed result then decides whether the song may play.
				e.printStackTrace();
				DismissProgressLayout();

				// 만료된 상태이면 - 미리보기와 라이선스
				if (GlobalDefine.IsExpired() == true) {
					// 사용기간이 아직 남았으면
					if (GlobalDefine
							.GetContentExpireState(getApplicationContext()) == false) {
						// 미리보기 찬스가 남았으면
						if (GlobalDefine
								.GetContentPlayCount(getApplicationContext()) > 0) {
							PlaySongData playSongData = GlobalDefine
									.GetPlaySongData(0);
							// 즐겨찾기한 곡만 들을 수 있다.
							if (mKaraokeSongDBHelper
									.HasFavoriteSong(this,
											playSongData.GetSongInfo()
													.GetSongNumber()) == true) {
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
					// 만료가 안되었을 경우 - 정상사용자
					PlaySongData playSongData = GlobalDefine
							.GetPlaySongData(0);
					// 즐겨찾기한 곡만 들을 수 있다.
					if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
							.GetSongInfo().GetSongNumber()) == true) {
						CheckSongFile(playSongData);
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

				mSongPlayer.CloseMedia();
			}
		} else {
			// A null response stops the media first and then applies the same offline rule as a
			// failed result.
			mSongPlayer.StopMedia();

			DismissProgressLayout();

			// 만료된 상태이면 - 미리보기와 라이선스
			if (GlobalDefine.IsExpired() == true) {
				// 사용기간이 아직 남았으면
				if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
					// 미리보기 찬스가 남았으면
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0);
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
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
				// 만료가 안되었을 경우 - 정상사용자
				PlaySongData playSongData = GlobalDefine
						.GetPlaySongData(0);
				// 즐겨찾기한 곡만 들을 수 있다.
				if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
						.GetSongInfo().GetSongNumber()) == true) {
					CheckSongFile(playSongData);
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}
		}
	}

	public void ResponseChangeConnection(JsonObject response) {
		if (response != null) {
			try {
				String result = response.get("result").getAsString();
				if (result.equals("success")) {
					CheckSongFile(GlobalDefine
							.GetPlaySongData(0)
							.Clone());
				} else if (result.equals("regist_error")) {
					GlobalDefine.SetLogout(getApplicationContext());
					GlobalDefine.ClearSavedLoginData(this);

					DismissProgressLayout();

					ShowOneButtonDialog(getString(R.string.toast_msg_force_logout_and_preview_by_delete_regist_device));
					mSongPlayer.CloseMedia();

				} else {
					DismissProgressLayout();

					// 만료된 상태이면 - 미리보기와 라이선스
					if (GlobalDefine.IsExpired() == true) {
						// 사용기간이 아직 남았으면
						if (GlobalDefine
								.GetContentExpireState(getApplicationContext()) == false) {
							// 미리보기 찬스가 남았으면
							if (GlobalDefine
									.GetContentPlayCount(getApplicationContext()) > 0) {
								PlaySongData playSongData = GlobalDefine
										.GetPlaySongData(0)
										.Clone();
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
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
						// 만료가 안되었을 경우 - 정상사용자
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0)
								.Clone();
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper
								.HasFavoriteSong(this, playSongData
										.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}

					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();

				DismissProgressLayout();

				// 만료된 상태이면 - 미리보기와 라이선스
				if (GlobalDefine.IsExpired() == true) {
					// 사용기간이 아직 남았으면
					if (GlobalDefine
							.GetContentExpireState(getApplicationContext()) == false) {
						// 미리보기 찬스가 남았으면
						if (GlobalDefine
								.GetContentPlayCount(getApplicationContext()) > 0) {
							PlaySongData playSongData = GlobalDefine
									.GetPlaySongData(0)
									.Clone();
							// If the clone comes back null, the no-response dialog is shown
							// instead of the favorite check.
							if (playSongData != null) {
								// 즐겨찾기한 곡만 들을 수 있다.
								if (mKaraokeSongDBHelper
										.HasFavoriteSong(
												this,
												playSongData.GetSongInfo()
														.GetSongNumber()) == true) {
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
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				} else {
					// 만료가 안되었을 경우 - 정상사용자
					PlaySongData playSongData = GlobalDefine
							.GetPlaySongData(0)
							.Clone();
					if (playSongData != null) {
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					} else {
						ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
					}
				}

				mSongPlayer.CloseMedia();
			}
		} else {
			DismissProgressLayout();

			// 만료된 상태이면 - 미리보기와 라이선스
			if (GlobalDefine.IsExpired() == true) {
				// 사용기간이 아직 남았으면
				if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
					// 미리보기 찬스가 남았으면
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
						PlaySongData playSongData = GlobalDefine
								.GetPlaySongData(0);
						// 즐겨찾기한 곡만 들을 수 있다.
						if (mKaraokeSongDBHelper.HasFavoriteSong(this,
								playSongData.GetSongInfo().GetSongNumber()) == true) {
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
				// 만료가 안되었을 경우 - 정상사용자
				PlaySongData playSongData = GlobalDefine
						.GetPlaySongData(0);
				// 즐겨찾기한 곡만 들을 수 있다.
				if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData
						.GetSongInfo().GetSongNumber()) == true) {
					CheckSongFile(playSongData);
				} else {
					ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
				}
			}

			mSongPlayer.CloseMedia();
		}
	}

	public void ResponseStatisticsPlay(JsonObject response) {
		if (response != null) {
			try {
				String result = response.get("result").getAsString();

				result.equals("success");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void ResponseLimitAppUse(JsonObject response) {
		if (response != null) {
			try {
				// Only an exact "y" turns the limit on. A missing key, a null value, a null
				// response or a parse failure all leave it off.
				if (response.has("limit")) {
					String limit = response.get("limit").getAsString();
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

		// Runs whatever the response was, so starting the head song is attempted even when the
		// limit request failed.
		CheckSongStartOptions(0);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// OnClickListener Method ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the play list layout itself or its back button both close the play list.
		case R.id.layout_activity_song_play_playlist:
		case R.id.btn_activity_song_play_playlist_back: {
			// 플레이 리스트 백버튼
			ChangePlayListLayoutStatus(false);
		}
			break;

		// The current song leaves the play list first. The server connection is released only when
		// the player reports a play limit time of -1.
		case R.id.btn_activity_song_play_control_back: {
			GlobalDefine.RemovePlayList(0);
			if (mSongPlayer.GetPlayLimitTime() == -1L) {
				RequestChangeConnectionDelete();
			}
			mSongPlayer.StopMedia();
			// 200 and 800 are sent without delay, unlike the 3000 ms re-arm used by the other
			// controls.
			mHandler.sendEmptyMessage(200);
			mHandler.sendEmptyMessage(800);
		}
			break;

		case R.id.btn_activity_song_play_control_play_pause: {
			// Each control press cancels the pending 200 and re-arms it 3000 ms out. The countdown
			// therefore restarts from the last press, and at most one copy is queued.
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}
			// Toggles: a playing song is paused, and otherwise the head song goes through the
			// start options from the beginning.
			if (IsPlayingSong()) {
				CheckPauseSong();
				ChangePlayPauseButtonBackground();
			} else {
				CheckSongStartOptions(0);
			}
			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		// Tapping the control layout hides it, and tapping the video or lyrics view shows it
		// again.
		case R.id.layout_activity_song_play_control_main: {
			ChangeControlLayoutStatus(false);
		}
			break;

		case R.id.video_activity_song_play_video:
		case R.id.lyricsview_activity_song_play_lyrics: {
			ChangeControlLayoutStatus(true);
		}
			break;

		case R.id.btn_activity_song_play_control_favorite: {
			// The dialog is chosen from the stored favorite state of the song the player holds
			// now, so pressing again after adding offers deletion.
			final SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
			// 즐겨찾기 버튼
			if (mKaraokeSongDBHelper.HasFavoriteSong(
					getApplicationContext(), songInfo.GetSongNumber())) {
				ShowDeleteFavoriteDialog(songInfo);
			} else {
				ShowAddFavoriteDialog(songInfo);
			}
		}
			break;

		case R.id.btn_activity_song_play_control_skip_interlude: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}
			CheckSkipInterlude();
			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		case R.id.btn_activity_song_play_control_switch_vocal: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}
			if (mHandler.hasMessages(400)) {
				mHandler.removeMessages(400);
			}

			// Pending 200, 400 and 300 are all cancelled. The melody title text and its normal
			// color are restored here directly, since the cancelled 300 will no longer run.
			mCurrentKeyValueLayout.setVisibility(View.GONE);
			if (mHandler.hasMessages(300)) {
				mHandler.removeMessages(300);
			}
			mMelodyTitleTextView
					.setText(getString(R.string.activity_song_play_control_melody));
			mMelodyTitleTextView
					.setTextColor(getResources()
							.getColor(
									R.color.activity_song_play_control_controller_normal_text_color));

			// The vocal track switches only while a song plays and the player supports switching.
			if (IsPlayingSong()) {
				if (mSongPlayer.IsSupportVocalSwitch() == true) {
					mSongPlayer.SwitchChorusInVocalFile();
				}
			}

			// Checked after the switch attempt, so pitch is reset whenever chorus mode ends up on,
			// even when no switch happened.
			if (mSongPlayer.UseChorusInVocalFile()) {
				mSongPlayer.ResetPitch();
			}

			// Drawn after the switch so the button shows the resulting state.
			ChangeSwitchVocalBackground();

			// 진동기가 있으면 진동시킨다.
			if (mVibrator != null) {
				mVibrator.vibrate(50);
			}

			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_key_control_decrease: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 키는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlSongKey(false);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_key_control_increase: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 키는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlSongKey(true);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_melody_decrease: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 멜로디는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlMidiVolume(false);

				// The title shows the label for the preset index the player returns after the
				// change, so the list must hold an entry for every such index.
				mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer
						.GetMidiVolumePrestIndex()]);
				mMelodyTitleTextView
						.setTextColor(getResources()
								.getColor(
										R.color.activity_song_play_control_controller_focused_color));

				// 300 is re-armed 2000 ms out on each press, so the focused title stays up until
				// two seconds after the last change. That is one second before 200 fires.
				if (mHandler.hasMessages(300)) {
					mHandler.removeMessages(300);
				}
				mHandler.sendEmptyMessageDelayed(300,
						2000);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		case R.id.layout_activity_song_play_control_melody_increase: {
			if (mHandler.hasMessages(200)) {
				mHandler.removeMessages(200);
			}

			// 코러스 있는 곡에서 제거 누를 경우
			if (mSongPlayer.UseChorusInVocalFile()) {
				// 제거를 사용중이면 멜로디는 조정되지 않습니다.
				ShowCommonToastMessage(R.string.toast_msg_remove_to_vocal);
			} else {
				ControlMidiVolume(true);

				mMelodyTitleTextView.setText(mMidiControlTextList[mSongPlayer
						.GetMidiVolumePrestIndex()]);
				mMelodyTitleTextView
						.setTextColor(getResources()
								.getColor(
										R.color.activity_song_play_control_controller_focused_color));

				if (mHandler.hasMessages(300)) {
					mHandler.removeMessages(300);
				}
				mHandler.sendEmptyMessageDelayed(300,
						2000);

				// 진동기가 있으면 진동시킨다.
				if (mVibrator != null) {
					mVibrator.vibrate(50);
				}
			}

			mHandler.sendEmptyMessageDelayed(200,
					3000);
		}
			break;

		default:
			break;
		}
	}
	
}
