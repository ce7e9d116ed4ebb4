/*
 * Hosts a song list set up by its base class and plays record files in an overlay player above it.
 * PlayRecordFile loads a file and shows the overlay. The player's listener callbacks then start
 * playback, close it on error and keep the screen on while it plays. The back key and a tap on the
 * overlay's top area close the player, and onPause pauses it. While resumed, the activity is the
 * MQTT listener and hands upload-result messages from the connected device to mSongListFragment.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.base.BaseSongListActionBarActivity;
import net.nordalor.karaoke.ui.view.RecordFilePlayerLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class OTTRecordFileListActivity extends BaseSongListActionBarActivity implements View.OnClickListener, RecordFilePlayerLayout.OnRecordFilePlayerListener, Mqtt.MqttListener
{

	private final String TAG = "OTTRecordListActivity";

	/**
	 * Outer overlay whose visibility tells whether the player is open; onBackPressed reads it.
	 */
	private RelativeLayout mRecordFilePlayerMainLayout;
	private View mRecordFilePlayerTopLayout;
	private RecordFilePlayerLayout mRecordFilePlayerLayout;

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : Lifecycle
	/**************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// Component Initialize
		Initialize(R.layout.activity_ott_recordfilelist, R.id.toolbar_ott_recordfilelist, R.string.activity_activity_ott_recordfilelist_title, R.id.layout_activity_ott_recordfilelist_container, 7);
		mRecordFilePlayerMainLayout = findViewById(R.id.layout_activity_ott_recordfilelist_player_main);
		mRecordFilePlayerLayout = findViewById(R.id.layout_activity_ott_recordfilelist_player);
		mRecordFilePlayerLayout.SetOnRecordFilePlayerListener(this);
		mRecordFilePlayerTopLayout = findViewById(R.id.layout_activity_ott_recordfilelist_player_top);
		mRecordFilePlayerTopLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");
		super.onResume();
		// Registered on each resume, so messages arrive here while this screen is in front.
		Mqtt.SetMqttListener(this);
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause()");
		super.onPause();

		// Leaving the screen pauses playback, so the keep-screen-on flag set by OnPlayStatus is
		// dropped as well.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mRecordFilePlayerLayout != null)
		{
			mRecordFilePlayerLayout.Pause();
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// Layout Initialize
		if (mRecordFilePlayerMainLayout != null)
		{
			mRecordFilePlayerMainLayout = null;
		}

		// Layout Initialize
		if (mRecordFilePlayerLayout != null)
		{
			mRecordFilePlayerLayout.DestoryValue();
			mRecordFilePlayerLayout = null;
		}

		// View Initialize
		if (mRecordFilePlayerTopLayout != null)
		{
			mRecordFilePlayerTopLayout.setOnClickListener(null);
			mRecordFilePlayerTopLayout = null;
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : View.OnClickListener Method
	/**************************************************************************************************/
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.layout_activity_ott_recordfilelist_player_top)
		{
			// Tapping the strip above the player closes it, the same as the back key does while
			// the player is open.
			mRecordFilePlayerLayout.Close();
			mRecordFilePlayerMainLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// While the overlay is open, back closes the player instead of leaving the screen.
		if (mRecordFilePlayerMainLayout != null && mRecordFilePlayerMainLayout.getVisibility() == View.VISIBLE)
		{
			mRecordFilePlayerLayout.Close();
			mRecordFilePlayerMainLayout.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : RecordFilePlayerLayout.OnRecordFilePlayerListener Method
	/**************************************************************************************************/
	@Override
	public void OnPrepared()
	{
		// Playback starts only after Prepare reports readiness; the overlay is already visible
		// from PlayRecordFile.
		mRecordFilePlayerLayout.Play();
		mRecordFilePlayerMainLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnError()
	{
		// A failed prepare or playback closes the player and hides the overlay, returning to the
		// list.
		mRecordFilePlayerLayout.Close();
		mRecordFilePlayerMainLayout.setVisibility(View.GONE);
	}

	@Override
	public void OnPlayStatus(boolean isPlaying)
	{
		// Ties the keep-screen-on flag to playback, so the display may sleep while playback is
		// paused.
		if(isPlaying)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Public Method : 
	/**************************************************************************************************/
	public void PlayRecordFile(SongInfo songInfo, String recordRegDate, String recordFileName)
	{
		// Takes the song, its record date and the file name; the overlay appears at once, and
		// OnPrepared or OnError decides what follows.
		mRecordFilePlayerLayout.SetPlaySongData(songInfo, recordRegDate, recordFileName);
		mRecordFilePlayerLayout.Prepare();
		mRecordFilePlayerMainLayout.setVisibility(View.VISIBLE);
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : Mqtt.MqttListener Method
	/**************************************************************************************************/
	@Override
	public void OnReceiveMessage(String topic, String message)
	{
		if (GlobalDefine.IsDebugMode())
		{
			Log.i("DEVLOG", "OnReceiveMessage - " + topic + ", " + message);
		}

		// Only topics beginning with SMARTKTV, the path separator and the connected id are
		// handled, a prefix test that also accepts any longer topic; with no topic or no connected
		// id, the message is ignored.
		String ottID = Mqtt.GetConnectOTTID();
		if (topic != null && ottID != null)
		{
			if (topic.startsWith("SMARTKTV" + File.separator + ottID) == true)
			{
				try
				{
					// The payload must be a JSON object with an integer Code; a malformed message
					// is printed and dropped, and codes other than 114 are ignored.
					JSONObject jsonObject = new JSONObject(message);
					int deviceCode = jsonObject.getInt("Code");
					switch (deviceCode)
					{
						// Record file upload result
						case 114:
							mSongListFragment.ResponseRecordFileUpload(jsonObject);
							break;

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
