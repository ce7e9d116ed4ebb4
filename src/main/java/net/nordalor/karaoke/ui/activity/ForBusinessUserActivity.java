/*
 * Shows a static screen: onCreate passes the layout, toolbar and title resources to the base
 * class's Initialize, and the other lifecycle callbacks only log before calling the superclass.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

public class ForBusinessUserActivity extends BaseActionBarActivity
{
	/**
	 * Log tag used by every lifecycle log line here.
	 */
	private final String TAG = "ForBusinessUserActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		android.util.Log.i(TAG, "onCreate()");
		Initialize(R.layout.activity_for_business_user, R.id.toolbar_activity_for_business_user, R.string.activity_for_businiess_user_title);
	}

	@Override
	protected void onResume()
	{
		android.util.Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		android.util.Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
        android.util.Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}
}
