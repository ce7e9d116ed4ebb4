package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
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
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays the song at play list index 0 and reacts to the server checks made before and during
 * playback. Dialogs that reject a song remove that entry and move on to the next one.
 */
public class SongPlayActivity extends Activity implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {

    private CustomDialogLayout mCustomDialogLayout;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private SongPlayer mSongPlayer;

    private Handler mHandler;

// ----------------------------- Retrofit ---------------------- //
    private Call<JsonObject> mRetrofitStatisticsPlay;
    private Call<JsonObject> mRetrofitLimitAppUse;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;

    /**
     * Posts the login credentials and device identity with type "delete". The reply is not read.
     * The field is kept only while the call is in flight.
     */
    public void RequestChangeConnectionDelete() {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("id", GlobalDefine.GetLoginID());
        postParams.put("pw", GlobalDefine.GetLoginPassword());
        postParams.put("account_type", GlobalDefine.GetLoginAccountType());
        postParams.put("type", "delete");
        postParams.put("device_type", Utils.GetDeviceType(this));
        postParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        postParams.put("model_name", Build.MODEL);
        postParams.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitChangeConnectionDelete = apiService.ChangeConnection(postParams);
        mRetrofitChangeConnectionDelete.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Cleared on both outcomes so the field is non-null only while a request is
                // pending.
                SongPlayActivity.this.mRetrofitChangeConnectionDelete = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SongPlayActivity.this.mRetrofitChangeConnectionDelete = null;
            }
        });
    }

    /**
     * Sends a play statistic for the given song. A null songInfo sends nothing. The number is
     * passed through GlobalDefine.ConvertSongNumber before posting.
     */
    public void RequestStatisticsPlay(SongInfo songInfo) {
        if (songInfo != null) {
            final SongInfo requestPlaySongInfo = songInfo.Clone();
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("id", GlobalDefine.GetLoginID());
            postParams.put("device_type", Utils.GetDeviceType(this));
            postParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
            postParams.put("number", GlobalDefine.ConvertSongNumber(requestPlaySongInfo.GetSongNumber()));
            postParams.put("national_code", requestPlaySongInfo.GetNationalCode());

            RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
            mRetrofitStatisticsPlay = apiService.StatisticsPlay(postParams);
            mRetrofitStatisticsPlay.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // The field doubles as a "still wanted" flag. If it is cleared before the
                    // callback runs, ResponseStatisticsPlay is skipped; it is cleared after every
                    // response.
                    if (mRetrofitStatisticsPlay != null) {
                        JsonObject jsonObject = response.body();
                        // Retrofit returns a null body for non-2xx responses. That case is
                        // reported the same way as a failure, with null.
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
                    if (mRetrofitStatisticsPlay != null) {
                        // ResponseStatisticsPlay(null) is called only when a Throwable is present,
                        // but the field is cleared either way.
                        if (t != null) {
                            ResponseStatisticsPlay(null);
                        }
                    }
                    mRetrofitStatisticsPlay = null;
                }
            });
        }
    }

    /**
     * Asks the server about use limits for the "android" platform and this app's package name.
     */
    public void RequestLimitAppUse() {
        RetrofitAPIService apiService = RetrofitClient.GetClient(SongPlayActivity.this).create(RetrofitAPIService.class);
        mRetrofitLimitAppUse = apiService.LimitAppUse("android", getPackageName());
        mRetrofitLimitAppUse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Same pattern as the statistics request. A null field suppresses
                // ResponseLimitAppUse, and a null body or a failure reports null.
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
                if (mRetrofitLimitAppUse != null) {
                    if (t != null) {
                        ResponseLimitAppUse(null);
                    }
                }
                mRetrofitLimitAppUse = null;
            }
        });
    }

    /**
     * Handles the ban check for the song at play list index 0. Playback continues to CheckSongFile
     * unless a dialog is shown. That happens on "is_ban" = "y", or on a non-success result when
     * the server type is not 2. A null response, a server type of 2 and a parse exception all fall
     * through to the check at the end.
     */
    public void ResponseGetBanSongInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();
                if (result.equals("success")) {
                    String isBan = jsonObject.get("is_ban").getAsString();
                    if (isBan.equals("y")) {
                        Utils.HideSoftKey(this);
                        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_not_play_song));
                        mCustomDialogLayout.SetButtonCount(1);
                        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
                        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {

                            @Override
                            public void OnPositiveClick() {
                                // Removes the rejected song from the head of the play list before
                                // starting whatever is now first.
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
                                if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                                mHandler.sendEmptyMessageDelayed(200, 3000L);
                            }
                        });
                        // Any pending message 200 is removed so it cannot fire while the dialog is
                        // up. OnDismissed queues it again 3000 ms after the dialog closes.
                        if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                        mCustomDialogLayout.ShowDialog(0);
                        // This runs before the user confirms, while the banned song is still at
                        // index 0. OnPositiveClick removes index 0, so recording the ban after
                        // that would record the next song instead.
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                } else {
                    // With server type 2 a non-success result shows no dialog. It falls through to
                    // the play check below as if the song were allowed.
                    if (GlobalDefine.GetServerType(getApplicationContext()) != 2) {
                        Utils.HideSoftKey(this);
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
                                if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                                mHandler.sendEmptyMessageDelayed(200, 3000L);
                            }
                        });
                        if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                        mCustomDialogLayout.ShowDialog(0);
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The activity closes when index 0 holds no song or the song number is not positive, for
        // example when the play list is empty.
        final PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
            CheckSongFile(playSongData);
        } else {
            finish();
        }
    }

    /**
     * Handles the connection check before playing index 0. "is_ban" is checked first, then
     * "device_connection". A non-success result, a parse exception or a null response all fall
     * back to offline play. That play is allowed only for a song saved in favorites.
     */
    public void ResponseGetConnection(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();
                if (result.equals("success")) {
                    JsonObject content = jsonObject.getAsJsonObject("content");
                    if (content.has("is_ban")) {
                        String isBan = content.get("is_ban").getAsString();
                        if (isBan.equals("y")) {
                            Utils.HideSoftKey(this);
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
                                    if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                                    mHandler.sendEmptyMessageDelayed(200, 3000L);
                                }
                            });
                            if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                            mCustomDialogLayout.ShowDialog(0);
                            GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                            return;
                        } else if (isBan.equals("e")) {
                            Utils.HideSoftKey(this);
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
                                    if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                                    mHandler.sendEmptyMessageDelayed(200, 3000L);
                                }
                            });
                            if (mHandler.hasMessages(200)) mHandler.removeMessages(200);
                            mCustomDialogLayout.ShowDialog(0);
                            // Unlike the "y" case, an "e" response does not add the song to the
                            // ban list.
                            return;
                        }
                    }

                    // A missing "is_ban", or any value other than "y" or "e", falls through to the
                    // connection check.
                    String connection = content.get("device_connection").getAsString();
                    if (connection.equals("y")) {
                        String deviceUUID = content.get("device_uuid").getAsString();
                        // Only a connection owned by this device's UUID plays directly. A
                        // connection held by another device asks the user to switch. No connection
                        // at all registers this device through RequestChangeConnectionAdd.
                        if (deviceUUID != null && deviceUUID.equals(KaraokeDefine.GetDeviceUUID())) {
                            CheckSongFile(GlobalDefine.GetPlaySongData(0).Clone());
                        } else {
                            DismissProgressLayout();
                            ShowChangeConnectionDialog();
                        }
                    } else {
                        RequestChangeConnectionAdd();
                    }
                } else {
                    DismissProgressLayout();

                    // When expired, offline play needs three things. The content expire state must
                    // be false, the stored play count must be above 0, and the song must be a
                    // favorite. Otherwise the no-response dialog is shown.
                    if (GlobalDefine.IsExpired()) {
                        if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                            int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                            if (contentPlayCount > 0) {
                                PlaySongData playSongData = GlobalDefine.GetPlaySongData(0).Clone();
                                if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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

                        KaraokeSongDBHelper ksdb = this.mKaraokeSongDBHelper;
                        // Returning here also skips CloseMedia below.
                        if (ksdb == null)
                            return;

                        if (ksdb.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
                            CheckSongFile(playSongData);
                        } else {
                            ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                        }
                    }

                    // This runs after every branch above, including the ones that just called
                    // CheckSongFile.
                    mSongPlayer.CloseMedia();
                }
            } catch (Exception e) {
                // This path repeats the non-success handling above but passes GetPlaySongData(0)
                // without Clone(). Only the non-expired branch checks it for null.
                e.printStackTrace();

                DismissProgressLayout();
                if (GlobalDefine.IsExpired()) {
                    if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                        int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                        if (contentPlayCount > 0) {
                            PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                            if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
                    if (playSongData != null) {
                        if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
            // A null response stops the media before deciding, where the other failure paths close
            // it afterwards.
            mSongPlayer.StopMedia();

            DismissProgressLayout();

            if (GlobalDefine.IsExpired()) {
                if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                    int contentPlayCount = GlobalDefine.GetContentPlayCount(getApplicationContext());
                    if (contentPlayCount > 0) {
                        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
                        if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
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
                if (mKaraokeSongDBHelper.HasFavoriteSong(this, playSongData.GetSongInfo().GetSongNumber())) {
                    CheckSongFile(playSongData);
                } else {
                    ShowOneButtonDialog(getString(R.string.dialog_msg_not_response_from_server));
                }
            }
        }
    }

}
