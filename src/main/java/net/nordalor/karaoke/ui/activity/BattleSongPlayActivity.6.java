package net.nordalor.karaoke.ui.activity;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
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
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Song play screen for battle mode. It downloads song files for playback or for favorites, decides
 * whether the head of the play list may start, and calls the server for connection and ban-song
 * information. Both download paths share one progress overlay.
 */
public class BattleSongPlayActivity extends Activity
        implements DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener,
                   BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
                   SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
                   HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener,
                   View.OnTouchListener, EchoAudio.OnCurrentNoteInfoListener {
    private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask = null;
    private ArrayList<String> mBackgroundFileList = null;
    private String mCurrentPlayMusicVideoPath = null;
    private int mSongDownloaderPreviousSongNumber;
    private SongPlayer mSongPlayer = null;
    private int mVideoFileIndex;

    private RelativeLayout mProgressLayout = null;
    private ProgressCircleView mProgressCircleView = null;

    private void ShowProgressLayout() {
        if (mProgressLayout != null) {
            // The visibility checks make repeated show and dismiss calls harmless.
            if (mProgressLayout.getVisibility() != View.VISIBLE) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        }
        if (mProgressCircleView != null) {
            // The spinner is configured and started only when not already spinning, so repeated
            // calls don't restart it.
            if (!mProgressCircleView.IsAutoSpinning()) {
                mProgressCircleView.SetMax(360);
                mProgressCircleView.StartAutoSpin();
            }
        }
    }

    private void SetProgressText(int stringID) {
        SetProgressText(getString(stringID));
    }

    private void SetProgressText(String text) {
        if (mProgressCircleView != null) {
            mProgressCircleView.SetText(text);
        }
    }

    private void DismissProgressLayout() {
        if (mProgressLayout != null) {
            if (mProgressLayout.getVisibility() != View.GONE) {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
        if (mProgressCircleView != null) {
            mProgressCircleView.StopAutoSpin();
        }
    }

    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask = null;

    /**
     * afterOperation 1 downloads and then plays; 2 downloads only to add a favorite. Any other
     * value does nothing.
     */
    private void DownloadSongFile(final PlaySongData playSongData, String downloadFolderPath, int afterOperation) {
        if (afterOperation == 1) {
            // Only one playback download runs at a time, so a running one is stopped and replaced
            // rather than queued.
            if (mDownloadSongFileTask != null) {
                if (mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mDownloadSongFileTask.StopTask();
                    mDownloadSongFileTask = null;
                }
            }

            ShowProgressLayout();

            // 곡 다운로드하면서 플레이
            mDownloadSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolderPath, new DownloadManager.OnDownloadSongFileListener() {
                @Override
                public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                    // Progress is shown as plain percent text, for example 42 shown as "42%".
                    SetProgressText(progress + "%");
                }

                @Override
                public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                    if (result != null) {
                        // Code -1 is the success case for this download. Any other non-null result
                        // keeps or loads background video and reports a network error.
                        if (result.GetCode() == -1) {
                            StartSong(resultPlaySongData);
                        } else {
                            mCurrentPlayMusicVideoPath = null;
                            // The shuffled background list is built only when none is loaded yet,
                            // and playback restarts at its first entry.
                            if (mBackgroundFileList == null || mBackgroundFileList.size() <= 0) {
                                mBackgroundFileList = GlobalDefine.GetShuffledBackgroundFileList(getApplicationContext(), "Movies", null);
                                mVideoFileIndex = 0;
                                if (mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
                                    InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
                                }
                            }
                            DismissProgressLayout();
                            ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                        }
                    }
                    // Both fields are reset even when result is null, so a new playback download
                    // can start after any outcome.
                    mSongDownloaderPreviousSongNumber = 0;
                    mDownloadSongFileTask = null;
                }
            });
        } else if (afterOperation == 2) {
            // Unlike playback, a second favorite download is refused with a toast while one is
            // running; the first is not cancelled.
            if (mAddFavoriteSongFileTask != null && mAddFavoriteSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail_downloading);
            } else {
                ShowProgressLayout();

                // 즐겨찾기 곡 다운로드하기
                mAddFavoriteSongFileTask = DownloadManager.DownloadSongFile(this, afterOperation, playSongData, downloadFolderPath, new DownloadManager.OnDownloadSongFileListener() {
                    @Override
                    public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
                        SetProgressText(progress + "%");
                    }

                    @Override
                    public void OnDownloadSongFileResult(Result result, int afterOperation, PlaySongData resultPlaySongData) {
                        if (result != null) {
                            // The overlay is shared, so it is hidden only when no playback
                            // download is still running. Otherwise its spinner would vanish
                            // mid-download.
                            if (mDownloadSongFileTask == null || mDownloadSongFileTask.getStatus() != AsyncTask.Status.RUNNING) {
                                DismissProgressLayout();
                            }
                            if (result.GetCode() == -1) {
                                AddFavoriteSongOperation(resultPlaySongData.GetSongInfo());
                            } else {
                                // Codes 7 and 8 get the network dialog; every other failure code
                                // only gets a toast.
                                if (result.GetCode() == 7 || result.GetCode() == 8) {
                                    ShowOneButtonDialog(getString(R.string.error_not_connect_network));
                                } else {
                                    ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_fail);
                                }
                            }
                        }
                        mAddFavoriteSongFileTask = null;
                    }
                });
            }
        }
    }

    /**
     * Records the favorite, then deletes the cached copies just downloaded. If the DB helper is
     * null, the insert is skipped but the success toast still shows. With an encryption extension
     * set, a single file is removed. Otherwise the mp3, the mid and the file with the first lyrics
     * extension are removed. Missing files are skipped.
     */
    private void AddFavoriteSongOperation(final SongInfo songInfo) {
        // DB에 추가
        if (mKaraokeSongDBHelper != null) {
            mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
        }
        // 성공 메시지
        ShowCommonToastMessage(R.string.toast_msg_add_favorite_song_success);
        // 임시 파일 삭제하기
        if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0) {
            File songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber()));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
        } else {
            File songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mp3"));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
            songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), "mid"));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
            songTempFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongCacheDirectory(this), songInfo.GetSongNumber(), KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION[0]));
            if (songTempFile.exists()) {
                songTempFile.delete();
            }
        }
    }

    private KaraokeSongDBHelper mKaraokeSongDBHelper = null;
    private CustomDialogLayout mCustomDialogLayout = null;

    /**
     * Message-only dialog whose listeners do nothing, so confirming just closes it. Nothing is
     * shown if the dialog layout is missing.
     */
    private void ShowOneButtonDialog(String message) {
        Utils.HideSoftKey(this);
        if (mCustomDialogLayout != null) {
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
                }
            });
            mCustomDialogLayout.ShowDialog(0);
        }
    }

    /**
     * Assumes mCustomDialogLayout is set. The dialog cannot be cancelled, so the user must answer
     * yes or no.
     */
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
                // Declining cancels the song only if one is playing.
                if (IsPlayingSong()) {
                    CancelSong();
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                // NOP.
            }
        });
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    private void ShowDialogForFinish() {
        CustomDialogLayout mCustomDialogLayout = this.mCustomDialogLayout;
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_close_song_play));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_confirm));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_cancel));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                // Order on exit: drop the head of the play list, delete the connection when the
                // play limit time is -1, tell the game server unless in AI mode, then release
                // audio and close. mSongPlayer must be non-null here.
                GlobalDefine.RemovePlayList(0);
                // 종료할 때, 곡 삭제해주기
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                if (!GlobalDefine.sIsBattleAIMode) {
                    if (GameSocketManager.getInstance() != null) {
                        GameSocketManager.getInstance().finishBattle();
                    }
                }
                DestroyEchoAudioEngine();
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick() {
                // NOP.
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
            }
        });
        mCustomDialogLayout.ShowDialog(1);
    }

    private void ShowDialogRequestJoin(final int removeSongIndex) {
        Utils.HideSoftKey(this);
        if (mCustomDialogLayout != null) {
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetButtonCount(2);
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_need_limt_play));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {
                    // The result Intent has no extras, so the caller sees the same RESULT_OK from
                    // the join and ticket dialogs.
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick() {
                    // Choosing limited play still starts the head song after the toast.
                    ShowCommonToastMessage(R.string.toast_msg_request_login_and_start_song);
                    StartTheFirstSongInPlayList();
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                }
            });
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    private void ShowDialogRequestBuyTicket(final int removeSongIndex) {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick() {
                // Declining the ticket purchase still starts the head song after the toast.
                ShowCommonToastMessage(R.string.toast_msg_not_exist_ticket);
                StartTheFirstSongInPlayList();
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
            }
        });
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }
    /**
     * 곡 시작시 옵션 검사
     */
    private void CheckSongStartOptions(int removeSongIndex) {
        // Decides from the head of the play list how it may start. Battle mode skips every check.
        // A logged-out user may play only song types 300 to 399 inclusive. An expired user may
        // play any song while play count remains and the content is not expired; otherwise only
        // that range. A non-expired user always plays. With no head entry, the screen closes.
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        if (playSongData != null) {
            // GetSongInfo() is dereferenced without a check, so every play list entry must carry
            // song info.
            int songType = playSongData.GetSongInfo().GetSongTypeToInt();
            // 배틀 모드인 경우 곡 바로 재생
            if (GlobalDefine.GetBattleMode()) {
                StartTheFirstSongInPlayList();
            } else {
                if (!GlobalDefine.IsLogined()) {
                    // 로그인하지 않은 경우 무료곡만 플레이하고, 유료곡이면 가입 요청 창을 띄운다.
                    if (songType >= 300 && songType <= 399) {
                        // 무료곡이므로 그냥 플레이 한다.
                        StartTheFirstSongInPlayList();
                    } else {
                        // 유료곡이므로 가입 요청 창을 띄운다.
                        ShowDialogRequestJoin(removeSongIndex);
                    }
                } else {
                    if (GlobalDefine.IsExpired()) {
                        if (!GlobalDefine.GetContentExpireState(getApplicationContext())) {
                            // 무료 곡회수가 있으면 곡 플레이 한다.
                            if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                                StartTheFirstSongInPlayList();
                            } else {
                                // 무료 곡 회수가 없으면서 무료곡이면 곡 플레이 하고 아니면 티케트 구매창이 내려가도록 한다.
                                if (songType >= 300 && songType <= 399) {
                                    // 무료곡이므로 그냥 플레이 한다.
                                    StartTheFirstSongInPlayList();
                                } else {
                                    ShowDialogRequestBuyTicket(removeSongIndex);
                                }
                            }
                        } else {
                            // 콘텐츠 만료 상태인 경우
                            if (songType >= 300 && songType <= 399) {
                                // 무료곡이므로 그냥 플레이 한다.
                                StartTheFirstSongInPlayList();
                            } else {
                                ShowDialogRequestBuyTicket(removeSongIndex);
                            }
                        }
                    } else {
                        // 만료되지 않았으면 그냥 플레이하게 한다.
                        StartTheFirstSongInPlayList();
                    }
                }
            }
        } else {
            // Same exit clean-up as the finish dialog, except that mSongPlayer may be null here.
            if (mSongPlayer != null) {
                // 종료할 때, 곡 삭제해주기
                if (mSongPlayer.GetPlayLimitTime() == -1L) {
                    RequestChangeConnectionDelete();
                }
                mSongPlayer.StopMedia();
            }
            finish();
        }
    }


    /**
     * Shared by both requests below. Each callback reports only while this field is non-null and
     * then clears it. Whichever callback finishes first therefore suppresses the other's result,
     * and nulling the field beforehand drops a pending response.
     */
    private Call<JsonObject> mRetrofitGetConnection = null;

    public void RequestGetBanSongInfo() {
        // 현재 곡 정보 구하기
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);

        // API 호출하기
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        // GetPlaySongData(0) must return an entry here; a null head would throw before the request
        // is sent.
        mRetrofitGetConnection = service.GetBanSongInfo(GlobalDefine.ConvertSongNumber(playSongData.GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit gives a null body for unsuccessful responses, and that reaches the
                // handler as null, like a failure.
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null) {
                        ResponseGetBanSongInfo(jsonResponse);
                    } else {
                        ResponseGetBanSongInfo(null);
                    }
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null) {
                    if (t != null) {
                        ResponseGetBanSongInfo(null);
                    }
                }
                mRetrofitGetConnection = null;
            }
        });
    }

    public void RequestGetConnection() {
        // 사용자 정보 구하기
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", GlobalDefine.GetLoginID());
        parameters.put("pw", GlobalDefine.GetLoginPassword());
        parameters.put("account_type", GlobalDefine.GetLoginAccountType());
        parameters.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        // 현재 곡 정보 구하기
        PlaySongData playSongData = GlobalDefine.GetPlaySongData(0);
        // The server gets the head song's number in converted form, the same as the ban-song
        // request.
        parameters.put("song", GlobalDefine.ConvertSongNumber(playSongData.GetSongInfo().GetSongNumber()));
        // API 호출하기
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitGetConnection = service.GetConnection(parameters);
        mRetrofitGetConnection.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetConnection != null) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null) {
                        ResponseGetConnection(jsonResponse);
                    } else {
                        ResponseGetConnection(null);
                    }
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null) {
                    if (t != null) {
                        ResponseGetConnection(null);
                    }
                }
                mRetrofitGetConnection = null;
            }
        });
    }

}
