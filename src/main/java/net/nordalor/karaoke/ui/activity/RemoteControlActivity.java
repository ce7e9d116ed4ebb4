/*
 * Presents a remote-control screen whose views each send an integer code through the static Mqtt
 * helper, open another screen, or end the connection. onCreate inflates the layout through
 * Initialize, looks up twenty-two views and registers this activity as the click listener of each.
 * onClick then dispatches on the clicked view's id. The disconnect path asks for confirmation,
 * then calls Mqtt.DisconnectOTT and Mqtt.Close in that order before finishing. onDestroy unhooks
 * every listener and drops every view reference, so the fields set in onCreate and the ones
 * cleared in onDestroy must stay in step.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;

/**
 * Acts as its own View.OnClickListener, so one onClick handles all twenty-two registered views.
 * Adding a control means registering it in onCreate, adding a case in onClick and clearing it in
 * onDestroy.
 */
public class RemoteControlActivity extends BaseActionBarActivity implements View.OnClickListener
{	
	/**
	 * Log tag for the lifecycle messages; the debug-only messages in onClick use the separate tag
	 * DEVLOG instead.
	 */
	private final String TAG = "RemoteControlActivity";
	
	/**
	 * Top-row buttons: disconnect, close, and the two that open other screens. Each starts null
	 * and is assigned in onCreate.
	 */
	private Button mDisconnectButton = null; 
	private Button mCloseButton = null;
	private Button mBatchDownloadForOTTButton = null;
	private Button mOTTRecordFileListButton = null;
	
	/**
	 * Paired plus/minus adjusters. In onClick each plus sends an even code and its minus sends the
	 * next odd one, for example melody plus 34 and minus 35, key plus 30 and minus 31.
	 */
	private RelativeLayout mSwitchMelodyPlusLayout = null;	
	private RelativeLayout mSwitchMelodyMinusLayout = null;
	private RelativeLayout mSwitchKeyPlusLayout = null;
	private RelativeLayout mSwitchKeyMinusLayout = null;
	private RelativeLayout mSwitchVolumePlusLayout = null;
	private RelativeLayout mSwitchVolumeMinusLayout = null;
	private RelativeLayout mSwitchReverbPlusLayout = null;	
	private RelativeLayout mSwitchReverbMinusLayout = null;
	private RelativeLayout mSwitchEchoPlusLayout = null;
	private RelativeLayout mSwitchEchoMinusLayout = null;
	private RelativeLayout mSwitchMicPlusLayout = null;
	private RelativeLayout mSwitchMicMinusLayout = null;
	
	/**
	 * Playback and extra controls. Each sends a single code; record alone also sends the device
	 * UUID.
	 */
	private RelativeLayout mPlayLayout = null;
	private RelativeLayout mPauseLayout = null;
	private RelativeLayout mStopLayout = null;
	private RelativeLayout mReservedSongListLayout = null;
	private RelativeLayout mRecordLayout = null;
	private RelativeLayout mVocalLayout = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // super.onCreate runs first, as Android requires before the activity sets itself up.
        super.onCreate(savedInstanceState);
        
        Log.i(TAG,"onCreate()");
        
        // Initialize from the base class receives the layout id and must run before any
        // findViewById below, since every looked-up view comes from that layout. The other two
        // arguments are passed as given.
        Initialize(R.layout.activity_remote_control, -1, "");
        
        // Each lookup is followed at once by setOnClickListener, so an id missing from the layout
        // would throw here during onCreate rather than fail later on a tap.
        mDisconnectButton = findViewById(R.id.btn_activity_remote_control_disconnect);
		mDisconnectButton.setOnClickListener(this);
		
        mCloseButton = findViewById(R.id.btn_activity_remote_control_close);
        mCloseButton.setOnClickListener(this);
		
		mBatchDownloadForOTTButton = findViewById(R.id.btn_activity_remote_control_batch_download_for_ott);
		mBatchDownloadForOTTButton.setOnClickListener(this);
		
		mOTTRecordFileListButton = findViewById(R.id.btn_activity_remote_control_ott_record_file_list);
		mOTTRecordFileListButton.setOnClickListener(this);
		
		mSwitchMelodyPlusLayout = findViewById(R.id.btn_activity_remote_control_switch_melody_plus);
		mSwitchMelodyPlusLayout.setOnClickListener(this);
		
		mSwitchMelodyMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_melody_minus);
		mSwitchMelodyMinusLayout.setOnClickListener(this);
		
		mSwitchKeyPlusLayout = findViewById(R.id.btn_activity_remote_control_switch_key_plus);
		mSwitchKeyPlusLayout.setOnClickListener(this);
		
		mSwitchKeyMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_key_minus);
		mSwitchKeyMinusLayout.setOnClickListener(this);
				
		mSwitchVolumePlusLayout = findViewById(R.id.btn_activity_remote_control_switch_volume_plus);
		mSwitchVolumePlusLayout.setOnClickListener(this);
		
		mSwitchVolumeMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_volume_minus);
		mSwitchVolumeMinusLayout.setOnClickListener(this);
				
		mSwitchReverbPlusLayout = findViewById(R.id.btn_activity_remote_control_switch_reverb_plus);
		mSwitchReverbPlusLayout.setOnClickListener(this);
		
		mSwitchReverbMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_reverb_minus);
		mSwitchReverbMinusLayout.setOnClickListener(this);
		
		mSwitchEchoPlusLayout = findViewById(R.id.btn_activity_remote_control_switch_echo_plus);
		mSwitchEchoPlusLayout.setOnClickListener(this);
		
		mSwitchEchoMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_echo_minus);
		mSwitchEchoMinusLayout.setOnClickListener(this);
		
		mSwitchMicPlusLayout = findViewById(R.id.btn_activity_remote_control_switch_mic_plus);
		mSwitchMicPlusLayout.setOnClickListener(this);
		
		mSwitchMicMinusLayout = findViewById(R.id.btn_activity_remote_control_switch_mic_minus);
		mSwitchMicMinusLayout.setOnClickListener(this);
		
		// The playback controls are RelativeLayouts rather than Buttons, but any View accepts a
		// click listener, so they go through the same onClick.
		mPlayLayout = findViewById(R.id.layout_activity_remote_control_btn_play);
		mPlayLayout.setOnClickListener(this);
		
		mPauseLayout = findViewById(R.id.layout_activity_remote_control_btn_pause);
		mPauseLayout.setOnClickListener(this);
		
		mStopLayout = findViewById(R.id.layout_activity_remote_control_btn_stop);
		mStopLayout.setOnClickListener(this);
		
		mReservedSongListLayout = findViewById(R.id.layout_activity_remote_control_btn_reserved_song_list);
		mReservedSongListLayout.setOnClickListener(this);
		
		mRecordLayout = findViewById(R.id.layout_activity_remote_control_btn_record);
		mRecordLayout.setOnClickListener(this);
		
		mVocalLayout = findViewById(R.id.layout_activity_remote_control_btn_vocal);
		mVocalLayout.setOnClickListener(this);
    }    
	    
    @Override
	protected void onResume() 
	{
    	// Only logs; this activity neither opens nor closes the connection on resume or pause.
    	Log.i(TAG,"onResume()");

		super.onResume();
	}
	
    @Override
	protected void onPause() 
	{	
    	Log.i(TAG,"onPause()");
		
		super.onPause();
	}
	
    @Override
	protected void onDestroy() 
	{
    	Log.i(TAG,"onDestroy()");
    	
		// super.onDestroy runs before the cleanup below; the fields are only cleared afterwards,
		// so this order does not affect the views.
		super.onDestroy();	
		
		// Each block is guarded by a null check so cleanup skips a field that onCreate never
		// reached. Clearing the listener drops the view's reference to this activity, and nulling
		// the field drops the activity's reference to the view.
		if ( mDisconnectButton != null )
		{
			mDisconnectButton.setOnClickListener(null);
			mDisconnectButton = null;
		}
		
		if ( mCloseButton != null )
		{
			mCloseButton.setOnClickListener(null);
			mCloseButton = null;
		}
		
		if ( mBatchDownloadForOTTButton != null )
		{
			mBatchDownloadForOTTButton.setOnClickListener(null);
			mBatchDownloadForOTTButton = null;
		}
		
		if ( mOTTRecordFileListButton != null )
		{
			mOTTRecordFileListButton.setOnClickListener(null);
			mOTTRecordFileListButton = null;
		}
		
		if ( mSwitchMelodyPlusLayout != null )
		{
			mSwitchMelodyPlusLayout.setOnClickListener(null);
			mSwitchMelodyPlusLayout = null;
		}
		
		if ( mSwitchMelodyMinusLayout != null )
		{
			mSwitchMelodyMinusLayout.setOnClickListener(null);
			mSwitchMelodyMinusLayout = null;
		}
		
		if ( mSwitchKeyPlusLayout != null )
		{
			mSwitchKeyPlusLayout.setOnClickListener(null);
			mSwitchKeyPlusLayout = null;
		}
		
		if ( mSwitchKeyMinusLayout != null )
		{
			mSwitchKeyMinusLayout.setOnClickListener(null);
			mSwitchKeyMinusLayout = null;
		}
		
		if ( mSwitchVolumePlusLayout != null )
		{
			mSwitchVolumePlusLayout.setOnClickListener(null);
			mSwitchVolumePlusLayout = null;
		}
		
		if ( mSwitchVolumeMinusLayout != null )
		{
			mSwitchVolumeMinusLayout.setOnClickListener(null);
			mSwitchVolumeMinusLayout = null;
		}
		
		if ( mSwitchReverbPlusLayout != null )
		{
			mSwitchReverbPlusLayout.setOnClickListener(null);
			mSwitchReverbPlusLayout = null;
		}
		
		if ( mSwitchReverbMinusLayout != null )
		{
			mSwitchReverbMinusLayout.setOnClickListener(null);
			mSwitchReverbMinusLayout = null;
		}
		
		if ( mSwitchEchoPlusLayout != null )
		{
			mSwitchEchoPlusLayout.setOnClickListener(null);
			mSwitchEchoPlusLayout = null;
		}
		
		if ( mSwitchEchoMinusLayout != null )
		{
			mSwitchEchoMinusLayout.setOnClickListener(null);
			mSwitchEchoMinusLayout = null;
		}
		
		if ( mSwitchMicPlusLayout != null )
		{
			mSwitchMicPlusLayout.setOnClickListener(null);
			mSwitchMicPlusLayout = null;
		}
		
		if ( mSwitchMicMinusLayout != null )
		{
			mSwitchMicMinusLayout.setOnClickListener(null);
			mSwitchMicMinusLayout = null;
		}
		
		if ( mPlayLayout != null )
		{
			mPlayLayout.setOnClickListener(null);
			mPlayLayout = null;
		}
		
		if ( mPauseLayout != null )
		{
			mPauseLayout.setOnClickListener(null);
			mPauseLayout = null;
		}
		
		if ( mStopLayout != null )
		{
			mStopLayout.setOnClickListener(null);
			mStopLayout = null;
		}
		
		if ( mReservedSongListLayout != null )
		{
			mReservedSongListLayout.setOnClickListener(null);
			mReservedSongListLayout = null;
		}
		
		if ( mRecordLayout != null )
		{
			mRecordLayout.setOnClickListener(null);
			mRecordLayout = null;
		}
		
		if ( mVocalLayout != null )
		{
			mVocalLayout.setOnClickListener(null);
			mVocalLayout = null;
		}
	}
    
    /**************************************************************************************************************************************************
    *
    * BUTTON EVENT AREA
    *
    **************************************************************************************************************************************************/			
	@Override
	public void onClick(View v) 
	{
		// Dispatches on the clicked view's id. Java case labels must be compile-time constants, so
		// these ids have to be constant. An id with no matching case is ignored.
		switch ( v.getId() )
		{
		case R.id.btn_activity_remote_control_disconnect:
			{
				try
				{
					// A new dialog is built on each tap. Any exception while building or showing
					// it is caught below and only printed, which leaves the screen open.
					final ConfirmDialog confirmDialog = new ConfirmDialog(RemoteControlActivity.this, 2);
					confirmDialog.SetMessage(getString(R.string.dialog_title_disconnect_ott));
					confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
					confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
					confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener()
					{
						@Override
						public void OnPositiveClick() 
						{
							// The DEVLOG message is written only when GlobalDefine.IsDebugMode()
							// returns true; the disconnect runs either way.
							if(GlobalDefine.IsDebugMode())
								Log.e("DEVLOG", "Disconnect 6");
							// Order matters here: DisconnectOTT is called with the application
							// context, then a 100 ms pause, then Close. Swapping them would close
							// before the disconnect call is made. An interrupted sleep is
							// swallowed and the sequence carries on.
							Mqtt.DisconnectOTT(RemoteControlActivity.this.getApplicationContext());
							try{
							     Thread.sleep(100);
							}catch(Exception e)	{}
							Mqtt.Close();							
							// The dialog is dismissed before finish, and the toast is queued
							// before finish, so the user sees the success message as the screen
							// closes.
							confirmDialog.dismiss();
							ShowToastMessage(R.string.toast_msg_success_disconnect);
							
							finish();
						}						
						
						@Override
						public void OnNegativeClick() 
						{
							// Declining only dismisses the dialog; no Mqtt call is made and the
							// screen stays open.
							confirmDialog.dismiss();
						}
					});
					
					// show() comes after every setter, so the message, button texts and listener
					// are all in place when the dialog appears.
					confirmDialog.show();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}	
				
				break;
			}
			
		case R.id.btn_activity_remote_control_close:
		{
			// Unlike disconnect, close finishes with no confirmation and no Mqtt call.
			finish();
			
			break;
		}
		
		case R.id.btn_activity_remote_control_batch_download_for_ott:
			{
				// Opens the batch download screen on top of this one. overridePendingTransition
				// must follow startActivity to apply the slide animations to that transition.
				Intent intent = new Intent(this, BatchDownloadForOTTActivity.class);
		        startActivity(intent);
		        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		        
				break;
			}
			
		case R.id.btn_activity_remote_control_ott_record_file_list:
			{
				// Same pattern as the batch download case, with the same slide animations.
				Intent intent = new Intent(this, OTTRecordFileListActivity.class);
		        startActivity(intent);
		        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);			
		        
				break;
			}
			
		// Each adjuster case logs only in debug mode, then passes its code to
		// Mqtt.SendRemoteMessage. The code is the only thing that tells one control from another,
		// so changing a number here changes which command is sent.
		case R.id.btn_activity_remote_control_switch_melody_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -34");
				Mqtt.SendRemoteMessage(34);
				break;
			}

		case R.id.btn_activity_remote_control_switch_melody_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -35");
				Mqtt.SendRemoteMessage(35);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_key_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -30");
				Mqtt.SendRemoteMessage(30);
				break;
			}

		case R.id.btn_activity_remote_control_switch_key_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -31");
				Mqtt.SendRemoteMessage(31);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_volume_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -36");
				Mqtt.SendRemoteMessage(36);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_volume_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -37");
				Mqtt.SendRemoteMessage(37);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_reverb_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -46");
				Mqtt.SendRemoteMessage(46);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_reverb_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -47");
				Mqtt.SendRemoteMessage(47);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_echo_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -40");
				Mqtt.SendRemoteMessage(40);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_echo_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -41");
				Mqtt.SendRemoteMessage(41);
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_mic_plus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -38");
				Mqtt.SendRemoteMessage(38);		
				break;
			}
			
		case R.id.btn_activity_remote_control_switch_mic_minus:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -39");
				Mqtt.SendRemoteMessage(39);		
				
				break;
			}
			
		// Play, pause and stop send the consecutive codes 10, 11 and 12.
		case R.id.layout_activity_remote_control_btn_play:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -10");
				Mqtt.SendRemoteMessage(10);
				
				break;
			}
			
		case R.id.layout_activity_remote_control_btn_pause:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -11");
				Mqtt.SendRemoteMessage(11);
				
				break;
			}
			
		case R.id.layout_activity_remote_control_btn_stop:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -12");
				Mqtt.SendRemoteMessage(12);
				
				break;
			}
			
		case R.id.layout_activity_remote_control_btn_reserved_song_list:
			{
				// Sends code 62 instead of opening a local screen, unlike the two top-row buttons
				// that start activities.
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -62");
				Mqtt.SendRemoteMessage(62);
				
				break;
			}
			
		case R.id.layout_activity_remote_control_btn_record:
			{	
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key -51");
				// The only case that uses the two-argument overload: code 51 is sent together with
				// the value from KaraokeDefine.GetDeviceUUID().
				Mqtt.SendRemoteMessage(51, KaraokeDefine.GetDeviceUUID());
				
				break;
			}
			
		case R.id.layout_activity_remote_control_btn_vocal:
			{
				if(GlobalDefine.IsDebugMode())
					Log.i("DEVLOG", "key - 52");
				// Vocal sends code 52, one above record, with no UUID.
				Mqtt.SendRemoteMessage(52);
				
				break;
			}
		}
	}	
}
