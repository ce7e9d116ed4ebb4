/*
 * Shows a song list screen by handing its layout, toolbar, title and container to the base
 * song-list activity, which does the work; the lifecycle overrides here only log.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;
import android.util.Log;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseSongListActionBarActivity;

public class PlayListActivity extends BaseSongListActionBarActivity {
    private final String TAG = "PlayListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The trailing 4 is passed to the base Initialize as is.
        Initialize(R.layout.activity_playlist, R.id.toolbar_playlist, R.string.activity_playlist_title, R.id.layout_activity_playlist_container, 4);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }
}
