/*
 * Shows the list of recorded songs through the base class and plays a chosen recording in one of
 * two overlay players, picked by file-name suffix: an audio player for "dat" and a video player
 * for "dav". PlayRecordFile gives the player the song data and calls Prepare, and the player's
 * prepared callback then starts playback and shows its overlay. An overlay is closed by tapping
 * its top area, by the back key, or by an error or close callback, and each path calls Close on
 * the player before hiding its main layout. The keep-screen-on flag follows the players'
 * play-status callbacks and is cleared again in onPause.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseSongListActionBarActivity;
import net.nordalor.karaoke.ui.view.RecordFilePlayerLayout;
import net.nordalor.karaoke.ui.view.RecordVideoPlayerLayout;

public class RecordFileListActivity extends BaseSongListActionBarActivity implements RecordFilePlayerLayout.OnRecordFilePlayerListener, RecordVideoPlayerLayout.OnRecordVideoPlayerListener, View.OnClickListener
{
    private final String TAG = "RecordFileListActivity";

    /**
     * Each player has a main layout that is shown or hidden as the overlay, the player view
     * itself, and a top area that closes the overlay when tapped.
     */
    private RelativeLayout mRecordFilePlayerMainLayout;
    private RecordFilePlayerLayout mRecordFilePlayerLayout;
    private View mRecordFilePlayerTopLayout;

    private RelativeLayout mRecordVideoPlayerMainLayout;
    private RecordVideoPlayerLayout mRecordVideoPlayerLayout;
    private View mRecordVideoPlayerTopLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_recordfilelist, R.id.toolbar_recordfilelist, R.string.activity_recordfilelist_title, R.id.layout_activity_recordfilelist_container, 6);

        mRecordFilePlayerMainLayout = findViewById(R.id.layout_activity_recordfilelist_player_main);
        mRecordFilePlayerLayout = findViewById(R.id.layout_activity_recordfilelist_player);
        mRecordFilePlayerLayout.SetOnRecordFilePlayerListener(this);

        mRecordFilePlayerTopLayout = findViewById(R.id.layout_activity_recordfilelist_player_top);
        mRecordFilePlayerTopLayout.setOnClickListener(this);

        mRecordVideoPlayerMainLayout = findViewById(R.id.layout_activity_recordfilelist_video_player_main);
        mRecordVideoPlayerLayout = findViewById(R.id.layout_activity_recordfilelist_video_player);
        mRecordVideoPlayerLayout.SetOnRecordVideoPlayerListener(this);

        mRecordVideoPlayerTopLayout = findViewById(R.id.layout_activity_recordfilelist_video_player_top);
        mRecordVideoPlayerTopLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume()");

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()");

        super.onPause();

        // Clears keep-screen-on, since a status callback may not arrive on pause, and pauses the
        // audio player.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mRecordFilePlayerLayout != null)
            mRecordFilePlayerLayout.Pause();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");

        super.onDestroy();

        if(mRecordFilePlayerMainLayout != null)
        {
            mRecordFilePlayerMainLayout = null;
        }

        // DestoryValue is called on each player before its reference is dropped, and the click
        // listeners on the top areas are removed.
        if(mRecordFilePlayerLayout != null)
        {
            mRecordFilePlayerLayout.DestoryValue();
            mRecordFilePlayerLayout = null;
        }

        if(mRecordFilePlayerTopLayout != null)
        {
            mRecordFilePlayerTopLayout.setOnClickListener(null);
            mRecordFilePlayerTopLayout = null;
        }

        if(mRecordVideoPlayerMainLayout != null)
        {
            mRecordVideoPlayerMainLayout = null;
        }

        if(mRecordVideoPlayerLayout != null)
        {
            mRecordVideoPlayerLayout.DestoryValue();
            mRecordVideoPlayerLayout = null;
        }

        if(mRecordVideoPlayerTopLayout != null)
        {
            mRecordVideoPlayerTopLayout.setOnClickListener(null);
            mRecordVideoPlayerTopLayout = null;
        }
    }

    @Override
    public void onClick(View view)
    {
        // The IDs match the two top areas registered in onCreate; each closes its player and hides
        // that overlay.
        switch(view.getId())
        {
            case R.id.layout_activity_recordfilelist_player_top:
            {
                mRecordFilePlayerLayout.Close();
                mRecordFilePlayerMainLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.layout_activity_recordfilelist_video_player_top:
            {
                mRecordVideoPlayerLayout.Close();
                mRecordVideoPlayerMainLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the audio overlay first, then the video overlay, and leaves the screen only
        // when neither overlay is visible.
        if((mRecordFilePlayerMainLayout != null) && (mRecordFilePlayerMainLayout.getVisibility() == View.VISIBLE))
        {
            mRecordFilePlayerLayout.Close();
            mRecordFilePlayerMainLayout.setVisibility(View.GONE);
        }
        else if((mRecordVideoPlayerMainLayout != null) && (mRecordVideoPlayerMainLayout.getVisibility() == View.VISIBLE))
        {
            mRecordVideoPlayerLayout.Close();
            mRecordVideoPlayerMainLayout.setVisibility(View.GONE);
        }
        else
        {
            super.onBackPressed();
        }
    }

//region [ RecordFile for dat file ]

    @Override
    public void OnPrepared()
    {
        // Reached after Prepare in PlayRecordFile; playback starts only once preparing succeeds.
        mRecordFilePlayerLayout.Play();
        mRecordFilePlayerMainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void OnError()
    {
        // A failed prepare or playback closes the player and hides its overlay, just like a tap on
        // the top area.
        mRecordFilePlayerLayout.Close();
        mRecordFilePlayerMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void OnPlayStatus(boolean isPlayStart)
    {
        // The screen stays on only while a recording is actually playing.
        if(isPlayStart)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

//endregion

//region [ RecordFile for dav file ]

    @Override
    public void OnVideoPrepared()
    {
        mRecordVideoPlayerLayout.Play();
        mRecordVideoPlayerMainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void OnVideoError()
    {
        mRecordVideoPlayerLayout.Close();
        mRecordVideoPlayerMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void OnVideoClose()
    {
        // A close request from the video player is handled the same way as a video error.
        mRecordVideoPlayerLayout.Close();
        mRecordVideoPlayerMainLayout.setVisibility(View.GONE);
    }

    @Override
    public void OnVideoPlayStatus(boolean isPlayStart)
    {
        if(isPlayStart)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

//endregion

    //파일 확장자에 따라 오디오(dat) 또는 비디오(dav) 플레이어로 재생
    public void PlayRecordFile(SongInfo songInfo, String regDate, String recordFileName)
    {
        // The suffix check has no dot, so "song.dat" and "songdat" both play as audio; a name
        // ending in neither suffix does nothing, and a null name throws NullPointerException.
        if (recordFileName.endsWith("dat"))
        {
            mRecordFilePlayerLayout.SetPlaySongData(songInfo, regDate, recordFileName);
            mRecordFilePlayerLayout.Prepare();
            mRecordFilePlayerMainLayout.setVisibility(View.VISIBLE);
        }
        else if(recordFileName.endsWith("dav"))
        {
            mRecordVideoPlayerLayout.SetPlaySongData(songInfo, regDate, recordFileName);
            mRecordVideoPlayerLayout.Prepare();
            mRecordVideoPlayerMainLayout.setVisibility(View.VISIBLE);
        }
    }
}
