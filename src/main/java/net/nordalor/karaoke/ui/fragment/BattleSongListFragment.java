/*
 * Displays a scrolling list whose content depends on an integer list type: battle songs paged from
 * a local song database helper, the global play list, server data, or a fixed set of battle store
 * items. It also turns a tapped song into a battle match or a single play. Paging runs from
 * onScroll into RequestSongData, whose database results come back through OnSongListResult, and a
 * loading flag keeps only one page in flight. A battle tap opens BattleDialog, starts a game
 * socket and a one-second wait timer; if no opponent is ready after ten ticks, a Handler message
 * fetches a random AI note file, and the dialog's readyToPlayGame callback queues the song and
 * launches the play activity. The mRequestAdd* fields carry the pending song across the
 * asynchronous ban, connection and favorite-song checks, and are reset to -1 or null once the song
 * is queued.
 */
package net.nordalor.karaoke.ui.fragment;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.ixnenex.audio.AudioSystem;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BattleItemData;
import net.nordalor.karaoke.data.NoteScoreData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.db.KaraokeBattleSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.GameSocketManager;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.BattleSongPlayActivity;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.activity.SongPlayWithRecordCameraActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;
import net.nordalor.karaoke.ui.adapter.BattleSongListAdapter;
import net.nordalor.karaoke.ui.dialog.BattleDialog;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the list's scroll listener, the adapter's song and store click target, the download
 * and song-list callback target, and the BattleDialog listener. All of these callbacks reach this
 * one instance and share its fields, so a change to one flow's fields can affect the others.
 */
public class BattleSongListFragment extends Fragment implements AbsListView.OnScrollListener,
        DownloadSongManager.OnDownloadSongManagerListener, KaraokeBattleSongDBHelper.OnSongListListener,
        BattleSongListAdapter.OnItemClickListener, BattleSongListAdapter.OnStoreItemClickListener,
        BattleDialog.BattleDialogListener {

    private final String TAG = "BattleSongListFragment";
    private final int MSG_RESPONSE_RECORD_FILE_UPLOAD = 100;

    /**
     * Built once in onCreateView and reused for every match. processPlay re-initialises it before
     * showing it, and the socket callbacks, SuccessBattleMatch and the dismiss message all act on
     * this same instance.
     */
    private BattleDialog battleDialog;

    private DownloadManager.DownloadSongFileTask mDownloadSongFileTask;

    private View mRootView;
    private SwipeRefreshLayout mDisconnectedNetworkLayout;
    private SwipeRefreshLayout mSwipeRefreshListLayout;
    private RelativeLayout mEmptyItemLayout;
    private TextView mEmptyItemMessageTextView;
    private RelativeLayout mReadyItemLayout;
    private TextView mReadyItemMessageTextView;
    private RelativeLayout mSongListTopLayout;
    private TextView mSongCountTextView;
    private View mSongCountDividerView;
    private ListView mSongListView;
    private BattleSongListAdapter mSongListAdapter;
    private KaraokeBattleSongDBHelper.SongListTask mSongListTask;
    private KaraokeBattleSongDBHelper mKaraokeBattleSongDBHelper;

    /**
     * Selects both the data source in RequestSongData and which header and empty views
     * OnSongListResult shows. The code branches on values 1 to 11, and any value of 100 or more
     * neither shows nor dismisses the host progress indicator.
     */
    private int mListType;

    /**
     * When non-empty, onScroll pages with this keyword instead of the plain request. List type 5
     * only loads at all once it is set.
     */
    private String mSearchKeyword;

    /**
     * True while a page request is outstanding, and RequestSongData returns early while it is set.
     * OnSongListResult, RequestItemData or the synchronous type-4 branch clear it, so fast
     * scrolling cannot issue the same offset twice.
     */
    private boolean mIsLoadingSongDataList;
    private Toast mCommonToast;

    private int mDownloadItemIndex;

    /**
     * Set by CancelBattle and cleared each time processPlay starts a new match. SuccessBattleMatch
     * and readyToPlayGame check it, so responses that arrive after a cancel neither show a match
     * nor start the game.
     */
    private boolean mIsCancledBattle;

    private final int RETRY_MAX_COUNT = 1;
    private int mRetryCount;

    /**
     * Lets the host show, caption and hide a progress indicator. Download callbacks pass a
     * percentage text to OnProgressText: a progress value of 42 becomes "42%".
     */
    public interface OnProgressListener {
        void OnShowProgress();
        void OnProgressText(String message);
        void OnDismissProgress();
    }
    public OnProgressListener mProgressListener;

    /**
     * Brackets a list load. OnListRefreshStart fires in RefreshSongList, and OnListRefreshFinish
     * fires once a page result, the type-4 list or the item list has been applied.
     */
    public interface OnListRefreshListener {
        void OnListRefreshStart();
        void OnListRefreshFinish();
    }
    public OnListRefreshListener mListRefreshListener;

    /**
     * Receives the BattleItemData of a tapped store row, forwarded unchanged by
     * OnStoreItemClickPlay.
     */
    public interface OnBattleItemListener {
        void OnBattleItem(BattleItemData battleItemData);
    }
    public OnBattleItemListener mBattleItemListener;

    /**
     * Called just before the battle play activity is launched with request code 3003. It is called
     * without a null check, so it has to be set before a battle can start.
     */
    public interface OnStartBattleListener {
        void OnStartBattle();
    }
    public OnStartBattleListener mBattleStartListener;

    /**
     * Told when the ruby balance is below the battle cost; checkAvailablePlay passes mListType as
     * the argument.
     */
    public interface OnLackListener {
        void OnLackOfRuby(int songType);
    }
    public OnLackListener mLackListener;

    /**
     * Pending song request: row index, song, play type and camera id. processPlay fills them, and
     * the queueing calls in the response handlers read them. They are reset to -1 or null right
     * after the song is queued or the user declines, so a stale request is not replayed.
     */
    private int mRequestAddSongIndex;
    private SongInfo mRequestAddSongInfo;
    private int mRequestAddSongType;
    private int mSelectCameraID;

    /**
     * Built by StartSongPlayActivity for the chosen play screen. It is set to null when the
     * recording screen needs a headset that is not connected, and a null intent means no screen is
     * launched.
     */
    private Intent startIntent;

    /**
     * Each in-flight call is kept in a field so onDestroy can cancel it. The callbacks test the
     * field for non-null before handling, and onDestroy nulls it, so the onFailure of a cancelled
     * call is ignored.
     */
    private Call<JsonObject> mRetrofitSongList;
    private Call<JsonObject> mRetrofitGetConnection;
    private Call<JsonObject> mRetrofitChangeConnection;

    /**
     * Message codes for mHandler. MSG_BATTLE_FIND_MATCHER carries the song number in its Bundle
     * under the key "songNum".
     */
    private static final int MSG_BATTLE_FIND_MATCHER = 0;
    private static final int MSG_BATTLE_SUCCESS_MATCHING = 1;
    private static final int MSG_BATTLE_DIALOG_DISMISS = 4;

    /**
     * Number of timer ticks since StartWaitTimerTask began. With one tick per second, reaching
     * WAIT_TIME_FOR_BATTLE (10) switches the match to the AI opponent.
     */
    private int mWaitTime = 0;
    private static final int WAIT_TIME_FOR_BATTLE = 10;

    /**
     * Minimum ruby balance that CheckRubyCnt requires before a song tap goes on to processPlay.
     */
    private static final int NEED_RUBY_COUNT_FOR_BATTLE = 1;

    /**
     * Background download tasks, tracked so that a new download or onDestroy can stop the previous
     * one.
     */
    private DownloadManager.DownloadFileTask mDownloadFileTask, mDownloadNoteFileTask;

    /**
     * Path of the downloaded AI note file and the id parsed from it. StartSongPlayActivity passes
     * both as intent extras when battle AI mode is on.
     */
    private String mNoteListPath;
    private String mAIId;

    private Call<JsonObject> mRetrofitBattleNoteList;
    private Call<JsonObject> mRetrofitBattleUserInfo;

    /**
     * Wait timer for human matching; onReady, CancelBattle and StartBattleAIMode each cancel it.
     */
    private Timer mTimer;

    /**
     * Last tapped row and song, stored by OnItemClickPlay so that processPlay, which is public and
     * takes no arguments, can act on them.
     */
    private int tmpPosition = 0;
    private SongInfo tmpSongInfo = null;

    /**
     * Created with the no-argument constructor, so it dispatches on the looper of the thread that
     * builds the fragment. Work scheduled from the Timer thread returns to that thread through
     * this handler before it touches dialogs and starts network calls.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by StartBattleAIMode. The user-info and note-list requests start side by
                // side, and only the note-list path leads to SuccessBattleMatch.
                case MSG_BATTLE_FIND_MATCHER: {
                    if(msg.getData().getString("songNum") != null) {
                        RequestGetBattleUserInfo();
                        RequestGetBattleNoteList(msg.getData().getString("songNum"));
                    }
                    break;
                }
                // Posted with a delay by readyToPlayGame and ResponseGetConnection to close the
                // matching dialog.
                case MSG_BATTLE_DIALOG_DISMISS: {
                    if (null != battleDialog) {
                        battleDialog.dismiss();
                    }
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Socket callbacks for a human match. onEnemyData switches to the UI thread through mActivity
     * before it updates the dialog with the opponent's data.
     */
    private GameSocketManager.GameConnListener mGameConnListener = new GameSocketManager.GameConnListener() {
        @Override
        public void onEnemyData(GameSocketManager.GameUserData enemyData) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(battleDialog != null) {
                        battleDialog.SetEnemyInfo(enemyData);
                    }
                }
            });
        }

        // An opponent is ready, so the dialog moves to its ready state. The wait timer is
        // cancelled so that the AI fallback in StartWaitTimerTask does not fire.
        @Override
        public void onReady() {
            if(battleDialog != null) {
                battleDialog.ReadyBattleGame();
            }
            if(mTimer != null) {
                mTimer.cancel();
            }
        }

        // A dropped socket connection cancels the battle, but only while the dialog is visible.
        @Override
        public void onDiconnect() {
            if(battleDialog.isShowing()) {
                battleDialog.CancelBattle();
            }
        }
    };

    /**
     * Host activity, set only by the one-argument constructor; the no-argument constructor leaves
     * it null.
     */
    private Activity mActivity;

    /*****************************************************************
     * Put/Get Method
     *
     *****************************************************************/

    public static BattleSongListFragment newInstance(Activity activity, int songType, int listType) {
        // Creates the fragment bound to the activity and stores the list type. onCreateView reads
        // the type when it builds the views and the adapter, so the type has to be set before the
        // view is created.
        BattleSongListFragment fragment = new BattleSongListFragment(activity);
        fragment.SetListType(listType);
        return fragment;
    }

    /**
     * Public no-argument constructor that the Fragment framework uses when it re-creates the
     * fragment. The list type defaults to 0 and mActivity stays null.
     */
    public BattleSongListFragment() {
        mListType = 0;
    }

    public BattleSongListFragment(Activity activity) {
        mActivity = activity;
        mListType = 0;
    }

    public void SetListType(int listType) {
        mListType = listType;
    }

    public int GetListType() {
        return mListType;
    }

    /**
     * Stores the keyword and, only when it is non-empty, requests a page right away without
     * progress. The adapter is not cleared here, so the page offset equals the number of rows
     * already loaded.
     */
    public void SetSearchKeyword(String keyword) {
        mSearchKeyword = keyword;
        if (keyword != null && keyword.length() > 0) {
            RequestSongData(false, keyword);
        }
    }

    public void SetOnProgressListener(OnProgressListener l) {
        mProgressListener = l;
    }

    public void SetOnListRefreshListener(OnListRefreshListener l) {
        mListRefreshListener = l;
    }

    public void SetOnStartBattleListener(OnStartBattleListener l) {
        mBattleStartListener = l;
    }

    public void SetOnBattleItemListener(OnBattleItemListener l) {
        mBattleItemListener = l;
    }

    public void SetOnLackListener(OnLackListener l) {
        mLackListener = l;
    }

    /*****************************************************************
     * onCreate Method
     *
     *****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView(), " + mListType);

        // Shared database helper, also used later for favorite-song lookups and inserts.
        mKaraokeBattleSongDBHelper = KaraokeBattleSongDBHelper.getInstance(getContext());

        mRootView = inflater.inflate(R.layout.fragment_game_song_list, container, false);

        mDisconnectedNetworkLayout = mRootView.findViewById(R.id.layout_disconnected_network);
        mDisconnectedNetworkLayout.setVisibility(View.GONE);
        mDisconnectedNetworkLayout.setEnabled(true);
        // Pulling on the offline layout retries the whole list. The spinner stops at once because
        // loading progress is reported through mProgressListener instead.
        mDisconnectedNetworkLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshSongList();
                mDisconnectedNetworkLayout.setRefreshing(false);
            } // end of onRefresh
        });

        mSwipeRefreshListLayout = mRootView.findViewById(R.id.swipe_refresh_list_layout);
        mSwipeRefreshListLayout.setEnabled(true);
        mSwipeRefreshListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshSongList();
                mSwipeRefreshListLayout.setRefreshing(false);

                // The banner refresh runs only when the host is a HomeActivity; a null mActivity
                // also skips it.
                if (mActivity != null && mActivity instanceof HomeActivity) {
                    ((HomeActivity)mActivity).UpdateBannerData();
                }
            } // end of onRefresh
        });

        mEmptyItemLayout = mRootView.findViewById(R.id.layout_empty_list_item);
        mEmptyItemLayout.setVisibility(View.GONE);
        mEmptyItemMessageTextView = mRootView.findViewById(R.id.text_empty_list_message);

        mReadyItemLayout = mRootView.findViewById(R.id.layout_ready_list_item);
        mReadyItemLayout.setVisibility(View.GONE);
        mReadyItemMessageTextView = mRootView.findViewById(R.id.text_ready_list_message);

        mSongListTopLayout = mRootView.findViewById(R.id.layout_fragment_song_list_top);
        mSongCountTextView = mRootView.findViewById(R.id.text_fragment_song_list_count);
        mSongCountDividerView = mRootView.findViewById(R.id.layout_fragment_song_list_count_divider);
        // Only list type 10 shows the ready message. Every other type starts with the header,
        // count and divider hidden, and OnSongListResult or the type-4 branch shows the count
        // again for the types that use it.
        if (mListType == 10) {
            mReadyItemLayout.setVisibility(View.VISIBLE);
            mReadyItemMessageTextView.setVisibility(View.VISIBLE);
        } else {
            mReadyItemLayout.setVisibility(View.GONE);
            mReadyItemMessageTextView.setVisibility(View.GONE);
            mSongListTopLayout.setVisibility(View.GONE);
            mSongCountTextView.setVisibility(View.GONE);
            mSongCountDividerView.setVisibility(View.GONE);
        }

        mSongListView = mRootView.findViewById(R.id.listview_fragment_song_list);
        mSongListView.setFastScrollEnabled(false);
        mSongListView.setScrollingCacheEnabled(true);
        // Scroll events drive paging through onScroll.
        mSongListView.setOnScrollListener(this);

        mSongListAdapter = new BattleSongListAdapter(getActivity());
        // The adapter receives the list type so its rows match the data source, and this fragment
        // handles both song and store clicks.
        mSongListAdapter.SetListType(mListType);
        mSongListAdapter.SetOnItemClickListener(this);
        mSongListAdapter.SetOnStoreItemClickListener(this);
        mSongListView.setAdapter(mSongListAdapter);

        // The adapter has to exist before RefreshSongList runs, because that method clears it and
        // then issues the first request.
        mRetryCount = 0;
        mIsCancledBattle = false;
        RefreshSongList();

        // The dialog is built inside a try block; if construction throws, battleDialog stays null.
        try {
            battleDialog = new BattleDialog(getContext());
            battleDialog.SetBattleDialogListener(this);
        } catch (Exception e) {}

        mWaitTime = 0;

        return mRootView;
    }

    /*****************************************************************
     * onResume(), onPause() and onDestroy() Method
     *
     *****************************************************************/

    @Override
    public void onResume() {
        // Reloads when the screen returns, but only when no load is running and either nothing is
        // shown yet or the list is type 4. Type 4 is read from the global play list, which may
        // have changed while this screen was hidden.
        super.onResume();
        if (true != mIsLoadingSongDataList) {
            if (mSongListAdapter.getCount() <= 0) {
                RefreshSongList();
            } else if (mListType == 4) {
                RefreshSongList();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Releases views and listeners, stops the download and list tasks, and cancels the list and
     * connection calls. Nulling each call field after cancel makes its callbacks skip their
     * handling, since each one checks the field first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
            mSongListAdapter.SetOnStoreItemClickListener(null);
            mSongListAdapter.DestroyValues();
            mSongListAdapter = null;
        }
        if (mSongListTask != null) {
            mSongListTask.StopTask();
            mSongListTask = null;
        }
        if (mCommonToast != null) {
            mCommonToast.cancel();
            mCommonToast = null;
        }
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

        if(mDownloadFileTask != null) {
            mDownloadFileTask.StopTask();
            mDownloadFileTask = null;
        }

        if(mDownloadNoteFileTask != null) {
            mDownloadNoteFileTask.StopTask();
            mDownloadNoteFileTask = null;
        }
    }

    /*****************************************************************
     * Scrollable listview implements OnScrollListener override method
     *
     *****************************************************************/

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next page when the last loaded row is on screen and fewer rows are loaded
        // than the total. Example: 20 rows loaded, firstVisibleItem 12 and visibleItemCount 8 give
        // 20 <= 20, and with a total of 57 the next request starts at offset 20. Further scroll
        // events while that page loads are dropped by the loading flag.
        if (null != mSongListAdapter) {
            ArrayList<SongInfo> songDataList = mSongListAdapter.GetSongInfoList();
            if (songDataList != null && songDataList.size() > 0) {
                int listcount = songDataList.size();
                if ((listcount <= firstVisibleItem + visibleItemCount) && (listcount < mSongListAdapter.GetTotalDataSize())) {
                    if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
                        RequestSongData(false, mSearchKeyword);
                    } else {
                        RequestSongData(false);
                    }
                }
            }
        }
    }

    /*****************************************************************
     * Request/Response API Method and Callback Method
     *
     *****************************************************************/

    @Override
    public void OnSongListResult(boolean isSuccess, int totalSongCount, boolean isLastList, boolean isJustDownloaded,
                                 ArrayList<SongInfo> songDataList, ArrayList<String> filePathList, ArrayList<String> downLoadPathList) {
        if (GlobalDefine.IsDebugMode()) {
            Log.e("devlog", "OnSongListResult]] isSuccess : " + isSuccess + " // total : " + totalSongCount);
        }
        // Views change only on success. A failed result still falls through to clear the loading
        // flag and notify refresh finish below.
        if (true == isSuccess) {
            if (null != mSongListAdapter) {
                if (totalSongCount > 0) {
                    mSongListView.setVisibility(View.VISIBLE);
                    mEmptyItemLayout.setVisibility(View.GONE);

                    // For types 6 and 7, only the visibility of the list, empty view and count
                    // follows whether this page has rows; no rows are added to the adapter in this
                    // branch.
                    if (mListType == 6 || mListType == 7) {
                        if (songDataList != null && songDataList.size() > 0) {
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
                    } else {
                        // Types 1 and 2 keep the total set earlier, so this result does not update
                        // the total that onScroll compares against.
                        if (mListType != 1 && mListType != 2) {
                            mSongListAdapter.SetTotalDataSize(totalSongCount);
                        }
                        // Appends the page after the rows already loaded, matching the offset that
                        // RequestSongData sent.
                        mSongListAdapter.AddSongInfoList(songDataList);

                        // The count header appears only for types 3 and 4 and is rebuilt from the
                        // adapter's total.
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
                    // A zero total shows the empty view only when nothing has been loaded yet, so
                    // an empty later page does not hide earlier rows.
                    if (mSongListAdapter.getCount() <= 0) {
                        mSongListView.setVisibility(View.GONE);
                        mEmptyItemLayout.setVisibility(View.VISIBLE);

                        mSongCountTextView.setVisibility(View.GONE);
                        mSongCountDividerView.setVisibility(View.GONE);
                    }
                }

            } // end of if null != songlist adapter
        } // end of if true == isSuccess

        // Mirrors the show condition in RequestSongData, so progress is dismissed only for types
        // that could have shown it.
        if (mListType != 3 && mListType != 4 && mListType != 5 && mListType != 6) {
            if (mListType < 100) {
                if (null != mProgressListener) mProgressListener.OnDismissProgress();
            }
        }

        // Clearing the flag and the task here lets the next scroll or refresh start a new request.
        mIsLoadingSongDataList = false;

        mSongListTask = null;

        if (null != mListRefreshListener) mListRefreshListener.OnListRefreshFinish();
    }

    /**
     * For hosts that change song state outside the adapter and need the rows redrawn.
     */
    public void NotifyDataSetChanged() {
        mSongListAdapter.notifyDataSetChanged();
    }

    public void RefreshSongList() {
        RefreshSongList(true);
    }

    /**
     * Stops any running database task, then clears the loading flag and the adapter, so the next
     * request computes offset 0 and starts from the first page. Type 5 reloads only when a keyword
     * is set and otherwise stays empty.
     */
    public void RefreshSongList(boolean isShowProgress) {
        if (null != mListRefreshListener) mListRefreshListener.OnListRefreshStart();
        if (mSongListTask != null) {
            mSongListTask.StopTask();
            mSongListTask = null;
        }
        mIsLoadingSongDataList = false;
        mSongListAdapter.ClearSongInfoList();

        if (mListType == 5) {
            if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
                RequestSongData(isShowProgress, mSearchKeyword);
            }
        } else {
            RequestSongData(isShowProgress);
        }
    }

    private void RequestSongData(boolean isShowProgress) {
        RequestSongData(isShowProgress, "");
    }

    /**
     * Hides the empty view, checks the network only for types 1 and 2, then branches on the list
     * type. When offline it swaps in the disconnected layout and returns before the loading flag
     * is set, so a later pull-to-refresh can retry.
     */
    private void RequestSongData(boolean isShowProgress, String keyword) {
        if (null != mEmptyItemLayout && mEmptyItemLayout.getVisibility() != View.GONE) {
            mEmptyItemLayout.setVisibility(View.GONE);
        }

        boolean isConnectedNetwork = true;
        if (mListType == 1 || mListType == 2) {
            isConnectedNetwork = Utils.IsConnectedNetwork(getActivity());
        }

        if (isConnectedNetwork) {
            if (null != mDisconnectedNetworkLayout && mDisconnectedNetworkLayout.getVisibility() != View.GONE) {
                mDisconnectedNetworkLayout.setVisibility(View.GONE);
            }
            if (null != mSongListView && mSongListView.getVisibility() != View.VISIBLE) {
                mSongListView.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != mDisconnectedNetworkLayout && mDisconnectedNetworkLayout.getVisibility() != View.VISIBLE) {
                mDisconnectedNetworkLayout.setVisibility(View.VISIBLE);
            }
            if (null != mSongListView && mSongListView.getVisibility() != View.GONE) {
                mSongListView.setVisibility(View.GONE);
            }
            return;
        }

        // Only one page may be in flight; whichever branch or callback finishes the load clears
        // the flag.
        if (true == mIsLoadingSongDataList) return;
        mIsLoadingSongDataList = true;

        // The offset is the number of rows already held, for example 40 after two pages of 20, so
        // each request asks for the next 20.
        int offset = 0;
        ArrayList<SongInfo> songDataList = mSongListAdapter.GetSongInfoList();
        if (null != songDataList && songDataList.size() > 0) {
            offset = songDataList.size();
        }

        if (mListType != 3 && mListType != 4 && mListType != 5 && mListType != 6) {
            if (mListType < 100) {
                if (isShowProgress) {
                    if (null != mProgressListener) mProgressListener.OnShowProgress();
                }
            }
        }

        switch (mListType) {
            // Types 3, 8, 9 and 10 page through KaraokeBattleSongDBHelper.SongList 20 rows at a
            // time, with this fragment as the listener, so results arrive in OnSongListResult. The
            // task is kept so that RefreshSongList and onDestroy can call StopTask on it.
            case 3: {
                mSongListTask = KaraokeBattleSongDBHelper.SongList(getActivity(), offset, 20, 6, "", "", false, false, false, this);
                break;
            }
            case 4: {
                // Type 4 is filled synchronously from the global play list: the whole list
                // replaces the adapter contents and its size becomes the total. This branch clears
                // the loading flag and reports refresh finish itself, because no asynchronous
                // result follows.
                ArrayList<SongInfo> playSongInfoList = GlobalDefine.GetPlaySongList();
                int listCount = 0;
                if (null != playSongInfoList && playSongInfoList.size() > 0) {
                    listCount = playSongInfoList.size();
                }
                if (null != mSongListAdapter) {
                    if (listCount > 0) {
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

                    mSongListAdapter.SetTotalDataSize(listCount);
                    mSongListAdapter.UpdateSongInfoList(playSongInfoList);
                    UpdateSongCount();
                }

                mIsLoadingSongDataList = false;

                if (null != mListRefreshListener) mListRefreshListener.OnListRefreshFinish();
                break;
            }
            case 7: {
                // Type 7 asks the server for 20 recording entries from the current offset, scoped
                // by the connected device id, this device's UUID and the keyword. The call is kept
                // so onDestroy can cancel it.
                mRetrofitSongList = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).OttRecordingFiles(offset, 20, Mqtt.GetConnectOTTID(), KaraokeDefine.GetDeviceUUID(), keyword);
                mRetrofitSongList.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (null != mRetrofitSongList) {
                            JsonObject jsonData = response.body();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        mRetrofitSongList = null;
                    }
                });
                break;
            }
            case 8: {
                mSongListTask = KaraokeBattleSongDBHelper.SongList(getActivity(), offset, 20, 1, "", "", false, false, false, this);
                break;
            }
            case 9: {
                mSongListTask = KaraokeBattleSongDBHelper.SongList(getActivity(), offset, 20, 1, "", "", false, false, false, this);
                break;
            }
            case 10: {
                mSongListTask = KaraokeBattleSongDBHelper.SongList(getActivity(), offset, 20, 1, "", "", false, false, false, this);
                break;
            }
            // Type 11 shows the store items, which RequestItemData builds locally.
            case 11: {
                mSongListTask = null;
                RequestItemData(false);
                break;
            }
            default: {
                break;
            }
        } // end of switch
    } // end of RequestSongData

    /**
     * Replaces the adapter's battle items with a fixed list of eight entries with ids 0 to 7, each
     * with its drawable, name, description and the values 1 and 500, and sets the total to 8. It
     * then dismisses progress, clears the loading flag and reports refresh finish, doing the same
     * closing work as a page result.
     */
    public void RequestItemData(boolean isShowProgress) {
        Log.e("devtrace", "RequestItemData() "+  isShowProgress);
        if (null != mSongListAdapter) {
            mSongListAdapter.ClearBattleItemList();

            mSongListView.setVisibility(View.VISIBLE);
            mEmptyItemLayout.setVisibility(View.GONE);

            List<BattleItemData> itemList = new ArrayList<>();
            itemList.add(new BattleItemData(0, R.drawable.img_store_list_star,getString(R.string.battle_item_star), getString(R.string.battle_item_desc_star),1, 500));
            itemList.add(new BattleItemData(1, R.drawable.img_store_list_hammer,getString(R.string.battle_item_hammer), getString(R.string.battle_item_desc_hammer),1, 500));
            itemList.add(new BattleItemData(2, R.drawable.img_store_list_shield,getString(R.string.battle_item_shield), getString(R.string.battle_item_desc_shield),1, 500));
            itemList.add(new BattleItemData(3, R.drawable.img_store_list_double,getString(R.string.battle_item_double), getString(R.string.battle_item_desc_double),1, 500));
            itemList.add(new BattleItemData(4, R.drawable.img_store_list_ufo,getString(R.string.battle_item_ufo), getString(R.string.battle_item_desc_ufo),1, 500));
            itemList.add(new BattleItemData(5, R.drawable.img_store_list_soundoff,getString(R.string.battle_item_soundoff), getString(R.string.battle_item_desc_soundoff),1, 500));
            itemList.add(new BattleItemData(6, R.drawable.img_store_list_eraser,getString(R.string.battle_item_eraser), getString(R.string.battle_item_desc_eraser),1, 500));
            itemList.add(new BattleItemData(7, R.drawable.img_store_list_lock,getString(R.string.battle_item_lock), getString(R.string.battle_item_desc_lock),1, 500));

            mSongListAdapter.SetTotalDataSize(itemList.size());
            mSongListAdapter.AddBattleItemList(itemList);

            mSongCountTextView.setVisibility(View.GONE);
            mSongCountDividerView.setVisibility(View.GONE);
        }

        if (null != mProgressListener) {
            mProgressListener.OnDismissProgress();
            Log.e("devtrace", "mProgressListener.OnDismissProgress()");
        }

        mIsLoadingSongDataList = false;

        mSongListTask = null;

        if (null != mListRefreshListener) mListRefreshListener.OnListRefreshFinish();
    } // end of RequestItemData

    /**
     * Asks the server whether the pending song is banned, using the converted song number;
     * mRequestAddSongInfo has to be set first. A null body and a transport failure both reach
     * ResponseGetBanSongInfo(null), which goes on to CheckBanSongNextStep in the same way as an
     * allowed song.
     */
    public void RequestGetBanSongInfo() {
        mRetrofitGetConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetBanSongInfo(GlobalDefine.ConvertSongNumber(mRequestAddSongInfo.GetSongNumber()));
        mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (null != mRetrofitGetConnection) {
                    JsonObject jsonData = response.body();
                    if (jsonData != null) {
                        ResponseGetBanSongInfo(jsonData);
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
    } // end of RequestGetBanSongInfo.

    /**
     * Sends the stored login id, password, account type, this device's UUID and the pending song
     * number. ResponseGetConnection uses the reply to decide whether to play, switch the active
     * device, register this one, or fall back.
     */
    public void RequestGetConnection() {
        HashMap<String, String> qMap = new HashMap<>();
        qMap.put("id", GlobalDefine.GetLoginID());
        qMap.put("pw", GlobalDefine.GetLoginPassword());
        qMap.put("account_type", GlobalDefine.GetLoginAccountType());
        qMap.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        qMap.put("song", GlobalDefine.ConvertSongNumber(mRequestAddSongInfo.GetSongNumber()));

        mRetrofitGetConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetConnection(qMap);
        mRetrofitGetConnection.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (null != mRetrofitGetConnection) {
                    JsonObject jsonData = response.body();
                    if (jsonData != null) {
                        ResponseGetConnection(jsonData);
                    } else {
                        ResponseGetConnection(null);
                    }
                }
                mRetrofitGetConnection = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetConnection != null && t != null) {
                    ResponseGetConnection(null);
                }
                mRetrofitGetConnection = null;
            }
        });
    } // end of RequestGetConnection.

    /**
     * Registers or switches the active device. ResponseGetConnection passes "add" when no device
     * is connected, and the change dialog passes "update". Progress is dismissed on any response
     * before ResponseChangeConnection runs.
     */
    public void RequestChangeConnection(String type) {
        HashMap<String, String> qMap = new HashMap<>();
        qMap.put("id", GlobalDefine.GetLoginID());
        qMap.put("pw", GlobalDefine.GetLoginPassword());
        qMap.put("account_type", GlobalDefine.GetLoginAccountType());
        qMap.put("type", type);
        qMap.put("device_type", Utils.GetDeviceType(getActivity()));
        qMap.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        qMap.put("model_name", android.os.Build.MODEL);
        qMap.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitChangeConnection = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).ChangeConnection(qMap);
        mRetrofitChangeConnection.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (null != mRetrofitChangeConnection) {
                    if (null != mProgressListener) mProgressListener.OnDismissProgress();
                    JsonObject jsonData = response.body();
                    if (jsonData != null) {
                        ResponseChangeConnection(jsonData);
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
    } // end of RequestChangeConnection.

    /**
     * A banned song ("y") shows a dialog, records the song as banned and stops, and a non-success
     * result shows the missing-song dialog and stops. A success that is not banned, a null reply,
     * or any parse exception continues to CheckBanSongNextStep.
     */
    public void ResponseGetBanSongInfo(JsonObject object) {
        try {
            if (null != object) {
                String resultCode = object.get("result").getAsString();
                if (resultCode.equals("success")) {
                    String isBanSong = object.get("is_ban").getAsString();
                    if (isBanSong.equals("y")) {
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
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        return;
                    }
                } else {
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
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckBanSongNextStep();
    } // end of ResponseGetBanSongInfo

    /**
     * Handles the device-connection reply in order. A ban state of "y" or "e" shows a dialog and
     * returns; a connection on this device plays at once; a connection on another device asks to
     * switch; no connection registers this device with "add". Failures fall back to the expiry
     * dialog or the favorites-only play list.
     */
    public void ResponseGetConnection(JsonObject object) {
        if (null != object) {
            try {
                String result = object.get("result").getAsString();
                if (result.equals("success")) {
                    JsonObject content = object.getAsJsonObject("content");
                    // The ban check runs only when the reply content has an is_ban entry.
                    if (content.has("is_ban")) {
                        String isBanSong = content.get("is_ban").getAsString();
                        if (isBanSong.equals("y")) {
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
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            return;
                        } else if (isBanSong.equals("e")) {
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
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            return;
                        }
                    }

                    // A device_connection of "y" with a matching device_uuid means this device
                    // already holds the session.
                    String device_connection = content.get("device_connection").getAsString();
                    if (device_connection.equals("y")) {
                        String connection_device_uuid = content.get("device_uuid").getAsString();
                        if (null != connection_device_uuid && connection_device_uuid.equals(KaraokeDefine.GetDeviceUUID())) {
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            // In list type 4 the row already sits in the play list at
                            // mRequestAddSongIndex, so it is moved; other types add the song as a
                            // new entry.
                            if (mListType == 4) {
                                GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
                            } else {
                                GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
                            }
                            // The pending fields are reset before the play screen starts, while
                            // mSelectCameraID is reset only afterwards, because
                            // StartSongPlayActivity reads it for the recording intent.
                            mRequestAddSongIndex = -1;
                            mRequestAddSongInfo = null;
                            mRequestAddSongType = -1;
                            StartSongPlayActivity();
                            mSelectCameraID = -1;
                        } else {
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            ShowChangeConnectionDialog();
                        }
                    } else {
                        // No device is active yet, so this device is registered and the flow
                        // continues in ResponseChangeConnection.
                        RequestChangeConnection("add");
                    }
                } else {
                    // A non-success reply on an expired account only shows a server error.
                    // Otherwise play continues only if the pending song is a saved favorite, by
                    // trimming the play list to favorites; if it is not, the restart dialog is
                    // shown.
                    if (GlobalDefine.IsExpired()) {
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
                    } else {
                        if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            RemovePlayListWithoutFavoriteSong();
                        } else {
                            if (null != mProgressListener) mProgressListener.OnDismissProgress();
                            ShowPlayOnlyPlayFavoirtSongDialog();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (GlobalDefine.IsExpired()) {
                    if (null != mProgressListener) mProgressListener.OnDismissProgress();
                    ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
                } else {
                    if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        RemovePlayListWithoutFavoriteSong();
                    } else {
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        ShowPlayOnlyPlayFavoirtSongDialog();
                    }
                }
            }

        } else {
            if (null != mProgressListener) mProgressListener.OnDismissProgress();
            if (GlobalDefine.IsExpired()) {
                ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
            } else {
                if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                    RemovePlayListWithoutFavoriteSong();
                } else {
                    ShowPlayOnlyPlayFavoirtSongDialog();
                }
            }
        }
        // Closes the battle dialog 100 ms later. The ban branches return earlier and do not post
        // this message.
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_DIALOG_DISMISS, 100);
    } // end of ResponseGetConnection

    /**
     * "success" queues the song and plays it. "regist_error" logs out, clears the saved login and
     * shows a toast, but still queues the song and calls StartSongPlayActivity, which after logout
     * launches only in battle mode. Any other result, or an exception, takes the same expiry and
     * favorite fallback as ResponseGetConnection.
     */
    public void ResponseChangeConnection(JsonObject object) {
        if (null != object) {
            try {
                String result = object.get("result").getAsString();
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
                    // Ends the login session and removes the saved credentials before the song is
                    // queued.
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
                        if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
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
                    if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                        RemovePlayListWithoutFavoriteSong();
                    } else {
                        ShowPlayOnlyPlayFavoirtSongDialog();
                    }
                }
            }
        } else {
            // The null case dismisses progress here; for a non-null reply the callback has already
            // done so.
            if (null != mProgressListener) mProgressListener.OnDismissProgress();
            if (GlobalDefine.IsExpired()) {
                ShowCommonConfirmDialog(R.string.dialog_msg_not_response_from_server);
            } else {
                if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                    RemovePlayListWithoutFavoriteSong();
                } else {
                    ShowPlayOnlyPlayFavoirtSongDialog();
                }
            }
        }
    } // end of ResponseChangeConnection

    /**
     * Fetches the list of note files for the song. A null body and a failure both end the match
     * with SuccessBattleMatch(false), which closes the dialog unless the battle was cancelled.
     */
    private void RequestGetBattleNoteList(String songNum) {
        mRetrofitBattleNoteList = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetBattleNoteList(songNum);
        mRetrofitBattleNoteList.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(null != mRetrofitBattleNoteList) {
                    if (null != mProgressListener) mProgressListener.OnDismissProgress();
                    JsonObject objectData = response.body();
                    if(objectData != null) {
                        ResponseGetBattleNoteList(objectData, songNum);
                    } else {
                        ResponseGetBattleNoteList(null, null);
                    }
                }

                mRetrofitBattleNoteList = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (null != mRetrofitBattleNoteList) SuccessBattleMatch(false);
                mRetrofitBattleNoteList = null;
            }
        });
    }

    /**
     * Collects every "filePath" from the "files" array and downloads one of them. An empty array
     * shows a network toast and ends the match, and a missing or null "files" entry or any parse
     * error also ends it.
     */
    private void ResponseGetBattleNoteList(JsonObject objectData, String songNum) {
        try {
            // The isJsonNull check keeps a "files": null reply from reaching getAsJsonArray.
            if(objectData != null && objectData.has("files") && !objectData.get("files").isJsonNull()) {
                JsonArray noteListArray = objectData.getAsJsonArray("files");
                int arraySize = noteListArray != null ? noteListArray.size() : 0;

                if(noteListArray != null && arraySize != 0) {
                    String[] noteFiles = new String[arraySize];
                    for(int i = 0; i < noteListArray.size(); i++) {
                        JsonObject o = noteListArray.get(i).getAsJsonObject();
                        noteFiles[i] = o.get("filePath").getAsString();
                    }
                    Random rand = new Random();
                    // Each file is equally likely: with three files, nextInt(3) yields 0, 1 or 2.
                    int random = rand.nextInt(arraySize);
                    DownloadBattleNoteList(noteFiles[random]);
                } else {
                    ShowToastMessage(getString(R.string.error_not_connect_network));
                    SuccessBattleMatch(false);
                }
            } else {
                SuccessBattleMatch(false);
            }
        } catch (Exception e) { e.printStackTrace(); SuccessBattleMatch(false); }
    }

    /**
     * Requested only when logged in. The reply only feeds a debug log of the user level, and a
     * failure is ignored, so the match does not wait on it.
     */
    private void RequestGetBattleUserInfo() {
        // request battle user info
        if(GlobalDefine.IsLogined()) {
            mRetrofitBattleUserInfo = RetrofitClient.GetClient(getActivity()).create(RetrofitAPIService.class).GetBattleUserInfo("android", GlobalDefine.GetLoginID());
            mRetrofitBattleUserInfo.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (null != mRetrofitBattleUserInfo) {
                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        JsonObject objectData = response.body();
                        if(objectData != null) {
                            ResponseGetBattleUserInfo(objectData);
                        } else {
                            ResponseGetBattleUserInfo(null);
                        }
                    }

                    mRetrofitBattleUserInfo = null;
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                }
            });
        }
    }

    private void ResponseGetBattleUserInfo(JsonObject objectData) {
        try {
            if(objectData != null) {
                String resultCode = objectData.get("result").getAsString();
                if(resultCode.equals("success")) {
                    JsonObject jsonObject = objectData.get("userInfo").getAsJsonObject();
                    String userLevel = jsonObject.get("user_level").getAsString();

                    if(GlobalDefine.IsDebugMode()) {
                        Log.e("devlog", "my level : " + userLevel);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Chooses what follows the ban check. If logged in and expired, it offers buying a ticket or a
     * limited play when GetContentExpireState allows it, and otherwise queues with play type 0 and
     * plays directly. If logged in and not expired, it shows progress and checks the device
     * connection. If logged out, it plays when online and falls back to favorites when offline.
     */
    private void CheckBanSongNextStep() {
        if (GlobalDefine.IsLogined()) {
            if (GlobalDefine.IsExpired()) {
                boolean isExpirePlayable = GlobalDefine.GetContentExpireState(getActivity());
                if (isExpirePlayable) {
                    try {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 2);
                        confirmDialog.SetMessage(getString(R.string.dialog_msg_not_exist_ticket));
                        confirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_buy_ticket).toString());
                        confirmDialog.SetNegativeButtonText(getText(R.string.dialog_btn_need_limt_play).toString());
                        confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                confirmDialog.dismiss();

                                Intent intent = new Intent(mActivity, TicketActivity.class);
                                intent.putExtra("buy_ticket", true);
                                startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                            }

                            @Override
                            public void OnNegativeClick() {
                                confirmDialog.dismiss();
                                // Limited play queues the song with play type 0 instead of
                                // mRequestAddSongType.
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
                        });
                        confirmDialog.show();
                    } catch (Exception e) {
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
                // Progress stays up until ResponseGetConnection or a later handler dismisses it.
                if (null != mProgressListener) mProgressListener.OnShowProgress();
                RequestGetConnection();
            }
        } else {
            // When logged out, network connectivity decides between normal queueing and the
            // favorites-only fallback.
            if (Utils.IsConnectedNetwork(getActivity())) {
                if (mListType == 4) {
                    GlobalDefine.MoveProrityPlayList(mRequestAddSongIndex, mRequestAddSongType, mRequestAddSongInfo);
                } else {
                    GlobalDefine.AddProrityPlayList(mRequestAddSongType, mRequestAddSongInfo);
                }

                // When logged out, the content state is re-initialised before the song plays.
                GlobalDefine.InitializeContentStateDefine();

                mRequestAddSongIndex = -1;
                mRequestAddSongInfo = null;
                mRequestAddSongType = -1;
                StartSongPlayActivity();
                mSelectCameraID = -1;
            } else {
                if (mRequestAddSongInfo != null && mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), mRequestAddSongInfo.GetSongNumber())) {
                    RemovePlayListWithoutFavoriteSong();
                } else {
                    ShowPlayOnlyPlayFavoirtSongDialog();
                }
            }
        }
    } // end of CheckBanSongNextStep

    /*********************************************************************************
     * Private Util Method
     *
     *********************************************************************************/

    private void ShowToastMessage(int message_resource) {
        ShowToastMessage(getString(message_resource));
    }

    /**
     * Cancels the previous toast so that a new message replaces it instead of waiting behind it.
     */
    private void ShowToastMessage(String message) {
        if (null != mCommonToast) mCommonToast.cancel();
        mCommonToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        mCommonToast.show();
    }

    /**
     * Shows a dialog with only a positive button and the given message. Exceptions from building
     * or showing the dialog are caught and printed.
     */
    private void ShowCommonConfirmDialog(int message_resource) {
        try {
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), 1);
            confirmDialog.SetMessage(getText(message_resource).toString());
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
    } // end of ShowCommonConfirmDialog

    /**
     * The dialog is not cancelable, so the user has to press a button; the positive button calls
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
    } // end of ShowPlayOnlyPlayFavoirtSongDialog

    /**
     * "Yes" switches the active device to this one with an "update" request. "No" drops the
     * pending song and camera id, so nothing is queued.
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
                    if (null != mProgressListener) mProgressListener.OnShowProgress();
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
    } // end of ShowChangeConnectionDialog

    /*********************************************************************************
     * Private Play Method
     *
     *********************************************************************************/

    private void StartSongPlayActivity() {
        // Reads a clone of the first play list entry, which the queueing calls just updated. Play
        // type 2 needs a connected headset and opens the recording screen with the camera id;
        // otherwise the screen follows the current game mode.
        PlaySongData playSongData = (GlobalDefine.GetPlaySongData(0)).Clone();
        if (playSongData != null && playSongData.GetType() == 2) {
            boolean isConnectedHeadSet = new AudioSystem().IsConnectedHeadSet();
            if (isConnectedHeadSet) {
                startIntent = new Intent(getActivity(), SongPlayWithRecordCameraActivity.class);
                startIntent.putExtra("camera_id", mSelectCameraID);
            } else {
                startIntent = null;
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
            if(GlobalDefine.GetCurrentGameMode() == GlobalDefine.GAME_MODE_BATTLE) {
                startIntent = new Intent(getActivity(), BattleSongPlayActivity.class);
            } else if(GlobalDefine.GetCurrentGameMode() == GlobalDefine.GAME_MODE_SINGLE) {
                startIntent = new Intent(getActivity(), SongPlayActivity.class);
            }
            // Both extras are added only when battle mode and AI mode are both on. Their values
            // come from DownloadBattleNoteList.
            if(GlobalDefine.GetBattleMode() && GlobalDefine.sIsBattleAIMode) {
                startIntent.putExtra("battle_noteList_path", mNoteListPath);
                startIntent.putExtra("battle_ai_id", mAIId);
            }
        }

        // Logged-in users start a battle with request code 3003 after the start listener is
        // notified, or a normal play with 3002. Logged-out users launch only in battle mode.
        if (GlobalDefine.IsLogined()) {
            if (null != startIntent) {
                if(GlobalDefine.GetBattleMode()) {
                    mBattleStartListener.OnStartBattle();
                    startActivityForResult(startIntent, 3003);
                } else {
                    startActivityForResult(startIntent, 3002);
                }
            }
        } else {
            if(null != startIntent && GlobalDefine.GetBattleMode()) {
                mBattleStartListener.OnStartBattle();
                startActivityForResult(startIntent, 3003);
            }
        }
    } // end of StartSongPlayActivity

    /**
     * A 3001 result with RESULT_OK opens the login screen, and a 3002 result with RESULT_OK opens
     * ticket purchase with "buy_ticket" set. Other codes, including 3003, do nothing here before
     * super is called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() - requestCode : " + requestCode);

        switch(requestCode) {
            case 3001:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(new Intent(mActivity, LoginActivity.class));
                    mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;

            case 3002:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(mActivity, TicketActivity.class);
                    intent.putExtra("buy_ticket", true);
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*********************************************************************************
     * Private Play(Add) List Method
     *
     *********************************************************************************/

    private void RemovePlayListWithoutFavoriteSong() {
        // Builds the fallback play list. It puts the pending song at index 0, then drops every
        // entry that is not a saved favorite. mRequestAddSongInfo has to be non-null because it is
        // cloned.
        ArrayList<PlaySongData> playSongDataList = GlobalDefine.GetPlayList();
        if (null == playSongDataList) playSongDataList = new ArrayList<PlaySongData>();
        if (mListType == 4) {
            if (playSongDataList.size() > mRequestAddSongIndex) {
                // For type 4 the tapped entry is removed from its old slot and re-added at index 0
                // with the requested play type, but only when the index is inside the list.
                playSongDataList.remove(mRequestAddSongIndex);
                playSongDataList.add(0, new PlaySongData(mRequestAddSongType, mRequestAddSongInfo.Clone()));
            }
        } else {
            playSongDataList.add(0, new PlaySongData(mRequestAddSongType, mRequestAddSongInfo.Clone()));
        }

        if (null != playSongDataList && playSongDataList.size() > 0) {
            // The index advances only when an entry is kept, since a removal shifts the next entry
            // into slot ii. Example: [A favorite, B not, C favorite] becomes [A, C] after three
            // checks.
            for (int ii = 0; ii < playSongDataList.size(); ) {
                boolean hasFavoriteSong = mKaraokeBattleSongDBHelper.HasFavoriteSong(getActivity(), playSongDataList.get(ii).GetSongInfo().GetSongNumber());
                if (!hasFavoriteSong) {
                    playSongDataList.remove(ii);
                    continue;
                }
                ii++;
            }
        }

        // A non-empty result replaces the global play list and starts play; an empty one shows the
        // no-favorite dialog. Progress is dismissed in both cases.
        if (null != playSongDataList && playSongDataList.size() > 0) {
            GlobalDefine.UpdatePlayList(playSongDataList);
            mRequestAddSongIndex = -1;
            mRequestAddSongInfo = null;
            mRequestAddSongType = -1;

            StartSongPlayActivity();
            mSelectCameraID = -1;
        } else {
            ShowCommonConfirmDialog(R.string.dialog_msg_not_exist_favorite_song_in_playlist);
        }

        if (null != mProgressListener) mProgressListener.OnDismissProgress();
    } // end of RemovePlayListWithoutFavoriteSong

    /**
     * Rebuilds the count header from the adapter total. The zero, one or other string is formatted
     * with the count text, and the first occurrence of that text is coloured. The text is cleared
     * first because the span is appended. Example: a total of 57 uses the "other" string with "57"
     * coloured.
     */
    private void UpdateSongCount() {
        mSongCountTextView.setText("");

        int songCount = mSongListAdapter.GetTotalDataSize();
        String songCountText = Utils.AddNumberComma(songCount);
        String statusText = "";

        if (songCount <= 0) {
            statusText = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_zero), "0");
        } else if (songCount == 1) {
            statusText = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_one), "1");
        } else {
            statusText = String.format(getResources().getString(R.string.fragment_song_list_favoirte_count_other), songCountText);
        }

        int colorStartIndex = statusText.indexOf(songCountText);
        Spannable colorSpannable = new SpannableStringBuilder(statusText);
        colorSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.fragment_song_list_count_number_color)), colorStartIndex, colorStartIndex + songCountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSongCountTextView.append(colorSpannable);
    }

    /**
     * Stops a running song download, shows progress and downloads into the song directory,
     * reporting percentages. Result code -1 stores the song as a favorite, removes the cached
     * copy, shows a success toast and redraws the rows; any other code shows a failure toast.
     * Progress is dismissed and the task cleared in both cases.
     */
    private void DownloadSongFile(final int position, final SongInfo songInfo) {
        if (null != mDownloadSongFileTask && mDownloadSongFileTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDownloadSongFileTask.StopTask();
            mDownloadSongFileTask = null;
        }

        if (null != mProgressListener) mProgressListener.OnShowProgress();
        mDownloadSongFileTask = DownloadManager.DownloadSongFile(getActivity(), 2, new PlaySongData(0, songInfo),
                GlobalDefine.GetSongDirectory(getActivity()), new DownloadManager.OnDownloadSongFileListener() {
                    @Override
                    public void OnDownloadSongFileProgress(SongInfo playSongInfo, int progress) {
                        if (null != mProgressListener) mProgressListener.OnProgressText(progress + "%");
                    }

                    @Override
                    public void OnDownloadSongFileResult(Result result, int operationType, PlaySongData playSongData) {
                        if (null != result) {
                            if (result.GetCode() == -1) {
                                if (null != mKaraokeBattleSongDBHelper) {
                                    mKaraokeBattleSongDBHelper.InsertFavoriteSong(playSongData.GetSongInfo().GetSongNumber());
                                }
                                // The cached copy is deleted only when the encryption extension
                                // feature is set; its file name is the song number plus that
                                // extension.
                                if (KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION != null && KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION.length() > 0) {
                                    File cacheSongFile = new File(GlobalDefine.GetSongCacheDirectory(getActivity()) +
                                            File.separator +
                                            playSongData.GetSongInfo().GetSongNumber() + "." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION);
                                    if (cacheSongFile.exists()) {
                                        cacheSongFile.delete();
                                    }
                                }
                                ShowToastMessage(R.string.toast_msg_add_favorite_song_success);
                                mSongListAdapter.notifyDataSetChanged();

                            } else {
                                ShowToastMessage(R.string.toast_msg_add_favorite_song_fail);
                            }
                        }

                        if (null != mProgressListener) mProgressListener.OnDismissProgress();
                        mDownloadSongFileTask = null;
                    }
                });

    } // end of DownloadSongFile

    @Override
    public void OnDownloadSongStart(int songNumber) {
        int firstVisiblePosition = mSongListView.getFirstVisiblePosition();
        int lastVisiblePosition = mSongListView.getLastVisiblePosition();
        for (int ii = firstVisiblePosition; ii <= lastVisiblePosition; ii++) {
        }
    } // end of OnDownloadSongStart

    @Override
    public void OnDownloadSongProgress(int songNumber, int progress) {
        int firstVisiblePosition = mSongListView.getFirstVisiblePosition();
        int lastVisiblePosition = mSongListView.getLastVisiblePosition();
        for (int ii = firstVisiblePosition; ii <= lastVisiblePosition; ii++) {
        }
    } // end of OnDownloadSongProgress

    @Override
    public void OnDownloadSongFinish(int songNumber) {
        int firstVisiblePosition = mSongListView.getFirstVisiblePosition();
        int lastVisiblePosition = mSongListView.getLastVisiblePosition();
        for (int ii = firstVisiblePosition; ii <= lastVisiblePosition; ii++) {
        }
    } // end of OnDownloadSongFinish

    @Override
    public void OnDownloadSongError(int songNumber, Result result) {
    } // end of OnDownloadSongError

    /**
     * Starts a fresh task from the package's launch intent, then ends the process with
     * System.exit(0).
     */
    private void RestartApplication() {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        System.exit(0);
    }

    /**
     * Stops any earlier note download and fetches the file into the note directory. Code -1
     * records the path, parses the file with Gson into NoteScoreData to get the AI id for the
     * dialog and the play intent, and reports a match. A parse error or any other code ends the
     * match, and the other codes also delete the partial file.
     */
    private void DownloadBattleNoteList(String fileName) {
        if(mDownloadNoteFileTask != null) {
            mDownloadNoteFileTask.StopTask();
            mDownloadNoteFileTask = null;
        }

        mDownloadNoteFileTask = DownloadManager.DownloadFile(getActivity(), GlobalDefine.GetDownloadNoteListURL(fileName), GlobalDefine.GetNoteDirectory(getActivity()), fileName, new DownloadManager.OnDownloadFileListener() {
            @Override
            public void OnDownloadFileProgress(int progress) {
                mProgressListener.OnProgressText(progress + "%");
            }

            @Override
            public void OnDownloadFileResult(final Result result) {
                if(result.GetCode() == -1) {
                    mNoteListPath = GlobalDefine.GetNoteDirectory(getActivity()) + File.separator + fileName;
                    try (FileReader reader = new FileReader(mNoteListPath)) {
                        Gson gson = new Gson();
                        NoteScoreData texts = gson.fromJson(reader, NoteScoreData.class);
                        mAIId = texts.getId();
                        battleDialog.SetAIInfo(texts.getId());
                        SuccessBattleMatch(true);
                    } catch (Exception e) { e.printStackTrace(); SuccessBattleMatch(false); }
                    if(mProgressListener != null) {
                        mProgressListener.OnDismissProgress();
                    }
                } else {
                    SuccessBattleMatch(false);
                    File file = new File(GlobalDefine.GetNoteDirectory(getActivity()) + File.separator + fileName);
                    file.delete();
                    if(mProgressListener != null) {
                        mProgressListener.OnDismissProgress();
                    }
                }
                mDownloadNoteFileTask = null;
            }
        });
        // The progress text is reset and the indicator shown after the download has been started.
        if (null != mProgressListener) {
            mProgressListener.OnProgressText("");
            mProgressListener.OnShowProgress();
        }
    }

    /**
     * Saves the tapped row for processPlay. It stops if checkAudioDevice or checkAvailablePlay
     * reports a block, and otherwise continues to processPlay.
     */
    @Override
    public void OnItemClickPlay(int position, SongInfo songInfo) {
        tmpPosition = position;
        tmpSongInfo = songInfo;
        if(checkAudioDevice()) {
            return;
        }
        // check ruby
        if(checkAvailablePlay()) {
            return;
        }
        processPlay();
    }

    /**
     * check Ruby
     * @return
     */
    private boolean checkAvailablePlay() {
        // Returns true when play is blocked. With fewer rubies than NEED_RUBY_COUNT_FOR_BATTLE,
        // the lack listener is told and the tap goes no further.
        if(!CheckRubyCnt()) {
            mLackListener.OnLackOfRuby(mListType);
            return true;
        }
        return false;
    }

    private boolean checkAudioDevice() {
        return false;
    }

    /**
     * Clears battle AI mode, then records the pending request with play type 0 and no camera. Type
     * 8 opens the matching dialog and the socket, type 9 sets single mode and plays at once, and
     * type 10 only shows a toast. Any exception is swallowed.
     */
    public void processPlay() {
        GlobalDefine.SetIsBattleAIMode(false);
        int songNum = tmpSongInfo.GetSongNumber();
        try {
            mRequestAddSongIndex = tmpPosition;
            mRequestAddSongInfo = tmpSongInfo;
            mRequestAddSongType = 0;
            mSelectCameraID = -1;

            // Sets battle mode, resets the dialog and fills it with the song and this user's info,
            // shows it, and clears the cancel flag before any matching work starts.
            if (mListType == 8) {
                GlobalDefine.SetCurrentGameMode(GlobalDefine.GAME_MODE_BATTLE);
                battleDialog.InitDailog();
                battleDialog.SetSonginfo(tmpSongInfo);
                // For the account type compared here, the dialog and the socket use the login id
                // in place of the nickname.
                if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    battleDialog.SetMyInfo(GlobalDefine.GetLoginNickName(), 1);
                } else {
                    battleDialog.SetMyInfo(GlobalDefine.GetLoginID(), 1);
                }
                battleDialog.show();
                mIsCancledBattle = false;

                String nickName = "";
                if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    nickName = GlobalDefine.GetLoginNickName();
                } else {
                    nickName = GlobalDefine.GetLoginID();
                }

                // The wait timer starts before the socket. Unless onReady cancels it within ten
                // ticks, StartBattleAIMode takes over.
                StartWaitTimerTask(String.valueOf(songNum));

                // init Socket Thread
                GameSocketManager.initGameSocketThread();
                // The socket is initialised with the display name, the value 1, the song number
                // and the device UUID, and it reports through mGameConnListener.
                GameSocketManager.getInstance().initData(nickName, 1, songNum, KaraokeDefine.GetDeviceUUID());
                GameSocketManager.getInstance().initThread(mGameConnListener);

            } else if (mListType == 9) {
                // Single mode skips matching and queues and plays the song right away.
                GlobalDefine.SetCurrentGameMode(GlobalDefine.GAME_MODE_SINGLE);
                PlayToBattle();
            } else if(mListType == 10) {
                Toast.makeText(getContext(), "Preparing for service", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Ignored after a cancel. Success shows the matched state, and failure closes the dialog.
     */
    private void SuccessBattleMatch(boolean success) {
        if(mIsCancledBattle) {
            return;
        }
        if(success) {
            battleDialog.MatchingSuccess();
        } else {
            battleDialog.dismiss();
        }
    }

    /**
     * Store taps go straight to the host; mBattleItemListener has to be set for store lists.
     */
    @Override
    public void OnStoreItemClickPlay(int position, BattleItemData battleData) {
        mBattleItemListener.OnBattleItem(battleData);
    }

    /**
     * Called by the dialog when the match is ready. The handler closes the dialog 500 ms later,
     * and play starts only if the battle was not cancelled.
     */
    @Override
    public void readyToPlayGame() {
        mHandler.sendEmptyMessageDelayed(MSG_BATTLE_DIALOG_DISMISS, 500);
        if(!mIsCancledBattle) {
            PlayToBattle();
        }
    }

    @Override
    public void cancelBattle() {
        CancelBattle();
    }

    /**
     * check playing Ruby count
     * @return
     */
    private boolean CheckRubyCnt() {
        // True when the ruby balance is at least 1; a balance of 0 blocks the tap.
        return GlobalDefine.GetRubyCnt(getContext()) >= NEED_RUBY_COUNT_FOR_BATTLE;
    }

    /**
     * The cancel flag is set first, so any note-list failure or download result that reaches
     * SuccessBattleMatch afterwards is ignored. A pending AI message is removed, the note-list
     * call and the timer are cancelled, and the socket is finished only for human matches.
     */
    public void CancelBattle() {
        mIsCancledBattle = true;
        if(mHandler.hasMessages(MSG_BATTLE_FIND_MATCHER)) {
            mHandler.removeMessages(MSG_BATTLE_FIND_MATCHER);
        }
        if(mRetrofitBattleNoteList != null) {
            mRetrofitBattleNoteList.cancel();
        }
        if(mTimer != null) {
            mTimer.cancel();
        }
        if(!GlobalDefine.sIsBattleAIMode && GameSocketManager.getInstance() != null) {
            GameSocketManager.getInstance().finishBattle();
        }
        ShowToastMessage("Canceled");
    }

    /**
     * Queues the pending song (moved in list type 4, added otherwise), resets the pending fields
     * and starts the play screen.
     */
    public void PlayToBattle() {
        if (null != mProgressListener) mProgressListener.OnDismissProgress();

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
    }

    /**
     * Ticks every 1000 ms from time zero on the Timer's own thread, so the counter reaches 10 on
     * the tenth run, about nine seconds after start. The socket is then finished and
     * StartBattleAIMode is called, which cancels the timer so the fallback fires once.
     */
    private void StartWaitTimerTask(final String songNum) {
        mWaitTime = 0;
        TimerTask mTestTimerTask = new TimerTask() {
            @Override
            public void run() {
                mWaitTime++;
                if(mWaitTime >= WAIT_TIME_FOR_BATTLE) {
                    // start battle with ai
                    if(GameSocketManager.getInstance() != null) {
                        GameSocketManager.getInstance().finishBattle();
                    }
                    StartBattleAIMode(songNum);
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTestTimerTask, 0, 1000);
    }

    /**
     * Sets AI mode, posts MSG_BATTLE_FIND_MATCHER with the song number to the handler after 200 ms
     * so the requests start on the handler's thread, and cancels the timer.
     */
    private void StartBattleAIMode(String songNumber) {
        GlobalDefine.SetIsBattleAIMode(true);
        Bundle bundle = new Bundle();
        bundle.putString("songNum", songNumber);
        Message msg = new Message();
        msg.what = MSG_BATTLE_FIND_MATCHER;
        msg.setData(bundle);
        mHandler.sendMessageDelayed(msg, 200);
        if(mTimer != null) {
            mTimer.cancel();
        }
    }
}
