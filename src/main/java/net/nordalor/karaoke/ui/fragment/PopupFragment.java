/*
 * Shows one popup image and turns a tap on it into an action picked by the popup's type, reporting
 * closes to the host through OnPopupFragmentListener. The host sets the parent activity, popup
 * data and listener with the setters. onCreateView and UpdateData load the image with Glide and
 * make it clickable for "link", "single_promotion" and "multi_promotion". A "link" tap opens the
 * link, a "multi_promotion" tap only reports a close, and a "single_promotion" tap runs a
 * payment-type list and a confirm dialog. The popup data is not saved to instance state.
 */
package net.nordalor.karaoke.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PopupData;
import net.nordalor.karaoke.data.PopupPaymentData;
import net.nordalor.karaoke.ui.activity.CreditCardPaymentActivity;
import net.nordalor.karaoke.ui.activity.PaymentActivity;
import net.nordalor.karaoke.ui.activity.QRPaymentActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.ListDialog;
import net.nordalor.karaoke.ui.view.PopupImageView;

/**
 * Popup Fragment
 */

public class PopupFragment extends Fragment implements View.OnClickListener {

	private final String MODULE_NAME = PopupFragment.class.getSimpleName();

	private View mRootView = null;
	private PopupImageView mPopupImageView = null;
	private Activity mActivity = null;
	private PopupData mPopuData = null;
	private Toast mCommonToast = null;
	/**
	 * Optional; each close report is skipped while it is null.
	 */
	private OnPopupFragmentListener mOnPopupFragmentListener = null;

	public PopupFragment() {
		// Required empty public constructor
	}

	public static PopupFragment newInstance() {
		PopupFragment fragment = new PopupFragment();
		return fragment;
	}

	/**
	 * 부모 액티비티를 설정한다.
	 * 
	 * @param activity
	 *            부모 액티비티
	 */
	public void SetParentActivity(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Popup Data를 설정한다.
	 * 
	 * @param popupData
	 *            Popup Data
	 */
	public void SetPopupData(PopupData popupData) {
		// Only stores the data, without loading the image or attaching the listener, so it takes
		// effect only if called before onCreateView; for a live view use UpdateData.
		this.mPopuData = popupData;
	}

	/**
	 * Popup Fragment 리스너를 설정한다.
	 * 
	 * @param onPopupFragmentListener
	 *            Popup Fragment 리스너
	 */
	public void SetOnPopupFragmentListener(OnPopupFragmentListener onPopupFragmentListener) {
		this.mOnPopupFragmentListener = onPopupFragmentListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.i(MODULE_NAME, "onCreateView()");
		this.mRootView = inflater.inflate(R.layout.fragment_popup, container, false);

		this.mPopupImageView = this.mRootView.findViewById(R.id.img_fragment_popup);

		// With no data set the view is returned blank and taps are ignored.
		if (this.mPopuData != null) {
			if (this.mPopupImageView != null) {
				// The Glide context here is the fragment's host activity from getActivity(), while
				// taps and dialogs use mActivity.
				Glide.with(getActivity())
						.load(mPopuData.GetImageURL())
						.into(mPopupImageView);
			}

			// Popup Type이 결제 프로모션인 경우 결제를 유도하고, 링크인 경우 링크 클릭에 대한 액션을 제공한다.
			if (this.mPopuData.GetType().equals("link") || this.mPopuData.GetType().equals("single_promotion") || this.mPopuData.GetType().equals("multi_promotion")) {
				// Only these three types get the listener; any other type leaves the image inert.
				if (this.mPopupImageView != null) {
					this.mPopupImageView.setOnClickListener(this);
				}
			}
		}

		return this.mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.mRootView != null) {
			this.mRootView = null;
		}

		if (this.mPopupImageView != null) {
			this.mPopupImageView.setOnClickListener(null);
			this.mPopupImageView = null;
		}

		if (this.mCommonToast != null) {
			this.mCommonToast.cancel();
			this.mCommonToast = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_fragment_popup) {
			if (this.mPopuData.GetType().equals("link")) {
				String link = this.mPopuData.GetImagePopupLink();
				if (link.startsWith("http://") == false && link.startsWith("https://") == false)
					link = "http://" + link;
				Intent imag_popup_link_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				mActivity.startActivity(imag_popup_link_intent);

				// 팝업 종료를 리스너에 알린다.
				if (mOnPopupFragmentListener != null) {
					// Every close report in this file passes false for autoClose.
					mOnPopupFragmentListener.OnPopupClose(false);
				}
			} else if (this.mPopuData.GetType().equals("single_promotion")) {
				// The payment data's price and ID become amount and ref2; without payment data the
				// tap does nothing and no close is reported.
				PopupPaymentData popupPaymentData = this.mPopuData.GetPaymentData();
				if (popupPaymentData != null) {
					// 결제 수단 선택 팝업
					ShowChoicePaymentTypeDialog(popupPaymentData.GetPrice(), popupPaymentData.GetID());
				}
			} else if (this.mPopuData.GetType().equals("multi_promotion")) {
				// 팝업 종료를 리스너에 알린다.
				if (mOnPopupFragmentListener != null) {
					// This type opens nothing here; the tap only calls OnPopupClose on the
					// listener.
					mOnPopupFragmentListener.OnPopupClose(false);
				}
			}
		}
	}

	/**
	 * Popup Data를 갱신한다.
	 * 
	 * @param popupData
	 *            Popup Data
	 */
	public void UpdateData(PopupData popupData) {
		// Replaces the data, reloads the image when the view exists, and attaches the listener for
		// the three clickable types; null data is stored but leaves the view untouched.
		this.mPopuData = popupData;

		if (this.mPopuData != null) {
			if (this.mPopupImageView != null) {
				Glide.with(getActivity())
						.load(mPopuData.GetImageURL())
						.into(mPopupImageView);
			}
		}

		// Popup Type이 결제 프로모션인 경우 결제를 유도하고, 링크인 경우 링크 클릭에 대한 액션을 제공한다.
		if (this.mPopuData != null && (this.mPopuData.GetType().equals("link") || this.mPopuData.GetType().equals("single_promotion") || this.mPopuData.GetType().equals("multi_promotion"))) {
			if (this.mPopupImageView != null) {
				this.mPopupImageView.setOnClickListener(this);
			}
		}
	}

	/**
	 * Popup Fragment Listener
	 */
	public interface OnPopupFragmentListener {
		/**
		 * 팝업이 클로즈된 경우 콜백.
		 */
		public void OnPopupClose(boolean autoClose);
	}

	/**
	 * 결제 수단에 대한 선택 Dialog를 출력한다.
	 * 
	 * @param price
	 *            가격
	 * @param ref2
	 *            ref2
	 */
	private void ShowChoicePaymentTypeDialog(final String price, final String ref2) {
		// A price of exactly "0" goes straight to the confirm step with product id "4"; any other
		// price, null included, shows the payment-type list from GlobalDefine.
		if (price != null && price.equals("0")) {
			MoveToPaymentPage("4", price, ref2);
		} else {
			// 결제 수단 선택 대화상자 출력
			ArrayList<String> list = GlobalDefine.GetSupportPaymentTypeList(getActivity());
			final ListDialog listDialog = new ListDialog(mActivity);
			listDialog.SetTitle(getString(R.string.dialog_title_choice_payment_type));
			listDialog.SetPositiveButtonText(getString(R.string.dialog_btn_cancel));
			// 리스트 대화상자에 리스트 할당 및 클릭 리스너를 설정한다.
			listDialog.SetListDialog(list, new ListDialog.OnListItemClickListener() {
				@Override
				public void OnListItemClick(int position) {
					// The entry is compared with the localized payment-type strings, so
					// GlobalDefine's list must hold these same strings for a choice to act; an
					// empty or unmatched entry only closes the list.
					String paymentType = (String) listDialog.GetItem(position);
					if (paymentType != null && paymentType.length() > 0) {
						if (paymentType.equals(getString(R.string.activity_ticket_payment_type_prompt_pay))) {
							// This choice opens QRPaymentActivity directly with product id "3",
							// skipping the confirm dialog, and reports no close to the listener.
							Intent intent = new Intent(mActivity, QRPaymentActivity.class);
							intent.putExtra("action_bar_title", getString(R.string.activity_ticket_payment_type_prompt_pay));
							intent.putExtra("product_id", "3");
							intent.putExtra("amount", price);
							intent.putExtra("ref2", ref2);
							mActivity.startActivity(intent);
							mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
						} else if (paymentType.equals(getString(R.string.activity_ticket_payment_type_line_pay))) {
							// The next three choices go through the confirm dialog with product
							// ids "4", "6" and "5" in turn.
							MoveToPaymentPage("4", price, ref2);
						} else if (paymentType.equals(getString(R.string.activity_ticket_payment_type_credit_card))) {
							MoveToPaymentPage("6", price, ref2);
						} else if (paymentType.equals(getString(R.string.activity_ticket_payment_type_wechat_pay))) {
							MoveToPaymentPage("5", price, ref2);
						}
					}
					listDialog.dismiss();
				}
			});
			listDialog.SetOnListButtonClickListener(new ListDialog.OnListButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					listDialog.dismiss();
				}
			});
			listDialog.show();
		}
	}

	/**
	 * 결제 액티비티로 이동한다.
	 *
	 * @param price
	 *            가격
	 * @param ref2
	 *            ref2
	 */
	private void MoveToPaymentPage(final String product_id, final String price, final String ref2) {
		try {
			// Nothing starts until the user confirms; the negative button only closes the dialog
			// and reports nothing.
			final ConfirmDialog confirmDialog = new ConfirmDialog(mActivity, 2);
			confirmDialog.SetMessage(getString(R.string.dialog_msg_move_to_payment_page));
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_cancel));
			// 대화상자 클릭 리스너를 정의한다.
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					Intent intent = null;
					// The id picks the activity: "4" and "5" open PaymentActivity and "6" opens
					// CreditCardPaymentActivity; the id also goes out in the "product_id" extra.
					if (product_id == "4") {   // LINE PAY
						intent = new Intent(mActivity, PaymentActivity.class);
					} else if (product_id == "6") {    // Credit Card PAY
						intent = new Intent(mActivity, CreditCardPaymentActivity.class);
					} else if (product_id == "5") {    // We Chat PAY
						intent = new Intent(mActivity, PaymentActivity.class);
					}
					intent.putExtra("product_id", product_id);
					intent.putExtra("amount", price);
					intent.putExtra("ref2", ref2);
					// Requested on the parent activity, so the result with code 3000 reaches that
					// activity's onActivityResult, not this fragment.
					mActivity.startActivityForResult(intent, 3000);
					mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

					// 대화상자를 닫는다.
					confirmDialog.dismiss();

					// 팝업 종료를 리스너에 알린다.
					if (mOnPopupFragmentListener != null) {
						// The close is reported only after the payment activity has started and
						// the confirm dialog is dismissed.
						mOnPopupFragmentListener.OnPopupClose(false);
					}
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		} catch (Exception e) {
			// An exception while building or showing the dialog is only printed and no dialog
			// appears; the button callbacks run later, outside this try.
			e.printStackTrace();
		}
	}
}
