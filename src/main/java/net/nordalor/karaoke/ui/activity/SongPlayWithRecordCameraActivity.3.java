package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.LyricsView;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.CameraView;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

/**
 * Song playback screen with a video background, lyrics, key and melody controls, a play list,
 * scoring and a camera view.
 */
public class SongPlayWithRecordCameraActivity extends Activity
		implements CameraView.OnCameraViewListener, DownloadSongManager.OnDownloadSongManagerListener,
		HeadSetConnectReceiver.OnHeadSetConnectListener, LyricsView.OnLyricsSurfaceViewListener,
		PlayListAdapter.OnItemClickListener, ScoreLayout.OnScoreLayoutListener, SongInfoLayout.OnSongInfoListener,
		SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener, View.OnClickListener, View.OnTouchListener {

	private VideoSurfaceView mVideoSurfaceView = null;
	private LyricsView mLyricsView = null;
	private ProgressCircleView mProgressCircleView = null;
	private RelativeLayout mProgressLayout = null;
	private SongInfoLayout mSongInfoLayout = null;
	private SongPlayer mSongPlayer = null;
	private RelativeLayout mControlMainLayout = null;
	private Button mControlBackButton = null;
	private TextView mControlTitleTextView = null;
	private TextView mControlSingerTextView = null;
	private Button mControlFavoriteButton = null;
	private Button mControlPlayPauseButton = null;
	private Button mControlSwitchVocalButton = null;
	private Button mControlSkipInterludeButton = null;
	private RelativeLayout mCurrentKeyValueLayout = null;
	private ImageView mCurrentKeyCircleImageViewList[] = null;
	private TextView mCurrentKeyMinusTextView = null;
	private TextView mCurrentKeyPlusTextView = null;
	private RelativeLayout mKeyControlLayout = null;
	private TextView mKeyControlTitleTextView = null;
	private RelativeLayout mKeyControlDecreaseLayout = null;
	private RelativeLayout mKeyControlIncreaseLayout = null;
	private RelativeLayout mMelodyLayout = null;
	private TextView mMelodyTitleTextView = null;
	private RelativeLayout mMelodyDecreaseLayout = null;
	private RelativeLayout mMelodyIncreaseLayout = null;
	private RelativeLayout mPlayListLayout = null;
	private Button mPlayListBackButton = null;
	private ListView mPlayListView = null;
	private PlayListAdapter mPlayListAdapter = null;
	private Toast mCommonToast = null;
	private ScoreLayout mScoreLayout = null;
	private CustomDialogLayout mCustomDialogLayout = null;
	private String mCurrentPlayMusicVideoPath = null;
	private ArrayList<String> mBackgroundFileList = null;
	private int mVideoFileIndex = 0;
	private Handler mHandler = null;
	private CameraView mCameraView = null;

	/**
	 * Uses findViewById, so it must run after the content view is set; only the progress layout
	 * may be absent.
	 */
	private void InitializeLayout() {
		mVideoSurfaceView = (VideoSurfaceView) findViewById(R.id.video_activity_song_play_video);

		Point screenSize = Utils.GetDisplaySize(this);
		
		mLyricsView = (LyricsView) findViewById(R.id.lyricsview_activity_song_play_lyrics);
		// 가사 설정
		mLyricsView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap));
		// 가사 색상 설정
		mLyricsView.SetLyricsTextColor(-1, R.color.lyrics_none_text_color, R.color.lyrics_none_stroke_color,	
				R.color.lyrics_none_inverse_text_color, R.color.lyrics_none_inverse_stroke_color);
		mLyricsView.SetLyricsTextColor(0, R.color.lyrics_female_text_color, R.color.lyrics_female_stroke_color, 
				R.color.lyrics_female_inverse_text_color, R.color.lyrics_female_inverse_stroke_color);
		mLyricsView.SetLyricsTextColor(1, R.color.lyrics_male_text_color, R.color.lyrics_male_stroke_color, 
				R.color.lyrics_male_inverse_text_color, R.color.lyrics_male_inverse_stroke_color);
		mLyricsView.SetLyricsTextColor(2, R.color.lyrics_duet_text_color, R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color, R.color.lyrics_duet_inverse_stroke_color);
		// 노래 시작 카운트 다운 값을 설정한다.
		mLyricsView.SetStartCountValue(getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size), 
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size), 
				getResources().getColor(R.color.song_start_count_text_color), getResources().getColor(R.color.song_start_count_stroke_color));
		// 간주 설정
		mLyricsView.SetInterludeValue(screenSize.y - getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size), 
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude), 
				getResources().getColor(R.color.interlude_text_color), getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color), getResources().getColor(R.color.interlude_stroke_color));
		
		mLyricsView.UpdateLayout();
		
		mLyricsView.SetOnLyricsSurfaceViewListener(this);
		mLyricsView.setOnClickListener(this);

		mSongInfoLayout = (SongInfoLayout)findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

		mControlMainLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_main);
		mControlMainLayout.setOnClickListener(this);

		mControlBackButton = (Button)findViewById(R.id.btn_activity_song_play_control_back);
		mControlBackButton.setOnClickListener(this);

		mControlTitleTextView = (TextView)findViewById(R.id.text_activity_song_play_control_titie);
		mControlSingerTextView = (TextView)findViewById(R.id.text_activity_song_play_control_singer);

		mControlFavoriteButton = (Button)findViewById(R.id.btn_activity_song_play_control_favorite);
		mControlFavoriteButton.setOnClickListener(this);

		mControlPlayPauseButton = (Button)findViewById(R.id.btn_activity_song_play_control_play_pause);
		mControlPlayPauseButton.setOnClickListener(this);
		// Play/Pause 기능을 가린다.
		mControlPlayPauseButton.setVisibility(View.GONE);

		mControlSwitchVocalButton = (Button)findViewById(R.id.btn_activity_song_play_control_switch_vocal);
		mControlSwitchVocalButton.setOnClickListener(this);

		mControlSkipInterludeButton = (Button)findViewById(R.id.btn_activity_song_play_control_skip_interlude);
		mControlSkipInterludeButton.setOnClickListener(this);

		mCurrentKeyValueLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_current_key_value);
		mCurrentKeyValueLayout.setVisibility(View.GONE);

		// The number of key circles comes from the array resource, and ControlSongKey fills them
		// by index.
		TypedArray circleImageViewIdList = getResources().obtainTypedArray(R.array.activity_song_play_current_key_circle);
		mCurrentKeyCircleImageViewList = new ImageView[circleImageViewIdList.length()];
		for(int i=0; i<mCurrentKeyCircleImageViewList.length; i++) {
			mCurrentKeyCircleImageViewList[i] = (ImageView)findViewById(circleImageViewIdList.getResourceId(i, 0));
		}

		mCurrentKeyMinusTextView = (TextView)findViewById(R.id.text_activity_song_play_current_key_minus);
		mCurrentKeyPlusTextView = (TextView)findViewById(R.id.text_activity_song_play_current_key_plus);

		mKeyControlLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_key_control);

		mKeyControlTitleTextView = (TextView)findViewById(R.id.text_activity_song_play_control_key_title);

		mKeyControlDecreaseLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_key_control_decrease);
		mKeyControlDecreaseLayout.setOnClickListener(this);

		mKeyControlIncreaseLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_key_control_increase);
		mKeyControlIncreaseLayout.setOnClickListener(this);

		mMelodyLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_melody);

		mMelodyTitleTextView = (TextView)findViewById(R.id.text_activity_song_play_control_melody_title);

		mMelodyDecreaseLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_melody_decrease);
		mMelodyDecreaseLayout.setOnClickListener(this);

		mMelodyIncreaseLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_control_melody_increase);
		mMelodyIncreaseLayout.setOnClickListener(this);

		mPlayListLayout = (RelativeLayout)findViewById(R.id.layout_activity_song_play_playlist);
		// Event 제거를 위해서 빈 이벤트를 추가한다.
		mPlayListLayout.setOnClickListener(this);

		mPlayListBackButton = (Button)findViewById(R.id.btn_activity_song_play_playlist_back);
		mPlayListBackButton.setOnClickListener(this);

		mPlayListView = (ListView)findViewById(R.id.listview_activity_song_play_playlist);
		mPlayListView.setFastScrollEnabled(false);
		mPlayListView.setScrollingCacheEnabled(true);

		mPlayListAdapter = new PlayListAdapter(this);
		mPlayListAdapter.SetOnItemClickListener(this);
		mPlayListView.setAdapter(mPlayListAdapter);

		mProgressLayout = (RelativeLayout)findViewById(R.id.layout_full_progress);
		if(mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
			// Consume touches while the progress overlay is shown.
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		mProgressCircleView = (ProgressCircleView)findViewById(R.id.progress_circle_view);

		mScoreLayout = (ScoreLayout)findViewById(R.id.layout_activity_song_play_score);
		mScoreLayout.SetOnScoreLayoutListener(this);
		mScoreLayout.setVisibility(View.GONE);

		mCustomDialogLayout = (CustomDialogLayout)findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);

		mControlSkipInterludeButton.setVisibility(View.GONE);

		mCameraView = (CameraView)findViewById(R.id.view_activity_song_play_camera);
		mCameraView.SetOnCameraViewListener(this);
	}

	/**
	 * Returns true when a permission request was issued, with the result arriving later under
	 * request code 0, and false when storage writing is already granted.
	 */
	private boolean CheckPermissions() {
		ArrayList<String> permissionDeniedList = new ArrayList<String>();
		if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			permissionDeniedList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if(permissionDeniedList.size() > 0) {
			String[] requestPermissions = new String[permissionDeniedList.size()];
			for (int i=0; i<requestPermissions.length; i++) {
				requestPermissions[i] = permissionDeniedList.get(i);
			}
			ActivityCompat.requestPermissions(this, requestPermissions, 0);
			return true;
		}
		
		return false;
	}
	
	private void CheckPauseSong() {
		// When no encryption file extension is configured, pausing does nothing at all.
		if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null) {
			// 암호화된 파일인 경우에는 동영상을 먼저 멈추어야 한다.
			// 파일 버전을 읽어와서 안드로이드용 파일이면 동영상만 동작한다.
			byte encVersion = mSongPlayer.GetEncryptionFileVersion();
			// Only for these encryption version bytes are the video and the accompaniment paused
			// and resumed together; any other version toggles the audio alone.
			if ((encVersion == 3) ||
					(encVersion == -93) ||
					(encVersion == -77)) {
				// Video 를 처리한다.
				if (mSongPlayer.IsPausedSong() == true) {
					// Resume
					if (mVideoSurfaceView != null) {
						// On resume the video starts first, and the audio is switched back only if
						// the video really reports playing; otherwise the song stays paused.
						mVideoSurfaceView.start();
						if (mVideoSurfaceView.isPlaying() == true) {
							if (EchoAudio.getInstance() != null) {
								// SwitchPauseEngineState and SwitchPauseSongState are toggles, so
								// every branch must call each of them exactly once to keep the
								// echo engine and the song player in the same paused or playing
								// state.
								EchoAudio.getInstance().SwitchPauseEngineState();
							}
							mSongPlayer.SwitchPauseSongState();
							// The song is sought to the video position so the accompaniment
							// follows the video clock after a resume.
							mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
						}
					} else {
						if (EchoAudio.getInstance() != null) {
							EchoAudio.getInstance().SwitchPauseEngineState();
						}
						mSongPlayer.SwitchPauseSongState();
					}
				} else {
					// Pause
					if (EchoAudio.getInstance() != null) {
						EchoAudio.getInstance().SwitchPauseEngineState();
					}
					mSongPlayer.SwitchPauseSongState();
					if (mVideoSurfaceView != null) {
						mVideoSurfaceView.pause();
						mVideoSurfaceView.isPlaying();
					}
				}				
			} else {
				if (EchoAudio.getInstance() != null) {
					EchoAudio.getInstance().SwitchPauseEngineState();
				}
				mSongPlayer.SwitchPauseSongState();
			}
		}
	}

	private void ShowCommonToastMessage(int stringId) {
		ShowCommonToastMessage(getString(stringId));
	}
	
	private void ShowCommonToastMessage(String message) {
		// The previous toast is cancelled so a new message replaces it instead of queueing behind
		// it.
		if(mCommonToast != null) {
			mCommonToast.cancel();
		}
		mCommonToast = Toast.makeText(SongPlayWithRecordCameraActivity.this, message, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	private void ControlSongKey(boolean isIncrease) {
		if(isIncrease) {
			mSongPlayer.IncreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
		} else {
			mSongPlayer.DecreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
		}

		// 음정 변경 값을 보여준다.
		if(mCurrentKeyValueLayout != null && mCurrentKeyValueLayout.getVisibility() != View.VISIBLE) {
			mCurrentKeyValueLayout.setVisibility(View.VISIBLE);
		}
		// The pitch is shifted by GetMaxPitchValue so that a pitch of minus that value lands on
		// circle 0; with a max of 6 and a pitch of -2 the value is 4, so circles 0 to 4 are filled
		// and the rest are empty.
		float currentPitch = mSongPlayer.GetPitch() + mSongPlayer.GetMaxPitchValue();
		for(int i=0; i<mCurrentKeyCircleImageViewList.length; i++) {
			if(i <= currentPitch) {
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_filled_circle);
			} else {
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_empty_circle);
			}
		}

		// Message 400 hides the current key value after a delay.
		if(mHandler.hasMessages(400)) {
			mHandler.removeMessages(400);
		}
		mHandler.sendEmptyMessageDelayed(400, 2000);
	}

	private void ControlMidiVolume(boolean isIncrease) {
		// A current song is required here, since its info is used without a null check.
		SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();
		// Volume presets are refused while a music video plays unless key control with movies is
		// enabled, and also for songs without a MIDI file path.
		if(!KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE && IsPlayMusicVideo() == true) {
			ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		} else {
			if(currentSongInfo.GetMidiFilePath() != null && currentSongInfo.GetMidiFilePath().length() > 0) {
				if(isIncrease) {
					mSongPlayer.IncreaseMidiVolumePreset();
				} else {
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			} else {
				ShowCommonToastMessage(R.string.toast_msg_not_support_song);
			}
		}
	}

	/**
	 * A music video counts as playing exactly when a music video path has been set.
	 */
	private boolean IsPlayMusicVideo() {
		return mCurrentPlayMusicVideoPath != null;
	}
	
	/**
	 * True only when the movie directory exists and lists at least one entry; a null listing
	 * counts as empty.
	 */
	private boolean HasMovieFiles() {
		File movieFolder = new File(GlobalDefine.GetMovieDirectory(SongPlayWithRecordCameraActivity.this));
		if (movieFolder.exists() == true) {
			File fileList[] = movieFolder.listFiles();
			if ((fileList != null) && (fileList.length > 0)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns without touching the current listener when there is no video view or the file does
	 * not exist.
	 */
	private void InitVideoPlayer(final String videoFile, final boolean isMute, final int afterOperation) {
		if (mVideoSurfaceView == null) {
			return;
		}
		File file = new File(videoFile);
		if (file.exists() == false) {
			return;
		}
		
		mVideoSurfaceView.setVideoPath(videoFile);
		mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (isMute == true) {
					mp.setVolume(0f, 0f);
				} else {
					mp.setVolume(1f, 1f);
				}
				mp.start();
				// 반주를 시작한다.
				if (afterOperation == 1) {
					// Source 를 초기화한다.
					if (EchoAudio.getInstance() != null) {
						EchoAudio.getInstance().initKaraokeScoreJudgeInfos(null);
						// Engine Judge 를 시작한다.
						EchoAudio.getInstance().startJudgeScore();
					}
					// 반주 시작
					mSongPlayer.Start();
				}
			}

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i("SongPlayWActivity", "onCompletion()");
				// Only a music video's completion ends the song, removing the first play list
				// entry and scoring with the full song duration; a background video finishing is
				// ignored.
				if (IsPlayMusicVideo() == true) {
					GlobalDefine.RemovePlayList(0);
					CheckScoreAndNextPlay(false, mSongPlayer.GetDuration());
				}
			}

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i("SongPlayWActivity", "onError()");
				// Preset Background Video 필요
				if ((mBackgroundFileList != null) && (mBackgroundFileList.size() > 0)) {
					int playBackgroundVideoFileCount = 0;
					if (mBackgroundFileList.size() <= 1) {
						playBackgroundVideoFileCount = 0;
					} else {
						mVideoFileIndex++;
						if (mVideoFileIndex >= mBackgroundFileList.size()) {
							mVideoFileIndex = 0;
						}							
						playBackgroundVideoFileCount = mVideoFileIndex;
					}					
					String videoFile = mBackgroundFileList.get(playBackgroundVideoFileCount);
					// The fallback video is muted and uses afterOperation 0, so scoring and the
					// accompaniment are not started again.
					InitVideoPlayer(videoFile, true, 0);
				}
				return false;
			}			
		});
	}
	
	/**
	 * A song counts as playing when the song info is showing, the player reports playing, or a
	 * current song info exists.
	 */
	private boolean IsPlayingSong() {
		boolean isPlayingSong = false;
		
		if (mLyricsView != null) {
			isPlayingSong |= IsShowingSongInfo();
		}
		if (mSongPlayer != null) {
			isPlayingSong |= mSongPlayer.IsPlayingSong();
		}
		isPlayingSong |= mSongPlayer.GetCurrentSongInfo() != null;
		
		return isPlayingSong;
	}
	
	private boolean IsShowingSongInfo() {
		if (mSongInfoLayout != null) {
			return mSongInfoLayout.getVisibility() == View.VISIBLE;
		}
		return false;
	}
	
	private boolean IsPreparingSong() {
		if (mSongPlayer != null) {
			return mSongPlayer.IsPreparingSong();
		}
		
		return false;
	}
}
