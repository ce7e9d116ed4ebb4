package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.ui.adapter.PlayListAdapter;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.ScoreLayout;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

public class SongPlayActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
        LyricsSurfaceView.OnLyricsSurfaceViewListener,
        PlayListAdapter.OnItemClickListener,
        ScoreLayout.OnScoreLayoutListener,
        EchoAudio.OnCurrentNoteInfoListener,
        HeadSetConnectReceiver.OnHeadSetConnectListener,
        DownloadSongManager.OnDownloadSongManagerListener,
        BattleScoreLayout.OnBattleScoreLayoutListener,
        SongInfoLayout.OnSongInfoListener {

	private LyricsSurfaceView mLyricsSurfaceView;
	private Button mControlBackButton;
	private Button mControlFavoriteButton;
	private Button mControlPlayListButton;
	private Button mControlPlayPauseButton;
	private Button mControlNextSongButton;
	private Button mControlSwitchVocalButton;
	private Button mControlSkipInterludeButton;
	private Button mControlRecordButton;
	private Button mPlayListBackButton;
	private RelativeLayout mControlMainLayout;
	private RelativeLayout mCurrentKeyValueLayout;
	private RelativeLayout mKeyControlLayout;
	private RelativeLayout mKeyControlDecreaseLayout;
	private RelativeLayout mKeyControlIncreaseLayout;
	private RelativeLayout mMelodyLayout;
	private RelativeLayout mMelodyDecreaseLayout;
	private RelativeLayout mMelodyIncreaseLayout;
	private RelativeLayout mPlayListLayout;
	private RelativeLayout mProgressLayout;
	private TextView mControlTitleTextView;
	private TextView mControlSingerTextView;
	private ListView mPlayListView;
	private TextView mCurrentKeyMinusTextView;
	private TextView mCurrentKeyPlusTextView;
	private TextView mKeyControlTitleTextView;
	private TextView mMelodyTitleTextView;
	private ImageView[] mCurrentKeyCircleImageViewList;
	private ProgressCircleView mProgressCircleView;
	private SongInfoLayout mSongInfoLayout;
	private ScoreLayout mScoreLayout;
	private BattleScoreLayout mBattleScoreLayout;
	private NoteTextureView mNoteTextureView;
	private ImageView mNoteUserThumbnailImgTexture;
	private TextView mNoteUserIdTextTexture;
	private TextView mNoteScoreMyTexture;
	private FrameLayout mNoteLayoutTexture;
	private RelativeLayout mNoteLayoutCombo;
	private ImageView mNoteScoreNotify;
	private TextView mNoteComboText;

	private VideoSurfaceView mVideoSurfaceView;

	private SongPlayer mSongPlayer;
	private PlayListAdapter mPlayListAdapter;
	private Toast mCommonToast;
	private Handler mHandler;

	private SeekBar mSbSongduration;

	private CustomDialogLayout mCustomDialogLayout;
	private CustomDialogLayout mCustomDialogLayoutBattle;

	@Override
	public void onBackPressed()
	{
		// Back closes layers from the top down: the control overlay, then the playlist, then an
		// open custom dialog, and only when none of these is showing does it offer to finish.
		if (mControlMainLayout != null && mControlMainLayout.getVisibility() == View.VISIBLE)
		{
			ChangeControlLayoutStatus(false);
		}
		else if (mPlayListLayout != null && mPlayListLayout.getVisibility() == View.VISIBLE)
		{
			ChangePlayListLayoutStatus(false);
		}
		else
		{
			if (mCustomDialogLayout != null && mCustomDialogLayout.getVisibility() == View.VISIBLE)
			{
				// A dialog tagged 2 cancels a song that is still playing before it is dismissed;
				// other tags are just dismissed.
				if (mCustomDialogLayout.GetTag() == 2)
				{
					if (IsPlayingSong())
					{
						CancelSong();
					}
				}

				mCustomDialogLayout.DismissDialog();
			}
			else
			{
				ShowDialogForFinish();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Soft keys are hidden again each time the window regains focus, since they can come back
		// after dialogs or app switches.
		if (hasFocus)
		{
			Utils.HideSoftKey(this);
		}
	}

	private void InitializeLayout()
	{
		mVideoSurfaceView = findViewById(R.id.video_activity_song_play_video);

		Point ptDisplaySize = Utils.GetDisplaySize(this);

		mLyricsSurfaceView = findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics);
		mLyricsSurfaceView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap)
				);
		// Color sets are registered under keys -1, 0, 1 and 2, matching the none, female, male and
		// duet color resources.
		mLyricsSurfaceView.SetLyricsTextColor(
				-1,
				R.color.lyrics_none_text_color,
				R.color.lyrics_none_stroke_color,
				R.color.lyrics_none_inverse_text_color,
				R.color.lyrics_none_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				0,
				R.color.lyrics_female_text_color,
				R.color.lyrics_female_stroke_color,
				R.color.lyrics_female_inverse_text_color,
				R.color.lyrics_female_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				1,
				R.color.lyrics_male_text_color,
				R.color.lyrics_male_stroke_color,
				R.color.lyrics_male_inverse_text_color,
				R.color.lyrics_male_inverse_stroke_color
				);
		mLyricsSurfaceView.SetLyricsTextColor(
				2,
				R.color.lyrics_duet_text_color,
				R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color,
				R.color.lyrics_duet_inverse_stroke_color
				);
		mLyricsSurfaceView.SetStartCountValue(
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size),
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size),
				getResources().getColor(R.color.song_start_count_text_color),
				getResources().getColor(R.color.song_start_count_stroke_color)
				);
		mLyricsSurfaceView.SetInterludeValue(
				ptDisplaySize.y - getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size),
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color)
				);
		// Layout is recomputed only after all sizes, colors and interlude values are set, so it
		// uses the final values.
		mLyricsSurfaceView.UpdateLayout();
		mLyricsSurfaceView.SetOnLyricsSurfaceViewListener(this);
		mLyricsSurfaceView.setOnClickListener(this);

		mSongInfoLayout = findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

        mNoteLayoutTexture = findViewById(R.id.layout_activity_song_play_note_texture_root);
		mNoteTextureView = findViewById(R.id.notesurfaceview_activity_song_play_note_texture);
		mNoteUserThumbnailImgTexture = findViewById(R.id.img_activity_song_play_note_profile_texture);
		mNoteUserIdTextTexture = findViewById(R.id.text_activity_song_play_note_profile_texture);
		mNoteScoreMyTexture = findViewById(R.id.activity_battle_song_play_scoring_text_texture);

        mNoteLayoutCombo = findViewById(R.id.layout_combo_texture);
        mNoteScoreNotify = findViewById(R.id.img_score_notify);
        mNoteComboText = findViewById(R.id.text_activity_song_play_note_combo_texture);

		mControlMainLayout = findViewById(R.id.layout_activity_song_play_control_main);
		// The control overlay takes clicks itself so a tap on its background reaches this
		// activity's handler.
		mControlMainLayout.setOnClickListener(this);
		mControlBackButton = findViewById(R.id.btn_activity_song_play_control_back);
		mControlBackButton.setOnClickListener(this);
		mControlTitleTextView = findViewById(R.id.text_activity_song_play_control_titie);
		mControlSingerTextView = findViewById(R.id.text_activity_song_play_control_singer);
		mControlFavoriteButton = findViewById(R.id.btn_activity_song_play_control_favorite);
		mControlFavoriteButton.setOnClickListener(this);
		mControlPlayListButton = findViewById(R.id.btn_activity_song_play_control_playlist);
		mControlPlayListButton.setOnClickListener(this);

		mControlPlayPauseButton = findViewById(R.id.btn_activity_song_play_control_play_pause);
		mControlPlayPauseButton.setOnClickListener(this);
		mControlNextSongButton = findViewById(R.id.btn_activity_song_play_control_next_song);
		mControlNextSongButton.setOnClickListener(this);
		mControlSwitchVocalButton = findViewById(R.id.btn_activity_song_play_control_switch_vocal);
		mControlSwitchVocalButton.setOnClickListener(this);
		mControlSkipInterludeButton = findViewById(R.id.btn_activity_song_play_control_skip_interlude);
		mControlSkipInterludeButton.setOnClickListener(this);
		mControlRecordButton = findViewById(R.id.btn_activity_song_play_control_record);
		// The record button starts with the start icon whatever the recording state.
		mControlRecordButton.setBackgroundResource(R.drawable.icon_player_record_start);
		mControlRecordButton.setOnClickListener(this);

		mCurrentKeyValueLayout = findViewById(R.id.layout_activity_song_play_current_key_value);
		// The key value display stays hidden until the first key change.
		mCurrentKeyValueLayout.setVisibility(View.GONE);
		// The number of key circles follows the typed array's length; an entry with no resource id
		// passes 0 to findViewById.
		TypedArray taCircleImgList = getResources().obtainTypedArray(R.array.activity_song_play_current_key_circle);
		mCurrentKeyCircleImageViewList = new ImageView[taCircleImgList.length()];
		for(int i = 0; i < mCurrentKeyCircleImageViewList.length; i++)
		{
			mCurrentKeyCircleImageViewList[i] = findViewById(taCircleImgList.getResourceId(i, 0));
		}
		mCurrentKeyMinusTextView = findViewById(R.id.text_activity_song_play_current_key_minus);
		mCurrentKeyPlusTextView = findViewById(R.id.text_activity_song_play_current_key_plus);

		mKeyControlLayout = findViewById(R.id.layout_activity_song_play_control_key_control);
		mKeyControlTitleTextView = findViewById(R.id.text_activity_song_play_control_key_title);
		mKeyControlDecreaseLayout = findViewById(R.id.layout_activity_song_play_control_key_control_decrease);
		mKeyControlDecreaseLayout.setOnClickListener(this);
		mKeyControlIncreaseLayout = findViewById(R.id.layout_activity_song_play_control_key_control_increase);
		mKeyControlIncreaseLayout.setOnClickListener(this);

		mMelodyLayout = findViewById(R.id.layout_activity_song_play_control_melody);
		mMelodyTitleTextView = findViewById(R.id.text_activity_song_play_control_melody_title);
		mMelodyDecreaseLayout = findViewById(R.id.layout_activity_song_play_control_melody_decrease);
		mMelodyDecreaseLayout.setOnClickListener(this);
		mMelodyIncreaseLayout = findViewById(R.id.layout_activity_song_play_control_melody_increase);
		mMelodyIncreaseLayout.setOnClickListener(this);

		mPlayListLayout = findViewById(R.id.layout_activity_song_play_playlist);
		// The playlist root takes clicks so taps on it reach this activity and do not fall through
		// to views behind it.
		mPlayListLayout.setOnClickListener(this);
		mPlayListBackButton = findViewById(R.id.btn_activity_song_play_playlist_back);
		mPlayListBackButton.setOnClickListener(this);
		mPlayListView = findViewById(R.id.listview_activity_song_play_playlist);
		mPlayListView.setFastScrollEnabled(false);
		mPlayListView.setScrollingCacheEnabled(true);
		mPlayListAdapter = new PlayListAdapter(this);
		mPlayListAdapter.SetOnItemClickListener(this);
		mPlayListView.setAdapter(mPlayListAdapter);

		mProgressLayout = findViewById(R.id.layout_full_progress);
		// The progress overlay is optional in the layout, so it is only set up when present.
		if (mProgressLayout != null)
		{
			mProgressLayout.setVisibility(View.GONE);
			// Swallow all touches so nothing underneath reacts while progress is shown
			mProgressLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					return true;
				}
			});
		}

        mProgressCircleView = findViewById(R.id.progress_circle_view);

		mScoreLayout = findViewById(R.id.layout_activity_song_play_score);
		mScoreLayout.SetOnScoreLayoutListener(this);
		mScoreLayout.setVisibility(View.GONE);

		mBattleScoreLayout = findViewById(R.id.layout_activity_song_play_battle_score);
		mBattleScoreLayout.SetOnBattleScoreLayoutListener(this);

		mCustomDialogLayout = findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);
		mCustomDialogLayoutBattle = findViewById(R.id.layout_custom_dialog_battle);
		mCustomDialogLayoutBattle.setVisibility(View.GONE);

		// Skip interlude starts hidden.
		mControlSkipInterludeButton.setVisibility(View.GONE);

		{
            // A non-opaque texture view lets the video underneath show through the note area.
            mNoteTextureView.setOpaque(false);

			mNoteTextureView.SetNoteArea(0, getResources().getDimension(R.dimen.activity_battle_song_play_note_height_single));
            mNoteTextureView.SetNoteHeight(getResources().getDimension(R.dimen.activity_song_play_note_one_height));
            mNoteTextureView.SetNotePassLineX(getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));
            mNoteTextureView.SetNotePassLineLayoutParams(
					BitmapFactory.decodeResource(getResources(), R.drawable.img_note_pass_line_off),
					BitmapFactory.decodeResource(getResources(), R.drawable.img_note_pass_line_on),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
					getResources().getDimension(R.dimen.activity_song_play_note_stick_height)
            );
		}

		{
            mSbSongduration = findViewById(R.id.sb_activity_battle_song_play);
            // The seek bar is disabled so the user cannot drag it and it only shows progress.
            mSbSongduration.setEnabled(false);
		}
	}

	/**
	 * Returns true when a permission request was just issued, so the caller has to wait for the
	 * result; false means storage write access is already granted.
	 */
	private boolean CheckPermissions()
	{
		boolean isDenied = false;

		List<String> requestPermissionList = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
		{
			requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (requestPermissionList.size() > 0)
		{
			String[] requestPermission = new String[requestPermissionList.size()];
			for (int i = 0; i < requestPermission.length; i++)
			{
				requestPermission[i] = requestPermissionList.get(i);
			}

			isDenied = true;

			// Request code 0 is what the permission result callback receives for this request.
			ActivityCompat.requestPermissions(this, requestPermission, 0);
		}

		return isDenied;
	}

	private void CheckPauseSong()
	{
		{
			// When this feature value is null the method does nothing, so pause and resume are
			// ignored entirely.
			if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null)
			{
				byte btEncryptionFileVersion = mSongPlayer.GetEncryptionFileVersion();
				// For these file versions the video view leads; the player and echo engine are
				// flipped only if the video really changed state, which keeps the three in step if
				// start or pause has no effect.
				if (btEncryptionFileVersion == (byte) 0x03 ||
						btEncryptionFileVersion == (byte) 0xA3 ||
						btEncryptionFileVersion == (byte) 0xB3)
				{
					if (mSongPlayer.IsPausedSong())
					{
						mVideoSurfaceView.start();

						if (mVideoSurfaceView.isPlaying())
						{
							if (EchoAudio.getInstance() != null)
							{
								// SwitchPauseEngineState and SwitchPauseSongState are toggles, so
								// each must run exactly once per pause or resume; an extra or
								// missed call leaves audio and video in opposite states.
								EchoAudio.getInstance().SwitchPauseEngineState();
							}

							mSongPlayer.SwitchPauseSongState();

							// After resuming, the song player is moved to the video's position so
							// audio and lyrics line up with the picture again.
							mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
						}
					}
					else
					{
						mVideoSurfaceView.pause();

						if (!mVideoSurfaceView.isPlaying())
						{
							if (EchoAudio.getInstance() != null)
							{
								EchoAudio.getInstance().SwitchPauseEngineState();
							}

							mSongPlayer.SwitchPauseSongState();
						}
					}
				}
				else
				{
					SongInfo currentSongInfo = mSongPlayer.GetCurrentSongInfo();

					// Song types 300 to 399 have the video paused and started alongside the audio;
					// every other type leaves the video alone.
					if (currentSongInfo != null && (currentSongInfo.GetSongTypeToInt() >= 300 && currentSongInfo.GetSongTypeToInt() <= 399))
					{
						if (mSongPlayer.IsPausedSong())
						{
							mVideoSurfaceView.start();
						}
						else
						{
							mVideoSurfaceView.pause();
						}
					}

					// Here the toggles run even when the video did not change state, unlike the
					// branch above.
					if (EchoAudio.getInstance() != null)
					{
						EchoAudio.getInstance().SwitchPauseEngineState();
					}

					mSongPlayer.SwitchPauseSongState();
				}
			}
		}
	}

	private void ShowCommonToastMessage(int id)
	{
		String msg = getString(id);
		ShowCommonToastMessage(msg);
	}

	private void ShowCommonToastMessage(String msg)
	{
		// The previous toast is cancelled so quick messages replace each other instead of queueing
		// for their full long duration.
		if (mCommonToast != null)
		{
			mCommonToast.cancel();
		}

		mCommonToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	private void ControlSongKey(boolean isPlus)
	{
		if (isPlus)
		{
			// The sign just pressed is drawn in the focused color and the other in the normal
			// color, so the display shows the direction of the last change.
			mSongPlayer.IncreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
		}
		else
		{
			mSongPlayer.DecreasePitch();
			mCurrentKeyMinusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_focused_text_color));
			mCurrentKeyPlusTextView.setTextColor(getResources().getColor(R.color.activity_song_play_control_current_key_normal_text_color));
		}

		if (mCurrentKeyValueLayout != null)
		{
			if (mCurrentKeyValueLayout.getVisibility() != View.VISIBLE)
			{
				mCurrentKeyValueLayout.setVisibility(View.VISIBLE);
			}
		}

		// The pitch is shifted by the maximum so the lowest key maps to circle 0. With a maximum
		// of 6, a pitch of -2 gives 4, so circles 0 to 4 are filled and the rest are empty.
		float currentKeyValue = mSongPlayer.GetPitch() + mSongPlayer.GetMaxPitchValue();
		for(int i = 0; i < mCurrentKeyCircleImageViewList.length; i++)
		{
			// Circles up to and including the shifted value are filled, so at the lowest key
			// circle 0 is still filled.
			if (i <= currentKeyValue)
			{
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_filled_circle);
			}
			else
			{
				mCurrentKeyCircleImageViewList[i].setBackgroundResource(R.drawable.activity_song_play_current_key_value_empty_circle);
			}
		}

		// Clearing message 400 before sending it again leaves at most one pending, and each key
		// press restarts the 2 second delay.
		if (mHandler.hasMessages(400))
		{
			mHandler.removeMessages(400);
		}

		mHandler.sendEmptyMessageDelayed(400, 2000L);
	}

	private void ControlMidiVolume(boolean isPlus)
	{
		SongInfo currentSong = mSongPlayer.GetCurrentSongInfo();

		// With this feature off, a playing music video refuses MIDI volume changes before the
		// song's MIDI path is looked at.
		if (!KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE && IsPlayMusicVideo())
		{
			ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		}
		else
		{
			// A MIDI volume preset exists only for songs with a non-empty MIDI file path; others
			// get the not-supported toast.
			if (currentSong.GetMidiFilePath() != null && currentSong.GetMidiFilePath().length() > 0)
			{
				if (isPlus)
				{
					mSongPlayer.IncreaseMidiVolumePreset();
				}
				else
				{
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			}
			else
			{
				ShowCommonToastMessage(R.string.toast_msg_not_support_song);
			}
		}
	}

}
