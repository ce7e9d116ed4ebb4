/*
 * Plays a recorded karaoke video inside a view that lays fade-in/fade-out playback controls over
 * the video surface. A caller sets the listener and song data, calls Prepare to load the file path
 * into the video surface, and then calls Play to start it. Pause and Close end playback, and
 * DestoryValue releases the surface and drops every held view. A private Handler drives the timed
 * work: a one-second progress tick that reschedules itself, a delayed reveal of the video surface
 * after start, and a delayed fade-out of the controls. The seek bar works in whole seconds while
 * the video view works in milliseconds, so values are divided or multiplied by 1000 wherever they
 * pass between them.
 */
package net.nordalor.karaoke.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ixnenex.song.SongInfo;
import net.ixnenex.view.VideoSurfaceView;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class RecordVideoPlayerLayout extends RelativeLayout implements android.widget.SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Message codes for mHandler; each one names a kind of delayed job handled in handleMessage.
     */
    private final int MSG_UPDATE_PROGRESS                   = 100;

    private final int MSG_DISMISS_CONTROL_LAYOUT            = 200;

    private final int MSG_SHOW_VIDEO                        = 300;

    /**
     * The delays and animation lengths below are all in milliseconds.
     */
    private final int DELAY_TIME_UPDATE_PROGRESS            = 1000;

    private final int DELAY_TIME_SHOW_VIDEO                 = 200;

    private final int DELAY_TIME_DISMISS_CONTROL_LAYOUT     = 3000;

    private final int FADE_IN_ANIMATION_DURATION            = 300;

    private final int FADE_OUT_ANIMATION_DURATION           = 300;

    /**
     * True while the user holds the seek bar thumb, so the progress tick does not move it.
     */
    private boolean mDragging = false;

    private OnRecordVideoPlayerListener mOnRecordVideoPlayerListener;

    /**
     * Only the singer and title are read, to build the title text.
     */
    private SongInfo mSongInfo;

    private String mRegDate;

    private String mFilePath;

    private Context mContext;

    private VideoSurfaceView mVideoSurfaceView;

    /**
     * Overlay that holds the title, buttons, times and seek bar; it is hidden each time this view
     * is shown and is faded in and out by taps.
     */
    private RelativeLayout   mRecordVideoPlayerControllerMainLayout;

    private Button           mCloseButton;

    private MarqueeTextView  mTitleTextView;

    private Button           mPlayPauseButton;

    private TextView         mCurrentTimeTextView;

    private TextView         mFullTimeTextView;

    private SeekBar          mSeekBar;


    /**
     * A no-argument Handler runs on the thread that created this view. Messages can still arrive
     * after DestoryValue has nulled the views, and each case checks its view before use.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                case MSG_UPDATE_PROGRESS :

                    if (mVideoSurfaceView !=  null) {

                        // Reschedules before updating, so the tick repeats every second for as
                        // long as the video view exists, whether it is playing or paused; Pause,
                        // Close and completion stop it by removing the message.
                        if (mHandler != null)
                            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);

                        SetProgressTime();
                    }

                    break;

                case MSG_SHOW_VIDEO :

                    // Reveals the surface that Play hid, DELAY_TIME_SHOW_VIDEO (200 ms) after
                    // start.
                    if (mVideoSurfaceView != null)
                        mVideoSurfaceView.setVisibility(View.VISIBLE);

                    break;

                case MSG_DISMISS_CONTROL_LAYOUT :

                    // Drops any other pending dismiss so that only one fade runs.
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                    // Skips the fade when the controls are already GONE, so a late dismiss does
                    // not animate a hidden overlay.
                    if (mRecordVideoPlayerControllerMainLayout != null &&
                            mRecordVideoPlayerControllerMainLayout.getVisibility() != View.GONE) {

                        // Resets alpha so the fade always runs from fully opaque to transparent
                        // over 300 ms. GONE is set only when the animation ends, and the field is
                        // checked again because DestoryValue may have cleared it in the meantime.
                        mRecordVideoPlayerControllerMainLayout.setAlpha(1.0f);

                        mRecordVideoPlayerControllerMainLayout.animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                            public void run() {

                                if (mRecordVideoPlayerControllerMainLayout != null) {
                                    mRecordVideoPlayerControllerMainLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    break;

            }

        };

    };


    /**
     * Inflates the player layout into this view. It wires click listeners on the video surface,
     * the controls overlay and the close and play/pause buttons, plus the seek bar listener, and
     * this class handles all of them.
     */
    @SuppressLint("InflateParams")
    public RecordVideoPlayerLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;

        inflate(getContext(), R.layout.layout_record_video_player, this);

        mVideoSurfaceView = findViewById(R.id.video_layout_record_video_player);
        mVideoSurfaceView.setOnClickListener(this);

        mRecordVideoPlayerControllerMainLayout = findViewById(R.id.layout_layout_record_video_player_main);
        mRecordVideoPlayerControllerMainLayout.setOnClickListener(this);

        mCloseButton = findViewById(R.id.btn_layout_record_video_player_close);
        mCloseButton.setOnClickListener(this);

        mTitleTextView = findViewById(R.id.text_layout_record_video_player_title);

        mPlayPauseButton = findViewById(R.id.btn_layout_record_video_player_play_pause);
        mPlayPauseButton.setOnClickListener(this);

        mCurrentTimeTextView = findViewById(R.id.text_layout_record_video_player_current_playtime);

        mFullTimeTextView = findViewById(R.id.text_layout_record_video_player_full_playtime);

        mSeekBar = findViewById(R.id.seekbar_layout_record_video_player);
        mSeekBar.setOnSeekBarChangeListener(this);

    }

    /**
     * Showing this view always starts with the controls hidden, so the video appears without the
     * overlay until the user taps it.
     */
    public void setVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            mRecordVideoPlayerControllerMainLayout.setVisibility(View.GONE);
        }

        super.setVisibility(visibility);

    }

    public void SetOnRecordVideoPlayerListener(OnRecordVideoPlayerListener onRecordVideoPlayerListener) {
        mOnRecordVideoPlayerListener = onRecordVideoPlayerListener;
    }

    /**
     * Must run before Prepare, which reads the stored file path. songInfo is read at once, giving
     * a title such as "Singer - Title".
     */
    public void SetPlaySongData(SongInfo songInfo, String regDate, String filePath) {

        mSongInfo   = songInfo;
        mRegDate    = regDate;
        mFilePath   = filePath;

        mTitleTextView.setText(mSongInfo.GetSinger() + " - " + mSongInfo.GetTitle());

    }

    /**
     * Loads the stored file path into the hidden surface and registers the playback callbacks. Any
     * exception thrown during this setup is swallowed, and no one is notified.
     */
    public void Prepare() {

        try {

            mVideoSurfaceView.setVisibility(View.GONE);
            mVideoSurfaceView.setVideoPath(mFilePath);
            mVideoSurfaceView.SetOnPlayListener(new VideoSurfaceView.OnPlayListener() {

                // Fills the time labels and sizes the seek bar in seconds: a 185,000 ms video
                // gives a max of 185 and a progress of 0. It then tells the listener that loading
                // has finished.
                public void onPrepared(MediaPlayer mp) {

                    mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(0));
                    mFullTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(mp.getDuration()));
                    mSeekBar.setMax(mp.getDuration() / 1000);
                    mSeekBar.setProgress(0);

                    if (mOnRecordVideoPlayerListener != null) {
                        mOnRecordVideoPlayerListener.OnVideoPrepared();
                    }

                }

                // At the end of the video, stops the progress tick and pins the bar and the
                // current time to the full duration. It then shows the controls fully opaque with
                // the play icon.
                public void onCompletion(MediaPlayer mp) {

                    if (mHandler.hasMessages(MSG_UPDATE_PROGRESS))
                        mHandler.removeMessages(MSG_UPDATE_PROGRESS);

                    mSeekBar.setProgress(mVideoSurfaceView.getDuration() / 1000);

                    mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(mVideoSurfaceView.getDuration()));

                    mRecordVideoPlayerControllerMainLayout.setAlpha(1.0f);
                    mRecordVideoPlayerControllerMainLayout.setVisibility(View.VISIBLE);

                    mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_play);

                }

                public boolean onError(MediaPlayer mp, int what, int extra) {

                    if (mOnRecordVideoPlayerListener != null) {
                        mOnRecordVideoPlayerListener.OnVideoError();
                    }

                    return true;
                }

            });

        } catch (Exception ignore) {}

    }

    /**
     * Hides the surface, starts playback and hides the controls; MSG_SHOW_VIDEO shows the surface
     * again 200 ms later.
     */
    public void Play() {

        mVideoSurfaceView.setVisibility(View.GONE);
        mVideoSurfaceView.start();

        mRecordVideoPlayerControllerMainLayout.setVisibility(View.GONE);

        mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_pause);

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // When other music is active, sends pause and then stop as key down/up pairs through the
        // audio manager, followed by the same two commands as music-service broadcasts, to stop
        // other music playback.
        if (audioManager.isMusicActive()) {

            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));

            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));

            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            mContext.sendBroadcast(intent);

            Intent stopIntent = new Intent("com.android.music.musicservicecommand");
            stopIntent.putExtra("command", "stop");
            mContext.sendBroadcast(stopIntent);

        }

        if (mHandler != null) {

            // Removing any pending tick before posting one keeps a single one-second chain
            // running, even if Play is called repeatedly.
            if (mHandler.hasMessages(MSG_UPDATE_PROGRESS)) {
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }

            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);

        }

        // Play, Pause and Close report the play state to the listener; the play/pause button in
        // onClick does not.
        if (mOnRecordVideoPlayerListener != null) {
            mOnRecordVideoPlayerListener.OnVideoPlayStatus(true);
        }

        mHandler.sendEmptyMessageDelayed(MSG_SHOW_VIDEO, DELAY_TIME_SHOW_VIDEO);

    }

    /**
     * Pauses without hiding the surface or controls and stops the progress tick, so the bar
     * freezes at the paused position.
     */
    public void Pause() {

        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.pause();
            mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_play);
        }

        if (mHandler != null) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        if (mOnRecordVideoPlayerListener != null) {
            mOnRecordVideoPlayerListener.OnVideoPlayStatus(false);
        }

    }

    /**
     * Stops playback and the tick and rewinds only the seek bar to 0; the current time label keeps
     * its last value.
     */
    public void Close() {

        if (mVideoSurfaceView !=  null) {
            mVideoSurfaceView.stop();
        }

        if (mHandler != null) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        if (mOnRecordVideoPlayerListener != null) {
            mOnRecordVideoPlayerListener.OnVideoPlayStatus(false);
        }

        mSeekBar.setProgress(0);

    }

    /**
     * Called by each progress tick. The seek bar gets whole seconds while the label gets
     * milliseconds: a position of 42,700 ms sets progress 42.
     */
    private void SetProgressTime() {

        // Leaves the bar alone while the thumb is dragged, so the tick does not snap it back
        // before onStopTrackingTouch seeks.
        if (mDragging)
            return;

        if (mVideoSurfaceView != null) {
            mSeekBar.setProgress(mVideoSurfaceView.getCurrentPosition() / 1000);
            mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(mVideoSurfaceView.getCurrentPosition()));
        }

    }

    /**
     * Releases the video surface and drops every view, listener and data reference. Other methods
     * here dereference these fields, so this belongs after playback has ended.
     */
    public void DestoryValue() {

        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.OnDestroyValues();
            mVideoSurfaceView = null;
        }

        if (mRecordVideoPlayerControllerMainLayout != null) {
            mRecordVideoPlayerControllerMainLayout = null;
        }

        if (mCloseButton != null) {
            // Detaches the listeners from the button and the seek bar so they no longer hold this
            // view.
            mCloseButton.setOnClickListener(null);
            mCloseButton = null;
        }

        if (mTitleTextView != null) {
            mTitleTextView = null;
        }

        if (mPlayPauseButton != null) {
            mPlayPauseButton.setOnClickListener(null);
            mPlayPauseButton = null;
        }

        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView = null;
        }

        if (mFullTimeTextView != null) {
            mFullTimeTextView = null;
        }

        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(null);
            mSeekBar = null;
        }

        if (mFullTimeTextView != null) {
            mFullTimeTextView = null;
        }

        mOnRecordVideoPlayerListener = null;

        mSongInfo   = null;

        mRegDate    = null;

        mFilePath   = null;

        mContext    = null;

    }

    /**
     * Callbacks to the hosting screen. OnVideoPrepared fires after loading, OnVideoPlayStatus from
     * Play, Pause and Close, OnVideoError on a playback error, and OnVideoClose when the close
     * button is tapped.
     */
    public interface OnRecordVideoPlayerListener {

        void OnVideoPrepared();

        void OnVideoPlayStatus(boolean isPlaying);

        void OnVideoError();

        void OnVideoClose();

    }

    /**
     * Taps on the video and on the overlay toggle the controls; the close button only notifies the
     * listener and leaves stopping to it.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.video_layout_record_video_player :

                // Starts from transparent and makes the overlay VISIBLE right after queuing the
                // animation, so it fades in over 300 ms. When the fade ends, a dismiss is
                // scheduled 3 s later and the title is marked selected.
                mRecordVideoPlayerControllerMainLayout.setAlpha(0.0f);

                mRecordVideoPlayerControllerMainLayout.animate().alpha(1f).setDuration(FADE_IN_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                    public void run() {

                        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, DELAY_TIME_DISMISS_CONTROL_LAYOUT);

                        if (mTitleTextView != null)
                            mTitleTextView.setSelected(true);

                    }
                });

                mRecordVideoPlayerControllerMainLayout.setVisibility(View.VISIBLE);

                break;

            // Tapping the overlay background fades it out at once instead of waiting for the
            // dismiss timer.
            case R.id.layout_layout_record_video_player_main :

                mRecordVideoPlayerControllerMainLayout.setAlpha(1.0f);

                mRecordVideoPlayerControllerMainLayout.animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
                    public void run() {
                        if (mRecordVideoPlayerControllerMainLayout != null)
                            mRecordVideoPlayerControllerMainLayout.setVisibility(View.GONE);
                    }
                });

                break;

            case R.id.btn_layout_record_video_player_close :

                if (mOnRecordVideoPlayerListener != null) {
                    mOnRecordVideoPlayerListener.OnVideoClose();
                }

                break;

            case R.id.btn_layout_record_video_player_play_pause :

                if (mVideoSurfaceView != null) {

                    // Toggles according to the video's own state. Resuming also sends a pause key
                    // down and a pause broadcast to other music players, and unlike Play it does
                    // not first check whether music is active.
                    if (mVideoSurfaceView.isPlaying()) {
                        mVideoSurfaceView.pause();
                        mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_play);
                    } else {

                        mVideoSurfaceView.start();

                        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));

                        Intent intent = new Intent("com.android.music.musicservicecommand");
                        intent.putExtra("command", "pause");
                        mContext.sendBroadcast(intent);

                        mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_pause);

                    }

                    // Restarts the one-second tick after either branch, so it is posted again even
                    // after a pause.
                    if (mHandler != null) {

                        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, DELAY_TIME_UPDATE_PROGRESS);

                    }

                } else {

                    // With no video view held, resets the time and the bar, calls Prepare to load
                    // the file again and shows the pause icon.
                    mCurrentTimeTextView.setText(Utils.ConvertTimeStringToMilliSecondTime(0));
                    mSeekBar.setProgress(0);

                    Prepare();

                    mPlayPauseButton.setBackgroundResource(R.drawable.recordvideoplayer_pause);

                }

                // Any press of this button restarts the 3 s countdown to hide the controls.
                if (mHandler.hasMessages(MSG_DISMISS_CONTROL_LAYOUT))
                    mHandler.removeMessages(MSG_DISMISS_CONTROL_LAYOUT);

                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROL_LAYOUT, DELAY_TIME_DISMISS_CONTROL_LAYOUT);

                break;

        }

    }

    /**
     * Nothing happens while dragging; the time label updates only on the next tick after release.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    public void onStartTrackingTouch(SeekBar seekBar) {
        mDragging = true;
    }

    /**
     * Seeks once, on release. Progress 42 seeks to 42,000 ms, so positions snap to whole seconds.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {

        mDragging = false;

        int position = seekBar.getProgress() * 1000;

        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.seekTo(position);
        }

    }

}
