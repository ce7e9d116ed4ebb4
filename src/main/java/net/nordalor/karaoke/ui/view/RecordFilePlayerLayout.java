/*
 * A custom layout that plays one recorded audio file with MediaPlayer and shows its song details,
 * a play/pause button, elapsed and total time, and a seek bar. A caller sets the song with
 * SetPlaySongData, calls Prepare, and can call Play once the listener reports OnPrepared; Pause,
 * Close and the button then drive the same player. While the player exists, a Handler message
 * repeats every second to move the seek bar and the elapsed-time text. The seek bar counts whole
 * seconds, and the player counts milliseconds. DestoryValue is the final teardown, since it drops
 * the views, the listener and the context.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class RecordFilePlayerLayout extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	// Media Player
	private MediaPlayer mMediaPlayer;
	/**
	 * Decides which way the play/pause button toggles. Play and the button set it to true; Pause,
	 * the button and playback completion set it to false.
	 */
	private boolean mIsPlaying = false;
	/**
	 * True while the user holds the seek bar thumb, so the periodic tick does not pull the thumb
	 * back to the playing position.
	 */
	private boolean mDragging = false;
	private AudioFocusRequest mAudioFocusRequest;

	/**
	 * The source handed to setDataSource in Prepare, so SetPlaySongData must run before Prepare.
	 */
	private String mFilePath;

	// Info
	private SongInfo mSongInfo;
	private String mRegDate;

	// View
	private ImageView mThumbnailImageView;
	private TextView mTitleTextView;
	private TextView mSingerTextView;
	private TextView mRegdateTextView;
	private Button mPlayPauseButton;
	private TextView mCurrentTimeTextView;
	private TextView mFullTimeTextView;
	private SeekBar mSeekBar;

	private Context mContext;

	private OnRecordFilePlayerListener mOnRecordFilePlayerListener;

	/**
	 * Both the message id and the tick period of the progress loop in mHandler.
	 */
	private final int MSG_UPDATE_PROGRESS = 100;
	private final int DELAY_TIME_UPDATE_PROGRESS = 1000;

	/**
	 * Inflates the layout into this view, then binds the child views and registers this class as
	 * their click and seek listener.
	 */
	public RecordFilePlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		inflate(getContext(), R.layout.layout_record_file_player, this);

		mThumbnailImageView = findViewById(R.id.img_layout_record_file_player_thumbnail);
		mTitleTextView = findViewById(R.id.text_layout_record_file_player_title);
		mSingerTextView = findViewById(R.id.text_layout_record_file_player_singer);
		mRegdateTextView = findViewById(R.id.text_layout_record_file_player_regdate);

		mPlayPauseButton = findViewById(R.id.btn_layout_record_file_player_play_pause);
		mPlayPauseButton.setOnClickListener(this);

		mCurrentTimeTextView = findViewById(R.id.text_layout_record_file_player_current_playtime);
		mFullTimeTextView = findViewById(R.id.text_layout_record_file_player_full_playtime);
		mSeekBar = findViewById(R.id.seekbar_layout_record_file_player);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	public void SetOnRecordFilePlayerListener(OnRecordFilePlayerListener listener) {
		mOnRecordFilePlayerListener = listener;
	}

	public void SetPlaySongData(SongInfo song, String regDate, String filePath) {
		mSongInfo = song;
		mRegDate = regDate;
		mFilePath = filePath;

		// song types 300..399 are YouTube songs
		if (song.GetSongTypeToInt() >= 300 &&
			song.GetSongTypeToInt() <= 399)
		{
			Glide.with(mContext)
				.load(R.drawable.youtube_thumbnail)
				.placeholder(R.drawable.youtube_thumbnail)
				.error(R.drawable.youtube_thumbnail)
				.into(mThumbnailImageView);
		}
		else
		{
			if (GlobalDefine.IsCopyRightBanSong(song.GetCopyRightCode()))
			{
				Glide.with(mContext)
					.load(R.drawable.youtube_thumbnail)
					.placeholder(R.drawable.youtube_thumbnail)
					.error(R.drawable.youtube_thumbnail)
					.into(mThumbnailImageView);
			}
			else
			{
				String singer = GlobalDefine.GetThumbnailFile(mContext, song.GetSinger());
				if (song != null && singer != null && new File(singer).exists()) {
					Glide.with(mContext)
						.load(singer)
						.placeholder(R.drawable.default_thumbnail)
						.error(R.drawable.default_thumbnail)
						.into(mThumbnailImageView);
				}
				else
				{
					if (GlobalDefine.IsDebugMode())
						Log.i("KRTAG", "not exist image - singer : " + song.GetSinger());
					mThumbnailImageView.setBackgroundResource(R.drawable.default_thumbnail);
					Glide.with(mContext)
						.load(R.drawable.default_thumbnail)
						.into(mThumbnailImageView);
				}
			}
		}

		mTitleTextView.setText(song.GetTitle());
		mSingerTextView.setText(song.GetSinger());
		mRegdateTextView.setText(GlobalDefine.ConverDateFormat("yyyy-MM-dd", regDate, ApplicationFeatures.FEATURE_DATE_FORMAT));
	}

	/**
	 * Preparation is asynchronous; on an exception the player is released and OnError is called. The duration and seek bar
	 * are filled in only once onPrepared fires.
	 */
	public void Prepare() {
		try {
			// A new player is built on each call. After Close or completion sets the field to
			// null, the button calls this again to play once more.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(0));
					mFullTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(mMediaPlayer.getDuration()));
					// The seek bar works in seconds. A duration of 185400 ms gives a maximum of
					// 185, and the remaining 400 ms are dropped.
					mSeekBar.setMax(mMediaPlayer.getDuration()/1000);
					mSeekBar.setProgress(0);

					if (mOnRecordFilePlayerListener != null)
						mOnRecordFilePlayerListener.OnPrepared();
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mIsPlaying = false;
					mSeekBar.setProgress(mSeekBar.getMax());
					mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_play);

					// Close releases the player and resets the seek bar to 0, so the full bar set
					// just above is replaced at once.
					Close();
				}
			});
			mMediaPlayer.setDataSource(mFilePath);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setLooping(false);
		} catch (Exception e) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			// OnError is posted rather than called directly, so the listener hears of the failure
			// only after Prepare has returned.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnRecordFilePlayerListener != null)
						mOnRecordFilePlayerListener.OnError();
				}
			});
		}
	}

	/**
	 * Call this only after OnPrepared, because it starts mMediaPlayer without checking it for
	 * null.
	 */
	public void Play() {
		mIsPlaying = true;

		mMediaPlayer.start();
		mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_pause);

		AudioManager candoMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Other playback is asked to stop only when some music is already active. Each media key
		// is sent as a down and up pair.
		if (candoMgr.isMusicActive()) {
			// ask other music players to pause and stop
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
			candoMgr.dispatchMediaKeyEvent(downEvent);
			KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
			candoMgr.dispatchMediaKeyEvent(upEvent);
			downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
			candoMgr.dispatchMediaKeyEvent(downEvent);
			upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
			candoMgr.dispatchMediaKeyEvent(upEvent);

			Intent pauseintent = new Intent("com.android.music.musicservicecommand");
			pauseintent.putExtra("command", "pause");
			mContext.sendBroadcast(pauseintent);

			pauseintent = new Intent("com.android.music.musicservicecommand");
			pauseintent.putExtra("command", "stop");
			mContext.sendBroadcast(pauseintent);
		}

		if (mHandler != null) {
			// Clears any queued tick so that two progress loops never run at once.
			if (mHandler.hasMessages(MSG_UPDATE_PROGRESS))
				mHandler.removeMessages(MSG_UPDATE_PROGRESS);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);
		}

		if (mOnRecordFilePlayerListener != null)
			mOnRecordFilePlayerListener.OnPlayStatus(true);
	}

	public void Pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_play);
		}
		mIsPlaying = false;
		if (mHandler != null)
			mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (mOnRecordFilePlayerListener != null)
			mOnRecordFilePlayerListener.OnPlayStatus(false);
	}

	/**
	 * Stops and releases the player but leaves mIsPlaying and the button image untouched. The next
	 * button press sees no player and calls Prepare.
	 */
	public void Close() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mHandler != null)
			mHandler.removeMessages(MSG_UPDATE_PROGRESS);

		if (mOnRecordFilePlayerListener != null)
			mOnRecordFilePlayerListener.OnPlayStatus(false);

		mSeekBar.setProgress(0);
	}

	private void SetProgressTime() {
		// don't set the progress if we're dragging (otherwise weird things happen)
		if (mDragging) {
			return;
		}

		if (mMediaPlayer != null) {
			// Current position 61500 ms gives progress 61, matching the seconds scale set in
			// onPrepared.
			mSeekBar.setProgress(mMediaPlayer.getCurrentPosition()/1000);
			mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(mMediaPlayer.getCurrentPosition()));
		}
	}

	/**
	 * Built without an explicit Looper, this Handler runs on the thread that creates the view. It
	 * keeps rescheduling itself only while mMediaPlayer is non-null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// check message type and process its job
			if (msg.what == MSG_UPDATE_PROGRESS) {
				if (mMediaPlayer != null) {
					// update current time
					if (mHandler != null)
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);
					SetProgressTime();
				}
			}
		}
	};

	/**
	 * After this runs, the views and the context are null, so no other method of this class may be
	 * called. A tick still pending then finds mMediaPlayer null and stops.
	 */
	public void DestoryValue() {
		if (mThumbnailImageView != null)
			mThumbnailImageView = null;

		if (mTitleTextView != null)
			mTitleTextView = null;

		if (mSingerTextView != null)
			mSingerTextView = null;

		if (mRegdateTextView != null)
			mRegdateTextView = null;

		if (mPlayPauseButton != null) {
			mPlayPauseButton.setOnClickListener(null);
			mPlayPauseButton = null;
		}

		if (mCurrentTimeTextView != null)
			mCurrentTimeTextView = null;

		if (mFullTimeTextView != null)
			mFullTimeTextView = null;

		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(null);
			mSeekBar = null;
		}

		if (mFullTimeTextView != null)
			mFullTimeTextView = null;

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mOnRecordFilePlayerListener = null;

		mSongInfo = null;
		mRegDate = null;
		mFilePath = null;
		mContext = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_layout_record_file_player_play_pause: {
				if (mMediaPlayer != null) {
					// Pausing from the button does not call the listener's OnPlayStatus, unlike
					// Pause().
					if (mIsPlaying) {
						mMediaPlayer.pause();
						mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_play);
						mIsPlaying = false;
					} else {
						mMediaPlayer.start();

						// Resuming sends only a pause key down event and a pause broadcast. It
						// does this every time, unlike Play, which first checks isMusicActive.
						AudioManager candoMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

						KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
						candoMgr.dispatchMediaKeyEvent(downEvent);

						Intent pauseintent = new Intent("com.android.music.musicservicecommand");
						pauseintent.putExtra("command", "pause");
						mContext.sendBroadcast(pauseintent);

						mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_pause);
						mIsPlaying = true;
					}

					// The tick is restarted in both branches. After a pause it fires once and
					// updates the still position.
					if (mHandler != null) {
						mHandler.removeMessages(MSG_UPDATE_PROGRESS);
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);
					}
				} else {
					// No player exists, either never prepared or closed after completion, so a new
					// one is prepared and the button shows the pause image.
					Prepare();
					mPlayPauseButton.setBackgroundResource(R.drawable.recordfileplayer_pause);
				}
				break;
			}
		}
	}

	/**
	 * Seeking happens only once, when the thumb is released, so each step of a drag does nothing
	 * here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i,
								  boolean b) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mDragging = false;

		// Converts seconds back to milliseconds: releasing the thumb at 60 seeks to 60000 ms.
		int progress = seekBar.getProgress() * 1000;
		if (mMediaPlayer != null)
			mMediaPlayer.seekTo(progress);
	}


	/**
	 * OnPlayStatus(true) comes from Play, and false comes from Pause and Close. OnPrepared follows
	 * a successful asynchronous prepare, and OnError follows a failure in Prepare.
	 */
	public interface OnRecordFilePlayerListener {
		public void OnPlayStatus(boolean isPlayStart);
		public void OnError();
		public void OnPrepared();
	}
}
