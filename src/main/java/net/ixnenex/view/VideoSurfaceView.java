package net.ixnenex.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a video file or http(s) URL on this surface with a MediaPlayer. The player is prepared
 * as soon as a path is set, also while the view is hidden; the picture is shown whenever the
 * surface exists. The listener decides when to start (onPrepared).
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private final String TAG = "VideoSurfaceView";

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder; // null while there is no surface
	private boolean mIsPrepared;
	private OnPlayListener mOnPlayListener;

	public interface OnPlayListener {
		void onPrepared(MediaPlayer mp);

		void onCompletion(MediaPlayer mp);

		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		getHolder().addCallback(this);
	}

	public void SetOnPlayListener(OnPlayListener listener) {
		mOnPlayListener = listener;
	}

	/**
	 * Releases the current player and prepares the new video. The listener set afterwards gets
	 * onPrepared, or onError if the video can't be opened.
	 * @param path file path or http(s) URL
	 */
	public void setVideoPath(String path) {
		ReleasePlayer();

		final MediaPlayer mediaPlayer = new MediaPlayer();
		mMediaPlayer = mediaPlayer;

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != mMediaPlayer) return;

				mIsPrepared = true;
				if (mOnPlayListener != null) {
					mOnPlayListener.onPrepared(mp);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != mMediaPlayer) return;

				if (mOnPlayListener != null) {
					mOnPlayListener.onCompletion(mp);
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Handled here in any case, so MediaPlayer doesn't report a completion after it.
				if (mp != mMediaPlayer) return true;

				mIsPrepared = false;
				if (mOnPlayListener != null) {
					mOnPlayListener.onError(mp, what, extra);
				}
				return true;
			}
		});

		try {
			mediaPlayer.setDataSource(path);
			if (mSurfaceHolder != null) {
				mediaPlayer.setDisplay(mSurfaceHolder);
			}
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "setVideoPath() : " + path + ", " + e);

			// Reported like a player error, after the caller has set its listener.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer == mMediaPlayer && mOnPlayListener != null) {
						mOnPlayListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
				}
			});
		}
	}

	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * Stops and releases the player; setVideoPath prepares a new one.
	 */
	public void stop() {
		ReleasePlayer();
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
	}

	/**
	 * @return duration in ms, 0 before the video is prepared
	 */
	public int getDuration() {
		return (mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.getDuration() : 0;
	}

	/**
	 * @return position in ms, 0 before the video is prepared
	 */
	public int getCurrentPosition() {
		return (mMediaPlayer != null && mIsPrepared) ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	/**
	 * Releases the player and drops the listener; the view is not used afterwards.
	 */
	public void OnDestroyValues() {
		mOnPlayListener = null;
		ReleasePlayer();
		getHolder().removeCallback(this);
	}

	private void ReleasePlayer() {
		if (mMediaPlayer != null) {
			MediaPlayer mediaPlayer = mMediaPlayer;
			mMediaPlayer = null;
			mIsPrepared = false;

			mediaPlayer.reset();
			mediaPlayer.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		// The sound goes on without a picture until a surface comes back.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}
}
