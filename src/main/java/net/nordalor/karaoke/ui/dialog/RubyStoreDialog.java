/*
 * Offers ways to get rubies, of which only the K-coin exchange does anything beyond a message; the
 * other three buttons show a coming-soon toast. The exchange reads and writes both balances
 * through GlobalDefine and reports the outcome to the RubyStoreListener. That listener must be set
 * with SetRubyStoreListener before the exchange button is pressed. Touches outside and the back
 * key are ignored, so the cancel button is the dialog's own way to close.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class RubyStoreDialog extends Dialog implements View.OnClickListener{
	private final String TAG = "RubyStoreDialog";
	private Context mContext;

	private RubyStoreListener listener;

	private ImageView mBtnCancel;
	private ImageView mBtnCharge1, mBtnCharge2, mBtnCharge3, mBtnCharge4;

	public interface RubyStoreListener{
		public abstract void OnSuccessPaymentRuby();

		public abstract void OnFailPaymentRuby();
	}

	@SuppressWarnings("deprecation")
	public RubyStoreDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ruby_store);
		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		InitializeDialog();
	}

	private void InitializeDialog(){
		Log.i(TAG, "InitializeDialog");
		mBtnCancel = findViewById(R.id.btn_dialog_ruby_store_cancel);

		mBtnCharge1 = findViewById(R.id.btn_dialog_store_bycoin);
		mBtnCharge2 = findViewById(R.id.btn_dialog_store_viewads);
		mBtnCharge3 = findViewById(R.id.btn_dialog_store_askafriend);
		mBtnCharge4 = findViewById(R.id.btn_dialog_store_friendinvite);

		mBtnCancel.setOnClickListener(this);
		mBtnCharge1.setOnClickListener(this);
		mBtnCharge2.setOnClickListener(this);
		mBtnCharge3.setOnClickListener(this);
		mBtnCharge4.setOnClickListener(this);
	}

	public void showStoreDialog(int type){
		show();
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Empty so the back key cannot close the store.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_dialog_ruby_store_cancel:
				{
				RubyStoreDialog.this.dismiss();
				break;
			}
			case R.id.btn_dialog_store_bycoin:{
				ChargeOfRubyForKcoin();
				break;
			}
			case R.id.btn_dialog_store_viewads:
			case R.id.btn_dialog_store_askafriend:
			case R.id.btn_dialog_store_friendinvite:{
				Toast.makeText(getContext(), getContext().getString(R.string.fragment_battle_song_list_service_coming_soon),
						   Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
		}
	}

	// Exchanges 1000 K-coins for one ruby
	private void ChargeOfRubyForKcoin(){
		int kcoinCntForChargeRuby = 1000;
		// A balance of exactly 1000 passes; any lower balance reports failure and changes nothing.
		if(GlobalDefine.GetKcoinCnt(mContext) < kcoinCntForChargeRuby){
			listener.OnFailPaymentRuby();
			return;
		}
		// Example: 2 rubies and 1500 K-coins become 3 rubies and 500 K-coins. The ruby count is
		// saved before the K-coins are deducted, and success is reported only after both writes.
		int rubyCnt = GlobalDefine.GetRubyCnt(mContext);
		rubyCnt += 1;
		GlobalDefine.SetRubyCnt(mContext, rubyCnt);

		int kcoinCnt = GlobalDefine.GetKcoinCnt(mContext);
		kcoinCnt -= kcoinCntForChargeRuby;
		GlobalDefine.SetKcoinCnt(mContext, kcoinCnt);
		listener.OnSuccessPaymentRuby();
	}

	public void SetRubyStoreListener(RubyStoreListener a_listener){
		listener = a_listener;
	}
}
