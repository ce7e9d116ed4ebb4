/*
 * Lists the logged-in user's own payment history on the first tab and the products offered for
 * sale on the second, and leads a chosen product through payment-method selection into a payment
 * screen. Each tab selection, and each onResume, hides the matching list and queues a Retrofit
 * request. Its callback hands the JSON body, or null on a missing body or failure, to the matching
 * Response method, which fills the adapter or shows the empty text, and then hides the progress
 * layout. Tapping a sale item goes through ShowChoicePaymentTypeDialog and MoveToPaymentPage to a
 * payment activity that receives product_id, amount and ref2 extras.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PaymentData;
import net.nordalor.karaoke.data.PaymentHistoryData;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.adapter.PaymentHistoryListAdapter;
import net.nordalor.karaoke.ui.adapter.PaymentListAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.ListDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketActivity extends BaseActionBarActivity implements ListView.OnItemClickListener {

	private final String TAG = TicketActivity.class.getSimpleName();

	private TabLayout mTabLayout;
	private RelativeLayout mPaymentHistoryMainLayout;
	private RelativeLayout mSellPaymentListMainLayout;
	private ListView mPaymentHistoryListView;
	private TextView mPaymentHistoryEmptyTextView;
	private PaymentHistoryListAdapter mPaymentHistoryListAdapter;
	private ListView mSellPaymentListView;
	private TextView mSellPaymentEmptyTextView;
	private PaymentListAdapter mSellPaymentListAdapter;

	/**
	 * Hold the calls in flight; each callback applies its result only while its field is non-null
	 * and clears the field when done.
	 */
	private Call<JsonObject> mRetrofitPaymentList;
	private Call<JsonObject> mRetrofitAllPaymentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		Initialize(R.layout.activity_ticket, R.id.toolbar_ticket, R.string.activity_ticket_title, R.string.activity_ticket_subtitle);

		// TAB
		mTabLayout = findViewById(R.id.tab_activity_ticket);
		// Tabs are created in array order, and the listener acts only on positions 0 and 1, so the
		// array's first entry must be the history tab and the second the sale tab; any further tab
		// selects nothing.
		String[] tab_title_array = getResources().getStringArray(R.array.activity_ticket);
		for (int i = 0; i < tab_title_array.length; i++) {
			mTabLayout.addTab(mTabLayout.newTab().setText(tab_title_array[i]));
		}
		// The listener touches the layout views looked up below, so no tab selection may happen
		// before those lookups finish, which is why the buy_ticket selection sits at the end of
		// onCreate.
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				// The history container is shown, but both its list and its empty text stay hidden
				// until the response decides which of them to show.
				if (position == 0) {
					mPaymentHistoryMainLayout.setVisibility(View.VISIBLE);
					mSellPaymentListMainLayout.setVisibility(View.GONE);
					mPaymentHistoryListView.setVisibility(View.GONE);
					mPaymentHistoryEmptyTextView.setVisibility(View.GONE);
					RequestPaymentList(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
				} else if (position == 1) {
					mPaymentHistoryMainLayout.setVisibility(View.GONE);
					mSellPaymentListMainLayout.setVisibility(View.VISIBLE);
					mSellPaymentListView.setVisibility(View.GONE);
					mSellPaymentEmptyTextView.setVisibility(View.GONE);
					RequestAllPaymentList();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		mPaymentHistoryMainLayout = findViewById(R.id.layout_activity_ticket_payment_history_list_main);
		mSellPaymentListMainLayout = findViewById(R.id.layout_activity_ticket_sell_payment_list_main);

		// Payment History List
		mPaymentHistoryListView = findViewById(R.id.listview_activity_ticket_payment_history_list);
		mPaymentHistoryListView.setFastScrollEnabled(false);
		mPaymentHistoryListView.setScrollingCacheEnabled(true);

		mPaymentHistoryListAdapter = new PaymentHistoryListAdapter(this);
		mPaymentHistoryListView.setAdapter(mPaymentHistoryListAdapter);

		mPaymentHistoryEmptyTextView = findViewById(R.id.text_activity_ticket_payment_history_empty_list);
		// Starts blank and hidden; ResponsePaymentList later sets either the empty-history message
		// or the could-not-load message.
		mPaymentHistoryEmptyTextView.setText("");
		mPaymentHistoryEmptyTextView.setVisibility(View.GONE);

		// Sell Payment List
		mSellPaymentListView = findViewById(R.id.listview_activity_ticket_sell_payment_list);
		mSellPaymentListView.setFastScrollEnabled(false);
		mSellPaymentListView.setScrollingCacheEnabled(true);
		mSellPaymentListView.setOnItemClickListener(this);

		mSellPaymentListAdapter = new PaymentListAdapter(this);
		mSellPaymentListView.setAdapter(mSellPaymentListAdapter);

		mSellPaymentEmptyTextView = findViewById(R.id.text_activity_ticket_sell_payment_empty_list);
		mSellPaymentEmptyTextView.setVisibility(View.GONE);

		// Both containers start hidden; onResume or a tab selection reveals the one for the
		// current tab.
		mPaymentHistoryMainLayout.setVisibility(View.GONE);
		mSellPaymentListMainLayout.setVisibility(View.GONE);

		// An intent carrying a buy_ticket extra opens straight on the sale tab; only the extra's
		// presence matters, not its value. Selecting the tab fires the listener, which queues the
		// sale request, and onResume then queues it again for the same tab.
		try {
			if (getIntent().hasExtra("buy_ticket")) {
				mTabLayout.getTabAt(1).select();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		// Whichever request callback finishes, success or failure, dismisses this progress layout.
		ShowProgressLayout();

		// Repeats the tab listener's visibility reset and request, so coming back from a payment
		// screen reloads the current tab's data.
		if (mTabLayout.getSelectedTabPosition() == 0) {
			mPaymentHistoryMainLayout.setVisibility(View.VISIBLE);
			mSellPaymentListMainLayout.setVisibility(View.GONE);
			mPaymentHistoryListView.setVisibility(View.GONE);
			mPaymentHistoryEmptyTextView.setVisibility(View.GONE);
			RequestPaymentList(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
		}
		else if (mTabLayout.getSelectedTabPosition() == 1) {
			mPaymentHistoryMainLayout.setVisibility(View.GONE);
			mSellPaymentListMainLayout.setVisibility(View.VISIBLE);
			mSellPaymentListView.setVisibility(View.GONE);
			mSellPaymentEmptyTextView.setVisibility(View.GONE);
			RequestAllPaymentList();
		}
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

		// Each adapter is detached from its list before its values are destroyed, and every
		// reference is nulled; the Response methods check these fields for null only in their
		// null-data and exception paths.
		if (mPaymentHistoryListView != null) {
			mPaymentHistoryListView.setAdapter(null);
			mPaymentHistoryListView = null;
		}

		if (mPaymentHistoryListAdapter != null) {
			mPaymentHistoryListAdapter.DestroyValues();
			mPaymentHistoryListAdapter = null;
		}

		if (mPaymentHistoryEmptyTextView != null) {
			mPaymentHistoryEmptyTextView = null;
		}

		if (mSellPaymentListView != null) {
			mSellPaymentListView.setAdapter(null);
			mSellPaymentListView = null;
		}

		if (mSellPaymentListAdapter != null) {
			mSellPaymentListAdapter.DestroyValues();
			mSellPaymentListAdapter = null;
		}

		if (mSellPaymentEmptyTextView != null) {
			mSellPaymentEmptyTextView = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		KaraokeDefine.GenerateDeviceUUID(this);
	}

	@Override
	public void finish() {
		super.finish();

		// The slide-in-left/out-right exit mirrors the slide-in-right/out-left used when this
		// screen opens a payment activity.
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the sale list has this listener, and the id check filters again; the adapter item
		// is cast to PaymentData, its price becomes the amount and its payment ID becomes ref2.
		if (parent.getId() == R.id.listview_activity_ticket_sell_payment_list) {
			PaymentData payment_data = (PaymentData)mSellPaymentListAdapter.getItem(position);

			ShowChoicePaymentTypeDialog(payment_data.GetPaymentPrice(), payment_data.GetPaymentID());
		}
	}

	/**
	 * 로그인한 내 결제내역리스트 요청
	 *
	 * @param account_type
	 * @param id
	 * @param pw
	 */
	private void RequestPaymentList(String account_type, String id, String pw) {
		// The login values from GlobalDefine are sent in a map keyed id, pw and account_type.
		HashMap<String, String> params = new HashMap<>();
		params.put("id", id);
		params.put("pw", pw);
		params.put("account_type", account_type);

		RetrofitAPIService retrofit_api_service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		mRetrofitPaymentList = retrofit_api_service.PaymentList(params);
		mRetrofitPaymentList.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// Retrofit gives a null body for a non-2xx status or an empty body, and that null
				// is passed on so the could-not-load message appears.
				if (mRetrofitPaymentList != null) {
					JsonObject json_object = response.body();
					if (json_object != null)
						ResponsePaymentList(response.body());
					else
						ResponsePaymentList(null);
				}

				DismissProgressLayout();
				mRetrofitPaymentList = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failure also passes null, giving the same message as a bad response; both
				// callbacks hide the progress layout either way.
				if (mRetrofitPaymentList != null && t != null) {
					ResponsePaymentList(null);
				}

				DismissProgressLayout();
				mRetrofitPaymentList = null;
			}
		});
	}

	/**
	 * 서버의 모든 제품 결제 내역 리스트 요청
	 */
	private void RequestAllPaymentList() {
		RetrofitAPIService retrofit_api_service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		mRetrofitAllPaymentList = retrofit_api_service.GetAllPaymentList();
		mRetrofitAllPaymentList.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitAllPaymentList != null) {
					JsonObject json_object = response.body();
					if (json_object != null)
						ResponseAllPaymentList(response.body());
					else
						ResponseAllPaymentList(null);
				}

				DismissProgressLayout();
				mRetrofitAllPaymentList = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitAllPaymentList != null && t != null) {
					ResponseAllPaymentList(null);
				}

				DismissProgressLayout();
				mRetrofitAllPaymentList = null;
			}
		});
	}

	/**
	 * 로그인한 내 결제내역리스트 응답
	 *
	 * @param response_data
	 */
	public void ResponsePaymentList(JsonObject response_data) {
		try {
			if (response_data != null) {
				// The expected JSON holds a result string, a content array and one server_time
				// string shared by every entry. If result or server_time is missing, get returns
				// null and getAsString throws, which the catch turns into the could-not-load
				// message.
				String result = response_data.get("result").getAsString();
				if (result.equals("success")) {
					JsonArray json_array = response_data.getAsJsonArray("content");
					String server_time = response_data.get("server_time").getAsString();

					ArrayList<PaymentHistoryData> payment_list = new ArrayList<PaymentHistoryData>();
					// Example: result "success" with an empty content array shows the
					// empty-history text; "success" with two entries shows a list of two
					// PaymentHistoryData rows; any other result shows could-not-load.
					if (json_array != null && json_array.size() > 0) {
						for (int i = 0; i < json_array.size(); i++) {
							JsonObject object = json_array.get(i).getAsJsonObject();
							PaymentHistoryData payment_history_data = new PaymentHistoryData(server_time, object);
							payment_list.add(payment_history_data);
						}

						mPaymentHistoryListView.setVisibility(View.VISIBLE);
						mPaymentHistoryEmptyTextView.setVisibility(View.GONE);
						mPaymentHistoryListAdapter.UpdatePaymentHistoryData(payment_list);
					} else {
						mPaymentHistoryListView.setVisibility(View.GONE);
						mPaymentHistoryEmptyTextView.setVisibility(View.VISIBLE);
						mPaymentHistoryEmptyTextView.setText(R.string.activity_ticket_empty_payment_history);
					}
				} else {
					mPaymentHistoryListView.setVisibility(View.GONE);
					mPaymentHistoryEmptyTextView.setVisibility(View.VISIBLE);
					mPaymentHistoryEmptyTextView.setText(R.string.activity_ticket_not_load_payment_history);
				}
			} else {
				if (mPaymentHistoryListView != null)
					mPaymentHistoryListView.setVisibility(View.GONE);
				if (mPaymentHistoryEmptyTextView != null) {
					mPaymentHistoryEmptyTextView.setVisibility(View.VISIBLE);
					mPaymentHistoryEmptyTextView.setText(R.string.activity_ticket_not_load_payment_history);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mPaymentHistoryListView != null) {
				mPaymentHistoryListView.setVisibility(View.GONE);
			}
			if (mPaymentHistoryEmptyTextView != null) {
				mPaymentHistoryEmptyTextView.setVisibility(View.VISIBLE);
				mPaymentHistoryEmptyTextView.setText(R.string.activity_ticket_not_load_payment_history);
			}
		}
	}

	/**
	 * 서버의 모든 제품 결제 내역 리스트 응답
	 *
	 * @param response_data
	 */
	public void ResponseAllPaymentList(JsonObject response_data) {
		try {
			if (response_data != null) {
				String result = response_data.get("result").getAsString();
				if (result.equals("success")) {
					JsonArray json_array = response_data.getAsJsonArray("content");

					ArrayList<PaymentData> payment_list = new ArrayList<PaymentData>();
					if (json_array != null && json_array.size() > 0) {
						for (int i = 0; i < json_array.size(); i++) {
							JsonObject object = json_array.get(i).getAsJsonObject();
							PaymentData payment_data = new PaymentData(object);
							payment_list.add(payment_data);
						}
					}

					// Unlike the history tab, a successful response with an empty or missing
					// content array still shows the list with zero rows. The empty text appears
					// only for a non-success result, null data or an exception, and this method
					// sets no text on it.
					mSellPaymentListView.setVisibility(View.VISIBLE);
					mSellPaymentEmptyTextView.setVisibility(View.GONE);
					mSellPaymentListAdapter.UpdatePaymentDataList(payment_list);
				} else {
					mSellPaymentListView.setVisibility(View.GONE);
					mSellPaymentEmptyTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mSellPaymentListView != null)
					mSellPaymentListView.setVisibility(View.GONE);
				if (mSellPaymentEmptyTextView != null)
					mSellPaymentEmptyTextView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mSellPaymentListView != null)
				mSellPaymentListView.setVisibility(View.GONE);
			if (mSellPaymentEmptyTextView != null)
				mSellPaymentEmptyTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 결제수단선택 Dialog
	 */
	private void ShowChoicePaymentTypeDialog(final String amount, final String ref2) {
		// An amount equal to the string "0" skips method selection and goes straight to
		// MoveToPaymentPage with product id "4"; a null amount or any other value, such as "100",
		// opens the list dialog.
		if (amount != null && amount.equals("0")) {
			MoveToPaymentPage("4", amount, ref2);
		} else {
			// Tapped items are matched back by comparing with the localized resource strings, so
			// this list must hold those same strings; an item that matches none of them only
			// closes the dialog.
			final ArrayList<String> support_payment_list = GlobalDefine.GetSupportPaymentTypeList(this);
			final ListDialog listDialog = new ListDialog(this);
			listDialog.SetTitle(getString(R.string.dialog_title_choice_payment_type));
			// The cancel label sits on the dialog's positive button, whose handler below only
			// dismisses.
			listDialog.SetPositiveButtonText(getString(R.string.dialog_btn_cancel));
			listDialog.SetListDialog(support_payment_list, new ListDialog.OnListItemClickListener() {
				@Override
				public void OnListItemClick(int position) {
					String payment_item = (String)listDialog.GetItem(position);
					if (payment_item != null && payment_item.length() > 0) {
						if (payment_item.equals(getString(R.string.activity_ticket_payment_type_prompt_pay))) {
							// Prompt pay skips the confirm dialog and opens QRPaymentActivity
							// directly, with product_id "3" and its own toolbar title.
							Intent intent = new Intent(TicketActivity.this, QRPaymentActivity.class);
							intent.putExtra("action_bar_title", getString(R.string.activity_ticket_payment_type_prompt_pay));
							intent.putExtra("product_id", "3");
							intent.putExtra("amount", amount);
							intent.putExtra("ref2", ref2);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
						} else if (payment_item.equals(getString(R.string.activity_ticket_payment_type_wechat_pay))) {
							// The other methods go through the confirm dialog: wechat pay as "5",
							// credit card as "6", line pay as "4".
							MoveToPaymentPage("5", amount, ref2);
						} else if (payment_item.equals(getString(R.string.activity_ticket_payment_type_credit_card))) {
							MoveToPaymentPage("6", amount, ref2);
						} else if (payment_item.equals(getString(R.string.activity_ticket_payment_type_line_pay))) {
							MoveToPaymentPage("4", amount, ref2);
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
	 * 결제창으로 이동
	 *
	 * @param product_id
	 * @param amount
	 * @param ref2
	 */
	private void MoveToPaymentPage(final String product_id, final String amount, final String ref2) {
		// Any exception while building or showing the dialog is printed, and the move to payment
		// is dropped.
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
			confirmDialog.SetMessage(getString(R.string.dialog_msg_move_to_payment_page));
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_cancel));
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					Intent intent = null;
					// Product id "4" and "5" open PaymentActivity and "6" opens
					// CreditCardPaymentActivity; the same three extras are passed to each.
					if (product_id == "4") {
						intent = new Intent(TicketActivity.this, PaymentActivity.class);
					} else if (product_id == "6") {
						intent = new Intent(TicketActivity.this, CreditCardPaymentActivity.class);
					} else if (product_id == "5") {
						intent = new Intent(TicketActivity.this, PaymentActivity.class);
					}
					intent.putExtra("product_id", product_id);
					intent.putExtra("amount", amount);
					intent.putExtra("ref2", ref2);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
					confirmDialog.dismiss();
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
