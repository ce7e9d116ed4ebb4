package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;

/**
 * Plays a song with lyrics, video and camera recording, and acts as the listener for every view,
 * player and download helper it owns, so each of those must be detached or stopped in onDestroy.
 */
public class SongPlayWithRecordCameraActivity extends Activity implements CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener, HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener, PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, View.OnClickListener, View.OnTouchListener {

//region LAYOUT VARIABLE

	private VideoSurfaceView mVideoSurfaceView;
	private LyricsView mLyricsView;
	private SongInfoLayout mSongInfoLayout;
	private ScoreLayout mScoreLayout;
	private CameraView mCameraView;
	private CustomDialogLayout mCustomDialogLayout;

	// Control Layout
	private RelativeLayout mControlMainLayout;
	private Button mControlBackButton;
	private TextView mControlTitleTextView;
	private TextView mControlSingerTextView;
	private Button mControlFavoriteButton;
	private Button mControlPlayPauseButton;
	private Button mControlSwitchVocalButton;
	private Button mControlSkipInterludeButton;
	private RelativeLayout mCurrentKeyValueLayout;
	private ImageView[] mCurrentKeyCircleImageViewList;
	private TextView mCurrentKeyMinusTextView;
	private TextView mCurrentKeyPlusTextView;
	private RelativeLayout mKeyControlLayout;
	private TextView mKeyControlTitleTextView;
	private RelativeLayout mKeyControlDecreaseLayout;
	private RelativeLayout mKeyControlIncreaseLayout;
	private RelativeLayout mMelodyLayout;
	private TextView mMelodyTitleTextView;
	private RelativeLayout mMelodyDecreaseLayout;
	private RelativeLayout mMelodyIncreaseLayout;

	// Play List Layout
	private RelativeLayout mPlayListLayout;
	private PlayListAdapter mPlayListAdapter;
	private ListView mPlayListView;
	private Button mPlayListBackButton;

//endregion

//region USE LIBRARY VARIABLE

	private Toast mCommonToast;
	private Vibrator mVibrator;
	private Handler mHandler;

//endregion

//region CUSTOM VARIABLE

	private RelativeLayout mProgressLayout;
	private ProgressCircleView mProgressCircleView;
	private HeadSetConnectReceiver.HeadSetConnectReceiverTask mHeadSetConnectReceiverTask;

	private SongPlayer mSongPlayer;
	private DownloadSongManager mDownloadSongManager;
	private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;
	/**
	 * Song number used to re-queue an interrupted download on destroy; only values above 0 are
	 * re-queued, and it is reset to 0 once that happens.
	 */
	private int mSongDownloaderPreviousSongNumber;
	private DownloadManager.DownloadSongFileTask mAddFavoriteSongFileTask;

	private ArrayList<String> mBackgroundFileList;
	private String[] mMidiControlTextList;
	/**
	 * Non-null while audio mixing runs; onBackPressed ignores the back key as long as this is set.
	 */
	private MixAudioTask mMixAudioTask;
	private KaraokeSongDBHelper mKaraokeSongDBHelper;
	private String mCurrentPlayMusicVideoPath;

	private Call<JsonObject> mRetrofitGetConnection;
	private Call<JsonObject> mRetrofitChangeConnectionAdd;
	private Call<JsonObject> mRetrofitChangeConnectionUpdate;
	private Call<JsonObject> mRetrofitChangeConnectionDelete;
	private Call<JsonObject> mRetrofitStatisticsPlay;
	private Call<JsonObject> mRetrofitLimitAppUse;

//endregion

//region LIFE CYCLE

	@Override
	protected void onDestroy() {

		Log.i("SongPlayWActivity", "onDestroy()");

		super.onDestroy();

		if (mSongPlayer != null) {
			// The listener is cleared before CloseMedia so that no callback raised while the
			// player closes reaches this activity as it is torn down.
			mSongPlayer.SetOnSongPlayListener(null);
			mSongPlayer.CloseMedia();
			mSongPlayer = null;
		}

		if (mSongInfoLayout != null) {
			mSongInfoLayout.DestoryValues();
			mSongInfoLayout = null;
		}

		if (mVideoSurfaceView != null) {
			mVideoSurfaceView.setOnClickListener(null);
			mVideoSurfaceView.OnDestroyValues();
			mVideoSurfaceView = null;
		}

		if (mLyricsView != null) {
			mLyricsView.DestoryValues();
			mLyricsView = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlBackButton != null) {
			mControlBackButton.setOnClickListener(null);
			mControlBackButton = null;
		}

		if (mControlTitleTextView != null) {
			mControlTitleTextView = null;
		}

		if (mControlSingerTextView != null) {
			mControlSingerTextView = null;
		}

		if (mControlFavoriteButton != null) {
			mControlFavoriteButton.setOnClickListener(null);
			mControlFavoriteButton = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlMainLayout != null) {
			mControlMainLayout = null;
		}

		if (mControlPlayPauseButton != null) {
			mControlPlayPauseButton.setOnClickListener(null);
			mControlPlayPauseButton = null;
		}

		if (mControlSwitchVocalButton != null) {
			mControlSwitchVocalButton.setOnClickListener(null);
			mControlSwitchVocalButton = null;
		}

		if (mControlSkipInterludeButton != null) {
			mControlSkipInterludeButton.setOnClickListener(null);
			mControlSkipInterludeButton = null;
		}

		if (mCurrentKeyValueLayout != null) {
			mCurrentKeyValueLayout = null;
		}

		if (mCurrentKeyCircleImageViewList != null) {
			if (mCurrentKeyCircleImageViewList.length > 0) {
				for (int index = 0; index < mCurrentKeyCircleImageViewList.length; index++) {
					mCurrentKeyCircleImageViewList[index] = null;
				}
			}
			mCurrentKeyCircleImageViewList = null;
		}

		if (mCurrentKeyMinusTextView != null) {
			mCurrentKeyMinusTextView = null;
		}

		if (mCurrentKeyPlusTextView != null) {
			mCurrentKeyPlusTextView = null;
		}

		if (mKeyControlLayout != null) {
			mKeyControlLayout = null;
		}

		if (mKeyControlTitleTextView != null) {
			mKeyControlTitleTextView = null;
		}

		if (mKeyControlDecreaseLayout != null) {
			mKeyControlDecreaseLayout.setOnClickListener(null);
			mKeyControlDecreaseLayout = null;
		}

		if (mKeyControlIncreaseLayout != null) {
			mKeyControlIncreaseLayout.setOnClickListener(null);
			mKeyControlIncreaseLayout = null;
		}

		if (mMelodyLayout != null) {
			mMelodyLayout = null;
		}

		if (mMelodyTitleTextView != null) {
			mMelodyTitleTextView = null;
		}

		if (mMelodyDecreaseLayout != null) {
			mMelodyDecreaseLayout.setOnClickListener(null);
			mMelodyDecreaseLayout = null;
		}

		if (mMelodyIncreaseLayout != null) {
			mMelodyIncreaseLayout.setOnClickListener(null);
			mMelodyIncreaseLayout = null;
		}

		if (mPlayListLayout != null) {
			mPlayListLayout.setOnClickListener(null);
			mPlayListLayout = null;
		}

		if (mPlayListAdapter != null) {
			mPlayListAdapter = null;
		}

		if (mPlayListView != null) {
			mPlayListView = null;
		}

		if (mPlayListBackButton != null) {
			mPlayListBackButton.setOnClickListener(null);
			mPlayListBackButton = null;
		}

		if (mCustomDialogLayout != null) {
			mCustomDialogLayout = null;
		}

		if (mProgressLayout != null) {
			mProgressLayout.setOnTouchListener(null);
			mProgressLayout = null;
		}

		if (mProgressCircleView != null) {
			mProgressCircleView = null;
		}

		if (mBackgroundFileList != null) {
			mBackgroundFileList.clear();
			mBackgroundFileList = null;
		}

		if (mMidiControlTextList != null) {
			mMidiControlTextList = null;
		}

		if (mScoreLayout != null) {
			mScoreLayout.DestoryValues();
			mScoreLayout = null;
		}

		if (mDownloadSongFileTask != null) {

			// Re-queue the interrupted download so it resumes later
			if (mSongDownloaderPreviousSongNumber > 0) {
				// This must run before StopTask below, because it reads the song info from the
				// task that is about to be stopped and dropped.
				mDownloadSongManager.AddDownloadSongFileList(getApplicationContext(), mDownloadSongFileTask.GetDownloadSongInfo(), 2, GlobalDefine.GetSongDirectory(getApplicationContext()), mSongDownloaderPreviousSongNumber);
				mSongDownloaderPreviousSongNumber = 0;
			}

			// The task is stopped whether or not it was re-queued; a song number of 0 or less only
			// skips the re-queue.
			mDownloadSongFileTask.StopTask();
			mDownloadSongFileTask = null;
		}

		if (mAddFavoriteSongFileTask != null) {
			mAddFavoriteSongFileTask.StopTask();
			mAddFavoriteSongFileTask = null;
		}

		if (mCommonToast != null) {
			mCommonToast.cancel();
			mCommonToast = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}

		if (mHeadSetConnectReceiverTask != null) {
			mHeadSetConnectReceiverTask.StopTask();
			mHeadSetConnectReceiverTask = null;
		}

		if (mRetrofitGetConnection != null) {
			mRetrofitGetConnection.cancel();
			mRetrofitGetConnection = null;
		}

		if (mRetrofitChangeConnectionAdd != null) {
			mRetrofitChangeConnectionAdd.cancel();
			mRetrofitChangeConnectionAdd = null;
		}

		if (mRetrofitChangeConnectionUpdate != null) {
			mRetrofitChangeConnectionUpdate.cancel();
			mRetrofitChangeConnectionUpdate = null;
		}

		if (mRetrofitChangeConnectionDelete != null) {
			mRetrofitChangeConnectionDelete.cancel();
			mRetrofitChangeConnectionDelete = null;
		}

		if (mRetrofitStatisticsPlay != null) {
			mRetrofitStatisticsPlay.cancel();
			mRetrofitStatisticsPlay = null;
		}

		if (mRetrofitLimitAppUse != null) {
			mRetrofitLimitAppUse.cancel();
			mRetrofitLimitAppUse = null;
		}

		if (mHandler != null) {
			// Passing null removes every pending callback and message, so nothing posted earlier
			// runs after destroy. The handler itself is kept.
			mHandler.removeCallbacksAndMessages(null);
		}

		if (mCameraView != null) {
			mCameraView.DestoryValues();
			mCameraView = null;
		}

		mCurrentPlayMusicVideoPath = null;

		mKaraokeSongDBHelper = null;

		// Echo teardown comes after the player and every view have been released, so nothing is
		// still feeding the echo audio when it is destroyed.
		DestoryEchoVoice(true);

		if (EchoAudio.getInstance() != null) {
			EchoAudio.getInstance().DestroyEchoAudio(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("SongPlayWActivity", "onConfigurationChanged(), " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);

		// The saved language is applied again after each configuration change unless it is
		// "default". The value must not be null, since equals is called on it.
		String language = GlobalDefine.GetUseLanguage(this);
		if (!language.equals("default")) {
			Utils.ChangeLanguage(this, language);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		// The device UUID is generated again whenever instance state is restored.
		KaraokeDefine.GenerateDeviceUUID(this);
	}

//endregion

	@Override
	public void onBackPressed() {

		// Back is handled in this order: close the control panel, then the play list, then ignore
		// the key while mixing, then dismiss a visible dialog, and only then ask before finishing.
		// Each step returns, so a single press does only one of these.
		if (mControlMainLayout != null) {
			if (mControlMainLayout.getVisibility() == View.VISIBLE) {
				ChangeControlLayoutStatus(false);
				return;
			}
		}

		if (mPlayListLayout != null) {
			if (mPlayListLayout.getVisibility() == View.VISIBLE) {
				ChangePlayListLayoutStatus(false);
				return;
			}
		}

		// Ignore back while audio mixing is in progress
		if (mMixAudioTask != null) {
			return;
		}

		if (mCustomDialogLayout != null) {
			if (mCustomDialogLayout.getVisibility() == View.VISIBLE) {
				// If the visible dialog carries tag 2 and a song is playing, the song is cancelled
				// before the dialog is dismissed.
				if (mCustomDialogLayout.GetTag() == 2) {
					if (IsPlayingSong()) {
						CancelSong();
					}
				}
				mCustomDialogLayout.DismissDialog();
				return;
			}
		}

		ShowDialogForFinish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The soft keys are hidden again every time the window regains focus, for example after a
		// dialog closes or the user returns to the app, because the system can show them again
		// while focus is elsewhere.
		if (hasFocus) {
			Utils.HideSoftKey(this);
		}
	}
}
