/*
 * Shows a settings dialog with two switchable panels, player information and battle item counts,
 * backed by values stored through GlobalDefine. Each show() reloads the item counts and the event
 * alarm toggle from storage, and every toggle change is written straight back. The reset button
 * restores fixed starting values for rubies, K-coins and all eight items, redraws the counts and
 * then calls SettingDialogListener.onReset, so a listener must be set before reset is pressed.
 * Touches outside and the back key are ignored, and the cancel image closes the dialog.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class SettingDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private final String TAG = "SettingDialog";
	private Context mContext;

	private TextView mTvInfoNickName;
	private TextView mTvInfoLevel;
	private Button mBtnLogout;
	private Button mBtnReset;
	private TextView mTvItemStar, mTvItemLock, mTvItemUFO, mTvItemShield, mTvItemRemove, mTvItemDouble, mTvItemEraser, mTvItemSoundoff;

	/**
	 * mBtnInformation and mBtnItem act as a two-way tab pair: onClick shows one panel, hides the
	 * other and swaps both backgrounds to mark which one is checked.
	 */
	private ImageButton mBtnInformation, mBtnItem;
	private ImageView mIvCancel, mIvInfoThumbnail, mBtnLoginFacebook, mBtnLoginLine, mBtnLoginGoogle;
	private ToggleButton mBtnNotifyAlaram;
	private RelativeLayout mLayoutInformation, mLayoutItem;

	private SettingDialogListener settingDialogListener;

	public interface SettingDialogListener{
		public abstract void onReset();

		public abstract void onEventNotify(boolean isChecked);
	}

	public SettingDialog(Context context) {
		super(context, R.style.AppTheme_CustomDialog);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_setting);
		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		InitializeDialog();
	}

	private void InitializeDialog(){
		Log.i(TAG, "InitializeDialog");
		mBtnInformation = findViewById(R.id.btn_dialog_setting_info);
		mBtnItem = findViewById(R.id.btn_dialog_setting_item);
		mBtnLoginGoogle = findViewById(R.id.btn_dialog_setting_google_login);
		mBtnLoginLine = findViewById(R.id.btn_dialog_setting_line_login);
		mBtnLoginFacebook = findViewById(R.id.btn_dialog_setting_facebook_login);

		mLayoutInformation = findViewById(R.id.rv_dialog_setting_information);
		mTvInfoNickName = findViewById(R.id.tv_dialog_setting_info_nick_name);
		mLayoutItem = findViewById(R.id.rv_dialog_setting_item);
		mBtnNotifyAlaram = findViewById(R.id.btn_dialog_setting_event_notify);
		mBtnReset = findViewById(R.id.btn_dialog_setting_reset);

		mTvItemStar = findViewById(R.id.tv_battle_item_value_star);
		mTvItemLock = findViewById(R.id.tv_battle_item_value_lock);
		mTvItemUFO = findViewById(R.id.tv_battle_item_value_ufo);
		mTvItemShield = findViewById(R.id.tv_battle_item_value_shield);
		mTvItemRemove = findViewById(R.id.tv_battle_item_value_remove);
		mTvItemDouble = findViewById(R.id.tv_battle_item_value_double);
		mTvItemEraser = findViewById(R.id.tv_battle_item_value_eraser);
		mTvItemSoundoff = findViewById(R.id.tv_battle_item_value_soundoff);

		// The three login images share this listener but have no case in onClick, so taps on them
		// reach the default branch and do nothing.
		mBtnInformation.setOnClickListener(this);
		mBtnItem.setOnClickListener(this);
        mBtnLoginGoogle.setOnClickListener(this);
		mBtnLoginLine.setOnClickListener(this);
		mBtnLoginFacebook.setOnClickListener(this);
		mBtnNotifyAlaram.setOnCheckedChangeListener(this);
		mBtnReset.setOnClickListener(this);

		mIvCancel = findViewById(R.id.btn_dialog_setting_cancel);
		// Cancel gets its own listener rather than a case in onClick.
		mIvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingDialog.this.dismiss();
			}
		});
	}

	public void SetMyInfo(String nickName){
		// Only an exact empty string gets the fallback name; any other value is shown as given.
		if("".equals(nickName)){
			mTvInfoNickName.setText("KaraokeKing");
		}else{
			mTvInfoNickName.setText(nickName);
		}
	}

	public void SetSettingDialogListener(SettingDialogListener listener){
		settingDialogListener = listener;
	}

	@Override
	public void show() {
		super.show();
		// Counts are refreshed after super.show() on every display, so changes saved while the
		// dialog was hidden appear. setChecked also fires onCheckedChanged when the state differs,
		// which writes the value just read back to storage.
		SetBattleItem();
		mBtnNotifyAlaram.setChecked(GlobalDefine.GetBattleEventAlarm(getContext()));
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_dialog_setting_info:
				mLayoutInformation.setVisibility(View.VISIBLE);
				mLayoutItem.setVisibility(View.GONE);
				mBtnInformation.setBackgroundResource(R.drawable.btn_dialog_setting_information_checked);
				mBtnItem.setBackgroundResource(R.drawable.btn_dialog_setting_item_unchecked);
				break;
			case R.id.btn_dialog_setting_item:
				mLayoutInformation.setVisibility(View.GONE);
				mLayoutItem.setVisibility(View.VISIBLE);
				mBtnInformation.setBackgroundResource(R.drawable.btn_dialog_setting_information_unchecked);
				mBtnItem.setBackgroundResource(R.drawable.btn_dialog_setting_item_checked);
				break;
			// Order matters: the values are stored first, SetBattleItem then reads them back for
			// display, and only then is the listener told.
			case R.id.btn_dialog_setting_reset:{
				ResetGamePoint();
				SetBattleItem();
				settingDialogListener.onReset();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saves every change at once; there is no confirm step.
		GlobalDefine.SetBattleEventAlarm(getContext(), isChecked);
	}

	/**
	 * Starting values are 5 rubies, 10000 K-coins and 5 of each of the eight battle items,
	 * overwriting whatever was stored.
	 */
	private void ResetGamePoint(){
		GlobalDefine.SetRubyCnt(mContext, 5);
		GlobalDefine.SetKcoinCnt(mContext, 10000);

		GlobalDefine.SetBattleItemStarCnt(mContext, 5);
		GlobalDefine.SetBattleItemLockCnt(mContext, 5);
		GlobalDefine.SetBattleItemUfoCnt(mContext, 5);
		GlobalDefine.SetBattleItemShieldCnt(mContext, 5);
		GlobalDefine.SetBattleItemRemoveCnt(mContext, 5);
		GlobalDefine.SetBattleItemDoubleCnt(mContext, 5);
		GlobalDefine.SetBattleItemEraserCnt(mContext, 5);
		GlobalDefine.SetBattleItemSoundoffCnt(mContext, 5);
	}

	/**
	 * Reads each count from storage instead of keeping a copy, so the labels match the saved
	 * values at the moment of the call.
	 */
	private void SetBattleItem(){
		mTvItemStar.setText(String.valueOf(GlobalDefine.GetBattleItemStarCnt(mContext)));
		mTvItemLock.setText(String.valueOf(GlobalDefine.GetBattleItemLockCnt(mContext)));
		mTvItemUFO.setText(String.valueOf(GlobalDefine.GetBattleItemUfoCnt(mContext)));
		mTvItemShield.setText(String.valueOf(GlobalDefine.GetBattleItemShieldCnt(mContext)));
		mTvItemRemove.setText(String.valueOf(GlobalDefine.GetBattleItemRemoveCnt(mContext)));
		mTvItemDouble.setText(String.valueOf(GlobalDefine.GetBattleItemDoubleCnt(mContext)));
		mTvItemEraser.setText(String.valueOf(GlobalDefine.GetBattleItemEraserCnt(mContext)));
		mTvItemSoundoff.setText(String.valueOf(GlobalDefine.GetBattleItemSoundoffCnt(mContext)));
	}
}
