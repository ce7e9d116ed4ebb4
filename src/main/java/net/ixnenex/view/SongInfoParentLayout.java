/*
 * Layout that, each time it becomes visible, starts a song after two seconds and hides itself
 * after five, forwarding both events to an OnSongInfoParentListener. setVisibility(VISIBLE)
 * schedules both delayed handler messages, and any other visibility cancels them. The handler
 * turns the messages into listener calls.
 */
package net.ixnenex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.ixnenex.song.SongInfo;

public abstract class SongInfoParentLayout extends RelativeLayout {

    public interface OnSongInfoParentListener {
        public void SongInfoDismiss();
        public void SongInfoStartSong();
    }

    private final int MSG_DISMISS_SONG_INFO = 100;
    private final int MSG_START_SONG = 101;

    //util
    protected Handler mHandler;

    //util
    protected Context mContext;

    //Listener
    protected SongInfoParentLayout.OnSongInfoParentListener mOnSongInfoParentListener;

    //values
    protected SongInfo mSongInfo;

    public SongInfoParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bound to the looper of the constructing thread, normally the main thread, so listener
        // callbacks arrive there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DISMISS_SONG_INFO:
                        {
                            // Without a listener the dismiss message is ignored and the view stays
                            // visible.
                            if(mOnSongInfoParentListener != null) {
                                SongInfoParentLayout.this.setVisibility(GONE);
                                mOnSongInfoParentListener.SongInfoDismiss();
                            }
                        }
                        break;

                    case MSG_START_SONG:
                        {
                            if(mOnSongInfoParentListener != null) {
                                mOnSongInfoParentListener.SongInfoStartSong();
                            }
                        }
                        break;
                }
            }
        };
    }

    //public funcs.
    public void SetOnSongInfoParentListener(SongInfoParentLayout.OnSongInfoParentListener onSongInfoParentListener) {
        mOnSongInfoParentListener = onSongInfoParentListener;
    }

    //protected funcs.
    protected void SetSongInfo(final SongInfo songInfo) {
        mSongInfo = songInfo;
    }

    /**
     * Messages already queued still arrive afterwards but find no listener and do nothing.
     */
    protected void DestoryValues() {
        mOnSongInfoParentListener = null;
        mSongInfo = null;

        mContext = null;
    }

    @Override
    public void setVisibility(int visibility) {
        if(visibility == VISIBLE) {
            if(mHandler != null) {
                // Removing before sending restarts the timers instead of stacking them. If the
                // view is shown at 0 s and again at 1 s, the song starts at 3 s and the view hides
                // at 6 s.
                mHandler.removeMessages(MSG_DISMISS_SONG_INFO);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_SONG_INFO, 5000); //5초
                mHandler.removeMessages(MSG_START_SONG);
                mHandler.sendEmptyMessageDelayed(MSG_START_SONG, 2000); //2초 후
            }
        }else {
            mHandler.removeMessages(MSG_DISMISS_SONG_INFO);
            mHandler.removeMessages(MSG_START_SONG);
        }
        super.setVisibility(visibility);
    }
}
