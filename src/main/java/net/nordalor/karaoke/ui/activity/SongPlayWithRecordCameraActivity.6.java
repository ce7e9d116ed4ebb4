package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonObject;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Song playback screen with camera recording. It also sends the server requests for connection
 * state, play statistics and app-use limits, each through its own Retrofit call field.
 */
public class SongPlayWithRecordCameraActivity extends Activity implements CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener, HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, View.OnClickListener, View.OnTouchListener {

    private Handler mHandler;
    /**
     * Each call field is non-null only while its request is in flight; the callbacks clear it once
     * they have run.
     */
    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnectionAdd;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate;
    private Call<JsonObject> mRetrofitChangeConnectionDelete;
    private Call<JsonObject> mRetrofitStatisticsPlay;
    private Call<JsonObject> mRetrofitLimitAppUse;
    private CustomDialogLayout mCustomDialogLayout;

    /**
     * Needs a non-empty play list, since the song number is read from entry 0 without a null
     * check.
     */
    public void RequestGetConnection() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("song", GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetConnection(hashMapData);
        mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // If the field was cleared before the reply arrived, the request no longer counts
                // and the result is dropped without calling the handler.
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonObject = response.body();
                    // Retrofit gives a null body for non-2xx responses; the handler then gets
                    // null, the same as on a network failure.
                    if (jsonObject != null)
                        ResponseGetConnection(response.body());
                    else
                        ResponseGetConnection(null);
                }
                // Cleared on every path so a later check of the field sees no request pending.
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures reach the handler as null, so it cannot tell a failed request from an
                // empty reply.
                if (mRetrofitGetConnection != null) {
                    if (t != null) {
                        ResponseGetConnection(null);
                    }
                }
                mRetrofitGetConnection = null;
            }
        });
    }

    /**
     * Add, update and delete send the same fields and differ only in the "type" value.
     */
    public void RequestChangeConnectionAdd() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "add");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionAdd.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitChangeConnectionAdd != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseChangeConnection(response.body());
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionAdd != null) {
                    if (t != null) {
                        ResponseChangeConnection(null);
                    }
                }
                mRetrofitChangeConnectionAdd = null;
            }
        });
    }

    public void RequestChangeConnectionUpdate() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "update");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionUpdate.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitChangeConnectionUpdate != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseChangeConnection(response.body());
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionUpdate != null) {
                    if (t != null) {
                        ResponseChangeConnection(null);
                    }
                }
                mRetrofitChangeConnectionUpdate = null;
            }
        });
    }

    public void RequestChangeConnectionDelete() {
        HashMap<String, String> hashMapData = new HashMap<>();
        hashMapData.put("id", GlobalDefine.GetLoginID());
        hashMapData.put("pw", GlobalDefine.GetLoginPassword());
        hashMapData.put("account_type", GlobalDefine.GetLoginAccountType());
        hashMapData.put("type", "delete");
        hashMapData.put("device_type", Utils.GetDeviceType(this));
        hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        hashMapData.put("model_name", Build.MODEL);
        hashMapData.put("push_token", GlobalDefine.MESSAGE_TOKEN);
        mRetrofitChangeConnectionDelete = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(hashMapData);
        mRetrofitChangeConnectionDelete.enqueue(new Callback<JsonObject>() {
            // The delete result is never read; these callbacks only mark the call as finished.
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

    public void RequestStatisticsPlay(SongInfo songInfo) {
        // A null song sends nothing and leaves the statistics field unchanged.
        if (songInfo != null) {
            final SongInfo curSong = songInfo.Clone();
            HashMap<String, String> hashMapData = new HashMap<>();
            hashMapData.put("id", GlobalDefine.GetLoginID());
            hashMapData.put("device_type", Utils.GetDeviceType(this));
            hashMapData.put("device_uuid", KaraokeDefine.GetDeviceUUID());
            hashMapData.put("number", GlobalDefine.ConvertSongNumber(curSong.GetSongNumber()));
            hashMapData.put("national_code", curSong.GetNationalCode());
            mRetrofitStatisticsPlay = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).StatisticsPlay(hashMapData);
            mRetrofitStatisticsPlay.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (mRetrofitStatisticsPlay != null) {
                        JsonObject jsonObject = response.body();
                        if (jsonObject != null)
                            ResponseStatisticsPlay(response.body());
                        else
                            ResponseStatisticsPlay(null);
                    }
                    mRetrofitStatisticsPlay = null;
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (mRetrofitStatisticsPlay != null) {
                        if (t != null) {
                            ResponseStatisticsPlay(null);
                        }
                    }
                    mRetrofitStatisticsPlay = null;
                }
            });
        }
    }

    public void RequestLimitAppUse() {
        // Only the platform name and package name are sent; this request carries no login data.
        mRetrofitLimitAppUse = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).LimitAppUse("android", getPackageName());
        mRetrofitLimitAppUse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitLimitAppUse != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                        ResponseLimitAppUse(response.body());
                    else
                        ResponseLimitAppUse(null);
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
     * A null reply, a success whose is_ban is not "y", a non-success on server type 2, and any
     * exception while reading the fields all skip the dialogs and fall through to the song file
     * check at the end.
     */
    public void ResponseGetBanSongInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                final String RESULT_SUCCESS = "success";

                // A missing "result" or "is_ban" member makes get() return null and the call on it
                // throw; the catch below turns that into the fall-through path.
                if (jsonObject.get("result").getAsString().equals(RESULT_SUCCESS)) {
                    String isBan = jsonObject.get("is_ban").getAsString();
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
                                final int SONG_PLAY_DELAY = 3000;
                                // Handler message 200 is handled elsewhere in this class
                                if (mHandler.hasMessages(200))
                                    mHandler.removeMessages(200);
                                // Re-arms the delayed start 3000 ms after the dialog closes, by
                                // either button. Any pending message is removed first so only one
                                // is ever queued.
                                mHandler.sendEmptyMessageDelayed(200, SONG_PLAY_DELAY);
                            }
                        });
                        // The pending delayed start is cancelled so it cannot fire while the
                        // dialog is on screen.
                        if (mHandler.hasMessages(200))
                            mHandler.removeMessages(200);
                        mCustomDialogLayout.ShowDialog(0);
                        // Runs before any button press, so entry 0 is still the song the dialog
                        // refers to.
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                } else {
                    // On server type 2 a non-success result is ignored and playback goes on to the
                    // file check.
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
                                final int SONG_PLAY_DELAY = 3000;
                                if (mHandler.hasMessages(200))
                                    mHandler.removeMessages(200);
                                mHandler.sendEmptyMessageDelayed(200, SONG_PLAY_DELAY);
                            }
                        });
                        if (mHandler.hasMessages(200))
                            mHandler.removeMessages(200);
                        mCustomDialogLayout.ShowDialog(0);
                        // A song reported as missing is recorded in the same ban list as a blocked
                        // one.
                        GlobalDefine.AddBanSong(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        // A missing entry or a song number of 0 or less counts as nothing to play, and the
        // activity closes.
        if (playSongData != null && playSongData.GetSongInfo() != null && playSongData.GetSongInfo().GetSongNumber() > 0) {
            CheckSongFile(playSongData);
        } else finish();
    }
}
