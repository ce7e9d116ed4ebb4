/*
 * Shows a paged list of notices fetched from the server, twenty at a time in descending order,
 * with swipe-to-refresh, an offline view and an empty view. A full load runs RefreshNoticeList,
 * which clears the adapter and cancels any pending call before calling RequestNoticeDataList.
 * Scrolling to the end of the loaded rows calls RequestNoticeDataList alone, which asks for the
 * next page starting at the current row count. Replies pass through RequestNoticeList's callback
 * to ResponseNoticeList, which appends the parsed rows and stores the server total that onScroll
 * compares against. mRetrofitNoticeList and mIsLoadingSongDataList together keep page requests
 * from overlapping.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoticeData;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.adapter.NoticeListAdapter;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoticeActivity extends BaseActionBarActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private final String TAG = "NoticeActivity";

	private ListView mNoticeListView;
	private NoticeListAdapter mNoticeListAdapter;
	/**
	 * Holds the call currently in flight and is null otherwise; the callbacks compare against it,
	 * so replies to a cancelled or replaced call are dropped.
	 */
	private Call<JsonObject> mRetrofitNoticeList;
	private RelativeLayout mEmptyNoticeLayout;
	/**
	 * Blocks overlapping page requests. It is set before each request and cleared once a response
	 * has been handled.
	 */
	private boolean mIsLoadingSongDataList = false;
	/**
	 * Shown in place of the list when RequestNoticeDataList finds no network; pulling it retries a
	 * full load.
	 */
	private SwipeRefreshLayout mDisconnectedNetworkLayout;
	/**
	 * Wraps the list; pulling it reloads from offset 0 after clearing the rows already shown.
	 */
	private SwipeRefreshLayout mSwipeRefreshListLayout;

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
		Initialize(R.layout.activity_notice, R.id.toolbar_activity_notice, R.string.activity_notice_title);
		mDisconnectedNetworkLayout = findViewById(R.id.layout_disconnected_network);
		mDisconnectedNetworkLayout.setVisibility(View.GONE);
		mDisconnectedNetworkLayout.setEnabled(true);
		mDisconnectedNetworkLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				ShowProgressLayout();
				RefreshNoticeList();
				// The swipe spinner is stopped at once; the progress layout shown above stays up
				// until ResponseNoticeList, or the offline branch of RequestNoticeDataList, dismisses it.
				mDisconnectedNetworkLayout.setRefreshing(false);
			}
		});

		mSwipeRefreshListLayout = findViewById(R.id.swipe_refresh_list_layout);
		mSwipeRefreshListLayout.setEnabled(true);
		mSwipeRefreshListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				ShowProgressLayout();
				RefreshNoticeList();
				mSwipeRefreshListLayout.setRefreshing(false);
			}
		});

		// Empty-state view, made visible by ResponseNoticeList when a reply has no usable body and
		// hidden again at the start of each request.
		mEmptyNoticeLayout = findViewById(R.id.layout_activty_notice_empty);

		mNoticeListView = findViewById(R.id.listview_activity_notice);
		mNoticeListView.setOnItemClickListener(this);
		mNoticeListView.setFastScrollEnabled(false);
		mNoticeListView.setScrollingCacheEnabled(true);
		mNoticeListView.setOnScrollListener(this);
		mNoticeListAdapter = new NoticeListAdapter(this);
		mNoticeListView.setAdapter(mNoticeListAdapter);

		// Request Notice Data List
		ShowProgressLayout();
		// The adapter is still empty here, so this first request starts at offset 0; the progress
		// layout shown above is dismissed by ResponseNoticeList or, when offline, by
		// RequestNoticeDataList.
		RefreshNoticeList();

		// clear Notice Badge & PUSH
		GlobalDefine.ClearNoticeCount(getApplicationContext());
		// Before Android 8.0 the launcher badge is updated through this broadcast, carrying the
		// package, the launcher class and the count read back after ClearNoticeCount; from 8.0 on
		// no broadcast is sent here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			Intent pushIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			pushIntent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
			pushIntent.putExtra("badge_count_class_name", Utils.getLauncherClassName(this));
			pushIntent.putExtra("badge_count", GlobalDefine.GetNoticeCount(NoticeActivity.this));
			sendBroadcast(pushIntent);
		}

		// Activity 구동 파라미터 처리
		if (getIntent().hasExtra("notice_id") == true)
		{
			// A launch that names a notice opens its detail page at once, on top of this list,
			// whose first page is still loading; both the page URL and the raw id are passed on.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetNoticeDetailPageURL(getIntent().getStringExtra("notice_id")));
			intent.putExtra("notice_id", getIntent().getStringExtra("notice_id"));
			startActivity(intent);
			this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");
		super.onResume();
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

		// Component Clear
		if (mNoticeListView != null)
		{
			mNoticeListView = null;
		}

		// Adapter Clear
		if (mNoticeListAdapter != null)
		{
			mNoticeListAdapter.DestroyValues();
			mNoticeListAdapter = null;
		}

		// Retrofit Call Clear
		if (mRetrofitNoticeList != null)
		{
			// Cancelling and nulling the field makes any late callback fail its identity check, so
			// no reply reaches the released adapter or views.
			mRetrofitNoticeList.cancel();
			mRetrofitNoticeList = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		KaraokeDefine.GenerateDeviceUUID(this);
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : AdapterView.OnItemClickListener Method
	/**************************************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A null item from the adapter is ignored; unlike a launch with notice_id, only the page
		// URL is passed to WebViewActivity.
		NoticeData item = (NoticeData) mNoticeListAdapter.getItem(position);
		if (item != null)
		{
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetNoticeDetailPageURL(item.GetNoticeID()));
			startActivity(intent);
			this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : AbsListView.OnScrollListener Method
	/**************************************************************************************************/
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Nothing to do
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mNoticeListAdapter != null)
		{
			ArrayList<NoticeData> noticeDataList = mNoticeListAdapter.GetNoticeDataList();
			if (noticeDataList != null && noticeDataList.size() > 0)
			{
				int dataListSize = noticeDataList.size();
				// Loads the next page once the last loaded row is on screen and the server total
				// exceeds what is loaded. Example: 20 rows, firstVisibleItem 12 and
				// visibleItemCount 8 give 20 <= 20; with a total of 45, a request for offset 20
				// goes out, pages of 20 and 5 bring the count to 45, and paging stops.
				if (dataListSize <= (firstVisibleItem + visibleItemCount))
				{
					if (dataListSize < mNoticeListAdapter.GetTotalDataSize())
					{
						// onScroll fires repeatedly while scrolling; the loading flag checked in
						// RequestNoticeDataList drops the repeats while a page is pending.
						RequestNoticeDataList();
					}
				}
			}
		}
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Member Method : Retrofit Response
	/**************************************************************************************************/
	public void RequestNoticeList(int offset, final String ordering)
	{
		RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		// Asks for up to 20 notices starting at offset in the given ordering, and keeps the call
		// so the callbacks and cancels can recognise it.
		mRetrofitNoticeList = apiService.NoticeList(offset, 20, ordering);
		mRetrofitNoticeList.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				// The field no longer holds this call once onDestroy or a refresh has cancelled it,
				// so a late callback never touches the views.
				if (mRetrofitNoticeList == call)
				{
					JsonObject object = response.body();
					// A reply without a body, such as one with an HTTP error status, takes the
					// same null path as a network failure.
					if (object != null)
					{
						ResponseNoticeList(response.body());
					}
					else
					{
						ResponseNoticeList(null);
					}
				}
				// Cleared after the current call's reply so onDestroy only cancels a call that is
				// still in flight.
				if (mRetrofitNoticeList == call)
				{
					mRetrofitNoticeList = null;
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				if (mRetrofitNoticeList == call)
				{
					// A failure is handled like a bodyless reply, so the empty view appears.
					if (t != null)
					{
						ResponseNoticeList(null);
					}
				}
				if (mRetrofitNoticeList == call)
				{
					mRetrofitNoticeList = null;
				}
			}
		});
	}

	/**
	 * Expects a JSON object with an integer "total" and an optional "notice_list" array whose
	 * entries each carry four string fields; a null argument stands for any failed or bodyless
	 * reply.
	 */
	public void ResponseNoticeList(JsonObject response)
	{
		if (response != null)
		{
			try
			{
				// A missing "total" or a missing notice field throws here or in the loop; the
				// catch then leaves the adapter untouched for this page, because SetTotalDataSize
				// and AddNoticeData come after the loop.
				int total = response.get("total").getAsInt();

				ArrayList<NoticeData> noticeDataList = new ArrayList<NoticeData>();
				JsonArray noticeListArray = response.getAsJsonArray("notice_list");
				if (noticeListArray != null && noticeListArray.size() > 0)
				{
					for (int i = 0; i < noticeListArray.size(); i++)
					{
						JsonObject tmpObj = noticeListArray.get(i).getAsJsonObject();

						String noticeID = tmpObj.get("notice_id").getAsString();
						String noticeTitle = tmpObj.get("notice_title").getAsString();
						String noticeMessage = tmpObj.get("notice_message").getAsString();
						String noticeRegDate = tmpObj.get("notice_regdate").getAsString();

						// NoticeData takes the date before the message, unlike the order in which
						// the fields are read above.
						NoticeData noticeData = new NoticeData(noticeID, noticeTitle, noticeRegDate, noticeMessage);
						noticeDataList.add(noticeData);
					}
				}

				// Total Data Size Update
				mNoticeListAdapter.SetTotalDataSize(total);

				// Adapter Update
				mNoticeListAdapter.AddNoticeData(noticeDataList);

				// Complete Data Request
				mIsLoadingSongDataList = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				DismissProgressLayout();
			}
		}
		else
		{
			// Any null reply, including one for a later page, hides both the list and the offline
			// view and leaves only the empty view; the next RequestNoticeDataList undoes this.
			mDisconnectedNetworkLayout.setVisibility(View.GONE);
			mSwipeRefreshListLayout.setVisibility(View.GONE);
			mEmptyNoticeLayout.setVisibility(View.VISIBLE);
		}

		// Runs after both branches and after the catch, so the flag is cleared and the progress
		// layout dismissed whatever the reply held.
		mIsLoadingSongDataList = false;
		DismissProgressLayout();
	}

	/**************************************************************************************************/
	/**************************************************************************************************/
	/** Private Method : 
	/**************************************************************************************************/
	private void RefreshNoticeList()
	{
		if (mNoticeListAdapter != null)
		{
			// Clearing the rows first makes RequestNoticeDataList compute offset 0.
			mNoticeListAdapter.ClearNoticeData();
		}
		if (mRetrofitNoticeList != null)
		{
			mRetrofitNoticeList.cancel();
			mRetrofitNoticeList = null;
			// The flag is reset only together with a cancelled call, because that call's callback
			// now fails the identity check and never reaches ResponseNoticeList to clear it.
			mIsLoadingSongDataList = false;
		}
		RequestNoticeDataList();
	}

	private void RequestNoticeDataList()
	{
		// Every request, whether first page or next, hides the empty view first.
		if (mEmptyNoticeLayout != null && mEmptyNoticeLayout.getVisibility() != View.GONE)
		{
			mEmptyNoticeLayout.setVisibility(View.GONE);
		}

		if (Utils.IsConnectedNetwork(this) == true)
		{
			if (mDisconnectedNetworkLayout != null && mDisconnectedNetworkLayout.getVisibility() != View.GONE)
			{
				mDisconnectedNetworkLayout.setVisibility(View.GONE);
			}

			// Visibility is restored before the loading check, so a request skipped as a duplicate
			// still brings the list back into view.
			if (mNoticeListView != null && mNoticeListView.getVisibility() != View.VISIBLE)
			{
				mNoticeListView.setVisibility(View.VISIBLE);
			}

			if (mSwipeRefreshListLayout != null && mSwipeRefreshListLayout.getVisibility() != View.VISIBLE)
			{
				mSwipeRefreshListLayout.setVisibility(View.VISIBLE);
			}

			// 현재 SongData List 를 가져오는중인 상태라면...
			if (mIsLoadingSongDataList == true)
			{
				return;
			}
			else
			{
				mIsLoadingSongDataList = true;
			}

			// The offset is the number of rows already loaded: 0 after a refresh, 20 after one
			// full page, 40 after two.
			int offsetIndex = 0;
			ArrayList<NoticeData> noticeDataList = mNoticeListAdapter.GetNoticeDataList();
			if (noticeDataList != null && noticeDataList.size() > 0)
			{
				offsetIndex = noticeDataList.size();
			}
			RequestNoticeList(offsetIndex, "desc");
		}
		else
		{
			// Offline, no request is made and the flag is left as it is; the progress layout is
			// dismissed here because no reply will come to do it.
			if (mDisconnectedNetworkLayout != null && mDisconnectedNetworkLayout.getVisibility() != View.VISIBLE)
			{
				mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
			}
			DismissProgressLayout();
		}
	}

}
