package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.JsonObject;

import java.io.File;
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
 * 노래 부르기 시작하여 플레이어 끝날 때까지의 인터렉션 처리
 */
public class SongPlayActivity extends Activity
        implements DownloadSongManager.OnDownloadSongManagerListener,
                    LyricsSurfaceView.OnLyricsSurfaceViewListener,
                    PlayListAdapter.OnItemClickListener,
                    ScoreLayout.OnScoreLayoutListener,
                    BattleScoreLayout.OnBattleScoreLayoutListener,
                    SongInfoLayout.OnSongInfoListener,
                    SongPlayer.OnSongPlayerListener,
                    SongPlayer.OnVoiceRecordListener,
                    HeadSetConnectReceiver.OnHeadSetConnectListener,
                    View.OnClickListener, View.OnTouchListener,
                    EchoAudio.OnCurrentNoteInfoListener
{
    private SongPlayer mSongPlayer = null;                              // 노래의 재생 상태를 조작하는 객체 및 점수 처리
    private Handler mHandler = null;            // UI Thread에서 동작시키기 위해 선언

    private CustomDialogLayout mCustomDialogLayout = null;
    private KaraokeSongDBHelper mKaraokeSongDBHelper = null;

    private Call<JsonObject> mRetrofitGetConnection = null;
    private Call<JsonObject> mRetrofitChangeConnectionAdd = null;
    private Call<JsonObject> mRetrofitChangeConnectionUpdate = null;

    // Google Admob Video Ads
    private RewardedAd mRewardedAd = null;
    private RewardedAdLoadCallback adLoadCallback = null;
    private RewardedAdCallback adCallback = null;

    private void ShowDeleteFavoriteDialog(final SongInfo songInfo)
    {
        Utils.HideSoftKey(this);
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_delete_favorite_song));
        mCustomDialogLayout.SetButtonCount(2);
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_no));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick()
            {
                if( mKaraokeSongDBHelper != null )
                    mKaraokeSongDBHelper.RemoveFavoriteSong(songInfo.GetSongNumber());

                File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(SongPlayActivity.this.getApplicationContext())
                        , songInfo.GetSongNumber()));
                if( songFile.exists() )
                    songFile.delete();


                ChangeControlLayoutStatus(false);

                ShowCommonToastMessage(R.string.toast_msg_delete_favorite_song_success);
            }


            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(200) )
                    mHandler.removeMessages(200);
                mHandler.sendEmptyMessageDelayed(200, 3000L);
            }
        });
        if( mHandler.hasMessages(200) )
            mHandler.removeMessages(200);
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
            public void OnPositiveClick()
            {
                SetProgressText("");
                ShowProgressLayout();
                CancelSong();
                GlobalDefine.RemovePlayList(0, position);
                CheckSongStartOptions(0);
            }

            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(200) )
                    mHandler.removeMessages(200);
                mHandler.sendEmptyMessageDelayed(200, 3000L);
            }
        });
        if( mHandler.hasMessages(200) )
            mHandler.removeMessages(200);
        mCustomDialogLayout.ShowDialog(5);
    }

    /**
     * 노래 부르기를 종료하는 dialog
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
            public void OnPositiveClick()
            {
                GlobalDefine.RemovePlayList(0);
                if( mSongPlayer.GetPlayLimitTime() == -1L )
                    RequestChangeConnectionDelete();

                // 에코 종료
                if( EchoAudio.getInstance() != null )
                    EchoAudio.getInstance().DestroyEchoAudio(true);

                // 음악 파일 종료 및 정리
                mSongPlayer.StopMedia();

                finish();	// 현재 Activity를 종료한다.
            }


            @Override
            public void OnNegativeClick()
            {}
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(200) )
                    mHandler.removeMessages(200);
                mHandler.sendEmptyMessageDelayed(200, 3000L);
            }
        });
        if( mHandler.hasMessages(200) )
            mHandler.removeMessages(200);
        mCustomDialogLayout.ShowDialog(1);
    }

    /**
     * 회원가입 방식 선택 다이얼로그
     * 가입해야 곡을 부를 수 있다는 정보만 알려준다
     */
    private void ShowDialogRequestJoin(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if( mCustomDialogLayout != null )
        {
            if( GlobalDefine.isAvailableAdsPlay() )
            {
                mCustomDialogLayout.SetButtonCount(2);
            }
            else
            {
                mRewardedAd = new RewardedAd(this, GlobalDefine.GetAdsId());
                mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
                mCustomDialogLayout.SetButtonCount(3);
            }
            mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_join));
            mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_join));
            mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_free));
            mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
                @Override
                public void OnPositiveClick() {
                    Intent intentCallback = new Intent();
                    SongPlayActivity.this.setResult(Activity.RESULT_OK, intentCallback);
                    mSongPlayer.StopMedia();
                    finish();
                }

                @Override
                public void OnNegativeClick()
                {
                    if (GlobalDefine.isAvailableAdsPlay()) {
                        StartTheFirstSongInPlayList();
                    } else {
                        if (mRewardedAd.isLoaded())
                            mRewardedAd.show(SongPlayActivity.this, adCallback);
                    }
                }
            });
            mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
                @Override
                public void OnDismissed() {
                    if (mHandler.hasMessages(200))
                        mHandler.removeMessages(200);
                    mHandler.sendEmptyMessageDelayed(200, 3000L);
                }
            });
            if (mHandler.hasMessages(200))
                mHandler.removeMessages(200);
            mCustomDialogLayout.SetCancelable(false);
            mCustomDialogLayout.ShowDialog(2);
        }
    }

    /**
     * 구매+가입 방식 선택 다이얼로그
     * 콘텐츠 구매를 해야 곡을 부를 수 있다는 정보만 알려준다
     */
    private void ShowDialogRequestBuyTicket(final int removeSongIndex)
    {
        Utils.HideSoftKey(this);
        if( GlobalDefine.isAvailableAdsPlay() )
        {
            mCustomDialogLayout.SetButtonCount(2);
        }
        else
        {
            mRewardedAd = new RewardedAd(this, GlobalDefine.GetAdsId());
            mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            mCustomDialogLayout.SetButtonCount(3);
        }
        mCustomDialogLayout.SetMessage(getString(R.string.dialog_msg_need_buy_ticket));
        mCustomDialogLayout.SetPositiveButtonString(getString(R.string.dialog_btn_yes));
        mCustomDialogLayout.SetNegativeButtonString(getString(R.string.dialog_btn_free));
        mCustomDialogLayout.SetOnCustomDialogLayoutClickListener(new CustomDialogLayout.OnCustomDialogLayoutClickListener() {
            @Override
            public void OnPositiveClick() {
                Intent intentCallback = new Intent();
                SongPlayActivity.this.setResult(Activity.RESULT_OK, intentCallback);
                mSongPlayer.StopMedia();
                finish();
            }

            @Override
            public void OnNegativeClick()
            {
                if( GlobalDefine.isAvailableAdsPlay() )
                {
                    StartTheFirstSongInPlayList();
                }
                else
                {
                    if(mRewardedAd.isLoaded()) {
                        mRewardedAd.show(SongPlayActivity.this, adCallback);
                    }
                }
            }
        });
        mCustomDialogLayout.SetOnCustomDialogDismissListener(new CustomDialogLayout.OnCustomDialogDismissListener() {
            @Override
            public void OnDismissed() {
                if( mHandler.hasMessages(200) )
                    mHandler.removeMessages(200);
                mHandler.sendEmptyMessageDelayed(200, 3000L);
            }
        });
        if( mHandler.hasMessages(200) )
            mHandler.removeMessages(200);
        mCustomDialogLayout.SetCancelable(false);
        mCustomDialogLayout.ShowDialog(2);
    }

    private void CheckSongStartOptions(int index)
    {
        // 재생 목록의 첫 곡을 부를 수 있는지 확인한 후에 문제 없으면 노래를 시작한다
        PlaySongData songData = GlobalDefine.GetPlaySongData(0);
        if( songData != null )
        {
            int songType = 0;

            // 배틀모드일 때는 권한 확인 없이 곡을 시작한다
            if( GlobalDefine.GetBattleMode() )
            {
                StartTheFirstSongInPlayList();
            }
            else
            {
                songType = songData.GetSongInfo().GetSongTypeToInt();
                // 노래 부를 수 있는 조건
                // 1. 로그인이 되어있고 (GlobalDefine.IsLogined())
                // 2. 구독 권한이 있고 (GlobalDefine.IsExpired())
                // 3. 구독 권한 여부 체크하지 않아야 하는 곡일 경우 (GlobalDefine.GetContentExpireState())
                // 4. 단일 콘텐츠 플레이 카운트 값이 0보다 클 경우 (GlobalDefine.GetContentPlayCount())

                // 권한이 없을 경우
                // 1. 체험 곡 ( 300~399) → 플레이
                // 2. 그 외에는 가입 또는 구매 팝업
                if( !GlobalDefine.IsLogined() )
                {
                    if (GlobalDefine.isAvailableAdsPlay()) {
                        StartTheFirstSongInPlayList();
                    } else {
                        // 체험 곡(300~399)은 바로 부를 수 있다
                        if (songType >= 300 && songType <= 399) {
                            StartTheFirstSongInPlayList();
                        } else {
                            // 가입 요청 Dialog 나타냄
                            ShowDialogRequestJoin(index);
                        }
                    }
                }
                else
                {
                    if (GlobalDefine.IsExpired()) {

                        if (GlobalDefine.isAvailableAdsPlay())
                        {
                            StartTheFirstSongInPlayList();
                            return;
                        }

                        if (!GlobalDefine.GetContentExpireState(getApplicationContext()) ) {
                            if (GlobalDefine.GetContentPlayCount(getApplicationContext()) > 0) {
                                // 체험 곡(300~399)은 바로 부를 수 있다
                                if (songType >= 300 && songType <= 399) {
                                    StartTheFirstSongInPlayList();
                                    return;
                                }
                                StartTheFirstSongInPlayList();
                                return;
                            } else {
                                // 체험 곡(300~399)은 바로 부를 수 있다
                                if (songType >= 300 && songType <= 399) {
                                    StartTheFirstSongInPlayList();
                                    return;
                                }
                                // 구매해야 부를 수 있음을 알림
                                ShowDialogRequestBuyTicket(index);
                                return;
                            }
                        } else {
                            // 체험 곡(300~399)은 바로 부를 수 있다
                            if (songType >= 300 && songType <= 399) {
                                StartTheFirstSongInPlayList();
                                return;
                            }
                            // 구매해야 부를 수 있음을 알림
                            ShowDialogRequestBuyTicket(index);
                            return;
                        }
                    }
                    // 구독 권한을 가지고 있을 경우 곡 부를 수 있음
                    StartTheFirstSongInPlayList();
                }
            }
        }
        else
        {
            // 부를 곡이 없으면 재생을 정리하고 종료한다
            if (mSongPlayer != null)
            {
                if( mSongPlayer.GetPlayLimitTime() == -1L )
                    RequestChangeConnectionDelete();

                mSongPlayer.StopMedia();
            }
            finish();
        }
    }

    /*
     * 곡 부르기 가능 상태 체크
     */
    public void RequestGetBanSongInfo()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitGetConnection != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseGetBanSongInfo(results);
                    else
                        ResponseGetBanSongInfo(null);
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null && t != null) {
                    // failed
                    ResponseGetBanSongInfo(null);
                }
                mRetrofitGetConnection = null;
            }
        };

        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class)
                .GetBanSongInfo(GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));
        mRetrofitGetConnection.enqueue(response);
    }

    public void RequestGetConnection()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitGetConnection != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseGetConnection(results);
                    else
                        ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null && t != null) {
                    // failed
                    ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("song", GlobalDefine.ConvertSongNumber(GlobalDefine.GetPlaySongData(0).GetSongInfo().GetSongNumber()));

        mRetrofitGetConnection = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetConnection(header_params);
        mRetrofitGetConnection.enqueue(response);
    }

    public void RequestChangeConnectionAdd()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitChangeConnectionAdd != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseChangeConnection(results);
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionAdd != null && t != null) {
                    // failed
                    ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionAdd = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("type", "add");
        header_params.put("device_type", Utils.GetDeviceType(SongPlayActivity.this));
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("model_name", Build.MODEL);
        header_params.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitChangeConnectionAdd = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(header_params);
        mRetrofitChangeConnectionAdd.enqueue(response);
    }

    public void RequestChangeConnectionUpdate()
    {
        Callback<JsonObject> response = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if( mRetrofitChangeConnectionUpdate != null )
                {
                    JsonObject results = response.body();
                    if( results != null )
                        ResponseChangeConnection(results);
                    else
                        ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitChangeConnectionUpdate != null && t != null) {
                    // failed
                    ResponseChangeConnection(null);
                }
                mRetrofitChangeConnectionUpdate = null;
            }
        };

        HashMap<String, String> header_params = new HashMap<>();
        header_params.put("id", GlobalDefine.GetLoginID());
        header_params.put("pw", GlobalDefine.GetLoginPassword());
        header_params.put("account_type", GlobalDefine.GetLoginAccountType());
        header_params.put("type", "update");
        header_params.put("device_type", Utils.GetDeviceType(SongPlayActivity.this));
        header_params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        header_params.put("model_name", Build.MODEL);
        header_params.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitChangeConnectionUpdate = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangeConnection(header_params);
        mRetrofitChangeConnectionUpdate.enqueue(response);
    }
}
