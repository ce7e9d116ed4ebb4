/*
 * Shows an expandable song list that loads 20 rows at a time as the user scrolls. An integer list
 * type decides where the rows come from (server top or new lists resolved through the song
 * database, database queries, the global play list, or local or device record files) and which
 * header shows. Row actions go to the device over Mqtt when it is connected, or else edit the
 * GlobalDefine play list, and playing a song first passes server ban and connection checks.
 * mIsLoadingSongDataList allows one page request at a time, and the mRequestAdd fields carry the
 * chosen song through those asynchronous checks.
 */
package net.nordalor.karaoke.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.audio.AudioSystem;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.OTTRecordData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.db.SearchHistoryDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.OTTRecordFileListActivity;
import net.nordalor.karaoke.ui.activity.RecordFileListActivity;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.activity.SongPlayWithRecordCameraActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;
import net.nordalor.karaoke.ui.adapter.SongListAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.ListDialog;
import net.nordalor.karaoke.ui.view.AnimatedExpandableListView;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;
import net.nordalor.karaoke.util.androidaudioconverter.AndroidAudioConverter;
import net.nordalor.karaoke.util.androidaudioconverter.callback.IConvertCallback;
import net.nordalor.karaoke.util.androidaudioconverter.model.AudioFormat;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SongListFragment extends Fragment implements AbsListView.OnScrollListener, DownloadSongManager.OnDownloadSongManagerListener, KaraokeSongDBHelper.OnSongListListener, SongListAdapter.OnItemClickListener {
	private final String TAG = "SongListFragment";
	/**
	 * What code mHandler switches on for a device upload reply posted by ResponseRecordFileUpload.
	 */
	private final int MSG_RESPONSE_RECORD_FILE_UPLOAD = 100;
	/**
	 * With the counter logic in the three Response*List methods, the first failure retries once
	 * (mRetryCount goes from 0 to 1). The second failure in a row, at 1 >= 1, gives up, shows the
	 * disconnected layout and resets the counter to 0.
	 */
	private final int RETRY_MAX_COUNT = 1;

	private RelativeLayout mEmptyItemLayout;
	private TextView mEmptyItemMessageTextView;

	private TabLayout mTabLayout;
	private TextView mSongCountTextView;
	private View mSongCountDividerView;

	private SwipeRefreshLayout mDisconnectedNetworkLayout;
	private SwipeRefreshLayout mSwipeRefreshListLayout;

	private AnimatedExpandableListView mSongListView;
	private SongListAdapter mSongListAdapter;

	private KaraokeSongDBHelper.SongListTask mSongListTask;
	private DownloadManager.DownloadFileTask mDownloadFileTask;

	/**
	 * Group position waiting for the device's upload reply. The group click handler sets it, and
	 * mHandler reads it and then resets it to -1.
	 */
	private int mDownloadItemIndex;

	/**
	 * True while a page request is in flight. RequestSongData returns early while it is set, so
	 * repeated scroll events cannot stack requests. OnSongListResult, the play-list branch,
	 * refreshes and each error path clear it.
	 */
	private boolean mIsLoadingSongDataList;

	private Toast mCommonToast;

	/**
	 * In-flight list call for types 1, 2 and 7. Callbacks only process a reply while this is
	 * non-null, so when onDestroy cancels and nulls it, a late reply does nothing.
	 */
	private Call<JsonObject> mRetrofitSongList;

	private KaraokeSongDBHelper mKaraokeSongDBHelper;

	/**
	 * Keyword for list type 5 and for paging: onScroll passes it to RequestSongData when it is
	 * non-empty.
	 */
	private String mSearchKeyword;

	private Activity mActivity;
	/**
	 * Selects the data source, the header and the row behaviour. newInstance sets it before
	 * onCreateView, and a tab selection overwrites it with 100 plus the tab position.
	 */
	private int mListType;
	private RelativeLayout mSongListTopLayout;
	private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;

	public OnProgressListener mProgressListener;
	public OnListRefreshListener mListRefreshListener;
	public OnAdsListener mAdsListener;

	/**
	 * Pending play request, filled by OnItemClickPlay (type 0, camera -1) or by StartRecordCamera
	 * (type 2 and the chosen camera). The ban, connection and ticket handlers read these fields
	 * after their network round trips. They reset them to -1 or null once the song is placed in
	 * the play list or the user declines.
	 */
	private int mRequestAddSongIndex;
	private SongInfo mRequestAddSongInfo;
	private int mRequestAddSongType;
	private int mSelectCameraID;

	/**
	 * Consecutive list-load failures. Any parsed reply resets it to 0, and so does giving up after
	 * RETRY_MAX_COUNT.
	 */
	private int mRetryCount;

	/**
	 * Leaves mActivity null, so branches that need a host activity (banner refresh, the network
	 * dialog, record playback, ticket and login screens) are skipped or cannot run.
	 */
	public SongListFragment() {
		super();

		mActivity = null;
		mListType = 0;
	}

	public SongListFragment(Activity activity) {
		super();

		mActivity = activity;
		mListType = 0;
	}

	/**
	 * The list type must be set here, before the view is built, because onCreateView reads it to
	 * choose the header and passes it to the adapter.
	 */
	public static SongListFragment newInstance(Activity activiy, int menuType, int listType) {
		SongListFragment songListFragment = new SongListFragment(activiy);
		songListFragment.SetListType(listType);

		return songListFragment;
	}

	public void SetListType(int type) {
		mListType = type;
	}

	public int GetListType() {
		return mListType;
	}

	/**
	 * Starts a fresh keyword search. It stops any running database task, clears the loaded rows
	 * and the loading flag, then loads the first page. A null or empty keyword just leaves the
	 * list empty. It needs the adapter, so it must run after onCreateView.
	 */
	public void SetSearchKeyword(String keyword) {
		mSearchKeyword = keyword;

		if (mSongListTask != null) {
			mSongListTask.StopTask();
			mSongListTask = null;
		}
		mIsLoadingSongDataList = false;
		mSongListAdapter.ClearSongInfoList();
		if (keyword != null && keyword.length() > 0) {
			RequestSongData(false, keyword);
		}
	}

	public void SetOnProgressListener(OnProgressListener listener) {
		mProgressListener = listener;
	}

	public void SetOnListRefreshListener(OnListRefreshListener listener)
	{
		mListRefreshListener = listener;
	}

	public void SetOnAdsListener(OnAdsListener listener)
	{
		mAdsListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView(), " + mListType);

		View rootView = null;

		// Shared helper used for favorite checks and edits; page queries go through the static
		// SongList calls instead.
		mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(getContext());

		rootView = inflater.inflate(R.layout.fragment_song_list, container, false);

		mRootView = rootView;

		mDisconnectedNetworkLayout = mRootView.findViewById(R.id.layout_disconnected_network);
		mDisconnectedNetworkLayout.setVisibility(View.GONE);
		mDisconnectedNetworkLayout.setEnabled(true);
		// The swipe spinner is stopped at once, because RefreshSongList reports loading through
		// the progress and refresh listeners instead.
		mDisconnectedNetworkLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RefreshSongList();

				mDisconnectedNetworkLayout.setRefreshing(false);
			}
		});

		mSwipeRefreshListLayout = mRootView.findViewById(R.id.swipe_refresh_list_layout);
		mSwipeRefreshListLayout.setEnabled(true);
		mSwipeRefreshListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RefreshSongList();

				mSwipeRefreshListLayout.setRefreshing(false);

				// Only a HomeActivity host gets its banner reloaded on pull-to-refresh.
				if (mActivity != null && mActivity instanceof HomeActivity) {
					((HomeActivity) mActivity).UpdateBannerData();
				}
			}
		});

		mEmptyItemLayout = mRootView.findViewById(R.id.layout_empty_list_item);
		mEmptyItemLayout.setVisibility(View.GONE);
		mEmptyItemMessageTextView = mRootView.findViewById(R.id.text_empty_list_message);

		mSongListTopLayout = mRootView.findViewById(R.id.layout_fragment_song_list_top);

		mTabLayout = mRootView.findViewById(R.id.tab_fragment_song_list_year);

		// Adds one tab per entry of the genre string array. The listener below maps tab position p
		// to list type 100 + p, which RequestSongData turns into a genre code. For example, tab 2
		// becomes type 102 and code "003".
		String[] genreTabNameList = getResources().getStringArray(R.array.fragment_song_list_genre_tab_list);
		for (int i=0; i<genreTabNameList.length; i++) {
			TabLayout.Tab tab = mTabLayout.newTab();
			tab.setText(genreTabNameList[i]);
			mTabLayout.addTab(tab);
		}

		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int position = tab.getPosition();

				// Reloads from offset 0 without the progress indicator; types at or above 100
				// never show it anyway.
				mListType = position + 100;
				RefreshSongList(false);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		mSongCountTextView = mRootView.findViewById(R.id.text_fragment_song_list_count);
		mSongCountDividerView = mRootView.findViewById(R.id.layout_fragment_song_list_count_divider);

		// Header by type: 3 and 4 show the song count, 100 to 107 show the genre tabs, and every
		// other type hides the whole top area.
		if (mListType == 3 || mListType == 4) {
			mSongListTopLayout.setVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.GONE);
			mSongCountTextView.setVisibility(View.VISIBLE);
			mSongCountDividerView.setVisibility(View.VISIBLE);
		} else if (mListType == 100 || mListType == 101 || mListType == 102 || mListType == 103 || mListType == 104 || mListType == 105 || mListType == 106 || mListType == 107) {
			mSongListTopLayout.setVisibility(View.VISIBLE);
			mTabLayout.setVisibility(View.VISIBLE);
			mSongCountTextView.setVisibility(View.GONE);
			mSongCountDividerView.setVisibility(View.GONE);
		} else {
			mSongListTopLayout.setVisibility(View.GONE);
			mTabLayout.setVisibility(View.GONE);
			mSongCountTextView.setVisibility(View.GONE);
			mSongCountDividerView.setVisibility(View.GONE);
		}

		mSongListView = mRootView.findViewById(R.id.listview_fragment_song_list);
		mSongListView.setFastScrollEnabled(false);
		mSongListView.setScrollingCacheEnabled(true);
		mSongListView.setOnScrollListener(this);
		mSongListView.setGroupIndicator(null);
		// Group clicks are handled here so expansion can be animated and so type 7 rows without a
		// local file ask to download instead of expanding.
		mSongListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, final int groupPosition, long id) {
				boolean isFileCreated = false;

				// For type 7 a row only expands once its record file exists locally; otherwise a
				// confirm dialog offers to fetch it.
				if (mListType == 7) {
					isFileCreated = mSongListAdapter.IsExistRecordFile(groupPosition);
					if (!isFileCreated) {
						try {
							final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
							confirmDialog.SetMessage(getText(R.string.dialog_msg_need_download_for_share).toString());
							confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_yes).toString());
							confirmDialog.SetNegativeButtonText(getText(R.string.dialog_btn_no).toString());
							confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

								@Override
								public void OnPositiveClick() {
									SongInfo songInfo = (SongInfo) mSongListAdapter.getGroup(groupPosition);
									// A known file size means the device has the upload ready, so
									// the file is downloaded directly. Otherwise the device is
									// asked over Mqtt to upload it, keyed by the URL's last path
									// segment without ".mp3" ("x/y/abc.mp3" gives "abc"). The
									// reply arrives through ResponseRecordFileUpload.
									if (songInfo.GetRecordFileSize() > 0) {
										DownloadOTTSongFile(groupPosition);
									} else {
										// Remembered so mHandler knows which row the upload reply
										// belongs to.
										mDownloadItemIndex = groupPosition;

										String[] splitText = songInfo.GetRecordFileURL().split("/");
										Mqtt.RequestRecordFileUpload(getActivity(), splitText[splitText.length - 1].replace(".mp3", ""));

										if (mProgressListener != null) {
											mProgressListener.OnProgressText("");
											mProgressListener.OnShowProgress();
										}
									}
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

				if (mListType != 7 || isFileCreated) {
					// Keeps at most one group open. Clicking the open group collapses it and sets
					// the index to -1. Clicking another group expands it, collapses the previous
					// one if the index was 0 or more, then records the new index.
					if (mSongListAdapter.GetExpandItemIndex() == groupPosition) {
						mSongListAdapter.SetExpandItemIndex(-1);
						mSongListView.collapseGroupWithAnimation(groupPosition);
					} else {
						mSongListView.expandGroupWithAnimation(groupPosition);

						if (mSongListAdapter.GetExpandItemIndex() >= 0) {
							mSongListView.collapseGroupWithAnimation(mSongListAdapter.GetExpandItemIndex());
						}

						mSongListAdapter.SetExpandItemIndex(groupPosition);

						// In the search list, expanding a result is what saves the current keyword
						// to search history.
						if (mListType == 5) {
							if (mActivity != null && mActivity instanceof SearchSongActivity) {
								String searchKeyword = ((SearchSongActivity) mActivity).GetSearchKeyword();
								if (searchKeyword != null && searchKeyword.length() > 0) {
									SearchHistoryDBHelper.GetInstance(getActivity()).InsertSearchHistorySong(getActivity(), searchKeyword);
								}
							}
						}
					}

					// Hides the soft keyboard and moves focus to the list, away from any search
					// field.
					if (mSongListView != null) {
						InputMethodManager mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						mInputMethodManager.hideSoftInputFromWindow(mSongListView.getWindowToken(), 0);
						mSongListView.requestFocus();
					}
				}

				// Returning true consumes the click, so the list does not also expand or collapse
				// the group by itself.
				return true;
			}
		});

		// Built after the click handlers and before RefreshSongList, which clears and fills this
		// adapter.
		mSongListAdapter = new SongListAdapter(getActivity());
		mSongListAdapter.SetListType(mListType);
		mSongListAdapter.SetOnItemClickListener(this);
		mSongListView.setAdapter(mSongListAdapter);

		mRetryCount = 0;

		RefreshSongList();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads only when no request is in flight. An empty list is always reloaded. A non-empty
		// list is reloaded only for type 4, which is rebuilt from the GlobalDefine play list so
		// changes made elsewhere appear.
		if (!mIsLoadingSongDataList) {
			if (mSongListAdapter.getGroupCount() > 0) {
				if (mListType == 4) {
					RefreshSongList();
				}
			} else {
				RefreshSongList();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops view references and listeners, stops running download and database tasks, and
		// cancels network calls.
		if (mRootView != null) {
			mRootView = null;
		}

		if (mDisconnectedNetworkLayout != null) {
			mDisconnectedNetworkLayout.setOnRefreshListener(null);
			mDisconnectedNetworkLayout = null;
		}

		if (mSwipeRefreshListLayout != null) {
			mSwipeRefreshListLayout.setOnRefreshListener(null);
			mSwipeRefreshListLayout = null;
		}

		if (mEmptyItemLayout != null) {
			mEmptyItemLayout = null;
		}

		if (mEmptyItemMessageTextView != null) {
			mEmptyItemMessageTextView = null;
		}

		if (mSongListTopLayout != null) {
			mSongListTopLayout = null;
		}

		if (mTabLayout != null) {
			mTabLayout.addOnTabSelectedListener(null);
			mTabLayout = null;
		}

		if (mSongCountTextView != null) {
			mSongCountTextView = null;
		}

		if (mSongCountDividerView != null) {
			mSongCountDividerView = null;
		}

		if (mSongListView != null) {
			mSongListView.setOnScrollListener(null);
			mSongListView = null;
		}

		if (mDownloadSongFileTask != null) {
			mDownloadSongFileTask.StopTask();
			mDownloadSongFileTask = null;
		}

		if (mSongListAdapter != null) {
			mSongListAdapter.SetOnItemClickListener(null);
			mSongListAdapter.DestroyValues();
			mSongListAdapter = null;
		}

		if (mTabLayout != null) {
			mTabLayout.setupWithViewPager(null);
			mTabLayout.addOnTabSelectedListener(null);
			mTabLayout = null;
		}

		if (mSongListTask != null) {
			mSongListTask.StopTask();
			mSongListTask = null;
		}

		if (mCommonToast != null) {
			mCommonToast.cancel();
			mCommonToast = null;
		}

		// Nulling each call field after cancel makes its callbacks skip their handlers, which
		// check the field before touching views.
		if (mRetrofitSongList != null) {
			mRetrofitSongList.cancel();
			mRetrofitSongList = null;
		}

		if (mRetrofitGetConnection != null) {
			mRetrofitGetConnection.cancel();
			mRetrofitGetConnection = null;
		}

		if (mRetrofitChangeConnection != null) {
			mRetrofitChangeConnection.cancel();
			mRetrofitChangeConnection = null;
		}

		if (mDownloadFileTask != null) {
			mDownloadFileTask.StopTask();
			mDownloadFileTask = null;
		}
	}

	/**
	 * Loads the next page on scroll. When the visible range reaches the end of the loaded rows and
	 * fewer rows are loaded than the total, the next page is requested. For example, with 20
	 * loaded, first visible 12 and 8 visible, 20 <= 20, so with a total of 45 a request for offset
	 * 20 goes out. RequestSongData drops repeat calls while a load runs.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mSongListAdapter != null) {
			ArrayList<SongInfo> songInfoList = mSongListAdapter.GetSongInfoList();
			if (songInfoList != null && songInfoList.size() > 0) {
				int loadedDataSize = songInfoList.size();
				if (loadedDataSize <= firstVisibleItem + visibleItemCount) {
					if (loadedDataSize < mSongListAdapter.GetTotalDataSize()) {
						if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
							RequestSongData(false, mSearchKeyword);
						} else {
							RequestSongData(false);
						}
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Each visible row view goes to the adapter with the song number. getChildAt takes an index
	 * relative to the first visible position, hence i - firstPosition. Start shows progress 0.
	 */
	@Override
	public void OnDownloadSongStart(int songNumber) {
		int firstPosition = mSongListView.getFirstVisiblePosition();
		int lastPosition = mSongListView.getLastVisiblePosition();

		for (int i=firstPosition; i<=lastPosition; i++) {
			mSongListAdapter.SetProgressGroupView(mSongListView.getChildAt(i - firstPosition), songNumber, 0);
		}
	}

	@Override
	public void OnDownloadSongProgress(int songNumber, int progress) {
		int firstPosition = mSongListView.getFirstVisiblePosition();
		int lastPosition = mSongListView.getLastVisiblePosition();

		for (int i=firstPosition; i<=lastPosition; i++) {
			mSongListAdapter.SetProgressGroupView(mSongListView.getChildAt(i - firstPosition), songNumber, progress);
		}
	}

	@Override
	public void OnDownloadSongError(int songNumber, Result result) {

	}

	@Override
	public void OnDownloadSongFinish(int songNumber) {
		int firstPosition = mSongListView.getFirstVisiblePosition();
		int lastPosition = mSongListView.getLastVisiblePosition();

		for (int i=firstPosition; i<=lastPosition; i++) {
			mSongListAdapter.FinishDownloadGroupView(mSongListView.getChildAt(i - firstPosition), songNumber);
		}
	}

	/**
	 * Receives database task results. On success with a positive total it fills the adapter. With
	 * total 0 it only shows the empty state if nothing was loaded before, so an empty later page
	 * keeps the existing rows.
	 */
	@Override
	public void OnSongListResult(boolean result, int total, boolean isEmptyKeyword, boolean isFixedItem, ArrayList<SongInfo> dataList, ArrayList<String> recordFileDateList, ArrayList<String> recordFilePathList) {
		if (result) {
			if (mSongListAdapter != null) {
				if (total > 0) {
					mSongListView.setVisibility(View.VISIBLE);
					mEmptyItemLayout.setVisibility(View.GONE);

					// For record lists the visible state follows the returned rows, not the total.
					// Type 6 replaces the whole list, and type 7 appends a page.
					if (mListType == 6 || mListType == 7) {
						if (dataList != null && dataList.size() > 0) {
							mSongListView.setVisibility(View.VISIBLE);
							mEmptyItemLayout.setVisibility(View.GONE);

							mSongCountTextView.setVisibility(View.VISIBLE);
							mSongCountDividerView.setVisibility(View.VISIBLE);
						} else {
							mSongListView.setVisibility(View.GONE);
							mEmptyItemLayout.setVisibility(View.VISIBLE);

							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}

						if (mListType == 6) {
							mSongListAdapter.UpdateSongInfoList(dataList, recordFileDateList, recordFilePathList);
						} else if (mListType == 7) {
							mSongListAdapter.AddSongInfoList(dataList, recordFileDateList, recordFilePathList);
						}
					} else {
						// Types 1 and 2 keep the total taken from the server reply in
						// ResponseTopSongList or ResponseNewSongList.
						if (mListType != 1 && mListType != 2) {
							mSongListAdapter.SetTotalDataSize(total);
						}
						mSongListAdapter.AddSongInfoList(dataList);

						if (mListType == 3 || mListType == 4) {
							mSongCountTextView.setVisibility(View.VISIBLE);
							mSongCountDividerView.setVisibility(View.VISIBLE);

							UpdateSongCount();
						} else {
							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}
					}
				} else {
					if (mSongListAdapter.getGroupCount() <= 0) {
						mSongListView.setVisibility(View.GONE);
						mEmptyItemLayout.setVisibility(View.VISIBLE);

						mSongCountTextView.setVisibility(View.GONE);
						mSongCountDividerView.setVisibility(View.GONE);
					}
				}
			}
		}

		// Mirrors the condition in RequestSongData that showed the indicator: type 1 shows and
		// dismisses it, type 3 does neither.
		if (mListType != 3 && mListType != 4 && mListType != 5 && mListType != 6 && mListType < 100) {
			if (mProgressListener != null) {
				mProgressListener.OnDismissProgress();
			}
		}

		// Clearing the flag and task lets the next scroll-triggered page request run.
		mIsLoadingSongDataList = false;
		mSongListTask = null;

		if (mListRefreshListener != null) {
			mListRefreshListener.OnListRefreshFinish();
		}
	}

	/**
	 * Play path. A banned song gets a dialog, and with Mqtt connected the device starts the song.
	 * Otherwise the song is held in the pending fields: a logged-in, unexpired user goes through
	 * RequestGetConnection, and anyone else through RequestGetBanSongInfo. Both paths end in
	 * StartSongPlayActivity when allowed.
	 */
	@Override
	public void OnItemClickPlay(final int groupPosition, final SongInfo songInfo) {
		if (GlobalDefine.IsBanSong(songInfo.GetSongNumber())) {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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
		} else {
			if (Mqtt.IsConnected()) {
				Mqtt.StartSong(getActivity(), songInfo.GetSongNumber());
			} else {
				mRequestAddSongIndex = groupPosition;
				mRequestAddSongInfo = songInfo;
				mRequestAddSongType = 0;
				mSelectCameraID = -1;

				// Progress is shown only before the connection check; the ban check path runs
				// without it.
				if (GlobalDefine.IsLogined() && !GlobalDefine.IsExpired()) {
					if (mProgressListener != null) {
						mProgressListener.OnShowProgress();
					}

					RequestGetConnection();
				} else {
					RequestGetBanSongInfo();
				}
			}
		}
	}

	/**
	 * Priority reservation goes to the device when it is connected, else to the local play list.
	 * In type 4 the row is collapsed and moved to the front, then the adapter is reloaded from
	 * GlobalDefine.GetPlaySongList() so its order matches.
	 */
	@Override
	public void OnItemClickPriorityReservation(int groupPosition, SongInfo songInfo) {
		if (GlobalDefine.IsBanSong(songInfo.GetSongNumber())) {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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
		} else {
			if (Mqtt.IsConnected()) {
				Mqtt.SongFirstReservation(getActivity(), songInfo.GetSongNumber());
			} else {
				if (mListType == 4) {
					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					GlobalDefine.MoveProrityPlayList(groupPosition, 0, songInfo);

					if (mSongListAdapter != null) {
						mSongListAdapter.UpdateSongInfoList(GlobalDefine.GetPlaySongList());
					}
				} else {
					GlobalDefine.AddProrityPlayList(0, songInfo);
				}

				ShowToastMessage(R.string.toast_msg_add_priority_playlist_success);
			}
		}
	}

	/**
	 * Plain reservation: the same ban check, then the device or the end of the local play list.
	 */
	@Override
	public void OnItemClickReservation(int groupPosition, SongInfo songInfo) {
		if (GlobalDefine.IsBanSong(songInfo.GetSongNumber())) {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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
		} else {
			if (Mqtt.IsConnected()) {
				Mqtt.SongReservation(getActivity(), songInfo.GetSongNumber());
			} else {
				GlobalDefine.AddPlayList(0, songInfo);
				ShowToastMessage(R.string.toast_msg_add_playlist_success);
			}
		}
	}

	/**
	 * Camera recording only runs locally. It is refused while Mqtt is connected, for song types
	 * 300 to 399, and without a headset.
	 */
	@Override
	public void OnItemClickRecordCamera(final int groupPosition, final SongInfo songInfo) {
		if(Mqtt.IsConnected()) {
			ShowToastMessage(getString(R.string.toast_msg_need_connect_ott));
			return;
		}

		if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_not_available_record_to_youtube).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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
			return;
		}

		AudioSystem as = new AudioSystem();

		if(as.IsConnectedHeadSet()) {
			ArrayList<String> dialogMessage = new ArrayList<>();
			dialogMessage.add(getString(R.string.dialog_msg_rear_camera));
			dialogMessage.add(getString(R.string.dialog_msg_front_camera));

			final ListDialog listDialog = new ListDialog(mActivity);
			listDialog.SetTitle(getString(R.string.dialog_title_select_camera));
			listDialog.SetPositiveButtonText(getString(R.string.dialog_btn_cancel));
			// The first list entry uses the rear-camera text and the second the front-camera text;
			// the chosen position is passed as the camera ID.
			listDialog.SetListDialog(dialogMessage, new ListDialog.OnListItemClickListener() {
				@Override
				public void OnListItemClick(int position) {
					StartRecordCamera(position, groupPosition, songInfo);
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
		} else {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_disconnected_headset_plug).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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

	/**
	 * Adds a favorite. It is refused if the song is already in the database, without login, or
	 * with an expired ticket. Song types 300 to 399 are only recorded in the database. Other songs
	 * are downloaded first, and DownloadSongFile records them when the download reports success.
	 */
	@Override
	public void OnItemClickAddFavorite(final int groupPosition, final SongInfo songInfo) {
		if (mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), songInfo.GetSongNumber())) {
			ShowToastMessage(R.string.toast_msg_add_favorite_song_fail_already);
		} else {
			if(GlobalDefine.IsLogined()) {
				if(GlobalDefine.IsExpired()) {
					ShowToastMessage(R.string.toast_msg_need_ticket);
				} else {
					try {
						final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
						if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
							confirmDialog.SetMessage(getString(R.string.dialog_msg_add_favorite_song_not_download));
						} else {
							confirmDialog.SetMessage(getString(R.string.dialog_msg_add_favorite_song));
						}
						confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
						confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
						confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
							@Override
							public void OnPositiveClick() {
								if(songInfo.GetSongTypeToInt() >= 300 && songInfo.GetSongTypeToInt() <= 399) {
									if(mKaraokeSongDBHelper != null) mKaraokeSongDBHelper.InsertFavoriteSong(songInfo.GetSongNumber());
									ShowToastMessage(R.string.toast_msg_add_favorite_song_success);
									mSongListAdapter.notifyDataSetChanged();
								} else {
									DownloadSongFile(groupPosition, songInfo);
								}
								confirmDialog.dismiss();
							}

							@Override
							public void OnNegativeClick() {
								confirmDialog.dismiss();
							}
						});
						confirmDialog.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				ShowToastMessage(R.string.toast_msg_need_login);
			}
		}
	}

    /**
     * Cancels a reservation after confirmation. It removes the entry at the same position from the
     * GlobalDefine play list, then from the adapter, lowering the total by one so the count text
     * stays right.
     */
    @Override
    public void OnItemClickCancel(final int groupPosition, final SongInfo songInfo) {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
			confirmDialog.SetMessage(getString(R.string.dialog_msg_delete_playlist));
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					GlobalDefine.RemovePlayList(groupPosition);

					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					if (mSongListAdapter != null) {
						mSongListAdapter.SetTotalDataSize(mSongListAdapter.GetTotalDataSize() - 1);
						mSongListAdapter.DeleteSongInfo(groupPosition);

						if (mSongListAdapter.getGroupCount() > 0) {
							mSongListView.setVisibility(View.VISIBLE);
							mEmptyItemLayout.setVisibility(View.GONE);

							UpdateSongCount();
						} else {
							mSongListView.setVisibility(View.GONE);
							mEmptyItemLayout.setVisibility(View.VISIBLE);

							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}
					}

					confirmDialog.dismiss();

					ShowToastMessage(R.string.toast_msg_cancel_success);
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
	
	/**
	 * Deletes a favorite: removes its database row and the song's local file, then the row, with
	 * the same count and empty-state handling as a cancel.
	 */
	@Override
	public void OnItemClickDelete(final int groupPosition, final SongInfo songInfo) {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
			confirmDialog.SetMessage(getString(R.string.dialog_msg_delete_favorite_song));
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					if(mKaraokeSongDBHelper != null) mKaraokeSongDBHelper.RemoveFavoriteSong(songInfo.GetSongNumber());

					File songFile = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(getActivity()), songInfo.GetSongNumber()));
					if (songFile.exists()) {
						songFile.delete();
					}

					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					if (mSongListAdapter != null) {
						mSongListAdapter.SetTotalDataSize(mSongListAdapter.GetTotalDataSize() - 1);
						mSongListAdapter.DeleteSongInfo(groupPosition);

						if (mSongListAdapter.getGroupCount() > 0) {
							mSongListView.setVisibility(View.VISIBLE);
							mEmptyItemLayout.setVisibility(View.GONE);

							UpdateSongCount();
						} else {
							mSongListView.setVisibility(View.GONE);
							mEmptyItemLayout.setVisibility(View.VISIBLE);

							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}
					}

					confirmDialog.dismiss();

					ShowToastMessage(R.string.toast_msg_delete_favorite_song_success);
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Record playback is handed to whichever record list activity hosts this fragment; other hosts
	 * do nothing.
	 */
	@Override
	public void OnItemClickRecordPlay(final int groupPosition, final SongInfo songInfo, final String recordFileDate, final String recordFilePath) {
		if (mActivity instanceof RecordFileListActivity) {
			((RecordFileListActivity)mActivity).PlayRecordFile(songInfo, recordFileDate, recordFilePath);
		} else if (mActivity instanceof OTTRecordFileListActivity) {
			((OTTRecordFileListActivity)mActivity).PlayRecordFile(songInfo, recordFileDate, recordFilePath);
		}
	}

	/**
	 * Deletes a local record file after confirmation. For type 7 the row stays and only its stored
	 * path is cleared, so the file can be downloaded again. For other types the row is removed.
	 */
	@Override
	public void OnItemClickRecordFileDelete(final int groupPosition, final SongInfo songInfo, final String recordFilePath) {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
			if (mListType == 7) {
				confirmDialog.SetMessage(getString(R.string.dialog_msg_download_record_file_delete));
			} else {
				confirmDialog.SetMessage(getString(R.string.dialog_msg_record_file_delete));
			}
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
				@Override
				public void OnPositiveClick() {
					File file = new File(recordFilePath);
					if (file.exists()) {
						file.delete();
					}

					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					if (mListType == 7) {
						mSongListAdapter.UpdateRecordFilePath(groupPosition, "");
					} else {
						if (mSongListAdapter != null) {
							mSongListAdapter.DeleteSongInfo(groupPosition);

							if (mSongListAdapter.getGroupCount() > 0) {
								mSongListView.setVisibility(View.VISIBLE);
								mEmptyItemLayout.setVisibility(View.GONE);
							} else {
								mSongListView.setVisibility(View.GONE);
								mEmptyItemLayout.setVisibility(View.VISIBLE);

								mSongCountTextView.setVisibility(View.GONE);
								mSongCountDividerView.setVisibility(View.GONE);
							}
						}
					}

					confirmDialog.dismiss();

					ShowToastMessage(R.string.dialog_title_delete_song_success);
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Shares a record as a copy named "singer - title" in the internal temp folder. For type 6,
	 * ".dat" files whose name splits into three underscore parts are converted to MP3 first, and
	 * four-part ones are copied as .mp3. ".dav" files are copied as .mp4, and type 7 files are
	 * copied as .mp3.
	 */
	@Override
	public void OnItemClickShare(final int groupPosition, final SongInfo songInfo, final String filePath) {
		if (mProgressListener != null) {
			mProgressListener.OnProgressText(getString(R.string.activity_recordfiielist_preparing));
			mProgressListener.OnShowProgress();
		}

		if (mListType == 6) {
			File file = new File(filePath);
			if (file.getAbsolutePath().endsWith("dat")) {
				// For example, "a_b_c.dat" splits into [a, b, c], three parts, so it is converted;
				// "a_b_c_d.dat" gives four parts and is copied as is.
				String[] splitText = file.getName().replace(".dat", "").split("_");
				if (splitText.length == 3) {
					IConvertCallback callback = new IConvertCallback() {
						@Override
						public void onSuccess(File convertedFile) {
							File tempFile = new File(GlobalDefine.GetInternalTempDirectory(mActivity) + File.separator + songInfo.GetSinger() + " - " + songInfo.GetTitle() + ".mp3");
							if (tempFile.exists()) tempFile.delete();

							Utils.CopyFile(convertedFile.getAbsolutePath(), tempFile.getAbsolutePath());
							convertedFile.delete();

							GlobalDefine.ShareAudioFile(getActivity(), getString(R.string.song_list_lower_item_share), tempFile.getAbsolutePath());

							if (mProgressListener != null) {
								mProgressListener.OnProgressText("");
								mProgressListener.OnDismissProgress();
							}
						}

						@Override
						public void onFailure(Exception error) {
							if (mProgressListener != null) {
								mProgressListener.OnProgressText("");
								mProgressListener.OnDismissProgress();
							}
						}
					};
					// Conversion runs asynchronously. The callback copies the result to the named
					// temp file, deletes the converter's output, opens the share sheet and
					// dismisses progress.
					AndroidAudioConverter.with(getActivity()).setFile(new File(filePath)).setFormat(AudioFormat.MP3).setCallback(callback).convert();
				} else if (splitText.length == 4) {
					File tempFile = new File(GlobalDefine.GetInternalTempDirectory(mActivity) + File.separator + songInfo.GetSinger() + " - " + songInfo.GetTitle() + ".mp3");
					if (tempFile.exists()) tempFile.delete();

					Utils.CopyFile(filePath, tempFile.getAbsolutePath());

					GlobalDefine.ShareAudioFile(getActivity(), getString(R.string.song_list_lower_item_share), tempFile.getAbsolutePath());

					if (mProgressListener != null) {
						mProgressListener.OnProgressText("");
						mProgressListener.OnDismissProgress();
					}
				}
			} else if (file.getAbsolutePath().endsWith("dav")) { 
				// ".dav" records are shared as video under an .mp4 name without conversion.
				File tempFile = new File(GlobalDefine.GetInternalTempDirectory(mActivity) + File.separator + songInfo.GetSinger() + " - " + songInfo.GetTitle() + ".mp4");
				if (tempFile.exists()) tempFile.delete();

				Utils.CopyFile(filePath, tempFile.getAbsolutePath());

				GlobalDefine.ShareVideoFile(getActivity(), getString(R.string.song_list_lower_item_share), tempFile.getAbsolutePath());

				if (mProgressListener != null) {
					mProgressListener.OnProgressText("");
					mProgressListener.OnDismissProgress();
				}
			}
		} else if (mListType == 7) {
			// Type 7 files were downloaded as audio, so they are copied directly under an .mp3
			// name.
			File tempFile = new File(GlobalDefine.GetInternalTempDirectory(mActivity) + File.separator + songInfo.GetSinger() + " - " + songInfo.GetTitle() + ".mp3");
			if (tempFile.exists()) tempFile.delete();

			Utils.CopyFile(filePath, tempFile.getAbsolutePath());

			GlobalDefine.ShareAudioFile(getActivity(), getString(R.string.song_list_lower_item_share), tempFile.getAbsolutePath());

			if (mProgressListener != null) {
				mProgressListener.OnProgressText("");
				mProgressListener.OnDismissProgress();
			}
		}
	}

	/**
	 * Requires the adapter created in onCreateView.
	 */
	public void NotifyDataSetChanged() {
		mSongListAdapter.notifyDataSetChanged();
	}

	public void RefreshSongList() {
		RefreshSongList(true);
	}

	/**
	 * Restarts loading from the first page. It notifies the refresh listener, stops a running
	 * database task, clears the flag and the rows, then requests. Type 5 with no keyword stays
	 * empty.
	 */
	public void RefreshSongList(boolean showProgress)
	{
		if (mListRefreshListener != null)
		{
			mListRefreshListener.OnListRefreshStart();
		}

		if (mSongListTask != null) {
			mSongListTask.StopTask();
			mSongListTask = null;
		}
		mIsLoadingSongDataList = false;
		mSongListAdapter.ClearSongInfoList();

		if (mListType == 5) {
			if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
				RequestSongData(showProgress, mSearchKeyword);
			}
		} else {
			RequestSongData(showProgress);
		}
	}

	/**
	 * Collapses the open row and picks the play screen from the first play-list entry. Type 2, set
	 * by StartRecordCamera, needs a headset and opens the camera player with mSelectCameraID, so
	 * callers reset that field only after this call. Any other type opens SongPlayActivity.
	 */
	private void StartSongPlayActivity() {
		int groupPosition = mSongListAdapter.GetExpandItemIndex();
		mSongListAdapter.SetExpandItemIndex(-1);
		mSongListView.collapseGroupWithAnimation(groupPosition);

		// Stays null when a recording needs a headset and none is connected, so no screen starts.
		startIntent = null;
		PlaySongData playSong = GlobalDefine.GetPlaySongData(0).Clone();
		if(playSong != null && playSong.GetType() == 2) {
			AudioSystem as = new AudioSystem();
			if(as.IsConnectedHeadSet()) {
				startIntent = new Intent(getActivity(), SongPlayWithRecordCameraActivity.class);
				startIntent.putExtra("camera_id", mSelectCameraID);
			} else {
				try {
					final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
					confirmDialog.SetMessage(getText(R.string.dialog_msg_disconnected_headset_plug).toString());
					confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
					confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
						@Override
						public void OnPositiveClick() {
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
		} else {
			startIntent = new Intent(getActivity(), SongPlayActivity.class);
		}

		// Request code 3002 when logged in, 3001 otherwise. onActivityResult uses it to open the
		// ticket or the login screen when the player returns RESULT_OK.
		if (GlobalDefine.IsLogined()) {
			if (startIntent != null) {
				startActivityForResult(startIntent, 3002);
			}
		} else {
			if (startIntent != null) {
				startActivityForResult(startIntent, 3001);
			}
		}
	}

	private void RequestSongData(boolean showProgress) {
		RequestSongData(showProgress, "");
	}

	/**
	 * Requests one page. The offset is the number of rows already loaded and the page size is 20,
	 * so 40 loaded rows give offset 40. Types 1 and 2 need a network connection; without it the
	 * disconnected layout replaces the list and nothing is requested.
	 */
	private void RequestSongData(boolean showProgress, String keyword) {
		if (mEmptyItemLayout != null) {
			if (mEmptyItemLayout.getVisibility() != View.GONE) {
				mEmptyItemLayout.setVisibility(View.GONE);
			}
		}

		boolean isAvailableShowSongList = true;

		if (mListType == 1 || mListType == 2) {
			if (!Utils.IsConnectedNetwork(getActivity())) {
				isAvailableShowSongList = false;
			}
		}

		if (isAvailableShowSongList) {
			if (mDisconnectedNetworkLayout != null) {
				if (mDisconnectedNetworkLayout.getVisibility() != View.GONE) {
					mDisconnectedNetworkLayout.setVisibility(View.GONE);
				}
			}
		} else {
			if (mDisconnectedNetworkLayout != null) {
				if (mDisconnectedNetworkLayout.getVisibility() != View.VISIBLE) {
					mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
				}
			}

			if (mSongListView != null) {
				if (mSongListView.getVisibility() != View.GONE) {
					mSongListView.setVisibility(View.GONE);
				}
			}
		}

		if (isAvailableShowSongList) {
			if(mSongListView != null) {
				if(mSongListView.getVisibility() != View.VISIBLE) {
					mSongListView.setVisibility(View.VISIBLE);
				}
			}

			// Only one request runs at a time; the flag is cleared when the result or an error is
			// handled.
			if (mIsLoadingSongDataList)
			{
				return;
			}
			else
			{
				mIsLoadingSongDataList = true;
			}

			ArrayList<SongInfo> songDataList = mSongListAdapter.GetSongInfoList();
			int dataIndex = 0;
			if (songDataList != null && songDataList.size() > 0) {
				dataIndex = songDataList.size();
			}

			switch (mListType) {
				case 1 :
					// The server returns song numbers and a total; ResponseTopSongList then
					// resolves the numbers through the database.
					mRetrofitSongList = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).TopList(dataIndex, 20, "all");
					mRetrofitSongList.enqueue(new Callback<JsonObject>() {
						@Override
						public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
							if (mRetrofitSongList != null)
							{
								JsonObject responseJsonObject = response.body();
								if (responseJsonObject != null) {
									ResponseTopSongList(response.body());
								} else {
									ResponseTopSongList(null);
								}
							}

							// Cleared after handling, so onDestroy has nothing left to cancel.
							mRetrofitSongList = null;
						}

						@Override
						public void onFailure(Call<JsonObject> call, Throwable t) {
							if (mRetrofitSongList != null && t != null)
							{
								ResponseTopSongList(null);
							}

							mRetrofitSongList = null;
						}
					});
					break;
				case 2 :
					// Same flow as type 1 for the new-song list, handled by ResponseNewSongList.
					mRetrofitSongList = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).NewList(dataIndex, 20);
					mRetrofitSongList.enqueue(new Callback<JsonObject>() {
						@Override
						public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
							if (mRetrofitSongList != null)
							{
								JsonObject responseJsonObject = response.body();
								if (responseJsonObject != null) {
									ResponseNewSongList(response.body());
								} else {
									ResponseNewSongList(null);
								}
							}

							mRetrofitSongList = null;
						}

						@Override
						public void onFailure(Call<JsonObject> call, Throwable t) {
							if (mRetrofitSongList != null && t != null)
							{
								ResponseNewSongList(null);
							}

							mRetrofitSongList = null;
						}
					});
					break;
				case 3 :
					// Type 3 and type 5 are pure database pages, so their results go straight to
					// OnSongListResult.
					mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 6, "", "", false, false, false, this);

					break;
				case 4 :
					// Type 4 is built synchronously from the GlobalDefine play list, so the
					// loading flag and the refresh-finish notice are handled here rather than in
					// OnSongListResult.
					ArrayList<SongInfo> playSongList = GlobalDefine.GetPlaySongList();

					int playSongCount = 0;
					if(playSongList != null && playSongList.size() > 0) {
						playSongCount = playSongList.size();
					}

					if(mSongListAdapter != null) {
						if (playSongCount > 0) {
							mSongListView.setVisibility(View.VISIBLE);
							mEmptyItemLayout.setVisibility(View.GONE);

							mSongCountTextView.setVisibility(View.VISIBLE);
							mSongCountDividerView.setVisibility(View.VISIBLE);
						} else {
							mSongListView.setVisibility(View.GONE);
							mEmptyItemLayout.setVisibility(View.VISIBLE);

							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}

						mSongListAdapter.SetTotalDataSize(playSongCount);
						mSongListAdapter.UpdateSongInfoList(playSongList);

						UpdateSongCount();
					}

					mIsLoadingSongDataList = false;

					if (mListRefreshListener != null) {
						mListRefreshListener.OnListRefreshFinish();
					}

					break;
				case 5 :
					mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 7, keyword, "", false, false, false, this);

					break;
				case 6 :
					// Type 6 uses a different overload that takes no offset.
					mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), 10, false, false, this);

					break;
				case 7 :
					// Device record files for the connected device and this phone's UUID, filtered
					// by keyword. ResponseOTTRecordingFileList clears the field when the body is
					// non-null; this callback does not.
					mRetrofitSongList = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).OttRecordingFiles(dataIndex, 20, Mqtt.GetConnectOTTID(), KaraokeDefine.GetDeviceUUID(), keyword);
					mRetrofitSongList.enqueue(new Callback<JsonObject>() {
						@Override
						public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
							if (mRetrofitSongList != null) {
								JsonObject responseJsonObject = response.body();
								if (responseJsonObject != null) {
									ResponseOTTRecordingFileList(response.body());
								} else {
									ResponseOTTRecordingFileList(null);
								}
							}
						}

						@Override
						public void onFailure(Call<JsonObject> call, Throwable t) {
							if (mRetrofitSongList != null && t != null) {
								ResponseOTTRecordingFileList(null);
							}

							mRetrofitSongList = null;
						}
					});
					break;
				default :
					// Genre tabs: type 100 + p maps to code p + 1, zero-padded to three digits, so
					// 103 gives "004". The adapter's current song number list is passed along with
					// the offset.
					switch (mListType) {
						case 100 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "001", "", false, false, this);
							break;
						case 101 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "002", "", false, false, this);
							break;
						case 102 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "003", "", false, false, this);
							break;
						case 103 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "004", "", false, false, this);
							break;
						case 104 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "005", "", false, false, this);
							break;
						case 105 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "006", "", false, false, this);
							break;
						case 106 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "007", "", false, false, this);
							break;
						case 107 :
							mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), dataIndex, 20, 9, mSongListAdapter.GetSongNumberList(), "008", "", false, false, this);
							break;
						default :
							break;
					}
					break;
			}

			// The progress indicator is only shown for types 1, 2, 7 and other types below 100
			// outside 3 to 6, and only when showProgress is true.
			if (mListType != 3 && mListType != 4 && mListType != 5 && mListType != 6 && mListType < 100 && showProgress) {
				if (mProgressListener != null) {
					mProgressListener.OnShowProgress();
				}
			}
		}
	}

	/**
	 * Ban check for users who are not logged in or whose ticket has expired. Its handler continues
	 * to CheckBanSongNextStep. Retrofit on Android delivers these callbacks on the main thread, so
	 * the handlers may touch views.
	 */
	public void RequestGetBanSongInfo() {
		mRetrofitGetConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetBanSongInfo(GlobalDefine.ConvertSongNumber(mRequestAddSongInfo.GetSongNumber()));
		mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitGetConnection != null) {
					JsonObject responseJsonObject = response.body();
					if (responseJsonObject != null) {
						ResponseGetBanSongInfo(response.body());
					} else {
						ResponseGetBanSongInfo(null);
					}
				}

				mRetrofitGetConnection = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitGetConnection != null && t != null) {
					ResponseGetBanSongInfo(null);
				}

				mRetrofitGetConnection = null;
			}
		});
	}

	/**
	 * Sends the saved login and this device's UUID with the song, asking whether the song may play
	 * and which device holds the connection. The call field is shared with RequestGetBanSongInfo,
	 * so a new request replaces the stored call.
	 */
	public void RequestGetConnection() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", GlobalDefine.GetLoginID());
		param.put("pw", GlobalDefine.GetLoginPassword());
		param.put("account_type", GlobalDefine.GetLoginAccountType());
		param.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		param.put("song", GlobalDefine.ConvertSongNumber(mRequestAddSongInfo.GetSongNumber()));
		mRetrofitGetConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetConnection(param);
		mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (mRetrofitGetConnection != null)
				{
					JsonObject responseJsonObject = response.body();
					if (responseJsonObject != null) {
						ResponseGetConnection(response.body());
					} else {
						ResponseGetConnection(null);
					}
				}

				mRetrofitGetConnection = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitGetConnection != null && t != null)
				{
					ResponseGetConnection(null);
				}

				mRetrofitGetConnection = null;
			}
		});
	}

	/**
	 * Registers this device as the connected one: "add" when no device is connected, "update"
	 * after the user agrees to take over from another device.
	 */
	public void RequestChangeConnection(String type) {
		HashMap<String, String> param = new HashMap<>();
		param.put("id", GlobalDefine.GetLoginID());
		param.put("pw", GlobalDefine.GetLoginPassword());
		param.put("account_type", GlobalDefine.GetLoginAccountType());
		param.put("type", type);
		param.put("device_type", Utils.GetDeviceType(getActivity()));
		param.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		param.put("model_name", Build.MODEL);
		param.put("push_token", GlobalDefine.MESSAGE_TOKEN);
		mRetrofitChangeConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).ChangeConnection(param);
		mRetrofitChangeConnection.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// Progress is dismissed only when a body arrives; the onFailure path dismisses it
				// inside ResponseChangeConnection(null).
				if (mRetrofitChangeConnection != null) {
					if (mProgressListener != null) {
						mProgressListener.OnDismissProgress();
					}

					JsonObject responseJsonObject = response.body();
					if (responseJsonObject != null) {
						ResponseChangeConnection(response.body());
					} else {
						ResponseChangeConnection(null);
					}
				}

				mRetrofitChangeConnection = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (mRetrofitChangeConnection != null && t != null) {
					ResponseChangeConnection(null);
				}

				mRetrofitChangeConnection = null;
			}
		});
	}
	
	/**
	 * A non-success result shows a "not exist" dialog and stops. Success with is_ban "y" shows a
	 * ban dialog and stores the song with AddBanSong, so later clicks stop at IsBanSong before any
	 * request. Any other outcome, including a null body or a parse exception, continues to
	 * CheckBanSongNextStep.
	 */
	public void ResponseGetBanSongInfo(JsonObject resultObject) {
		if (resultObject != null) {
			try {
				String result = resultObject.get("result").getAsString();
				if(!result.equals("success")) {
					try {
						final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
						confirmDialog.SetMessage(getText(R.string.dialog_msg_not_exist_song).toString());
						confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
						confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

							@Override
							public void OnPositiveClick() {
								confirmDialog.dismiss();
							}

							@Override
							public void OnNegativeClick() {
								confirmDialog.dismiss();
							}
						});

						confirmDialog.show();

						if (mProgressListener != null) {
							mProgressListener.OnDismissProgress();
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					String isBan = resultObject.get("is_ban").getAsString();
					if(isBan.equals("y")) {
						try {
							final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
							confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
							confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
							confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
								@Override
								public void OnPositiveClick() {
									confirmDialog.dismiss();
								}

								@Override
								public void OnNegativeClick() {
									confirmDialog.dismiss();
								}
							});

							confirmDialog.show();

							GlobalDefine.AddBanSong(mRequestAddSongInfo.GetSongNumber());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mProgressListener != null) {
							mProgressListener.OnDismissProgress();
						}
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		CheckBanSongNextStep();
	}
	
	/**
	 * On success, is_ban "y" or "e" shows a dialog and stops. device_connection "y" with this UUID
	 * queues the song and plays, and with another UUID asks to take over. No connection registers
	 * this device with "add". Anything else leaves isException true and falls back below.
	 */
	public void ResponseGetConnection(JsonObject resultObject) {
		boolean isException = true;

		if (resultObject != null)
		{
			try {
				String result = resultObject.get("result").getAsString();

				if (result.equals("success")) {
					JsonObject content = resultObject.getAsJsonObject("content");

					if(content.has("is_ban")) {
						String isBan = content.get("is_ban").getAsString();
						if(isBan.equals("y")) {
							try {
								final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
								confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
								confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
								confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

									@Override
									public void OnPositiveClick() {
										confirmDialog.dismiss();
									}

									@Override
									public void OnNegativeClick() {
										confirmDialog.dismiss();
									}
								});

								confirmDialog.show();

								GlobalDefine.AddBanSong(mRequestAddSongInfo.GetSongNumber());
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (mProgressListener != null) {
								mProgressListener.OnDismissProgress();
							}
							return;
						}

						if (isBan.equals("e")) {
							try {
								final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
								confirmDialog.SetMessage(getText(R.string.dialog_msg_not_exist_song).toString());
								confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
								confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

									@Override
									public void OnPositiveClick() {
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

							if (mProgressListener != null) {
								mProgressListener.OnDismissProgress();
							}
							return;
						}
					}

					String connectState = content.get("device_connection").getAsString();
					if (connectState.equals("y")) {
						String connectUUID = content.get("device_uuid").getAsString();
						if (connectUUID != null && connectUUID.equals(KaraokeDefine.GetDeviceUUID())) {
							if (mProgressListener != null) {
								mProgressListener.OnDismissProgress();
							}

							if (mListType == 4) {
								// mRequestAddSongType (0 to play, 2 to record) becomes the
								// play-list entry's type, which StartSongPlayActivity checks.
								GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
							} else {
								GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
							}

							mRequestAddSongIndex = -1;
							mRequestAddSongInfo = null;
							mRequestAddSongType = -1;

							// StartSongPlayActivity still reads mSelectCameraID, so the camera ID
							// is reset only after it returns.
							StartSongPlayActivity();
							mSelectCameraID = -1;
						} else {
							if (mProgressListener != null) {
								mProgressListener.OnDismissProgress();
							}

							ShowChangeConnectionDialog();
						}
					} else {
						RequestChangeConnection("add");
					}

					isException = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Fallback when the check failed. An expired user sees a no-response dialog. Otherwise a
		// song already in favorites starts a play list of favorites only, and any other song
		// offers an app restart.
		if (isException) {
			if (mProgressListener != null) {
				mProgressListener.OnDismissProgress();
			}

			if(GlobalDefine.IsExpired()) {
				ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
			} else {
				if (mRequestAddSongInfo != null && mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
					RemovePlayListWithoutFavoriteSong();
				} else {
					ShowPlayOnlyPlayFavoirtSongDialog();
				}
			}
		}
	}
	
	/**
	 * Success, or "regist_error" after logging out and clearing saved login, queues the song and
	 * plays. Any other result, an exception or a null body uses the same fallback as
	 * ResponseGetConnection.
	 */
	public void ResponseChangeConnection(JsonObject resultObject) {
		if (resultObject != null) {
			try {
				String result = resultObject.get("result").getAsString();

				if (result.equals("success")) {
					if (mListType == 4) {
						GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
					} else {
						GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
					}

					mRequestAddSongIndex = -1;
					mRequestAddSongInfo = null;
					mRequestAddSongType = -1;

					StartSongPlayActivity();
					mSelectCameraID = -1;
				} else if (result.equals("regist_error")) {
					// The device registration was rejected, so the session is ended, yet the
					// pending song is still queued and played as a logged-out user.
					GlobalDefine.SetLogout(getActivity());
					GlobalDefine.ClearSavedLoginData(getContext());

					ShowToastMessage(R.string.toast_msg_force_logout_by_delete_regist_device);

					if (mListType == 4) {
						GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
					} else {
						GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
					}

					mRequestAddSongIndex = -1;
					mRequestAddSongInfo = null;
					mRequestAddSongType = -1;

					StartSongPlayActivity();
					mSelectCameraID = -1;
				} else {
					if (GlobalDefine.IsExpired()) {
						ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
					} else {
						if (mRequestAddSongInfo != null && mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
							RemovePlayListWithoutFavoriteSong();
						} else {
							ShowPlayOnlyPlayFavoirtSongDialog();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				if (GlobalDefine.IsExpired()) {
					ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
				} else {
					if (mRequestAddSongInfo != null && mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
						RemovePlayListWithoutFavoriteSong();
					} else {
						ShowPlayOnlyPlayFavoirtSongDialog();
					}
				}
			}
		} else {
			// Only a null body reaches here, from onFailure or an empty reply; onFailure does not
			// dismiss progress itself.
			if (mProgressListener != null) {
				mProgressListener.OnDismissProgress();
			}

			if (GlobalDefine.IsExpired()) {
				ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
			} else {
				if (mRequestAddSongInfo != null && mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
					RemovePlayListWithoutFavoriteSong();
				} else {
					ShowPlayOnlyPlayFavoirtSongDialog();
				}
			}
		}
	}
	
	/**
	 * Reads total and number_list from a top-list reply. A non-empty number list is resolved
	 * through the database, whose result arrives in OnSongListResult. A null reply goes to the
	 * retry logic below.
	 */
	private void ResponseTopSongList(JsonObject resultObject) {
		boolean isError = true;

		int total = 0;

		if (resultObject != null) {
			if(mSongListAdapter != null) {
				total = resultObject.get("total").getAsInt();
				JsonArray numberList = resultObject.getAsJsonArray("number_list");
				ArrayList<Integer> songNumberList = new ArrayList<>();
				if(numberList != null && numberList.size() > 0) {
					for(int i=0; i<numberList.size(); i++) {
						songNumberList.add(numberList.get(i).getAsInt());
					}
				}

				// The adapter total is only raised, never lowered, by a reply.
				if(mSongListAdapter.GetTotalDataSize() < total) {
					mSongListAdapter.SetTotalDataSize(total);
				}

				if(songNumberList.size() > 0) {
					mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), 2, songNumberList, "", false, false, this);
				} else {
					if(mSongListAdapter.getGroupCount() <= 0) {
						mSongListView.setVisibility(View.GONE);
						mEmptyItemLayout.setVisibility(View.VISIBLE);

						mSongCountTextView.setVisibility(View.GONE);
						mSongCountDividerView.setVisibility(View.GONE);
					}

					if (mProgressListener != null) {
						mProgressListener.OnDismissProgress();
					}
				}
			}

			isError = false;
			mRetryCount = 0;
		}

		if (isError) {
			if (mSongListAdapter != null) {
				if (mSongListAdapter.getGroupCount() <= 0) {
					mSongListView.setVisibility(View.GONE);
				}
			}

			// Second failure in a row (count 1 >= 1): it stops, shows the disconnected layout and
			// the host's network dialog, and resets the counter. First failure: count 0 becomes 1
			// and the page is requested again without progress.
			if (mRetryCount >= RETRY_MAX_COUNT) {
				mIsLoadingSongDataList = false;

				mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
				mSongListView.setVisibility(View.GONE);

				if (mProgressListener != null) {
					mProgressListener.OnDismissProgress();
				}

				if(mActivity != null && mActivity instanceof HomeActivity) {
					((HomeActivity)mActivity).ShowNetworkInstablityDialog();
				}

				mRetryCount = 0;
			} else {
				mRetryCount++;

				mIsLoadingSongDataList = false;

				RequestSongData(false);
			}
		}
	}

	/**
	 * Same as ResponseTopSongList, except parsing runs inside try, so a malformed reply also
	 * counts as an error and goes to the retry logic.
	 */
	private void ResponseNewSongList(JsonObject resultObject) {
		boolean isError = true;

		int total = 0;

		if (resultObject != null) {
			isError = false;

			if(mSongListAdapter != null) {
				try {
					total = resultObject.get("total").getAsInt();
					JsonArray numberList = resultObject.getAsJsonArray("number_list");
					ArrayList<Integer> songNumberList = new ArrayList<>();
					if (numberList != null && numberList.size() > 0) {
						for (int i = 0; i < numberList.size(); i++) {
							songNumberList.add(numberList.get(i).getAsInt());
						}
					}

					if (mSongListAdapter.GetTotalDataSize() < total) {
						mSongListAdapter.SetTotalDataSize(total);
					}

					if (songNumberList.size() > 0) {
						mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), 2, songNumberList, "", false, false, this);
					} else {
						if (mSongListAdapter.getGroupCount() <= 0) {
							mSongListView.setVisibility(View.GONE);
							mEmptyItemLayout.setVisibility(View.VISIBLE);

							mSongCountTextView.setVisibility(View.GONE);
							mSongCountDividerView.setVisibility(View.GONE);
						}

						if (mProgressListener != null) {
							mProgressListener.OnDismissProgress();
						}
					}

					mRetryCount = 0;
				} catch(Exception e) {
					isError = true;
				}
			}
		}

		if (isError) {
			if (mSongListAdapter != null) {
				if (mSongListAdapter.getGroupCount() <= 0) {
					mSongListView.setVisibility(View.GONE);
				}
			}

			if (mRetryCount >= RETRY_MAX_COUNT) {
				mIsLoadingSongDataList = false;

				mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
				mSongListView.setVisibility(View.GONE);

				if (mProgressListener != null) {
					mProgressListener.OnDismissProgress();
				}

				if(mActivity != null && mActivity instanceof HomeActivity) {
					((HomeActivity)mActivity).ShowNetworkInstablityDialog();
				}

				mRetryCount = 0;
			} else {
				mRetryCount++;

				mIsLoadingSongDataList = false;

				RequestSongData(false);
			}
		}
	}

	/**
	 * Sets the adapter total straight from the reply, so it may shrink. It builds an OTTRecordData
	 * for each file_list entry, and the database task attaches song details. A total of 0 shows
	 * the empty state.
	 */
	private void ResponseOTTRecordingFileList(JsonObject resultObject) {
		boolean isError = true;

		if (resultObject != null) {
			if(mSongListAdapter != null) {
				int totalCount = resultObject.get("total").getAsInt();

				mSongListAdapter.SetTotalDataSize(totalCount);

				if(totalCount > 0) {
					JsonArray fileList = resultObject.getAsJsonArray("file_list");
					ArrayList<OTTRecordData> recordList = new ArrayList<>();
					if(fileList != null && fileList.size() > 0) {
						for(int i=0; i<fileList.size(); i++) {
							recordList.add(new OTTRecordData(fileList.get(i).getAsJsonObject()));
						}
					}

					mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), 11, recordList, false, false, this);
				} else {
					mSongListView.setVisibility(View.GONE);
					mEmptyItemLayout.setVisibility(View.VISIBLE);

					mSongCountTextView.setVisibility(View.GONE);
					mSongCountDividerView.setVisibility(View.GONE);

					if (mProgressListener != null) {
						mProgressListener.OnDismissProgress();
					}
				}
			}

			isError = false;
			mRetryCount = 0;
			mRetrofitSongList = null;
		}

		if (isError) {
			if (mSongListAdapter != null) {
				if (mSongListAdapter.getGroupCount() <= 0) {
					mSongListView.setVisibility(View.GONE);
				}
			}

			if (mRetryCount >= RETRY_MAX_COUNT) {
				mIsLoadingSongDataList = false;

				mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
				mSongListView.setVisibility(View.GONE);

				if (mProgressListener != null) {
					mProgressListener.OnDismissProgress();
				}

				if(mActivity != null && mActivity instanceof HomeActivity) {
					((HomeActivity)mActivity).ShowNetworkInstablityDialog();
				}

				mRetryCount = 0;
			} else {
				mRetryCount++;

				mIsLoadingSongDataList = false;
				mRetrofitSongList = null;

				RequestSongData(false);
			}
		}
	}

	/**
	 * Decides what happens after a ban check passes. Logged in with an expired ticket: if
	 * GetContentExpireState is true, a ticket dialog offers buying or free play; otherwise the
	 * song is queued and played. Logged in and valid: the connection check runs. Not logged in:
	 * with a network the song is queued and played, without one the favorites-only fallback
	 * applies.
	 */
	private void CheckBanSongNextStep() {
		if(GlobalDefine.IsLogined()) {
			if(GlobalDefine.IsExpired()) {
				if(GlobalDefine.GetContentExpireState(getActivity())) {
					try {
						// When isAvailableAdsPlay() is false, the host is asked to load an ad and
						// style 3 is used instead of 2. The dialog is kept in the field so
						// setAvailableShowAds and onConfirmButtonClickListener can reach it.
						if (GlobalDefine.isAvailableAdsPlay()) {
							confirmDialog = new ConfirmDialog(getActivity(), 2);
						} else {
							mAdsListener.OnLoadAds(mListType);
							confirmDialog = new ConfirmDialog(getActivity(), 3);
						}
						confirmDialog.SetMessage(getString(R.string.dialog_msg_not_exist_ticket));
						confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_buy_ticket).toString());
						confirmDialog.SetNegativeButtonText(getText(R.string.dialog_btn_free).toString());
						confirmDialog.SetConfirmButtonListener(onConfirmButtonClickListener);
						confirmDialog.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					if (mListType == 4) {
						GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, 0, mRequestAddSongInfo);
					} else {
						GlobalDefine.AddProrityPlayList(0, mRequestAddSongInfo);
					}

					mRequestAddSongIndex = -1;
					mRequestAddSongInfo = null;
					mRequestAddSongType = -1;

					StartSongPlayActivity();
					mSelectCameraID = -1;
				}
			} else {
				if (mProgressListener != null) {
					mProgressListener.OnShowProgress();
				}

				RequestGetConnection();
			}
		} else {
			// A user who is not logged in plays only with a network connection; without one only
			// favorite songs can be played.
			if (Utils.IsConnectedNetwork(getActivity())) {
				if (mListType == 4) {
					GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
				} else {
					GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
				}

				GlobalDefine.InitializeContentStateDefine();

				mRequestAddSongIndex = -1;
				mRequestAddSongInfo = null;
				mRequestAddSongType = -1;

				StartSongPlayActivity();
				mSelectCameraID = -1;
			} else {
				if (mRequestAddSongInfo != null && mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
					RemovePlayListWithoutFavoriteSong();
				} else {
					ShowPlayOnlyPlayFavoirtSongDialog();
				}
			}
		}
	}

	private void ShowToastMessage(int messageId) {
		ShowToastMessage(getString(messageId));
	}

	/**
	 * Cancels the previous toast so a new message replaces it instead of queuing behind it.
	 */
	private void ShowToastMessage(String message) {
		if (mCommonToast != null) {
			mCommonToast.cancel();
		}
		mCommonToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
		mCommonToast.show();
	}

	/**
	 * Single-button dialog that only closes itself.
	 */
	private void ShowCommonConfirmDialog(int messageStringId) {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
			confirmDialog.SetMessage(getText(messageStringId).toString());
			confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

				@Override
				public void OnPositiveClick() {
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

	/**
	 * Not cancelable, so it closes only through its button; yes restarts the app through
	 * RestartApplication.
	 */
	private void ShowPlayOnlyPlayFavoirtSongDialog() {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
			confirmDialog.SetMessage(getText(R.string.dialog_msg_not_response_from_server_and_restart_app).toString());
			confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_yes).toString());
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

				@Override
				public void OnPositiveClick() {
					confirmDialog.dismiss();

					RestartApplication();

					RemovePlayListWithoutFavoriteSong();
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.setCancelable(false);
			confirmDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Yes re-registers this device with "update" under the progress indicator; no drops the
	 * pending request.
	 */
	private void ShowChangeConnectionDialog() {
		try {
			final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
			confirmDialog.SetMessage(getString(R.string.dialog_msg_change_connection));
			confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
			confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
			confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

				@Override
				public void OnPositiveClick() {
					confirmDialog.dismiss();

					if (mProgressListener != null) {
						mProgressListener.OnShowProgress();
					}

					RequestChangeConnection("update");
				}

				@Override
				public void OnNegativeClick() {
					confirmDialog.dismiss();

					mRequestAddSongIndex = -1;
					mRequestAddSongInfo = null;
					mRequestAddSongType = -1;
					mSelectCameraID = -1;
				}
			});
			confirmDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Favorites-only fallback: puts the pending song at the front of the play list, then removes
	 * every entry that is not a favorite. A non-empty result is saved and played; an empty one
	 * shows a dialog.
	 */
	private void RemovePlayListWithoutFavoriteSong() {
		ArrayList<PlaySongData> playList = GlobalDefine.GetPlayList();
		if(playList == null) {
			playList = new ArrayList<PlaySongData>();
		}

		// Type 4 moves the song from its old index; if that index is out of range, neither the
		// removal nor the insert happens.
		if (mListType == 4) {
			if (playList.size() > mRequestAddSongIndex) {
				playList.remove(mRequestAddSongIndex);
				playList.add(0, new PlaySongData(mRequestAddSongType, mRequestAddSongInfo.Clone()));
			}
		} else {
			playList.add(0, new PlaySongData(mRequestAddSongType, mRequestAddSongInfo.Clone()));
		}

		if (playList != null && playList.size() > 0) {
			// The index only advances when an entry stays, because removal shifts the rest left:
			// [A fav, B, C fav] becomes [A, C].
			for (int i = 0; i < playList.size(); ) {
				if (!mKaraokeSongDBHelper.HasFavoriteSong(getActivity(), playList.get(i).GetSongInfo().GetSongNumber())) {
					playList.remove(i);
				} else {
					i++;
				}
			}
		}

		if (playList != null && playList.size() > 0) {
			GlobalDefine.UpdatePlayList(playList);

			mRequestAddSongIndex = -1;
			mRequestAddSongInfo = null;
			mRequestAddSongType = -1;

			StartSongPlayActivity();
			mSelectCameraID = -1;
		} else {
			ShowCommonConfirmDialog(R.string.dialog_msg_not_exist_favorite_song_in_playlist);
		}

		if (mProgressListener != null) {
			mProgressListener.OnDismissProgress();
		}
	}

	/**
	 * Writes the song count with the number coloured. Zero, one or other picks the plural string,
	 * the number as formatted by Utils.AddNumberComma is found in the text, and a colour span
	 * covers it. The text is cleared and then appended so the span is kept.
	 */
	private void UpdateSongCount() {
		mSongCountTextView.setText("");

		int totalCount = mSongListAdapter.GetTotalDataSize();
		String addedCommaTotalCount = Utils.AddNumberComma(totalCount);
		String text = "";
		if (totalCount <= 0) {
			text = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_zero), "0");
		} else if (totalCount == 1) {
			text = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_one), "1");
		} else {
			text = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_other), addedCommaTotalCount);
		}

		int startIndex = text.indexOf(addedCommaTotalCount);

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fragment_song_list_count_number_color)), startIndex, startIndex + addedCommaTotalCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mSongCountTextView.append(spannableStringBuilder);
	}

	/**
	 * Downloads a song for favorites. A running download is stopped first, and progress shows as a
	 * percentage. Progress is always dismissed and the task cleared when the result arrives.
	 */
	private void DownloadSongFile(int position, SongInfo songInfo) {
		if (mDownloadSongFileTask != null) {
			if (mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
				mDownloadSongFileTask.StopTask();
				mDownloadSongFileTask = null;
			}
		}

		if (mProgressListener != null) {
			mProgressListener.OnShowProgress();
		}

		mDownloadSongFileTask = DownloadManager.DownloadSongFile(getActivity(), 2, new PlaySongData(0, songInfo), GlobalDefine.GetSongDirectory(getActivity()), new DownloadManager.OnDownloadSongFileListener() {
			@Override
			public void OnDownloadSongFileProgress(SongInfo songInfo, int progress) {
				if (mProgressListener != null) {
					mProgressListener.OnProgressText(String.valueOf(progress) + "%");
				}
			}

			@Override
			public void OnDownloadSongFileResult(Result result, int downloadType, PlaySongData playSongData) {
				if (result != null) {
					// Result code -1 is the branch that adds the song to favorites; any other code
					// shows the failure toast and adds nothing.
					switch (result.GetCode()) {
						case -1 :
							if (mKaraokeSongDBHelper != null) {
								mKaraokeSongDBHelper.InsertFavoriteSong(playSongData.GetSongInfo().GetSongNumber());
							}

							// Runs only when an encryption extension is configured; it deletes the
							// cached copy named song number plus that extension.
							if(KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0){
								File jmtCacheFile = new File(GlobalDefine.GetSongCacheDirectory(getActivity()) + File.separator + playSongData.GetSongInfo().GetSongNumber() + "." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION);
								if (jmtCacheFile.exists()) jmtCacheFile.delete();
							}

							ShowToastMessage(R.string.toast_msg_add_favorite_song_success);

							mSongListAdapter.notifyDataSetChanged();

							break;
						default :
							ShowToastMessage(R.string.toast_msg_add_favorite_song_fail);

							break;
					}
				}

				if (mProgressListener != null) {
					mProgressListener.OnDismissProgress();
				}

				mDownloadSongFileTask = null;
			}
		});
	}

	/**
	 * Relaunches the app's launcher activity in a fresh task, then System.exit ends the process,
	 * so nothing after this call runs.
	 */
	private void RestartApplication() {
		Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());

		ComponentName componentName = mStartActivity.getComponent();
		Intent mainIntent = Intent.makeRestartActivityTask(componentName);

		startActivity(mainIntent);

		System.exit(0);
	}

	/**
	 * Downloads a device record file into the record folder. On result -1 the row gets its new
	 * local path; on any other code the partial file is deleted.
	 */
	private void DownloadOTTSongFile(final int position) {
		if (mDownloadFileTask != null) {
			mDownloadFileTask.StopTask();
			mDownloadFileTask = null;
		}

		SongInfo songInfo = (SongInfo)mSongListAdapter.getGroup(position);

		// Device ID, record date and converted song number joined by underscores plus ".dat": "X",
		// "Y" and "Z" give "X_Y_Z.dat".
		final String fileName = Mqtt.GetConnectOTTID() + "_" + mSongListAdapter.GetRecordFileDate(position) + "_" + GlobalDefine.ConvertSongNumber(songInfo.GetSongNumber()) + ".dat";

		mDownloadFileTask = DownloadManager.DownloadFile(getActivity(), songInfo.GetRecordFileURL(), GlobalDefine.GetRecordlDirectory(), fileName, new DownloadManager.OnDownloadFileListener() {
			@Override
			public void OnDownloadFileProgress(int progress) {
				mProgressListener.OnProgressText(String.valueOf(progress) + "%");
			}

			@Override
			public void OnDownloadFileResult(Result result) {
				if (mProgressListener != null) {
					mProgressListener.OnDismissProgress();
				}

				switch (result.GetCode()) {
					case -1:
						ShowToastMessage(getString(R.string.toast_msg_download_ott_record_file_success));

						mSongListAdapter.UpdateRecordFilePath(position, GlobalDefine.GetRecordlDirectory() + File.separator + fileName);
						break;
					default:
						File file = new File(GlobalDefine.GetRecordlDirectory() + File.separator + fileName);
						file.delete();

						ShowToastMessage(getString(R.string.toast_msg_download_ott_record_file_fail));

						break;
				}

				mSongListAdapter.notifyDataSetChanged();

				mDownloadFileTask = null;
			}
		});

		// Shown after the task starts; the result callback dismisses it.
		if (mProgressListener != null) {
			mProgressListener.OnProgressText("");
			mProgressListener.OnShowProgress();
		}
	}

	/**
	 * Hands the device's upload reply to mHandler, which processes it on the looper of the thread
	 * that created this fragment.
	 */
	public void ResponseRecordFileUpload(JSONObject JsonResult) {
		Message msg = Message.obtain();
		msg.what = MSG_RESPONSE_RECORD_FILE_UPLOAD;
		msg.obj = JsonResult;
		mHandler.sendMessage(msg);
	}

	/**
	 * Result 0 means the file is ready: its size is stored and it is downloaded. 1 or 2 switches
	 * the progress text to uploading and keeps the indicator up for a later reply. 3 or 5 shows a
	 * busy dialog. -1 means the file is gone, and confirming reloads the list filtered by the file
	 * name.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RESPONSE_RECORD_FILE_UPLOAD : {
					JSONObject jsonObject = (JSONObject)msg.obj;
					try {
						int code = jsonObject.getInt("Result");

						switch(code) {
							//파일 존재함
							case 0 :
								// The size is read with getInt, widened to long and stored on the
								// row, so the next click on this row downloads directly.
								long fileSize = jsonObject.getInt("file_size");

								mSongListAdapter.UpdateRecordFileSize(mDownloadItemIndex, fileSize);

								DownloadOTTSongFile(mDownloadItemIndex);

								mDownloadItemIndex = -1;

								break;
							//저장중
							case 1 :
							case 2 : {
								if (mProgressListener != null) {
									mProgressListener.OnProgressText(getString(R.string.activity_activity_ott_recordfilelist_uploading));
								}
							} break;
							//다른 작업 중
							case 3 :
							case 5 : {
								if (mProgressListener != null) {
									mProgressListener.OnDismissProgress();
								}

								try {
									final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
									confirmDialog.SetMessage(getText(R.string.dialog_msg_ott_record_file_upload_another_operation).toString());
									confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
									confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

										@Override
										public void OnPositiveClick() {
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

								mDownloadItemIndex = -1;
							} break;
							//해당곡 저장한 파일이 없음
							case -1 : {
								if (mProgressListener != null) {
									mProgressListener.OnDismissProgress();
								}

								try {
									// Copied because the field is reset to -1 below, before the
									// user can confirm.
									final int itemIndex = mDownloadItemIndex;

									final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
									confirmDialog.SetMessage(getText(R.string.dialog_msg_ott_record_file_upload_delete_song).toString());
									confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
									confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

										@Override
										public void OnPositiveClick() {
											confirmDialog.dismiss();

											if (mListRefreshListener != null) {
												mListRefreshListener.OnListRefreshStart();
											}

											SongInfo songInfo = (SongInfo)mSongListAdapter.getGroup(itemIndex);

											String[] splitText = songInfo.GetRecordFileURL().split("/");

											mIsLoadingSongDataList = false;
											mSongListAdapter.ClearSongInfoList();

											// The keyword is the URL's last segment with its
											// extension, unlike the upload request, which strips
											// ".mp3".
											RequestSongData(true, splitText[splitText.length - 1]);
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

								mDownloadItemIndex = -1;
							} break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} break;
			}
		}
	};

	/**
	 * Like OnItemClickPlay, but queues type 2 with the chosen camera. While Mqtt is connected it
	 * does nothing, a case OnItemClickRecordCamera already rules out.
	 */
	private void StartRecordCamera(int cameraID, final int groupPosition, final SongInfo songInfo) {
		if (GlobalDefine.IsBanSong(songInfo.GetSongNumber())) {
			try {
				final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
				confirmDialog.SetMessage(getText(R.string.dialog_msg_not_play_song).toString());
				confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_confirm).toString());
				confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {

					@Override
					public void OnPositiveClick() {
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
		} else {
			if (!Mqtt.IsConnected()) {
				mRequestAddSongIndex = groupPosition;
				mRequestAddSongInfo = songInfo;
				mRequestAddSongType = 2;
				mSelectCameraID = cameraID;

				if (GlobalDefine.IsLogined() && !GlobalDefine.IsExpired()) {
					if (mProgressListener != null) {
						mProgressListener.OnShowProgress();
					}

					RequestGetConnection();
				} else {
					RequestGetBanSongInfo();
				}
			}
		}
	}

	/**
	 * Called by the host after an ad; playback starts only if the ad was watched.
	 */
	public void finishAds(boolean isAdsWatch) {
		if(isAdsWatch) {
			StartSongPlayActivity();
		}
	}

	/**
	 * Hides the loading state of the stored ticket dialog once the host reports that the ad dialog
	 * can be shown.
	 */
	public void setAvailableShowAds(boolean isAvailableDialog) {
		if(isAvailableDialog) {
			if(confirmDialog != null) {
				confirmDialog.SetInvisibleLoading();
			}
		}
	}

	/**
	 * Request codes come from StartSongPlayActivity. After collapsing the open row, RESULT_OK from
	 * the player opens the ticket screen for 3002 or the login screen for 3001.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult() - requestCode : " + requestCode);
		switch (requestCode) {
			case 3002 : {
				if (resultCode == Activity.RESULT_OK) {
					int groupPosition = mSongListAdapter.GetExpandItemIndex();
					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					Intent buyTicketIntent = new Intent(mActivity, TicketActivity.class);
					buyTicketIntent.putExtra("buy_ticket", true);
					startActivity(buyTicketIntent);
					mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				}
			} break;
			case 3001 : {
				if (resultCode == Activity.RESULT_OK) {
					int groupPosition = mSongListAdapter.GetExpandItemIndex();
					mSongListAdapter.SetExpandItemIndex(-1);
					mSongListView.collapseGroupWithAnimation(groupPosition);

					Intent loginIntent = new Intent(mActivity, LoginActivity.class);
					startActivity(loginIntent);
					mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				}
			} break;
			default : {

			} break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Host progress indicator; OnProgressText("") clears its text.
	 */
	public interface OnProgressListener {
		void OnShowProgress();
		void OnDismissProgress();
		void OnProgressText(String text);
	}

	/**
	 * Brackets each list load: start on refresh, finish once rows or the empty state are shown.
	 */
	public interface OnListRefreshListener {
		void OnListRefreshStart();
		void OnListRefreshFinish();
	}

	/**
	 * The return value of OnShowAds is not read here.
	 */
	public interface OnAdsListener {
		boolean OnShowAds(int listType);
		void OnLoadAds(int listType);
	}

	/**
	 * Shared by RequestGetBanSongInfo and RequestGetConnection; onDestroy cancels whichever call
	 * is stored.
	 */
	private Call<JsonObject> mRetrofitGetConnection;
	private Call<JsonObject> mRetrofitChangeConnection;

	private View mRootView;

	/**
	 * Last ticket dialog built by CheckBanSongNextStep, also read by setAvailableShowAds and the
	 * shared listener below.
	 */
	private ConfirmDialog confirmDialog;

	private Intent startIntent;

	/**
	 * Ticket dialog buttons. Buy opens the ticket screen. Free queues the pending song as type 0
	 * and resets the pending fields. It then plays at once when isAvailableAdsPlay() is true, or
	 * else asks the host to show an ad, after which finishAds starts playback.
	 */
	private ConfirmDialog.OnConfirmButtonClickListener onConfirmButtonClickListener = new ConfirmDialog.OnConfirmButtonClickListener() {

		@Override
		public void OnPositiveClick() {
			confirmDialog.dismiss();

			int groupPosition = mSongListAdapter.GetExpandItemIndex();
			mSongListAdapter.SetExpandItemIndex(-1);
			mSongListView.collapseGroupWithAnimation(groupPosition);

			Intent buyTicketIntent = new Intent(mActivity, TicketActivity.class);
			buyTicketIntent.putExtra("buy_ticket", true);
			startActivity(buyTicketIntent);
			mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}

		@Override
		public void OnNegativeClick() {
			confirmDialog.dismiss();

			if (mListType == 4) {
				GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, 0, mRequestAddSongInfo);
			} else {
				GlobalDefine.AddProrityPlayList(0, mRequestAddSongInfo);
			}

			mRequestAddSongIndex = -1;
			mRequestAddSongInfo = null;
			mRequestAddSongType = -1;
			mSelectCameraID = -1;

			if(GlobalDefine.isAvailableAdsPlay()) {
				StartSongPlayActivity();
			} else {
				mAdsListener.OnShowAds(mListType);
			}
		}
	};
}
