/*
 * Screen that shows the connected OTT's song count, song storage and free space, and asks the OTT
 * over MQTT to download the selected songs or delete its song files. Each MQTT request carries a
 * fresh random hash kept in a field and is guarded by a 10-second timeout message.
 * OnReceiveMessage acts only on a reply whose code and hash match the pending request: it copies
 * the OTT figures into fields and posts Handler messages, so every view update and result dialog
 * runs in handleMessage. The selected songs come from GlobalDefine's shared selection, which
 * GlobalDefine.InitializeSelectedDownloadSongTable resets in onCreate and onDestroy. Each onResume
 * re-requests the OTT status and reloads the selected songs from the song database. It also
 * fetches their file sizes over Retrofit when the selection differs from the snapshot taken as the
 * plus button opened BatchDownloadForOTTSearchActivity.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.adapter.DeleteSongListAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 일괄다운로드FOROTT
public class BatchDownloadForOTTActivity extends BaseActionBarActivity implements DeleteSongListAdapter.OnDeleteSongItemListener, KaraokeSongDBHelper.OnSongListListener, Mqtt.MqttListener, View.OnClickListener {
    private final String TAG = "BatchDownloadActivity";

    // UI
    private TextView mOTTSongCountTextView = null;
    private TextView mOTTSongSizeTextView = null;
    private TextView mOTTRemainingStorgeTextView = null;
    /**
     * Hidden behind mDeleteProgressCircleView while an OTT status request is pending. It is
     * restored by the MSG_TIME_OUT_OTT_STATUS or MSG_TIME_UPDATE_OTT_STATUS case.
     */
    private Button mDeleteButton = null;
    private ProgressCircleView mDeleteProgressCircleView = null;
    private TextView mSelectSongSongCountTextView = null;
    private TextView mSelectSongSizeTextView = null;
    private TextView mSelectSongEstimatedTimeTextView = null;
    /**
     * Swapped with mDownloadProgressCircleView while song file sizes are being fetched. Its
     * enabled state is set by SetSelectedSongStatus and then overridden by ChangeStatusButton.
     */
    private Button mDownloadButton = null;
    private ProgressCircleView mDownloadProgressCircleView = null;
    private Button mSongPlusButton = null;
    private TextView mEmptyListTextView = null;
    private ListView mSelectedSongListView = null;
    /**
     * Holds one row per selected song and reports row removals through OnItemClickDelete, which
     * recomputes the totals and buttons.
     */
    private DeleteSongListAdapter mDeleteSongListAdapter = null;
    /**
     * A single dialog, built once in onCreate and reused for every timeout and result message;
     * each use swaps in a new message and listener. If its construction throws, it stays null, and
     * each later use fails inside its own try block.
     */
    private ConfirmDialog mConfirmDialog = null;

    // Data
    private int mOTTSongCount = 0;
    /**
     * OTT figures from the last matching 103, 105 or 107 reply, alongside mOTTSongCount. onCreate
     * sets all three to -1, which SetOTTStatus shows as "-" and ChangeStatusButton treats as
     * unknown.
     */
    private long mOTTSongFileSize = 0L;
    private long mOTTRemainingStorage = 0L;
    /**
     * Selection captured when the plus button opens the search screen. onResume compares the
     * current selection with it and refetches file sizes only when GlobalDefine reports a
     * difference.
     */
    private ArrayList<Integer> mPreviousSelecteSongNumberList = null;
    /**
     * Ids of the pending status, delete and download requests. A reply is acted on only when its
     * Hash equals the matching field. Setting a field back to null makes any later reply carrying
     * that id be ignored.
     */
    private String mOTTStatusHashCode = null;
    private String mDeleteHashCode = null;
    private String mDownloadHashCode = null;

    /**
     * Values in the 100 range are request timeouts and values in the 200 range carry results. All
     * of them are handled on mHandler, so the view work they trigger runs on the main thread.
     */
    private final int MSG_TIME_OUT_OTT_STATUS = 100;
    private final int MSG_TIME_OUT_DELETE = 101;
    private final int MSG_TIME_OUT_DOWNLOAD = 102;
    private final int MSG_TIME_UPDATE_OTT_STATUS = 200;
    private final int MSG_TIME_FINISH_DOWNLOAD = 201;
    private final int MSG_TIME_FINISH_DELETE = 202;
    private final int MSG_TIME_PLAYING_SONG = 203;

    /**
     * Delays in milliseconds for sendEmptyMessageDelayed, so each request waits 10 seconds for its
     * reply before the failure path runs.
     */
    private final int DELAY_TIME_TIME_OUT_OTT_STATUS = 10000;
    private final int DELAY_TIME_TIME_OUT_DELETE = 10000;
    private final int DELAY_TIME_TIME_OUT_DOWNLOAD = 10000;

    /**
     * Created during activity construction on the main thread, so this no-argument Handler
     * dispatches on the main looper; every reaction to an MQTT reply reaches the views through
     * here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Becomes true only when a finish message arrives with arg1 equal to 1.
            boolean _result = false;

            switch (msg.what) {
                case MSG_TIME_OUT_OTT_STATUS:
                    Log.i(TAG, "Handler - MSG_TIME_OUT_OTT_STATUS, timeout");
                    // Clearing the id makes a late 103 reply be ignored. The delete button comes
                    // back with whatever enabled state it already had, because no new figures
                    // arrived.
                    mOTTStatusHashCode = null;
                    if (mDeleteButton != null) {
                        mDeleteButton.setVisibility(View.VISIBLE);
                        mDeleteProgressCircleView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case MSG_TIME_OUT_DELETE:
                    Log.i(TAG, "Handler - MSG_TIME_OUT_DELETE, timeout");
                    // Drops the pending id so a late 107 reply cannot produce a second result.
                    // Removing any queued duplicate of this timeout keeps the failure dialog from
                    // being triggered twice.
                    mDeleteHashCode = null;
                    mHandler.removeMessages(MSG_TIME_OUT_DELETE);
                    DismissProgressLayout();
                    try {
                        mConfirmDialog.SetMessage(getString(R.string.dialog_title_delete_song_fail));
                        mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                        mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                mConfirmDialog.dismiss();
                            }
                            @Override
                            public void OnNegativeClick() {
                                mConfirmDialog.dismiss();
                            }
                        });
                        // Calling show only when the dialog is hidden lets a later result replace
                        // the text of a dialog already on screen.
                        if (mConfirmDialog.isShowing() == false) {
                            mConfirmDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TIME_OUT_DOWNLOAD:
                    Log.i(TAG, "Handler - MSG_TIME_OUT_DOWNLOAD, timeout");
                    // Same handling as the delete timeout, but keyed to the download id and the
                    // 105 reply.
                    mDownloadHashCode = null;
                    mHandler.removeMessages(MSG_TIME_OUT_DOWNLOAD);
                    DismissProgressLayout();
                    try {
                        mConfirmDialog.SetMessage(getString(R.string.dialog_title_start_download_fail));
                        mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                        mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                mConfirmDialog.dismiss();
                            }
                            @Override
                            public void OnNegativeClick() {
                                mConfirmDialog.dismiss();
                            }
                        });
                        if (mConfirmDialog.isShowing() == false) {
                            mConfirmDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TIME_UPDATE_OTT_STATUS:
                    // Posted after any matching 103, 105 or 107 reply. It redraws the OTT figures
                    // and ends the delete spinner started in onResume. It also recomputes both
                    // buttons, because the remaining storage may have changed.
                    SetOTTStatus();
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mDeleteProgressCircleView.setVisibility(View.INVISIBLE);
                    ChangeStatusButton();
                    break;
                case MSG_TIME_FINISH_DOWNLOAD:
                    // arg1 is 1 only for a Result of "success". Any other Result except
                    // "playing_song" arrives here with arg1 set to 0.
                    if (msg.arg1 == 1) {
                        _result = true;
                    }
                    // Removes the overlay shown when the user confirmed, before the result dialog
                    // appears.
                    DismissProgressLayout();
                    try {
                        if (_result == true) {
                            mConfirmDialog.SetMessage(getString(R.string.dialog_title_start_download_success));
                        } else {
                            mConfirmDialog.SetMessage(getString(R.string.dialog_title_start_download_fail));
                        }
                        mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                        // Copied into a final local because the anonymous listener below can
                        // capture only effectively final values.
                        final boolean result = _result;
                        mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                // After a successful start, confirming the dialog closes the
                                // screen. After a failure the screen stays open, so the same
                                // selection can be sent again.
                                if (result == true) {
                                    finish();
                                }
                                mConfirmDialog.dismiss();
                            }
                            @Override
                            public void OnNegativeClick() {
                                mConfirmDialog.dismiss();
                            }
                        });
                        if (mConfirmDialog.isShowing() == false) {
                            mConfirmDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_TIME_FINISH_DELETE:
                    // Same success rule as the download result, with arg1 taken from the 107
                    // reply.
                    if (msg.arg1 == 1) {
                        _result = true;
                    }
                    DismissProgressLayout();
                    try {
                        if (_result == true) {
                            mConfirmDialog.SetMessage(getString(R.string.dialog_title_delete_song_success));
                        } else {
                            mConfirmDialog.SetMessage(getString(R.string.dialog_title_delete_song_fail));
                        }
                        mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                        mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                mConfirmDialog.dismiss();
                            }
                            @Override
                            public void OnNegativeClick() {
                                mConfirmDialog.dismiss();
                            }
                        });
                        if (mConfirmDialog.isShowing() == false) {
                            mConfirmDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Posted instead of a finish message when the OTT answers a download with Result
                // "playing_song". Only an informational dialog follows, and the screen stays open.
                case MSG_TIME_PLAYING_SONG:
                    DismissProgressLayout();
                    try {
                        mConfirmDialog.SetMessage(getString(R.string.dialog_title_start_download_playing_song));
                        mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                        mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnPositiveClick() {
                                mConfirmDialog.dismiss();
                            }
                            @Override
                            public void OnNegativeClick() {
                                mConfirmDialog.dismiss();
                            }
                        });
                        if (mConfirmDialog.isShowing() == false) {
                            mConfirmDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    // retrofit
    private Call<JsonObject> mRetrofitSongFileSize = null;

    // database
    private KaraokeSongDBHelper.SongListTask mSongListTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The view lookups below run after Initialize from BaseActionBarActivity, which receives
        // this screen's layout, toolbar and title ids.
        Initialize(R.layout.activity_batch_download_for_ott, R.id.toolbar_activity_batch_download_for_ott, R.string.activity_batch_download_for_ott_title);

        // UI
        mOTTSongCountTextView = findViewById(R.id.text_activity_batch_download_for_ott_ott_info_song_count_value);
        mOTTSongSizeTextView = findViewById(R.id.text_activity_batch_download_for_ott_ott_info_song_size_value);
        mOTTRemainingStorgeTextView = findViewById(R.id.text_activity_batch_download_for_ott_ott_info_remaining_storage_value);

        mDeleteButton = findViewById(R.id.btn_activity_batch_download_for_ott_delete);
        mDeleteButton.setOnClickListener(this);

        mDeleteProgressCircleView = findViewById(R.id.progress_activity_batch_download_for_ott_delete);

        mSelectSongSongCountTextView = findViewById(R.id.text_activity_batch_download_for_ott_select_song_value);
        mSelectSongSizeTextView = findViewById(R.id.text_activity_batch_download_for_ott_select_song_size_value);
        mSelectSongEstimatedTimeTextView = findViewById(R.id.text_activity_batch_download_for_ott_select_song_estimated_time_value);

        mDownloadButton = findViewById(R.id.btn_activity_batch_download_for_ott_download);
        mDownloadButton.setOnClickListener(this);

        mDownloadProgressCircleView = findViewById(R.id.progress_activity_batch_download_for_ott_download);

        mSongPlusButton = findViewById(R.id.btn_activity_batch_download_for_ott_plus);
        mSongPlusButton.setOnClickListener(this);

        mEmptyListTextView = findViewById(R.id.text_activity_batch_download_for_ott_empty_list);
        mSelectedSongListView = findViewById(R.id.listview_activity_batch_download_for_ott);
        mSelectedSongListView.setFastScrollEnabled(false);
        mSelectedSongListView.setScrollingCacheEnabled(true);
        // The adapter calls OnItemClickDelete whenever the user removes a row.
        mDeleteSongListAdapter = new DeleteSongListAdapter(this);
        mDeleteSongListAdapter.SetOnDeleteSongItemListener(this);
        mSelectedSongListView.setAdapter(mDeleteSongListAdapter);

        // Data
        GlobalDefine.InitializeSelectedDownloadSongTable();

        // Data
        mOTTSongCount = -1;
        // Starts every OTT figure at -1 (unknown) instead of the field default of 0, so no real
        // zero is shown before the OTT replies.
        mOTTSongFileSize = -1;
        mOTTRemainingStorage = -1;
        // Starts empty, so the first onResume compares the current selection against an empty
        // snapshot.
        mPreviousSelecteSongNumberList = new ArrayList<Integer>();

        // Registers for MQTT replies before onResume sends the first request. onDestroy removes
        // the registration.
        Mqtt.SetMqttListener(this);

        try {
            mConfirmDialog = new ConfirmDialog(this, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // UI
        SetOTTStatus();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Replaces any earlier status timeout, so only one 10-second timer runs for the newest
        // request.
        if (mHandler != null && mHandler.hasMessages(MSG_TIME_OUT_OTT_STATUS)) {
            mHandler.removeMessages(MSG_TIME_OUT_OTT_STATUS);
        }
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT_OTT_STATUS, DELAY_TIME_TIME_OUT_OTT_STATUS);

        // A random UUID without its four dashes, 32 hex characters, tags this request. The 103
        // reply must echo it in Hash to be accepted.
        mOTTStatusHashCode = UUID.randomUUID().toString().replace("-", "");
        Mqtt.RequestOTTStatus(mOTTStatusHashCode);

        // UI
        mDeleteButton.setVisibility(View.INVISIBLE);
        // The delete button stays hidden behind a spinner until the status reply or the timeout
        // brings it back.
        mDeleteProgressCircleView.setVisibility(View.VISIBLE);
        mDeleteProgressCircleView.StartAutoSpin();

        // A non-empty selection reloads its rows from the database. An empty one shows the empty
        // text and zero totals without any network call.
        ArrayList<Integer> selectedSongNumberList = GlobalDefine.GetSelectedSongNumberList();
        if (selectedSongNumberList != null && selectedSongNumberList.size() > 0) {
            // UI - deletesonglist
            mDeleteSongListAdapter.ClearSongInfoList();
            // Stops any load still running, so an older task's rows are not added to the freshly
            // cleared adapter.
            if (mSongListTask != null) {
                mSongListTask.StopTask();
                mSongListTask = null;
            }
            // Loads the SongInfo rows for the selected numbers; the result arrives in
            // OnSongListResult.
            mSongListTask = KaraokeSongDBHelper.SongList(this, 2, selectedSongNumberList, "", false, false, this);
            // Data
            if (GlobalDefine.IsSameSelectedSongList(mPreviousSelecteSongNumberList) == false) {
                // Sizes are refetched only when the selection changed while the search screen was
                // open. Otherwise no request is sent, and the download button keeps its current
                // state.
                RequestSongFileSize(selectedSongNumberList);
                mDownloadButton.setVisibility(View.INVISIBLE);
                mDownloadProgressCircleView.setVisibility(View.VISIBLE);
                mDownloadProgressCircleView.StartAutoSpin();
            }
        } else {
            // Data
            SetSelectedSongStatus();
            // UI
            mEmptyListTextView.setVisibility(View.VISIBLE);
            // With nothing selected there is no size request to wait for, so the spinner is hidden
            // at once.
            mSelectedSongListView.setVisibility(View.GONE);
            mDownloadProgressCircleView.setVisibility(View.INVISIBLE);
            // UI
            ChangeStatusButton();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();

        // Removes the progress overlay when the screen leaves the foreground. Pending request ids
        // and their timeouts stay in place.
        DismissProgressLayout();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        // Stops MQTT replies from reaching this screen once it is destroyed.
        Mqtt.RemoveMqttListener(this);

        // Data
        GlobalDefine.InitializeSelectedDownloadSongTable();

        // UI
        if (mOTTSongCountTextView != null) {
            mOTTSongCountTextView = null;
        }
        if (mOTTSongSizeTextView != null) {
            mOTTSongSizeTextView = null;
        }
        if (mOTTRemainingStorgeTextView != null) {
            mOTTRemainingStorgeTextView = null;
        }
        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(null);
            mDeleteButton = null;
        }
        if (mSelectSongSongCountTextView != null) {
            mSelectSongSongCountTextView = null;
        }
        if (mSelectSongSizeTextView != null) {
            mSelectSongSizeTextView = null;
        }
        if (mSelectSongEstimatedTimeTextView != null) {
            mSelectSongEstimatedTimeTextView = null;
        }
        if (mDownloadButton != null) {
            mDownloadButton.setOnClickListener(null);
            mDownloadButton = null;
        }
        if (mSongPlusButton != null) {
            mSongPlusButton.setOnClickListener(null);
            mSongPlusButton = null;
        }
        if (mSelectedSongListView != null) {
            mSelectedSongListView = null;
        }
        if (mDeleteSongListAdapter != null) {
            // Lets the adapter release its own data before the reference is dropped.
            mDeleteSongListAdapter.DestroyValues();
            mDeleteSongListAdapter = null;
        }

        // 데이터 베이스 종료
        if (mSongListTask != null) {
            // Stops a database load that may still be running when the screen goes away.
            mSongListTask.StopTask();
            mSongListTask = null;
        }

        // Data
        if (mPreviousSelecteSongNumberList != null) {
            mPreviousSelecteSongNumberList.clear();
            mPreviousSelecteSongNumberList = null;
        }

        // retrofit
        if (mRetrofitSongFileSize != null) {
            // Cancels an unfinished size request and nulls the field. The Retrofit callbacks check
            // this field and skip the response handling once it is null.
            mRetrofitSongFileSize.cancel();
            mRetrofitSongFileSize = null;
        }

        // Handler
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-registers the listener and device id when state is restored.
        KaraokeDefine.GenerateDeviceUUID(this);
        Mqtt.SetMqttListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_activity_batch_download_for_ott_delete:

                try {
                    // A new dialog is built on each click, separate from mConfirmDialog, so the
                    // question and the later result dialog never share listeners.
                    final ConfirmDialog dialog = new ConfirmDialog(this, 2);
                    dialog.SetMessage(getString(R.string.dialog_title_delete_song));
                    dialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
                    dialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));

                    dialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {

                            // The timeout is armed before the request goes out. If the OTT never
                            // answers, the delete failure dialog appears after 10 seconds.
                            if (mHandler != null && mHandler.hasMessages(MSG_TIME_OUT_DELETE)) {
                                mHandler.removeMessages(MSG_TIME_OUT_DELETE);
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT_DELETE, DELAY_TIME_TIME_OUT_DELETE);
                            // A fresh id for each attempt means a late reply to an earlier attempt
                            // no longer matches.
                            mDeleteHashCode = UUID.randomUUID().toString().replace("-", "");
                            Mqtt.DeleteSongFiles(mDeleteHashCode);

                            ShowProgressLayout();
                            dialog.dismiss();
                        }
                        @Override
                        public void OnNegativeClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.btn_activity_batch_download_for_ott_download:
                try {
                    final ConfirmDialog dialog = new ConfirmDialog(this, 2);
                    dialog.SetMessage(getString(R.string.dialog_title_start_download));
                    dialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
                    dialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));

                    dialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {
                            if (mHandler != null && mHandler.hasMessages(MSG_TIME_OUT_DOWNLOAD)) {
                                mHandler.removeMessages(MSG_TIME_OUT_DOWNLOAD);
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT_DOWNLOAD, DELAY_TIME_TIME_OUT_DOWNLOAD);

                            // Sends the current selection under a new id. The wait ends with the
                            // 105 reply or with the timeout, whichever comes first.
                            mDownloadHashCode =  UUID.randomUUID().toString().replace("-", "");
                            Mqtt.BatchDownloadForOTT(mDownloadHashCode, GlobalDefine.GetSelectedSongNumberList());

                            ShowProgressLayout();
                            dialog.dismiss();
                        }
                        @Override
                        public void OnNegativeClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.btn_activity_batch_download_for_ott_plus:
                // Everything pending is dropped before leaving for the search screen: the database
                // load, all three request ids and their timeouts. Replies that arrive meanwhile
                // are therefore ignored.
                if (mSongListTask != null) {
                    mSongListTask.StopTask();
                    mSongListTask = null;
                }

                mOTTStatusHashCode = null;
                mDeleteHashCode = null;
                mDownloadHashCode = null;

                mHandler.removeMessages(MSG_TIME_OUT_OTT_STATUS);
                mHandler.removeMessages(MSG_TIME_OUT_DELETE);
                mHandler.removeMessages(MSG_TIME_OUT_DOWNLOAD);

                // Snapshot that onResume uses to tell whether the selection changed on the search
                // screen.
                mPreviousSelecteSongNumberList = GlobalDefine.GetSelectedSongNumberList();

                Intent intent = new Intent(this, BatchDownloadForOTTSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
        }
    }

    @Override
    public void OnReceiveMessage(String topic, String message) {
        // Replies are accepted only on topics starting with "SMARTKTV", the path separator and the
        // connected OTT id; for id "abc" the prefix is "SMARTKTV/abc". Anything else is logged and
        // dropped.
        String connecteOTTID = Mqtt.GetConnectOTTID();
        if (topic == null) {
            Log.e(TAG, "OnReceiveMessage - topic is null!");
            return;
        }
        if (connecteOTTID == null) {
            Log.e(TAG, "OnReceiveMessage - connecteOTTID is null!");
            return;
        }
        if (topic.startsWith("SMARTKTV" + File.separator + connecteOTTID) == false) {
            Log.e(TAG, "OnReceiveMessage - topic is wrong!");
            return;
        }
        Log.i(TAG, "OnReceiveMessage - " + topic + ", " + message);

        try {
            // Every reply must carry Code and Hash. A missing key or malformed text throws
            // JSONException, which is logged and ends the handling of that reply.
            JSONObject jo = new JSONObject(message);
            int code = jo.getInt("Code");
            String hashCode = jo.getString("Hash");
            switch (code) {
                // 103 answers the status request. The figures are stored and the id is cleared, so
                // a duplicate reply is ignored. Removing any queued update first keeps at most one
                // redraw pending.
                case 103:
                    if (mOTTStatusHashCode != null && mOTTStatusHashCode.equals(hashCode)) {
                        if (mHandler.hasMessages(MSG_TIME_OUT_OTT_STATUS)) {
                            mHandler.removeMessages(MSG_TIME_OUT_OTT_STATUS);
                        }
                        mOTTSongCount = jo.getInt("SongCount");
                        mOTTSongFileSize = jo.getLong("SongSize");
                        mOTTRemainingStorage = jo.getLong("RemainingStorage");
                        mOTTStatusHashCode = null;
                        // UI
                        if (mHandler.hasMessages(MSG_TIME_UPDATE_OTT_STATUS)) {
                            mHandler.removeMessages(MSG_TIME_UPDATE_OTT_STATUS);
                        }
                        mHandler.sendEmptyMessage(MSG_TIME_UPDATE_OTT_STATUS);
                    }
                    break;
                case 105:
                    // 105 answers the download request. It also carries fresh OTT figures, so the
                    // status is redrawn before the result dialog is queued.
                    if (mDownloadHashCode != null && mDownloadHashCode.equals(hashCode)) {
                        if (mHandler.hasMessages(MSG_TIME_OUT_DOWNLOAD)) {
                            mHandler.removeMessages(MSG_TIME_OUT_DOWNLOAD);
                        }
                        mOTTSongCount = jo.getInt("SongCount");
                        mOTTSongFileSize = jo.getLong("SongSize");
                        mOTTRemainingStorage = jo.getLong("RemainingStorage");
                        // The id is cleared once the reply matches, so a repeated 105 with the
                        // same hash is ignored.
                        mDownloadHashCode = null;
                        // UI
                        if (mHandler.hasMessages(MSG_TIME_UPDATE_OTT_STATUS)) {
                            mHandler.removeMessages(MSG_TIME_UPDATE_OTT_STATUS);
                        }
                        mHandler.sendEmptyMessage(MSG_TIME_UPDATE_OTT_STATUS);
                        // UI
                        if (mHandler.hasMessages(MSG_TIME_FINISH_DOWNLOAD)) {
                            mHandler.removeMessages(MSG_TIME_FINISH_DOWNLOAD);
                        }

                        // Result picks the message. "success" gives a finish with arg1 set to 1,
                        // "playing_song" gives MSG_TIME_PLAYING_SONG, and any other value gives a
                        // finish with arg1 set to 0.
                        Message msg = Message.obtain();
                        String result = jo.getString("Result");
                        if (result != null) {
                            if (result.equals("success")) {
                                msg.what = MSG_TIME_FINISH_DOWNLOAD;
                                msg.arg1 = 1;
                            } else if (result.equals("playing_song")) {
                                msg.what = MSG_TIME_PLAYING_SONG;
                            } else {
                                msg.what = MSG_TIME_FINISH_DOWNLOAD;
                                msg.arg1 = 0;
                            }
                        } else {
                            msg.what = MSG_TIME_FINISH_DOWNLOAD;
                            msg.arg1 = 0;
                        }
                        mHandler.sendMessage(msg);
                    }
                    break;
                case 107:
                    // 107 answers the delete request. It is reported as successful only when
                    // Result equals "success".
                    if (mDeleteHashCode != null && mDeleteHashCode.equals(hashCode)) {
                        if (mHandler.hasMessages(MSG_TIME_OUT_DELETE)) {
                            mHandler.removeMessages(MSG_TIME_OUT_DELETE);
                        }
                        mOTTSongCount = jo.getInt("SongCount");
                        mOTTSongFileSize = jo.getLong("SongSize");
                        mOTTRemainingStorage = jo.getLong("RemainingStorage");
                        mDeleteHashCode = null;
                        // UI
                        if (mHandler.hasMessages(MSG_TIME_UPDATE_OTT_STATUS)) {
                            mHandler.removeMessages(MSG_TIME_UPDATE_OTT_STATUS);
                        }
                        mHandler.sendEmptyMessage(MSG_TIME_UPDATE_OTT_STATUS);
                        // UI
                        if (mHandler.hasMessages(MSG_TIME_FINISH_DELETE)) {
                            mHandler.removeMessages(MSG_TIME_FINISH_DELETE);
                        }
                        Message msg = Message.obtain();
                        msg.what = MSG_TIME_FINISH_DELETE;
                        String result = jo.getString("Result");
                        if (result != null && result.equals("success")) {
                            msg.arg1 = 1;
                        } else {
                            msg.arg1 = 0;
                        }
                        mHandler.sendMessage(msg);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    //########__KaraokeSongDBHelper.SongListTask 이벤트 "리스폰스"__- Start#####
    @Override
    public void OnSongListResult(boolean isSuccess, int totalDataSize, boolean isTitleCategory, boolean isRegDateCategory, ArrayList<SongInfo> songInfoList, ArrayList<String> startIndexList, ArrayList<String> categoryStringList) {
        Log.i(TAG, "OnSongListResult end");
        // Rows are appended only for a positive totalDataSize. A result of zero shows the empty
        // text only if the adapter holds no rows yet. A failed load changes nothing.
        if (isSuccess == true) {
            if (mDeleteSongListAdapter != null) {
                if (totalDataSize > 0) {
                    mSelectedSongListView.setVisibility(View.VISIBLE);
                    mEmptyListTextView.setVisibility(View.GONE);
                    mDeleteSongListAdapter.SetTotalDataSize(totalDataSize);
                    mDeleteSongListAdapter.AddSongInfoList(songInfoList);
                }
                else {
                    if (mDeleteSongListAdapter.getCount() <= 0) {
                        mSelectedSongListView.setVisibility(View.GONE);
                        mEmptyListTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Cleared after success or failure alike, so onResume and the plus button do not try to
        // stop a finished task.
        mSongListTask = null;
    }
    @Override
    public void OnItemClickDelete() {
        // Shows the list or the empty text according to the rows left after a removal. It then
        // recomputes the totals and the buttons in the order ChangeStatusButton requires.
        if (mDeleteSongListAdapter != null) {
            if (mDeleteSongListAdapter.getCount() > 0) {
                mSelectedSongListView.setVisibility(View.VISIBLE);
                mEmptyListTextView.setVisibility(View.GONE);
            }
            else {
                mSelectedSongListView.setVisibility(View.GONE);
                mEmptyListTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            mSelectedSongListView.setVisibility(View.GONE);
            mEmptyListTextView.setVisibility(View.VISIBLE);
        }
        SetSelectedSongStatus();
        ChangeStatusButton();
    }
    //########__KaraokeSongDBHelper.SongListTask 이벤트 "리스폰스"__- End#####

    public void RequestSongFileSize(ArrayList<Integer> songNumberList) {
        // Joins the converted song numbers with commas: for three songs a comma follows only the
        // first two, giving "x,y,z" with no trailing comma.
        HashMap<String, String> parameter = new HashMap<String, String>();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < songNumberList.size(); i++) {
            buffer.append(GlobalDefine.ConvertSongNumber(songNumberList.get(i)));
            if (songNumberList.size() - 1 > i) {
                buffer.append(",");
            }
        }
        parameter.put("song", buffer.toString());

        // Sends the request asynchronously and keeps the call in mRetrofitSongFileSize, so
        // onDestroy can cancel it.
        RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitSongFileSize = retrofitAPIService.GetSongFileSize(parameter);

        mRetrofitSongFileSize.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body is handled only while the call is still tracked. A missing body, as for
                // an error response, is passed on as null, so the totals and buttons still
                // refresh.
                if (mRetrofitSongFileSize != null) {
                    JsonObject jo = response.body();

                    if (jo != null) {
                        ResponseSongFileSize(response.body());
                    } else {
                        ResponseSongFileSize(null);
                    }
                }
                mRetrofitSongFileSize = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                // A failure also refreshes the totals, through a null response, unless the call
                // has already been released.
                if (mRetrofitSongFileSize != null && throwable != null) {
                    ResponseSongFileSize(null);
                }
                mRetrofitSongFileSize = null;
            }
        });
    }

    public void ResponseSongFileSize(JsonObject jo) {
        try {
            // 선곡 파일 크기 처리
            if (jo != null && jo.get("result").getAsString().equals("success")) {
                // Only a reply whose result is "success" is read. Each content entry supplies a
                // song number and its file size.
                JsonArray ja = jo.getAsJsonArray("content");
                if (ja != null && ja.size() > 0) {
                    for (int i = 0; i < ja.size(); i++) {
                        JsonObject jsonObject = ja.get(i).getAsJsonObject();
                        int songNumber = jsonObject.get("number").getAsInt();
                        long songFileSize = jsonObject.get("size").getAsLong();
                        // Sizes are stored only for songs that are still selected, so a song
                        // removed while the request was in flight is not counted.
                        if (GlobalDefine.IsSelectedSong(songNumber) == true) {
                            GlobalDefine.AddSelectedDownloadSongTable(songNumber, songFileSize);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing field or a wrong type stops the loop; sizes added before the failure are
            // kept.
            e.printStackTrace();
        }
        // Runs even after a failure, so the download spinner shown in onResume is always replaced
        // by the button.
        SetSelectedSongStatus();
        ChangeStatusButton();
    }

    private void SetOTTStatus() {
        // OTT Song Count
        if (mOTTSongCount >= 0) {
            String countStr = Utils.AddNumberComma(mOTTSongCount);
            if (mOTTSongCount <= 0) {
                mOTTSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_zero), "0"));
            } else if (mOTTSongCount == 1) {
                mOTTSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_one), "1"));
            } else {
                mOTTSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_other), countStr));
            }
        } else {
            mOTTSongCountTextView.setText("-");
        }
        // Song Size
        if (mOTTSongFileSize >= 0) {
            // Byte counts are turned into display text by Utils.CalcuateStorageUnit; -1 again
            // shows "-".
            mOTTSongSizeTextView.setText(Utils.CalcuateStorageUnit(mOTTSongFileSize));
        } else {
            mOTTSongSizeTextView.setText("-");
        }
        // Remaining Storage
        if (mOTTRemainingStorage >= 0) {
            mOTTRemainingStorgeTextView.setText(Utils.CalcuateStorageUnit(mOTTRemainingStorage));
        } else {
            mOTTRemainingStorgeTextView.setText("-");
        }
    }

    private void SetSelectedSongStatus() {
        ArrayList<Integer> selectedSongNumberList = GlobalDefine.GetSelectedSongNumberList();
        if (selectedSongNumberList != null && selectedSongNumberList.size() > 0) {

            // The count comes from GlobalDefine.GetSelectSongSize, not from the list size, so it
            // can still be 0 in this branch and then uses the zero-count string.
            int count = GlobalDefine.GetSelectSongSize();
            String countStr = Utils.AddNumberComma(count);
            if (count <= 0) {
                mSelectSongSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_zero), "0"));
            }
            else if (count == 1) {
                mSelectSongSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_one), "1"));
            }
            else {
                mSelectSongSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_other), countStr));
            }
            long totalFileSize = GlobalDefine.GetSelectedSongTotalSize();
            int averageSpeed = GlobalDefine.GetFeatures().GetDownloadAverageSpeed();
            // A total of 0 means no file sizes have been stored yet, so size and time show "-" and
            // download stays disabled.
            if (totalFileSize > 0) {
                mSelectSongSizeTextView.setText(Utils.CalcuateStorageUnit(totalFileSize));
                // Estimated time is the total size divided by the average speed, rounded. For
                // example, 50,000,000 and 1,000,000 give 50, which Utils.ConvertTimeString
                // formats. A speed of 0 makes the float division infinite, and Math.round then
                // returns Integer.MAX_VALUE.
                mSelectSongEstimatedTimeTextView.setText(Utils.ConvertTimeString(Math.round((float)totalFileSize / averageSpeed)));
                mDownloadButton.setEnabled(true);
            } else {
                mSelectSongSizeTextView.setText("-");
                mSelectSongEstimatedTimeTextView.setText("-");
                mDownloadButton.setEnabled(false);
            }
        } else {
            mSelectSongSongCountTextView.setText(String.format(getResources().getString(R.string.activity_batch_download_for_ott_song_count_zero), "0"));
            mSelectSongSizeTextView.setText("-");
            mSelectSongEstimatedTimeTextView.setText("-");
            mDownloadButton.setEnabled(false);
        }
        // Always ends the file-size spinner started in onResume.
        mDownloadButton.setVisibility(View.VISIBLE);
        mDownloadProgressCircleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables download only when the selected size is above zero and strictly below the remaining
     * storage. For example, 500 remaining with 500 selected stays disabled. A remaining value of
     * -1 (not yet known) or 0 disables download, and -1 also disables delete. This overrides the enabled state set by
     * SetSelectedSongStatus, so it must run after it.
     */
    public void ChangeStatusButton() {
        long totalCount = GlobalDefine.GetSelectedSongTotalSize();

        // For example, 300 selected against 1000 remaining leaves 700, so download is enabled.
        // Nothing selected keeps download disabled however much storage is free.
        if(totalCount > 0) {
            if (mOTTRemainingStorage > 0) {
                if (mOTTRemainingStorage - totalCount > 0) {
                    mDownloadButton.setEnabled(true);
                } else {
                    mDownloadButton.setEnabled(false);
                }
            } else {
                mDownloadButton.setEnabled(false);
            }
        } else {
            mDownloadButton.setEnabled(false);
        }

        // Delete stays enabled once the OTT has reported its storage, even when it is full, which
        // excludes the -1 unknown state.
        if (mOTTRemainingStorage >= 0) {
            mDeleteButton.setEnabled(true);
        } else {
            mDeleteButton.setEnabled(false);
        }
    }
}
