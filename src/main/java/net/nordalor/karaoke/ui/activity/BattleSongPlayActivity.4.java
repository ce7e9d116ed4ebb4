package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.NoteTextureView;
import net.ixnenex.lyrics.LyricsSurfaceView;
import net.ixnenex.song.SongInfo;
import net.ixnenex.song.SongPlayer;
import net.ixnenex.view.VideoSurfaceView;
import net.ixnenex.voice.HeadSetConnectReceiver;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.ui.view.BattleScoreLayout;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.ui.view.SongInfoLayout;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

public class BattleSongPlayActivity extends Activity implements
		DownloadSongManager.OnDownloadSongManagerListener, LyricsSurfaceView.OnLyricsSurfaceViewListener,
		BattleScoreLayout.OnBattleScoreLayoutListener, SongInfoLayout.OnSongInfoListener, SongPlayer.OnSongPlayerListener, SongPlayer.OnVoiceRecordListener,
		HeadSetConnectReceiver.OnHeadSetConnectListener, View.OnClickListener, View.OnTouchListener,
		EchoAudio.OnCurrentNoteInfoListener {
	private RelativeLayout mLayoutRoot;

	private RelativeLayout mNoteLayoutCombo;
	private RelativeLayout mNoteLayoutComboEnemy;
	private ImageView mNoteScoreNotify;
	private ImageView mNoteScoreNotifyEnemy;
	private TextView mNoteComboText;
	private TextView mNoteComboTextEnemy;

	private FrameLayout mLayoutNoteRoot;
	private NoteTextureView mNoteTextureView, mNoteTextureViewEnemy;

	private LyricsSurfaceView mLyricsSurfaceView;

	private VideoSurfaceView mVideoSurfaceView;

	private TextView mNoteScoreMyTexture, mNoteUserIdTextTexture, mNoteScoreMyTextureEnemy,
			mNoteUserIdTextTextureEnemy;

	private ImageView mNoteUserThumbnailImgTexture, mNoteUserThumbnailImgTextureEnemy;

	private SongInfoLayout mSongInfoLayout;

	private RelativeLayout mProgressLayout;
	private ProgressCircleView mProgressCircleView;
	private BattleScoreLayout mBattleScoreLayout;

	private Toast mCommonToast;
	private SeekBar mSbSongduration;

	private GridLayout mLayoutBattleItemList;

	private RelativeLayout mLayoutBattleItemUfoUsed;
	private ImageView mIvBattleItemUfoUsed;
	private RelativeLayout mLayoutBattleLockChainUsed;
	private ImageView mIvBattleItemLockChainUsed;
	private ImageView mIvBattleItemUsed;
	private ImageView mIvBattleItemHammerActivate;
	private ImageView mIvBattleItemHammerEffect;
	private RelativeLayout mLayoutBattleBackgroundUsed;
	private RelativeLayout mLayoutBattleSoundoffUsed;
	private ImageView mIvBattleEraserUsed;
	private ImageView mIvBattleDoubleUsed;
	private ImageView mIvBattleStarUsed;

	private LinearLayout mLayoutUsedItem;
	private LinearLayout mLayoutUsedItemEnemy;
	private ImageButton mIvBattleNoteItemUfo;
	private ImageButton mIvBattleNoteItemSoundoff;
	private ImageButton mIvBattleNoteItemEraser;
	private ImageButton mIvBattleNoteItemLock;
	private ImageButton mIvBattleNoteItemStar;
	private ImageButton mIvBattleNoteItemHammer;
	private ImageButton mIvBattleNoteItemShield;
	private ImageButton mIvBattleNoteItemDouble;

	private LinearLayout mLayoutAttackItem;
	private LinearLayout mLayoutAttackItemEnemy;

	private View.OnClickListener mBattleItemClickListener;

	private ArrayList<String> mBackgroundFileList;
	private String mCurrentPlayMusicVideoPath;

	private SongPlayer mSongPlayer;

	private int mVideoFileIndex = 0;

	private CustomDialogLayout mCustomDialogLayout;
	private CustomDialogLayout mCustomDialogLayoutBattle;

	private String mAIId;

	/**
	 * Must run after the content view is set, because every view is looked up by id here.
	 * mBattleItemClickListener must already be assigned, or the eight item buttons get no click
	 * handler.
	 */
	private void InitializeLayout() {
		mLayoutRoot = findViewById(R.id.layout_activity_song_play_main);

		mVideoSurfaceView = findViewById(R.id.video_activity_song_play_video);

		Point ptDisplaySize = Utils.GetDisplaySize(this);

		mLyricsSurfaceView = findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics);
		mLyricsSurfaceView.SetLyricsValue(
				getResources().getDimension(R.dimen.activity_song_play_lyrics_text_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_stroke_size),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_lyrics_line_gap));
		// Colour sets are registered under keys -1, 0, 1 and 2, paired with the none, female, male
		// and duet resources.
		mLyricsSurfaceView.SetLyricsTextColor(-1, R.color.lyrics_none_text_color, R.color.lyrics_none_stroke_color,
				R.color.lyrics_none_inverse_text_color, R.color.lyrics_none_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(0, R.color.lyrics_female_text_color, R.color.lyrics_female_stroke_color,
				R.color.lyrics_female_inverse_text_color, R.color.lyrics_female_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(1, R.color.lyrics_male_text_color, R.color.lyrics_male_stroke_color,
				R.color.lyrics_male_inverse_text_color, R.color.lyrics_male_inverse_stroke_color);
		mLyricsSurfaceView.SetLyricsTextColor(2, R.color.lyrics_duet_text_color, R.color.lyrics_duet_stroke_color,
				R.color.lyrics_duet_inverse_text_color, R.color.lyrics_duet_inverse_stroke_color);
		mLyricsSurfaceView.SetStartCountValue(
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_text_size),
				getResources().getDimension(R.dimen.activity_song_play_song_start_count_stroke_size),
				getResources().getColor(R.color.song_start_count_text_color),
				getResources().getColor(R.color.song_start_count_stroke_color));
		// The interlude text is placed by its bottom margin measured from the display height, for
		// example 1920 - 200 = 1720 px.
		mLyricsSurfaceView.SetInterludeValue(
				ptDisplaySize.y
						- getResources().getDimension(R.dimen.activity_song_play_interlude_margin_bottom),
				getResources().getDimension(R.dimen.activity_song_play_interlude_text_size),
				getResources().getDimension(R.dimen.activity_song_play_interlude_stroke_size),
				getString(R.string.activity_song_play_interlude),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color),
				getResources().getColor(R.color.interlude_text_color),
				getResources().getColor(R.color.interlude_stroke_color));
		mLyricsSurfaceView.UpdateLayout();
		mLyricsSurfaceView.SetOnLyricsSurfaceViewListener(this);
		mLyricsSurfaceView.setOnClickListener(this);

		mSongInfoLayout = findViewById(R.id.layout_activity_song_play_songinfo);
		mSongInfoLayout.SetOnSongInfoListener(this);

		mLayoutNoteRoot = findViewById(R.id.layout_activity_song_play_note_texture_root);

		mNoteTextureView = findViewById(R.id.notesurfaceview_activity_song_play_note_texture);
		mNoteUserThumbnailImgTexture = findViewById(R.id.img_activity_song_play_note_profile_texture);
		mNoteUserIdTextTexture = findViewById(R.id.text_activity_song_play_note_profile_texture);
		mNoteScoreMyTexture = findViewById(R.id.activity_battle_song_play_scoring_text_texture);
		mNoteLayoutCombo = findViewById(R.id.layout_combo_texture);
		mNoteScoreNotify = findViewById(R.id.img_score_notify);
		mNoteComboText = findViewById(R.id.text_activity_song_play_note_combo_texture);

		mNoteTextureViewEnemy = findViewById(R.id.notesurfaceview_activity_song_play_note_texture_enemy);
		mNoteUserThumbnailImgTextureEnemy = findViewById(R.id.img_activity_song_play_note_profile_texture_enemy);
		mNoteUserIdTextTextureEnemy = findViewById(R.id.text_activity_song_play_note_profile_texture_enemy);
		mNoteScoreMyTextureEnemy = findViewById(R.id.activity_battle_song_play_scoring_text_texture_enemy);
		mNoteLayoutComboEnemy = findViewById(R.id.layout_combo_texture_enemy);
		mNoteScoreNotifyEnemy = findViewById(R.id.img_score_notify_enemy);
		mNoteComboTextEnemy = findViewById(R.id.text_activity_song_play_note_combo_texture_enemy);

		mProgressLayout = findViewById(R.id.layout_full_progress);
		// This layout is null-checked, unlike the other views, so the activity still initializes
		// when the layout lacks it.
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
			// 진행 표시 중에는 아래 뷰로 터치가 전달되지 않도록 막는다.
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		mProgressCircleView = findViewById(R.id.progress_circle_view);

		mBattleScoreLayout = findViewById(R.id.layout_activity_song_play_battle_score);
		mBattleScoreLayout.SetOnBattleScoreLayoutListener(this);
		mBattleScoreLayout.setVisibility(View.GONE);

		mCustomDialogLayout = findViewById(R.id.layout_custom_dialog);
		mCustomDialogLayout.setVisibility(View.GONE);

		mCustomDialogLayoutBattle = findViewById(R.id.layout_custom_dialog_battle);
		mCustomDialogLayoutBattle.setVisibility(View.GONE);

		// Non-opaque so the video and lyrics behind the note lane stay visible. Both note views
		// get identical settings so the player and opponent lanes line up.
		mNoteTextureView.setOpaque(false);
		// The note lane spans from 0 to the battle note height.
		mNoteTextureView.SetNoteArea(0.0f,
				getResources().getDimension(R.dimen.activity_battle_song_play_note_height));
		mNoteTextureView.SetNoteHeight(
				getResources().getDimension(R.dimen.activity_song_play_note_one_height));
		mNoteTextureView.SetNotePassLineX(
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));

		mNoteTextureView.SetNotePassLineLayoutParams(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_off),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_on),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_height));


		mNoteTextureViewEnemy.setOpaque(false);
		mNoteTextureViewEnemy.SetNoteArea(0.0f,
				getResources().getDimension(R.dimen.activity_battle_song_play_note_height));
		mNoteTextureViewEnemy.SetNoteHeight(
				getResources().getDimension(R.dimen.activity_song_play_note_one_height));
		mNoteTextureViewEnemy.SetNotePassLineX(
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left));

		mNoteTextureViewEnemy.SetNotePassLineLayoutParams(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_off),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.img_note_pass_line_on),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_margin_left),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_width),
				getResources().getDimension(R.dimen.activity_song_play_note_stick_height));

		mSbSongduration = findViewById(R.id.sb_activity_battle_song_play);
		// Disabled so the bar only shows song progress and cannot be dragged to seek.
		mSbSongduration.setEnabled(false);

		mLayoutBattleItemList = findViewById(R.id.layout_activity_battle_song_item_list);
		mLayoutUsedItem = findViewById(R.id.layout_activity_battle_song_note_used_item);
		mLayoutUsedItemEnemy = findViewById(R.id.layout_activity_battle_song_note_used_item_enemy);

		mLayoutAttackItem = findViewById(R.id.layout_activity_battle_song_note_used_attack_item);
		mLayoutAttackItemEnemy = findViewById(R.id.layout_activity_battle_song_note_used_attack_item_enemy);

		mIvBattleNoteItemUfo = findViewById(R.id.activity_battle_song_battle_item_ufo);
		mIvBattleNoteItemSoundoff = findViewById(R.id.activity_battle_song_battle_item_soundoff);
		mIvBattleNoteItemEraser = findViewById(R.id.activity_battle_song_battle_item_eraser);
		mIvBattleNoteItemLock = findViewById(R.id.activity_battle_song_battle_item_lock);
		mIvBattleNoteItemStar = findViewById(R.id.activity_battle_song_battle_item_star);
		mIvBattleNoteItemHammer = findViewById(R.id.activity_battle_song_battle_item_hammer);
		mIvBattleNoteItemShield = findViewById(R.id.activity_battle_song_battle_item_shield);
		mIvBattleNoteItemDouble = findViewById(R.id.activity_battle_song_battle_item_double);

		mIvBattleNoteItemUfo.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemSoundoff.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemEraser.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemLock.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemStar.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemHammer.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemShield.setOnClickListener(mBattleItemClickListener);
		mIvBattleNoteItemDouble.setOnClickListener(mBattleItemClickListener);

		mLayoutBattleItemUfoUsed = findViewById(R.id.layout_activity_battle_song_item_ufo);
		mIvBattleItemUfoUsed = findViewById(R.id.iv_battle_item_ufo_used);
		mLayoutBattleLockChainUsed = findViewById(R.id.layout_battle_item_lock_chain_used);
		mIvBattleItemLockChainUsed = findViewById(R.id.iv_battle_item_lock_chain_used);
		mIvBattleItemUsed = findViewById(R.id.iv_battle_item_used);
		mIvBattleItemHammerActivate = findViewById(R.id.iv_battle_item_hammer_activate);
		mIvBattleItemHammerEffect = findViewById(R.id.iv_battle_item_hammer_effect);
		mLayoutBattleBackgroundUsed = findViewById(R.id.layout_battle_item_background_used);
		mLayoutBattleSoundoffUsed = findViewById(R.id.layout_battle_item_soundoff_used);
		mIvBattleEraserUsed = findViewById(R.id.lv_battle_item_eraser_used);
		mIvBattleDoubleUsed = findViewById(R.id.iv_battle_item_double_used);
		mIvBattleStarUsed = findViewById(R.id.iv_battle_item_star_used);
	}

	/**
	 * Stores the AI id and shows it as the opponent's name label.
	 */
	private void setAIData(String AIId) {
		mAIId = AIId;

		mNoteUserIdTextTextureEnemy.setText(AIId);
	}

	/**
	 * Any exception while reading the opponent data is only logged, and the label keeps its
	 * previous text. This includes null enemy data.
	 */
	private void setEnemyData() {
		try {
			if (GameSocketManager.getInstance() != null) {
				mNoteUserIdTextTextureEnemy.setText(GameSocketManager.getInstance().getGameEnemyData().getUserId());
			}
		} catch (Exception e) {
			Log.e("KaraokeDev", "", e);
		}
	}

	/**
	 * Returns true only when WRITE_EXTERNAL_STORAGE is denied and a request with request code 0
	 * has been issued. The answer arrives later through onRequestPermissionsResult. Returns false
	 * when the permission is already granted, and no request is made.
	 */
	private boolean CheckPermissions() {
		boolean bRet = false;
		ArrayList<String> permissions = new ArrayList<>();

		Context context = getApplicationContext();

		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) { // WRITE_EXTERNAL_STORAGE
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			bRet = true;
		}

		if (permissions.size() > 0) {
			// Only one permission is checked, so this array has length 0 or 1. The size check
			// above keeps an empty request from being sent.
			String[] permissionArray = new String[permissions.size()];

			for (int i = 0; i < permissionArray.length; ++i) {
				permissionArray[i] = permissions.get(i);
			}

			ActivityCompat.requestPermissions(this, permissionArray, 0);
		}

		return bRet;
	}

	/**
	 * 재생중인 곡의 일시 정지 상태를 전환한다.
	 */
	private void CheckPauseSong() {
		// When the encryption file extension feature is null, this method does nothing and the
		// pause state never changes.
		if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null) {

			byte bSongFileVersion = mSongPlayer.GetEncryptionFileVersion();
			// Any file version other than these three toggles the pause state unconditionally. For
			// the three listed versions the video player decides whether the state changes.
			if (bSongFileVersion != 3 && bSongFileVersion != -93 && bSongFileVersion != -77) {
				SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();
				// Only song types 300 through 399 inclusive start or pause the video here. A null
				// song info skips the video but still toggles the engine and the player below.
				if (songInfo != null && (songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399)) {
					if (mSongPlayer.IsPausedSong()) { // 이어서 재생 시작
						mVideoSurfaceView.start();
					} else { // 멈춤
						mVideoSurfaceView.pause();
					}
				}

				// The engine and the song player are switched together in every branch, so their
				// pause states move in step.
				if (EchoAudio.getInstance() != null)
					EchoAudio.getInstance().SwitchPauseEngineState();

				mSongPlayer.SwitchPauseSongState();
			} else if (mSongPlayer.IsPausedSong()) {
				// 동영상이 실제로 재생되기 시작한 경우에만 곡 상태를 전환하고 위치를 맞춘다.
				mVideoSurfaceView.start();
				// If the video does not actually start, nothing is switched and the song stays
				// paused. The next call then takes this resume branch again.
				if (mVideoSurfaceView.isPlaying()) {
					if (EchoAudio.getInstance() != null)
						EchoAudio.getInstance().SwitchPauseEngineState();

					mSongPlayer.SwitchPauseSongState();
					mSongPlayer.SeekTo(mVideoSurfaceView.getCurrentPosition());
				}
			} else {
				mVideoSurfaceView.pause();
				// If the video is still playing after the pause request, the engine and the player
				// keep running. The next call then retries the pause.
				if (!mVideoSurfaceView.isPlaying()) {
					if (EchoAudio.getInstance() != null)
						EchoAudio.getInstance().SwitchPauseEngineState();

					mSongPlayer.SwitchPauseSongState();
				}
			}
		}
	}

	/**
	 * 일반 토스트 메시지를 생성해서 보여준다.
	 */
	private void ShowCommonToastMessage(int resId) {
		ShowCommonToastMessage(getString(resId));
	}

	/**
	 * 일반 토스트 메시지를 생성해서 보여준다.
	 */
	private void ShowCommonToastMessage(String szMessage) {
		// The previous toast is cancelled so that rapid messages replace it instead of queuing
		// behind a long-duration toast.
		if (mCommonToast != null) {
			mCommonToast.cancel();
		}
		
		mCommonToast = Toast.makeText(this, szMessage, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	/**
	 * MIDI 음량을 조절 한다.
	 */
	private void ControlMidiVolume(boolean bIsIncrease) {
		SongInfo songInfo = mSongPlayer.GetCurrentSongInfo();

		// MIDI volume changes are allowed only when the feature flag is on or no music video path
		// is set. The song must also have a non-empty MIDI path. Both failure cases show the same
		// "not supported" toast.
		if (KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE || !IsPlayMusicVideo()) {
			if (songInfo.GetMidiFilePath() != null && songInfo.GetMidiFilePath().length() > 0) {
				if (bIsIncrease) {
					mSongPlayer.IncreaseMidiVolumePreset();
				} else {
					mSongPlayer.DecreaseMidiVolumePreset();
				}
			} else ShowCommonToastMessage(R.string.toast_msg_not_support_song);
		} else ShowCommonToastMessage(R.string.toast_msg_not_support_song);
	}

	/**
	 * 재생중인 곡이 뮤직 비디오 곡인지 체크 한다.
	 */
	private boolean IsPlayMusicVideo() {
		// Music video mode depends only on the path being non-null, so an empty path still counts
		// as a music video.
		return mCurrentPlayMusicVideoPath != null ? true : false;
	}

	/**
	 * 디바이스에 동영상 파일이 있는지 체크 한다.
	 */
	private boolean HasMovieFiles() {
		// True only when the movie directory exists and lists at least one entry. Subdirectories
		// count as entries. listFiles returns null when the path is not a readable directory, and
		// that case is treated as no files.
		boolean bRet = false;

		File dirFile = new File(GlobalDefine.GetMovieDirectory(this));
		if (dirFile.exists()) {
			File[] files = dirFile.listFiles();
			int nLength = files != null ? files.length : 0;
			if (nLength > 0)
				bRet = true;
		}

		return bRet;
	}

	/**
	 * 설정된 배경 리소스를 재생한다.
	 */
	private void PlayBackgroundResource() {
		// Plays the entry at mVideoFileIndex, which starts at 0 and must stay within the list
		// bounds. A null or empty list plays nothing.
		if (mVideoSurfaceView != null && mBackgroundFileList != null && mBackgroundFileList.size() > 0) {
			InitVideoPlayer(mBackgroundFileList.get(mVideoFileIndex), true, 0);
		}
	}

}
