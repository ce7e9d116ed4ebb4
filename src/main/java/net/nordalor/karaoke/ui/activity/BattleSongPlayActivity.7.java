package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import com.google.gson.JsonObject;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BattleSongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {

	private SongPlayer mSongPlayer;
	private CustomDialogLayout mCustomDialogLayout;
	private KaraokeSongDBHelper mKaraokeSongDBHelper;
	private Call<JsonObject> mRetrofitChangeConnectionAdd;
	private Call<JsonObject> mRetrofitChangeConnectionDelete;
	private Call<JsonObject> mRetrofitChangeConnectionUpdate;
	private Call<JsonObject> mRetrofitStatisticsPlay;
	private Call<JsonObject> mRetrofitLimitAppUse;

	/**
	 * The add, update and statistics requests share one pattern. A callback hands its result on
	 * only while its field is still set, and always clears the field afterwards. Clearing the
	 * field before the answer arrives drops that answer.
	 */
	public void RequestChangeConnectionAdd() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "add");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
		mRetrofitChangeConnectionAdd.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitChangeConnectionAdd != null) {
					JsonObject jsonObject = response.body();
					if (jsonObject != null) {
						// An empty body is passed on as null, so ResponseChangeConnection treats
						// it like a failure.
						ResponseChangeConnection(response.body());
					} else {
						ResponseChangeConnection(null);
					}
				}
				mRetrofitChangeConnectionAdd = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failure with a null Throwable clears the field without a callback.
				if (mRetrofitChangeConnectionAdd != null && t != null) {
					ResponseChangeConnection(null);
				}
				mRetrofitChangeConnectionAdd = null;
			}
		});
	}

	public void RequestChangeConnectionUpdate() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "update");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
		mRetrofitChangeConnectionUpdate.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitChangeConnectionUpdate != null) {
					JsonObject jsonObject = response.body();
					if (jsonObject != null) {
						ResponseChangeConnection(response.body());
					} else {
						ResponseChangeConnection(null);
					}
				}
				mRetrofitChangeConnectionUpdate = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitChangeConnectionUpdate != null && t != null) {
					ResponseChangeConnection(null);
				}
				mRetrofitChangeConnectionUpdate = null;
			}
		});
	}

	/**
	 * Fire-and-forget: neither callback reads the answer, and only the field is cleared.
	 */
	public void RequestChangeConnectionDelete() {
		HashMap<String, String> params = new HashMap<>();
		params.put("id", GlobalDefine.GetLoginID());
		params.put("pw", GlobalDefine.GetLoginPassword());
		params.put("account_type", GlobalDefine.GetLoginAccountType());
		params.put("type", "delete");
		params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
		params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		params.put("model_name", Build.MODEL);
		params.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnectionDelete = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).ChangeConnection(params);
		mRetrofitChangeConnectionDelete.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				mRetrofitChangeConnectionDelete = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				mRetrofitChangeConnectionDelete = null;
			}
		});
	}

	/**
	 * A null songInfo sends nothing, and the field keeps whatever call it held before.
	 */
	public void RequestStatisticsPlay(SongInfo songInfo) {
		if (songInfo != null) {
			final SongInfo activitySongInfo = songInfo.Clone();

			HashMap<String, String> params = new HashMap<>();
			params.put("id", GlobalDefine.GetLoginID());
			params.put("device_type", Utils.GetDeviceType(BattleSongPlayActivity.this));
			params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
			params.put("number", GlobalDefine.ConvertSongNumber(activitySongInfo.GetSongNumber()));
			params.put("national_code", activitySongInfo.GetNationalCode());

			mRetrofitStatisticsPlay = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).StatisticsPlay(params);
			mRetrofitStatisticsPlay.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					if (mRetrofitStatisticsPlay != null) {
						JsonObject jsonObject = response.body();
						if (jsonObject != null) {
							ResponseStatisticsPlay(response.body());
						} else {
							ResponseStatisticsPlay(null);
						}
					}
					mRetrofitStatisticsPlay = null;
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
					if (mRetrofitStatisticsPlay != null && t != null) {
						ResponseStatisticsPlay(null);
					}
					mRetrofitStatisticsPlay = null;
				}
			});
		}
	}

	public void RequestLimitAppUse() {
		// The platform name and this app's package name identify which app the usage limit applies
		// to.
		mRetrofitLimitAppUse = RetrofitClient.GetClient(BattleSongPlayActivity.this).create(RetrofitAPIService.class).LimitAppUse("android", getPackageName());
		mRetrofitLimitAppUse.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitLimitAppUse != null) {
					JsonObject jsonObject = response.body();
					if (jsonObject != null) {
						ResponseLimitAppUse(response.body());
					} else {
						ResponseLimitAppUse(null);
					}
				}
				mRetrofitLimitAppUse = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitLimitAppUse != null && t != null) {
					ResponseLimitAppUse(null);
				}
				mRetrofitLimitAppUse = null;
			}
		});
	}

	/**
	 * This handles the ban-check answer for the song at index 0 of the global play list. Index 0
	 * must exist whenever a ban or not-exist dialog is shown, since its song number is read right
	 * after.
	 */
	public void ResponseGetBanSongInfo(JsonObject jsonObject) {
		if (jsonObject != null) {
			try {
				if (jsonObject.get("result").getAsString().equals("success")) {
					if (jsonObject.get("is_ban").getAsString().equals("y")) {
						Utils.HideSoftKey(BattleSongPlayActivity.this);
						mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_play_song));
						mCustomDialogLayout.SetButtonCount(1);
						mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
						mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
							@Override
							public void OnPositiveClick() {
								// Confirming drops the head entry and starts whatever is now
								// first, so each refusal advances the play list by exactly one
								// song.
								GlobalDefine.RemovePlayList(0);
								StartTheFirstSongInPlayList();
							}

							@Override
							public void OnNegativeClick() {

							}
						});
						mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

							@Override
							public void OnDismissed() {

							}
						});
						mCustomDialogLayout.ShowDialog(0);
						// This still reads index 0 as the banned song. The dialog's confirm
						// handler removes that entry only when the button is pressed, so it has
						// not been removed yet.
						GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
						return;
					}
				} else if (GlobalDefine.GetServerType(getApplicationContext()) != 2) {
					Utils.HideSoftKey(BattleSongPlayActivity.this);
					mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_exist_song));
					mCustomDialogLayout.SetButtonCount(1);
					mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
					mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
						@Override
						public void OnPositiveClick() {
							GlobalDefine.RemovePlayList(0);
							StartTheFirstSongInPlayList();
						}

						@Override
						public void OnNegativeClick() {

						}
					});
					mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

						@Override
						public void OnDismissed() {

						}
					});
					mCustomDialogLayout.ShowDialog(0);
					GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A null body, a thrown parse error, or a success without a ban all end here. Playback
		// needs a head entry whose song number is above zero; otherwise the screen closes.
		PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
		if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
			CheckSongFile(playSongData);
		} else {
			finish();
		}
	}

	/**
	 * This checks the connection answer in this order: ban state first, then whether the account
	 * is bound to this device, and only then the song file. Each refusal returns before the file
	 * check.
	 */
	public void ResponseGetConnection(JsonObject jsonObject) {
		if (jsonObject != null) {
			try {
				if (jsonObject.get("result").getAsString().equals("success")) {
					JsonObject contentJsonObject = jsonObject.getAsJsonObject("content");
					// A missing "is_ban" key skips the ban check and goes straight to the
					// connection state.
					if (contentJsonObject.has("is_ban")) {
						String isBan = contentJsonObject.get("is_ban").getAsString();
						if (isBan.equals("y")) {
							Utils.HideSoftKey(BattleSongPlayActivity.this);
							mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_play_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
								@Override
								public void OnPositiveClick() {
									GlobalDefine.RemovePlayList(0);
									StartTheFirstSongInPlayList();
								}

								@Override
								public void OnNegativeClick() {

								}
							});
							mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

								@Override
								public void OnDismissed() {

								}
							});
							mCustomDialogLayout.ShowDialog(0);
							GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
							return;
						} else if (isBan.equals("e")) {
							Utils.HideSoftKey(BattleSongPlayActivity.this);
							mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_exist_song));
							mCustomDialogLayout.SetButtonCount(1);
							mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
							mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
								@Override
								public void OnPositiveClick() {
									GlobalDefine.RemovePlayList(0);
									StartTheFirstSongInPlayList();
								}

								@Override
								public void OnNegativeClick() {

								}
							});
							mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {

								@Override
								public void OnDismissed() {

								}
							});
							mCustomDialogLayout.ShowDialog(0);
							return;
						}
					}

					// A missing "device_connection" or "device_uuid" key throws here. It is then
					// handled by the catch block below.
					String deviceConnection = contentJsonObject.get("device_connection").getAsString();
					if (deviceConnection.equals("y")) {
						final String deviceUUID = contentJsonObject.get("device_uuid").getAsString();
						// the account is connected on another device
						if (deviceUUID == null || !deviceUUID.equals(KaraokeDefine.GetDeviceUUID())) {
							// The progress layout is dismissed before the change-connection dialog
							// so the two do not overlap.
							DismissProgressLayout();
							ShowChangeConnectionDialog();
							return;
						}
					} else {
						// Playback is not started on this path. The account is first registered
						// for this device, and the answer goes to ResponseChangeConnection.
						RequestChangeConnectionAdd();
						return;
					}

					// This is reached only when the server reports a connection and its device
					// UUID equals this device's UUID.
					CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
				} else {
					// The progress layout is dismissed before any fallback dialog or file check.
					DismissProgressLayout();
					// without a server answer only songs stored as favorites can be played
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
						// When not expired, the fallback depends only on the song being stored as
						// a favorite.
						PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();
						if (mKaraokeSongDBHelper == null) {
							return;
						}
						if (mKaraokeSongDBHelper.HasFavoriteSong(BattleSongPlayActivity.this, playSongData.GetSongInfo().GetSongNumber())) {
							CheckSongFile(playSongData);
						} else {
							ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
						}
					}
					// This runs after CheckSongFile or the dialog in every branch of the
					// non-success path, except when the DB helper is null.
					mSongPlayer.CloseMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DismissProgressLayout();
				if (GlobalDefine.IsExpired()) {
					if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
						if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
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
		} else {
			mSongPlayer.StopMedia();
			DismissProgressLayout();
			if (GlobalDefine.IsExpired()) {
				if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
					if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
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
		}
	}

}
