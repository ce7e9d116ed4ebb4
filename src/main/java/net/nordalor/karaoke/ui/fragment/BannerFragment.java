/*
 * Shows one banner image and turns a tap on it into an action picked by the banner's type. The
 * host passes the parent activity and banner data through SetParentActivity and SetBannerData or
 * UpdateData. onCreateView loads the image with Glide and, when no data was set, rebuilds a
 * BannerData from the three strings onSaveInstanceState wrote. A "link" tap opens the banner's
 * link, and a "single_promotion" tap with payment data leads through a payment-type list and a
 * confirm dialog to a payment activity. Taps and dialogs use mActivity, so SetParentActivity has
 * to be called before the user can tap.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BannerData;
import net.nordalor.karaoke.data.BannerPaymentData;
import net.nordalor.karaoke.ui.activity.CreditCardPaymentActivity;
import net.nordalor.karaoke.ui.activity.PaymentActivity;
import net.nordalor.karaoke.ui.activity.QRPaymentActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.ListDialog;

/**
 * Banner Fragment
 */

public class BannerFragment extends Fragment implements View.OnClickListener {

    private final String MODULE_NAME = BannerFragment.class.getSimpleName();

    private View mRootView = null;
    private ImageView mBannerImageView = null;
    private Activity mActivity = null;
    private BannerData mBannerData = null;
    private Toast mCommonToast = null;
    /**
     * These three strings only hold what onCreateView reads back from the saved state, before it
     * builds a new BannerData from them.
     */
    private String bannerID;
    private String bannerType;
    private String bannerImageURL;

    public BannerFragment() {
        // Required empty public constructor
    }

    /**
     * The factory puts nothing in the fragment's arguments, so the banner data and parent activity
     * reach it only through the setters.
     */
    public static BannerFragment newInstance() {
        BannerFragment fragment = new BannerFragment();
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
     * Banner Data를 설정한다.
     *
     * @param bannerData
     *            Banner Data
     */
    public void SetBannerData(BannerData bannerData) {
        // The data is stored even when null. The image loads right away only when both the view
        // and the parent activity exist; otherwise onCreateView loads it later. Unlike UpdateData,
        // no click listener is attached here; onCreateView does that.
        this.mBannerData = bannerData;

        if (this.mBannerData != null) {
            if (mActivity != null && mBannerImageView != null) {
                Glide.with(mActivity)
                        .load(this.mBannerData.GetImageURL())
                        .into(mBannerImageView);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(MODULE_NAME, "onCreateView()");

        this.mRootView = inflater.inflate(R.layout.fragment_banner, container, false);

        this.mBannerImageView = this.mRootView.findViewById(R.id.img_fragment_banner);

        // 이미 데이터가 설정되어 있는 경우
        if (this.mBannerData != null) {
            // Data set before the view existed is drawn here, with the activity given to
            // SetParentActivity as the Glide context.
            Glide.with(mActivity)
                    .load(this.mBannerData.GetImageURL())
                    .into(mBannerImageView);
        } else {
            // 데이터가 비어 있는 경우 저장된 인스턴스 상태로부터 배너 데이터를 복원한다.

            Log.e(MODULE_NAME, "banner data is null");

            // The keys match those written in onSaveInstanceState, and the values go to the
            // BannerData constructor in the order type, ID, image URL; only these three values
            // survive the restore.
            this.bannerType = savedInstanceState.getString("bannerType");
            this.bannerID = savedInstanceState.getString("bannerID");
            this.bannerImageURL = savedInstanceState.getString("bannerURL");

            // 배너 데이터 생성
            this.mBannerData = new BannerData(this.bannerType, this.bannerID, this.bannerImageURL);

            Glide.with(getActivity())
                    .load(mBannerData.GetImageURL())
                    .into(mBannerImageView);
        }

        // Banner Type이 결제 프로모션인 경우 결제를 유도하고, 링크인 경우 링크 클릭에 대한 액션을 제공한다.
        if (this.mBannerData != null &&
                (this.mBannerData.GetType().equals("link") || this.mBannerData.GetType().equals("single_promotion") || this.mBannerData.GetType().equals("multi_promotion"))) {
            // Only "link", "single_promotion" and "multi_promotion" make the image clickable; for
            // any other type taps do nothing.
            if (this.mBannerImageView != null) {
                this.mBannerImageView.setOnClickListener(this);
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

        // Clearing the view fields and the click listener drops the references between the
        // fragment and its views; a shown toast is cancelled so it does not stay on screen after
        // the fragment is gone.
        if (this.mRootView != null) {
            this.mRootView = null;
        }

        if (this.mBannerImageView != null) {
            this.mBannerImageView.setOnClickListener(null);
            this.mBannerImageView = null;
        }

        if (this.mCommonToast != null) {
            this.mCommonToast.cancel();
            this.mCommonToast = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // After the default state, saves the banner's ID, type and image URL under the keys
        // onCreateView reads back; nothing else of the banner is kept, and mBannerData must be set
        // by this point.
        super.onSaveInstanceState(outState);

        // 인스턴스 상태를 저장한다.
        outState.putString("bannerID", this.mBannerData.GetID());
        outState.putString("bannerType", this.mBannerData.GetType());
        outState.putString("bannerURL", this.mBannerData.GetImageURL());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_fragment_banner) {
            if (this.mBannerData.GetType().equals("link")) {
                String link = this.mBannerData.GetImageBannerLink();
                if (link.startsWith("http://") == false && link.startsWith("https://") == false)
                    link = "http://" + link;
                Intent imag_banner_link_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                mActivity.startActivity(imag_banner_link_intent);
            } else {
                if (this.mBannerData.GetType().equals("single_promotion")) {
                    // The payment data's price and ID go on as amount and ref2; a promotion
                    // without payment data ignores the tap.
                    BannerPaymentData bannerPaymentData = this.mBannerData.GetPaymentData();
                    if (bannerPaymentData != null) {
                        // 결제 수단 선택 팝업
                        ShowChoicePaymentTypeDialog(bannerPaymentData.GetPrice(), bannerPaymentData.GetID());
                    }
                } else if (this.mBannerData.GetType().equals("multi_promotion")) {
                }
            }
        }
    }

    /**
     * Banner Data를 갱신한다.
     *
     * @param bannerData
     *            Banner Data
     */
    public void UpdateData(BannerData bannerData) {
        // Replaces the data and reloads the image like SetBannerData, then attaches the click
        // listener for the three clickable types, so an already shown view reacts to the new
        // banner. bannerData must not be null, as its type is always read.
        this.mBannerData = bannerData;

        if (this.mBannerData != null) {
            if (mActivity != null && mBannerImageView != null) {
                Glide.with(mActivity)
                        .load(this.mBannerData.GetImageURL())
                        .into(mBannerImageView);
            }
        }

        // Banner Type이 결제 프로모션인 경우 결제를 유도하고, 링크인 경우 링크 클릭에 대한 액션을 제공한다.
        if (this.mBannerData.GetType().equals("link") || this.mBannerData.GetType().equals("single_promotion") || this.mBannerData.GetType().equals("multi_promotion")) {
            if (this.mBannerImageView != null) {
                this.mBannerImageView.setOnClickListener(this);
            }
        }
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
        // A price of exactly "0" skips the list and goes straight to the confirm step with product
        // id "4"; any other price, null included, shows the list of payment types from
        // GlobalDefine.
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
                    // The tapped entry is compared with the localized payment-type strings, so the
                    // list from GlobalDefine has to hold these same resource strings for a choice
                    // to act; an empty or unmatched entry only closes the dialog.
                    String paymentType = (String) listDialog.GetItem(position);
                    if (paymentType != null && paymentType.length() > 0) {
                        if (paymentType.equals(getString(R.string.activity_ticket_payment_type_prompt_pay))) {
                            // This choice opens QRPaymentActivity straight away with product id
                            // "3" and an action bar title, skipping the confirm dialog and asking
                            // for no result.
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
            // Nothing starts until the user confirms; the negative button only closes the dialog.
            final ConfirmDialog confirmDialog = new ConfirmDialog(mActivity, 2);
            confirmDialog.SetMessage(getString(R.string.dialog_msg_move_to_payment_page));
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_cancel));
            // 대화상자 클릭 리스너를 정의한다.
            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                @Override
                public void OnPositiveClick() {
                    Intent intent = null;
                    // The id picks the activity: "4" and "5" open PaymentActivity, "6" opens
                    // CreditCardPaymentActivity, and the id itself also goes out in the
                    // "product_id" extra.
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
                    // Because the request is made on the parent activity, the result with code
                    // 3000 comes back to that activity's onActivityResult, not to this fragment.
                    mActivity.startActivityForResult(intent, 3000);
                    mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

                    // 대화상자를 닫는다.
                    confirmDialog.dismiss();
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
