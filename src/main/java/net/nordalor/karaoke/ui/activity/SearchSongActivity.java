/*
 * Runs a song search screen that switches between the saved search history and an embedded song
 * list fragment, driven by the text in the action-bar search view. Non-empty query text is handed
 * to the fragment as the search keyword. Empty text brings back the history list, which is
 * reloaded from the history helper. Voice search goes through one shared dialog whose buttons and
 * message are rewritten for the request, success and failure states; a recognised keyword is saved
 * to history and written into the search view. A keyword passed in the launching intent is held
 * until the options menu has created the search view. Rewarded ads are loaded and shown when the
 * fragment asks, and load and finish results are reported back to it.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.SearchHistoryDBHelper;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.IconDialog;
import net.nordalor.karaoke.ui.fragment.SongListFragment;
import net.nordalor.karaoke.util.Utils;

/**
 * Acts as its own listener for menu expansion, speech recognition, query text, fragment refresh
 * and progress, and the delete-all click, so most behaviour lives in these callbacks.
 */
public class SearchSongActivity extends BaseActionBarActivity implements MenuItem.OnActionExpandListener, RecognitionListener, SearchView.OnQueryTextListener, SongListFragment.OnListRefreshListener, SongListFragment.OnProgressListener, View.OnClickListener {

	private final String TAG = SearchSongActivity.class.getSimpleName();

	private SearchView mSearchView;

	/**
	 * One dialog instance is reused for every voice-search state, so each state setter must
	 * overwrite the buttons, message and dismiss listener left by the previous state.
	 */
	private IconDialog mSTTDialog;

	private SpeechRecognizer mRecognizer;
	/**
	 * Keyword from the launching intent, kept here because the search view does not exist until
	 * onCreateOptionsMenu; SetSTTKeyword consumes it and resets it to null.
	 */
	private String mSTTKeyword;

	private SearchHistoryDBHelper mSearchHistoryDBHelper;

	private SearchHistoryAdapter mSearchHistoryAdapter;
	private LinearLayout mSearchHistoryLayout;
	private TextView mSearchHistoryDeleteAllTextView;
	private ListView mSearchHistoryListView;

	private FrameLayout mSongListFragmentContainerLayout;
	private SongListFragment mSongListFragment;

	private RewardedAd mRewardedAd;
	/**
	 * List type recorded at the last load request; OnShowAds only shows an ad when the caller's
	 * list type matches this value.
	 */
	private int adsListType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// The saved language is applied before Initialize inflates the layout.
		String lang = GlobalDefine.GetUseLanguage(this);
		if (!lang.equals("default")) Utils.ChangeLanguage(this, lang);

		Intent intent = getIntent();

		Initialize(R.layout.activity_search_song, R.id.toolbar_search_song, "");
		// mToolBar comes from the base class, so this call has to follow Initialize.
		setSupportActionBar(mToolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mSearchHistoryDBHelper = SearchHistoryDBHelper.GetInstance(SearchSongActivity.this);

		mSongListFragmentContainerLayout = findViewById(R.id.layout_activity_search_song_container);

		mSongListFragment = new SongListFragment(SearchSongActivity.this);
		mSongListFragment.SetListType(5);
		mSongListFragment.SetOnListRefreshListener(this);
		mSongListFragment.SetOnProgressListener(this);
		// Lets the fragment ask this activity to load and show rewarded ads through onAdsListener.
		mSongListFragment.SetOnAdsListener(onAdsListener);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is always attached; whether it is seen is controlled only by the visibility
		// of its container below.
		ft.replace(R.id.layout_activity_search_song_container, mSongListFragment);
		ft.commit();

		mSearchHistoryLayout = findViewById(R.id.layout_activity_search_song_history);
		mSearchHistoryDeleteAllTextView = findViewById(R.id.text_activity_search_song_history_delete_all);
		mSearchHistoryDeleteAllTextView.setOnClickListener(this);
		mSearchHistoryListView = findViewById(R.id.listview_activity_search_song_history);
		mSearchHistoryListView.setFastScrollEnabled(false);
		mSearchHistoryListView.setScrollingCacheEnabled(true);

		mSearchHistoryAdapter = new SearchHistoryAdapter();
		mSearchHistoryAdapter.UpdateSearchHistoryDataList(mSearchHistoryDBHelper.GetAllList(this));
		mSearchHistoryListView.setAdapter(mSearchHistoryAdapter);

		// A non-empty "stt" extra opens straight on the song list, while a missing or empty extra
		// opens on the history list; the keyword itself is applied later in SetSTTKeyword.
		if (intent.hasExtra("stt")) {
			String match = intent.getStringExtra("stt");
			if (match != null && match.length() > 0) {
				mSTTKeyword = match;
				mSearchHistoryLayout.setVisibility(View.GONE);
				mSongListFragmentContainerLayout.setVisibility(View.VISIBLE);
			} else {
				mSTTKeyword = null;
				mSearchHistoryLayout.setVisibility(View.VISIBLE);
				mSongListFragmentContainerLayout.setVisibility(View.GONE);
			}
		} else {
			mSTTKeyword = null;
			mSearchHistoryLayout.setVisibility(View.VISIBLE);
			mSongListFragmentContainerLayout.setVisibility(View.GONE);
		}

		// The recognizer is created once per activity and reused for every attempt; onDestroy
		// releases it.
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(this);
		mSTTDialog = new IconDialog(SearchSongActivity.this, 1, true);
		mSTTDialog.SetTitle(getText(R.string.dialog_title_stt).toString());
		mSTTDialog.SetIconImageResource(R.drawable.icon_dialog_stt);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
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

		// Listeners are detached and the history list is emptied so the search view and adapter no
		// longer point back into this activity.
		if (mSearchHistoryDBHelper != null) {
			mSearchHistoryDBHelper = null;
		}

		if (mRecognizer != null) {
			mRecognizer.destroy();
		}

		if (mSearchView != null) {
			mSearchView.setOnQueryTextListener(null);
			mSearchView.setOnQueryTextFocusChangeListener(null);
			mSearchView = null;
		}

		if (mSearchHistoryListView != null) {
			mSearchHistoryListView = null;
		}

		if (mSearchHistoryAdapter != null) {
			// Passing null makes the adapter clear the list it currently holds before dropping it.
			mSearchHistoryAdapter.UpdateSearchHistoryDataList(null);
			mSearchHistoryAdapter = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Request code 4 is the same code checked in onRequestPermissionsResult, which starts
		// voice search once the permission is granted; with the permission already held it starts
		// at once.
		if (id == R.id.menu_actionbar_search_stt) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				String[] permission = {Manifest.permission.RECORD_AUDIO};
				ActivityCompat.requestPermissions(this, permission, 4);
			} else {
				StartSTTOperation();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_actionbar_search, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_actionbar_search_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextListener(this);

		// Must run after mSearchView is assigned, because SetSTTKeyword writes the pending keyword
		// into it.
		SetSTTKeyword();

		// The listener is attached after this expansion, so the false return of
		// onMenuItemActionExpand does not block the initial expansion.
		searchItem.expandActionView();
		searchItem.setOnActionExpandListener(this);

		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_actionbar_search_search) {
			// Collapsing the search field is treated as leaving the screen; returning false stops
			// the menu item itself from collapsing.
			onBackPressed();
		}
		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {
		// Submitting only records the keyword in history; the search already follows each text
		// change, and false leaves the search view's default submit handling in place.
		mSearchHistoryDBHelper.InsertSearchHistorySong(SearchSongActivity.this, keyword);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke updates the fragment's keyword; when the text becomes empty, for example
		// after typing "ab" and deleting both letters, history is reread so entries saved by
		// earlier submits appear.
		if (newText.length() > 0) {
			mSongListFragment.SetSearchKeyword(newText);
			mSearchHistoryLayout.setVisibility(View.GONE);
			mSongListFragmentContainerLayout.setVisibility(View.VISIBLE);
		} else {
			mSearchHistoryLayout.setVisibility(View.VISIBLE);
			mSearchHistoryAdapter.UpdateSearchHistoryDataList(mSearchHistoryDBHelper.GetAllList(this));
			mSongListFragmentContainerLayout.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onReadyForSpeech(Bundle bundle) {

	}

	@Override
	public void onBeginningOfSpeech() {

	}

	@Override
	public void onRmsChanged(float v) {

	}

	@Override
	public void onBufferReceived(byte[] bytes) {

	}

	@Override
	public void onEndOfSpeech() {

	}

	@Override
	public void onError(int i) {
		// Every recognizer error code, whatever its value, leads to the same failure dialog.
		FailToSTT();
	}

	@Override
	public void onResults(Bundle bundle) {
		ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Only the first of up to five requested matches is used, and only while the dialog is
		// still open; a result that arrives after the dialog was closed goes to FailToSTT.
		if (matches != null && mSTTDialog != null && mSTTDialog.isShowing() && matches.size() > 0) {
			final String topKeyword = matches.get(0);
			mSTTDialog.SetMessage(String.format(getResources().getString(R.string.dialog_msg_stt_success), topKeyword));
			mSTTDialog.SetOnDismissDelayListener(new IconDialog.OnDismissDelayListener() {
				@Override
				public void OnDismiss() {
					if (mSearchHistoryDBHelper != null) {
						mSearchHistoryDBHelper.InsertSearchHistorySong(getApplicationContext(), topKeyword);
					}
					// setQuery with submit set to false fires onQueryTextChange, which shows the
					// song list for the recognised keyword.
					mSearchView.onActionViewExpanded();
					mSearchView.setQuery(topKeyword, false);
					mSearchView.clearFocus();
				}
			});
			mSTTDialog.DelayedDismiss();
		} else {
			FailToSTT();
		}

	}

	@Override
	public void onPartialResults(Bundle bundle) {

	}

	@Override
	public void onEvent(int i, Bundle bundle) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 4) {
			// An empty result array means the request ended without an answer, so voice search is
			// not started.
			if (grantResults.length == 0)
				return;
			for (int i = 0; i < permissions.length; ++i) {
				// A denial of RECORD_AUDIO shows a toast and stops; only when no entry for it is
				// denied does voice search start.
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					ShowToastMessage(R.string.toast_msg_permission_dinied_record_audio);
					return;
				}
			}
			StartSTTOperation();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clears every stored entry and sets the adapter list to null, so getCount returns 0 and
		// the list shows empty.
		if (id == R.id.text_activity_search_song_history_delete_all) {
			if (mSearchHistoryDBHelper != null) {
				mSearchHistoryDBHelper.RemoveAllSearchHistory();
			}

			if (mSearchHistoryAdapter != null) {
				mSearchHistoryAdapter.UpdateSearchHistoryDataList(null);
			}
		}
	}

	/**
	 * Resets the dialog to its request state with a single cancel button. Clearing the dismiss
	 * listener stops a callback left by an earlier success from firing.
	 */
	private void StartSTTOperation() {
		mSTTDialog.SetButtonType(1);
		mSTTDialog.SetMessage(getText(R.string.dialog_msg_stt_reqeust).toString());
		mSTTDialog.SetOnDismissDelayListener(null);
		mSTTDialog.SetPositiveButtonText(getText(R.string.dialog_btn_cancel).toString());
		mSTTDialog.SetIconButtonListener(new IconDialog.OnIconButtonClickListener() {
			@Override
			public void OnPositiveClick() {
				mSTTDialog.dismiss();
				mRecognizer.cancel();
			}

			@Override
			public void OnNegativeClick() {
				mSTTDialog.dismiss();
				mRecognizer.cancel();
			}
		});

		// From the failure dialog's retry the dialog is already showing, so it is only updated in
		// place rather than shown again.
		if (mSTTDialog != null && !mSTTDialog.isShowing()) {
			mSTTDialog.show();
		}

		// The same locale from the feature settings fills every language extra, and up to five
		// web-search-style results are requested.
		String lang = GlobalDefine.GetFeatures().GetDefaultLocale();

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
		intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, lang);
		intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{lang});
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

		mRecognizer.startListening(intent);
	}

	/**
	 * Switches the shared dialog to its failure state with retry and cancel buttons; retry goes
	 * through the same permission check as the menu item.
	 */
	private void FailToSTT() {
		mSTTDialog.SetButtonType(2);
		mSTTDialog.SetTitle(getText(R.string.dialog_title_stt).toString());
		mSTTDialog.SetMessage(getText(R.string.dialog_msg_stt_fail).toString());
		mSTTDialog.SetOnDismissDelayListener(null);
		mSTTDialog.SetPositiveButtonText(getText(R.string.dialog_btn_retry).toString());
		mSTTDialog.SetNegativeButtonText(getText(R.string.dialog_btn_cancel).toString());
		mSTTDialog.SetIconButtonListener(new IconDialog.OnIconButtonClickListener() {
			@Override
			public void OnPositiveClick() {
				if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
					String[] permission = {Manifest.permission.RECORD_AUDIO};
					ActivityCompat.requestPermissions(SearchSongActivity.this, permission, 4);
				} else {
					StartSTTOperation();
				}
			}

			@Override
			public void OnNegativeClick() {
				mSTTDialog.dismiss();
				mRecognizer.cancel();
			}
		});

		// The dialog is shown again only when it is already showing.
		if (mSTTDialog != null && mSTTDialog.isShowing()) {
			mSTTDialog.show();
		}
	}

	/**
	 * Feeds the history ListView from the list returned by the history helper. Each row has a
	 * keyword text and a delete button, and both carry their row position as a tag for the click
	 * handler.
	 */
	public class SearchHistoryAdapter extends BaseAdapter implements View.OnClickListener {

		private final String TAG = SearchHistoryAdapter.class.getSimpleName();

		private LayoutInflater mInflater;
		private ArrayList<String> mSearchHistoryList;

		private class SearchHistoryViewHolder {
			public int mPosition;

			private TextView mSearchHistoryKeywordTextView;
			private Button mSearchHistoryDeleteButton;
		}

		public SearchHistoryAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The previous list object is emptied before being replaced, so any caller still holding
		 * it will see it become empty.
		 */
		public void UpdateSearchHistoryDataList(ArrayList<String> list) {
			if (mSearchHistoryList != null) {
				mSearchHistoryList.clear();
				mSearchHistoryList = null;
			}

			mSearchHistoryList = list;
			notifyDataSetChanged();
		}

		public ArrayList<String> GetSearchHistoryList() {
			return mSearchHistoryList;
		}

		@Override
		public int getCount() {
			return (mSearchHistoryList != null) ? mSearchHistoryList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when there is no list or the position is past its end.
			return (mSearchHistoryList != null && mSearchHistoryList.size() > position) ? mSearchHistoryList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchHistoryViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_search_history, parent, false);
				holder = new SearchHistoryViewHolder();
				// The position tags set here are refreshed below on every bind, since recycled
				// rows would otherwise keep the tag of the row they first showed.
				if (convertView != null) {
					holder.mSearchHistoryKeywordTextView = convertView.findViewById(R.id.text_search_history_keyword);
					holder.mSearchHistoryKeywordTextView.setOnClickListener(this);
					holder.mSearchHistoryKeywordTextView.setTag(position);

					holder.mSearchHistoryDeleteButton = convertView.findViewById(R.id.btn_search_history_delete);
					holder.mSearchHistoryDeleteButton.setOnClickListener(this);
					holder.mSearchHistoryDeleteButton.setTag(position);

					convertView.setTag(holder);
				}
			} else {
				holder = (SearchHistoryViewHolder) convertView.getTag();
			}

			if (holder != null) {
				// A row view created for position 0 and reused for position 7 gets tag 7 here, so
				// clicks resolve to the row currently shown.
				holder.mPosition = position;
				holder.mSearchHistoryKeywordTextView.setTag(position);
				holder.mSearchHistoryDeleteButton.setTag(position);

				if (mSearchHistoryList != null && mSearchHistoryList.size() > position) {
					holder.mSearchHistoryKeywordTextView.setText(mSearchHistoryList.get(position));
				} else {
					holder.mSearchHistoryKeywordTextView.setText("");
				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.text_search_history_keyword) {
				// Tapping a keyword fills the search view without submitting, which triggers
				// onQueryTextChange and the song search.
				int index = (int) v.getTag();
				String keyword = (String) mSearchHistoryAdapter.getItem(index);
				mSearchView.onActionViewExpanded();
				mSearchView.setQuery(keyword, false);
				mSearchView.clearFocus();
			} else if (id == R.id.btn_search_history_delete) {
				int index = (int) v.getTag();
				// Deletes the entry from the database by its text, then from the in-memory list by
				// index, so the list matches storage without a reload; an out-of-range index only
				// triggers a redraw.
				if (mSearchHistoryList != null && mSearchHistoryList.size() > index) {
					mSearchHistoryDBHelper.RemoveSearchHistory(mSearchHistoryList.get(index));
					mSearchHistoryList.remove(index);
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Empties and drops the list like UpdateSearchHistoryDataList(null), but without notifying
		 * the ListView.
		 */
		public void DestroyValues() {
			if (mSearchHistoryList != null) {
				mSearchHistoryList.clear();
				mSearchHistoryList = null;
			}
		}
	}

	/**
	 * Applies the keyword from the launching intent once mSearchView exists: it saves the keyword
	 * to history, fills the query without submitting, and clears the pending value so it is
	 * applied only once.
	 */
	public void SetSTTKeyword() {
		if (mSTTKeyword != null && mSTTKeyword.length() > 0) {
			if (mSearchHistoryDBHelper != null) {
				mSearchHistoryDBHelper.InsertSearchHistorySong(SearchSongActivity.this, mSTTKeyword);
			}
			mSearchView.onActionViewExpanded();
			mSearchView.setQuery(mSTTKeyword, false);
			mSearchView.clearFocus();

			mSTTKeyword = null;
		}
	}

	/**
	 * Returns the current query text, or null before the options menu has created the search view
	 * and after onDestroy.
	 */
	public String GetSearchKeyword() {
		if (mSearchView != null && mSearchView.getQuery() != null) {
			return mSearchView.getQuery().toString();
		} else {
			return null;
		}
	}

	@Override
	public void OnListRefreshStart() {

	}

	@Override
	public void OnListRefreshFinish() {

	}

	@Override
	public void OnShowProgress() {
		// Progress requests from the fragment are forwarded to the progress layout handled by the
		// base activity.
		ShowProgressLayout();
	}

	@Override
	public void OnDismissProgress() {
		DismissProgressLayout();
	}

	@Override
	public void OnProgressText(String message) {
		SetProgressMessage(message);
	}

	// 광고 불러오기를 위해 SongListFragment에서 호출
	private SongListFragment.OnAdsListener onAdsListener = new SongListFragment.OnAdsListener() {
		// A new RewardedAd is created on every request, replacing the previous one; the list type
		// is stored so a later show request can be matched against it.
		@Override
		public void OnLoadAds(int listType) {
			adsListType = listType;
			mRewardedAd = new RewardedAd(SearchSongActivity.this, GlobalDefine.GetAdsId());
			mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		}

		@Override
		public boolean OnShowAds(int listType) {
			boolean result = false;
			// Shows the ad only when the requested list type matches the last load request and the
			// ad has finished loading; otherwise returns false and shows nothing.
			if (adsListType == listType && mRewardedAd.isLoaded()) {
				mRewardedAd.show(SearchSongActivity.this, adCallback);
				result = true;
			}
			return result;
		}
	};

	private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
		@Override
		public void onRewardedAdLoaded() {
			// Load success and failure are both passed to the fragment through sendLoadedAds.
			sendLoadedAds(true);
		}

		@Override
		public void onRewardedAdFailedToLoad(LoadAdError adError) {
			sendLoadedAds(false);
		}
	};

	private RewardedAdCallback adCallback = new RewardedAdCallback() {
		@Override
		public void onRewardedAdOpened() {
		}

		@Override
		public void onRewardedAdFailedToShow(AdError adError) {
			// A failed show reports an unsuccessful finish so the fragment is not left waiting.
			sendFinishAds(false);
		}

		@Override
		public void onRewardedAdClosed() {
			// A successful finish is reported only when GlobalDefine allows ad play; otherwise the
			// close sends nothing to the fragment.
			if (GlobalDefine.isAvailableAdsPlay()) {
				sendFinishAds(true);
			}
		}

		@Override
		public void onUserEarnedReward(RewardItem reward) {
			// 보상 아이템 반환받을 경우
			if (reward != null) {
				// Stores the rewarded amount as the ad play count in GlobalDefine.
				GlobalDefine.SetAdsPlayCount(reward.getAmount());
			}
		}
	};

	/**
	 * Tells the fragment whether an ad is ready to be shown.
	 */
	private void sendLoadedAds(boolean result) {
		// 광고 로딩 결과 전달
		mSongListFragment.setAvailableShowAds(result);
	}

	/**
	 * Tells the fragment whether the shown ad ended successfully.
	 */
	private void sendFinishAds(boolean result) {
		// 광고 종료 결과 전달
		mSongListFragment.finishAds(result);
	}
}
