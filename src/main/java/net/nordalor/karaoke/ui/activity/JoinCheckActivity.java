/*
 * Shows the consent step of sign-up: two agreement checkboxes, an all checkbox kept in step with
 * them, and two rows that open the terms of use and privacy policy pages in WebViewActivity. Next
 * is enabled only while both agreements are checked; onClick applies that rule on each checkbox
 * tap and onResume applies it again. Next opens MobilePhoneActivateActivity with the join title
 * and the recommender ID read from the launching intent in onCreate.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

public class JoinCheckActivity extends BaseActionBarActivity implements View.OnClickListener
{
	private final String		TAG							= "JoinCheckActivity";

	private RelativeLayout		mTermOfUseMenuLayout;
	private RelativeLayout		mPrivacyPolicyMenuLayout;
	private CheckBox			mAllCheckBox;
	private CheckBox			mTermOfUseCheckBox;
	private CheckBox			mPrivacyPolicyCheckBox;
	private Button				mNextButton;

	/**
	 * Null when the launching intent has no recommender_id extra.
	 */
	private String				mRecommenderID;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		android.util.Log.i(TAG, "onCreate()");
		Initialize(R.layout.activity_join_check, R.id.toolbar_activity_join_check, R.string.activity_join_check_title);

		mTermOfUseMenuLayout = findViewById(R.id.layout_activity_join_check_terms_of_use);
		mTermOfUseMenuLayout.setOnClickListener(this);

		mPrivacyPolicyMenuLayout = findViewById(R.id.layout_activity_join_check_privacy_policy);
		mPrivacyPolicyMenuLayout.setOnClickListener(this);

		mAllCheckBox = findViewById(R.id.check_activity_join_check_all);
		mAllCheckBox.setOnClickListener(this);

		mTermOfUseCheckBox = findViewById(R.id.check_activity_join_check_terms_of_use);
		mTermOfUseCheckBox.setOnClickListener(this);

		mPrivacyPolicyCheckBox = findViewById(R.id.check_activity_join_check_policy_check);
		mPrivacyPolicyCheckBox.setOnClickListener(this);

		mNextButton = findViewById(R.id.btn_activity_join_check_next);
		mNextButton.setOnClickListener(this);
		mNextButton.setEnabled(false);

		Intent intent = getIntent();
		if(intent.hasExtra("recommender_id") == true)
		{
			mRecommenderID = intent.getStringExtra("recommender_id");
		}
		else
		{
			mRecommenderID = null;
		}
	}

	@Override
	protected void onResume()
	{
        Log.i(TAG, "onResume()");
		super.onResume();

		// Checkbox states are restored after onCreate, so Next follows them here.
		mNextButton.setEnabled(mTermOfUseCheckBox.isChecked() && mPrivacyPolicyCheckBox.isChecked());
	}

	@Override
	protected void onPause()
	{
        Log.i(TAG, "onPause()");
        super.onPause();
	}

	@Override
	protected void onDestroy()
	{
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

		// Listeners are cleared before each view field is dropped.
		if(mTermOfUseMenuLayout != null)
		{
			mTermOfUseMenuLayout.setOnClickListener(null);
			mTermOfUseMenuLayout = null;
		}

		if(mPrivacyPolicyMenuLayout != null)
		{
			mPrivacyPolicyMenuLayout.setOnClickListener(null);
			mPrivacyPolicyMenuLayout = null;
		}

		if(mAllCheckBox != null)
		{
			mAllCheckBox.setOnClickListener(null);
			mAllCheckBox = null;
		}

		if(mTermOfUseCheckBox != null)
		{
			mTermOfUseCheckBox.setOnClickListener(null);
			mTermOfUseCheckBox = null;
		}

		if(mPrivacyPolicyCheckBox != null)
		{
			mPrivacyPolicyCheckBox.setOnClickListener(null);
			mPrivacyPolicyCheckBox = null;
		}

		if(mNextButton != null)
		{
			mNextButton.setOnClickListener(null);
			mNextButton = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_activity_join_check_next:
				finishWithOutAnimation();

				Intent mobilePhoneActivate = new Intent(this, MobilePhoneActivateActivity.class);
				mobilePhoneActivate.putExtra("action_bar_title", getString(R.string.activity_join_title));
				// An empty recommender ID is treated like a missing one and not forwarded.
				if((mRecommenderID != null) && (mRecommenderID.length() > 0))
				{
					mobilePhoneActivate.putExtra("recommender_id", mRecommenderID);
				}
				startActivity(mobilePhoneActivate);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.check_activity_join_check_all:
				// setChecked does not fire a view's OnClickListener, so updating the two boxes
				// here does not re-enter onClick.
				if(mAllCheckBox.isChecked())
				{
					mTermOfUseCheckBox.setChecked(true);
					mPrivacyPolicyCheckBox.setChecked(true);

					mNextButton.setEnabled(true);
				}
				else
				{
					mTermOfUseCheckBox.setChecked(false);
					mPrivacyPolicyCheckBox.setChecked(false);

					mNextButton.setEnabled(false);
				}
				break;
			case R.id.check_activity_join_check_policy_check:
			case R.id.check_activity_join_check_terms_of_use:
				// Both agreement boxes share this rule: All and Next follow whether both are now
				// checked, so unchecking either one also clears All.
				if(mTermOfUseCheckBox.isChecked() && mPrivacyPolicyCheckBox.isChecked())
				{
					mAllCheckBox.setChecked(true);

					mNextButton.setEnabled(true);
				}
				else
				{
					mAllCheckBox.setChecked(false);

					mNextButton.setEnabled(false);
				}
				break;
			case R.id.layout_activity_join_check_privacy_policy:
				Intent privacyPolicyWebView = new Intent(this, WebViewActivity.class);
				privacyPolicyWebView.putExtra("action_bar_title", getString(R.string.activity_join_check_privacy_policy_title));
                // The locale's language code is split on hyphens and its first part becomes the
                // lang query; for language en the URL ends in ?lang=en.
                String[] privacyPolicyLocaleLanguage = this.getResources().getConfiguration().locale.getLanguage().split("-");
                privacyPolicyWebView.putExtra("web_page_url", GlobalDefine.GetFeatures().GetPrivacyPolicyPageURL() + "?lang=" + privacyPolicyLocaleLanguage[0]);
				startActivity(privacyPolicyWebView);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
			case R.id.layout_activity_join_check_terms_of_use:
				Intent termOfUseWebView = new Intent(this, WebViewActivity.class);
				termOfUseWebView.putExtra("action_bar_title", getString(R.string.activity_join_check_terms_of_use_title));
                // Same language handling as the privacy policy row, applied to the terms of use
                // page.
                String[] termOfUseLocaleLanguage = this.getResources().getConfiguration().locale.getLanguage().split("-");
                termOfUseWebView.putExtra("web_page_url", GlobalDefine.GetFeatures().GetTermsOfUsePageURL() + "?lang=" + termOfUseLocaleLanguage[0]);
				startActivity(termOfUseWebView);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;
		}
	}
}
