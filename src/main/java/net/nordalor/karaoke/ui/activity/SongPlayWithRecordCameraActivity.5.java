package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonObject;

import java.io.File;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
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
import retrofit2.Response;

/**
 * Song playback screen that records with the camera. All dialogs share one CustomDialogLayout, so
 * each Show method overwrites the message, buttons and both listeners left by the previous dialog.
 */
public class SongPlayWithRecordCameraActivity extends Activity implements CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener, HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, View.OnClickListener, View.OnTouchListener {

    private DownloadSongManager mDownloadSongManager;

    private SongPlayer mSongPlayer;

    private KaraokeSongDBHelper mKaraokeSongDBHelper;

    private CustomDialogLayout mCustomDialogLayout;

    private Handler mHandler;

    /**
     * The ban-song request in flight. Its callbacks act only while this field is non-null, so
     * nulling it before a reply arrives makes that reply be ignored.
     */
    private Call<JsonObject> mRetrofitGetConnection;

    /**
     * Unlike most dialogs here, this one shows nothing when mCustomDialogLayout is null. Both
     * buttons do nothing, so the dismiss listener is the only effect.
     */
    private void ShowOneButtonDialog(final String message)
    {
        Utils.HideSoftKey(this);
        if(mCustomDialogLayout != null)
        {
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
            // When the dialog closes, any pending message 200 is dropped and a single one is
            // queued 3000 ms later, so repeated dismissals never stack copies.
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {

                    if(mHandler.hasMessages(200) == true)
                    {
                        mHandler.removeMessages(200);
                    }
                    mHandler.sendEmptyMessageDelayed(200, 3000);
                }
            });
            // Message 200 is held back for as long as a dialog is on screen. The dismiss listener
            // is what queues it again.
            if(mHandler.hasMessages(200) == true)
            {
                mHandler.removeMessages(200);
            }
            mCustomDialogLayout.ShowDialog(0);
        }
    }

    /**
     * Not cancelable, so the user must choose. "No" cancels the current song only if one is
     * playing.
     */
    private void ShowChangeConnectionDialog()
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_change_connection));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                // The progress layout is shown before the request is sent, so it is already
                // visible when the reply comes back.
                ShowProgressLayout();
                RequestChangeConnectionUpdate();
            }

            @Override
            public void OnNegativeClick() {

                if(IsPlayingSong() == true)
                {
                    CancelSong();
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    private void ShowAddFavoriteDialog(final SongInfo songInfo)
    {
        Utils.HideSoftKey(this);
        // Song types 300 to 399 get a different message and a different path when confirmed.
        if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song_not_download));
        }
        else
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_add_favorite_song));
        }
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                // For types 300 to 399 the file is queued on the download manager and the favorite
                // row is written at once, without waiting for the download. Other types go through
                // DownloadSongFile behind the progress layout, and no favorite row is written in
                // this method.
                if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)
                {
                    mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), songInfo, 2, GlobalDefine.GetSongDirectory(getApplicationContext()));
                    if(mKaraokeSongDBHelper != null)
                    {
                        mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
                    }
                    ChangeControlLayoutStatus(false);
                }
                else
                {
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
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.ShowDialog(3);
    }

    private void ShowDeleteFavoriteDialog(final SongInfo songInfo)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_delete_favorite_song));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                // Removes the database row and the song file stored at the generated path. If no
                // file exists there, only the row is removed.
                if(mKaraokeSongDBHelper != null)
                {
                    mKaraokeSongDBHelper.RemoveFavoriteSong(songInfo.GetSongNumber());
                }
                File file = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(getApplicationContext()), songInfo.GetSongNumber()));
                if(file.exists() == true)
                {
                    file.delete();
                }
                ChangeControlLayoutStatus(false);
                ShowCommonToastMessage(R.string.toast_msg_delete_favorite_song_success);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.ShowDialog(4);
    }

    private void ShowStartSelectSongDialog(final int position)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_stop_and_start_select_song));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                // The progress text is cleared and the current song is cancelled before the play
                // list changes. CheckSongStartOptions then runs the login and ticket checks again
                // for the new first entry.
                SetProgressText("");
                ShowProgressLayout();
                CancelSong();
                GlobalDefine.RemovePlayList(0, position);
                CheckSongStartOptions(0);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.ShowDialog(5);
    }

    /**
     * On confirm, the current play-list entry is removed, the connection is deleted only for
     * unlimited play, and the media is stopped before message 800 is sent.
     */
    private void ShowDialogForFinish()
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_close_song_play));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_cancel));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                GlobalDefine.RemovePlayList(0);
                // -1 means the play time is unlimited
                if(mSongPlayer.GetPlayLimitTime() == -1L)
                {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
                mHandler.sendEmptyMessage(800);
            }

            @Override
            public void OnNegativeClick() {
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * This dialog is not cancelable. "Join" stops the media and returns RESULT_OK to the caller.
     * The other button shows a toast and still starts the first song.
     */
    private void ShowDialogRequestJoin(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if(mCustomDialogLayout != null)
        {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetButtonCount(2);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_need_limt_play));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {

                    // RESULT_OK is set before finish() so the caller receives it.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick() {

                    ShowCommonToastMessage(R.string.toast_msg_request_login_and_start_song);
                    StartTheFirstSongInPlayList();
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                    if(mHandler.hasMessages(200) == true)
                    {
                        mHandler.removeMessages(200);
                    }
                    mHandler.sendEmptyMessageDelayed(200, 3000);
                }
            });
            if(mHandler.hasMessages(200) == true)
            {
                mHandler.removeMessages(200);
            }
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    /**
     * Same button behavior as the join dialog: "Yes" stops the media, returns RESULT_OK and
     * finishes, and "No" shows a toast and still starts the first song.
     */
    private void ShowDialogRequestBuyTicket(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick() {

                ShowCommonToastMessage(R.string.toast_msg_not_exist_ticket);
                StartTheFirstSongInPlayList();
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if(mHandler.hasMessages(200) == true)
                {
                    mHandler.removeMessages(200);
                }
                mHandler.sendEmptyMessageDelayed(200, 3000);
            }
        });
        if(mHandler.hasMessages(200) == true)
        {
            mHandler.removeMessages(200);
        }
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    /**
     * Not cancelable. When isMakeFile is true, confirming stops the camera recording. Otherwise,
     * and on the other button, the activity finishes.
     */
    private void ShowDialogDisconnectHeadsetPlug(final boolean isMakeFile)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_disconnected_headset_plug));
        mCustomDialogLayout.SetButtonCount(1);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {

                if(isMakeFile == true)
                {
                    StopRecordCamera();
                }
                else
                {
                    finish();
                }
            }

            @Override
            public void OnNegativeClick() {

                finish();
            }
        });
        // This dismiss listener finishes the activity and does not queue message 200, unlike the
        // other dialogs.
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {

                finish();
            }
        });
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * Gate run before a song starts. If the play list is empty, playback stops and the activity
     * finishes. A user who is not logged in gets the join dialog. When GlobalDefine.IsExpired() is
     * true, the song starts only if the content has not expired and its play count is above 0;
     * otherwise the ticket dialog is shown. When it is false, the song starts directly.
     */
    private void CheckSongStartOptions(int removeSongIndex) {

        if (GlobalDefine.GetPlaySongData(0) != null) {
            if (GlobalDefine.IsLogined() == false) {
                ShowDialogRequestJoin(removeSongIndex);
            } else {
                if (GlobalDefine.IsExpired() == true) {
                    if (GlobalDefine.GetContentExpireState(getApplicationContext()) == false) {
                        if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                            StartTheFirstSongInPlayList();
                        } else {
                            ShowDialogRequestBuyTicket(removeSongIndex);
                        }
                    } else {
                        ShowDialogRequestBuyTicket(removeSongIndex);
                    }
                } else {
                    StartTheFirstSongInPlayList();
                }
            }
        } else {
            // On an empty play list the player may not exist yet, hence the null check. As in
            // ShowDialogForFinish, the connection is deleted only when the play limit is -1.
            if (mSongPlayer != null) {
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /**
     * Requires GlobalDefine.GetPlaySongData(0) to be non-null, because its song number is read
     * without a check.
     */
    public void RequestGetBanSongInfo()
    {
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitGetConnection = service.GetBanSongInfo(GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A reply with a null body is passed on as null, the same way as a failure, so
                // ResponseGetBanSongInfo must handle null.
                if(mRetrofitGetConnection != null)
                {
                    if(response.body() != null)
                    {
                        ResponseGetBanSongInfo(response.body());
                    }
                    else
                    {
                        ResponseGetBanSongInfo(null);
                    }
                }

                // Cleared on every reply, whether or not it was handled.
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // A failure is reported only while the request is still tracked and a Throwable
                // was given. The field is cleared in either case.
                if(mRetrofitGetConnection != null && t != null)
                {
                    ResponseGetBanSongInfo(null);
                }

                mRetrofitGetConnection = null;
            }
        });
    }

}
