/*
 * Shows the signed-in account and the list of devices registered to it, and lets the user delete
 * an entry. Each onResume shows the progress layout and fetches the list through Retrofit.
 * ResponseGetDeviceRegist then fills the adapter and the count text, or shows the not-loaded text
 * instead. A delete click opens a confirm dialog and then sends a "delete" request through one of
 * two calls: removing another device reloads the list, while removing this device sets RESULT_OK
 * and finishes. Each pending call lives in its own field, is cleared when its callback ends, and
 * is cancelled and cleared in onDestroy; callbacks check the field before touching the views.
 */
package net.nordalor.karaoke.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DeviceRegistData;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.adapter.DeviceRegistListAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives delete clicks from the list adapter through OnItemClickDelete. The three Call fields
 * let onDestroy cancel whichever requests are still in flight.
 */
public class DeviceRegistActivity extends BaseActionBarActivity implements DeviceRegistListAdapter.OnItemClickListener {

    private final String TAG = net.nordalor.karaoke.ui.activity.DeviceRegistActivity.class.getSimpleName();

    private ImageView mUserIDLogoImageView;
    private TextView mUserIDTextView;
    private TextView mDeviceRegistCountTextView;
    private TextView mDeviceRegistMessageView;
    private ListView mDeviceRegistListView;
    private DeviceRegistListAdapter mDeviceRegistListAdapter;
    private TextView mDeviceRegistNotLoadTextView;

    private Call<JsonObject> mRetrofitGetDeviceRegist;
    private Call<JsonObject> mRetrofitChangeDeviceRegist;
    private Call<JsonObject> mRetrofitChangeDeviceRegistCurrentDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        // Must come before the findViewById calls below, which look up views in the layout passed
        // here.
        Initialize(R.layout.activity_device_regist, R.id.toolbar_activity_device_regist, R.string.activity_device_regist_title);

        mUserIDLogoImageView = findViewById(R.id.text_activity_device_regist_id_logo);
        mUserIDTextView = findViewById(R.id.text_activity_device_regist_id);

        // Picks the header by login type. "ezok" shows the ID with an "ID : " prefix and no logo.
        // "line", "facebook" and "google" make the matching logo visible and show the nickname in
        // a per-type text colour. Any other type shows the bare login ID.
        if(GlobalDefine.GetLoginAccountType().equals("ezok")) {
            mUserIDTextView.setText("ID : " + GlobalDefine.GetLoginID());
        }else if(GlobalDefine.GetLoginAccountType().equals("line")) {
            mUserIDLogoImageView.setVisibility(View.VISIBLE);
            mUserIDLogoImageView.setBackgroundResource(R.drawable.device_icon_line_logo);
            mUserIDTextView.setText(GlobalDefine.GetLoginNickName());
            mUserIDTextView.setTextColor(getResources().getColor(R.color.activity_device_regist_id_line_text_color));
        }else if(GlobalDefine.GetLoginAccountType().equals("facebook")) {
            mUserIDLogoImageView.setVisibility(View.VISIBLE);
            mUserIDLogoImageView.setBackgroundResource(R.drawable.device_icon_facebook_logo);
            mUserIDTextView.setText(GlobalDefine.GetLoginNickName());
            mUserIDTextView.setTextColor(getResources().getColor(R.color.activity_device_regist_id_facebook_text_color));
        }else if(GlobalDefine.GetLoginAccountType().equals("google")) {
            mUserIDLogoImageView.setVisibility(View.VISIBLE);
            mUserIDLogoImageView.setBackgroundResource(R.drawable.device_icon_google_logo);
            mUserIDTextView.setText(GlobalDefine.GetLoginNickName());
            mUserIDTextView.setTextColor(getResources().getColor(R.color.activity_device_regist_id_google_text_color));
        }else{
            mUserIDTextView.setText(GlobalDefine.GetLoginID());
        }

        mDeviceRegistCountTextView = findViewById(R.id.text_activity_device_regist_device_count);
        mDeviceRegistMessageView = findViewById(R.id.text_activity_device_regist_message);

        mDeviceRegistListView = findViewById(R.id.listview_activity_device_regist);
        mDeviceRegistListView.setFastScrollEnabled(false);
        mDeviceRegistListView.setScrollingCacheEnabled(true);

        mDeviceRegistListAdapter = new DeviceRegistListAdapter(DeviceRegistActivity.this);
        mDeviceRegistListAdapter.SetOnItemClickListener(this);
        mDeviceRegistListView.setAdapter(mDeviceRegistListAdapter);

        mDeviceRegistNotLoadTextView = findViewById(R.id.text_activity_device_regist_not_load);
        // Stays hidden until a load fails; ResponseGetDeviceRegist swaps it with the list view.
        mDeviceRegistNotLoadTextView.setVisibility(View.GONE);

        // Clears the message view before appending the spannable, so the view holds only the
        // styled text.
        mDeviceRegistMessageView.setText("");
        String txt = getString(R.string.activity_device_regist_max_device_count);
        // Colours only the first "3" character of the max-count string resource, one character
        // wide, so the resource text decides which character gets the colour.
        int startidx = txt.indexOf("3");
        SpannableStringBuilder deviceCountStr = new SpannableStringBuilder(txt);
        deviceCountStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_device_regist_message_number_color)), startidx, startidx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDeviceRegistMessageView.append(deviceCountStr);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        // The list is fetched on every resume, not only in onCreate, so it is refreshed each time
        // the screen returns to the front. The progress layout shown here is dismissed by the
        // request's callback.
        ShowProgressLayout();
        RequestGetDeviceRegist(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Drops the view references, lets the adapter release its values through DestroyValues,
        // and cancels any pending calls. Clearing each Call field makes a late callback skip its
        // response handler.
        super.onDestroy();

        if(mUserIDLogoImageView != null) {
            mUserIDLogoImageView = null;
        }

        if(mUserIDTextView != null) {
            mUserIDTextView = null;
        }

        if(mDeviceRegistCountTextView != null) {
            mDeviceRegistCountTextView = null;
        }

        if(mDeviceRegistMessageView != null) {
            mDeviceRegistMessageView = null;
        }

        if(mDeviceRegistListView != null) {
            mDeviceRegistListView = null;
        }

        if(mDeviceRegistListAdapter != null) {
            mDeviceRegistListAdapter.DestroyValues();
            mDeviceRegistListAdapter = null;
        }

        if(mDeviceRegistNotLoadTextView != null) {
            mDeviceRegistNotLoadTextView = null;
        }

        if(mRetrofitGetDeviceRegist != null) {
            mRetrofitGetDeviceRegist.cancel();
            mRetrofitGetDeviceRegist = null;
        }

        if(mRetrofitChangeDeviceRegist != null) {
            mRetrofitChangeDeviceRegist.cancel();
            mRetrofitChangeDeviceRegist = null;
        }

        if(mRetrofitChangeDeviceRegistCurrentDevice != null) {
            mRetrofitChangeDeviceRegistCurrentDevice.cancel();
            mRetrofitChangeDeviceRegistCurrentDevice = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Regenerates the device UUID through KaraokeDefine whenever saved state is restored.
        // OnItemClickDelete compares list entries against KaraokeDefine.GetDeviceUUID.
        KaraokeDefine.GenerateDeviceUUID(DeviceRegistActivity.this);
    }

    @Override
    public void finish() {
        super.finish();

        // Applies the slide-out transition on every finish, including the one after this device is
        // deleted.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Sends the login ID, password and account type as a string map. The reply goes to
     * ResponseGetDeviceRegist, which receives null for an empty body or a failure.
     */
    private void RequestGetDeviceRegist(String account_type, String user_id, String user_password) {
        HashMap<String, String> param = new HashMap<>();
        param.put("id", user_id);
        param.put("pw", user_password);
        param.put("account_type", account_type);

        mRetrofitGetDeviceRegist = RetrofitClient.GetClient(DeviceRegistActivity.this).create(RetrofitAPIService.class).GetDeviceRegist(param);
        mRetrofitGetDeviceRegist.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                // The handler runs only while the field is non-null; onDestroy cancels and clears
                // it, so a late reply does not reach the released views.
                if(mRetrofitGetDeviceRegist != null) {
                    if(response.body() != null) {
                        ResponseGetDeviceRegist(response.body());
                    }else{
                        ResponseGetDeviceRegist(null);
                    }
                }
                // Runs whether or not the handler ran, then frees the field for the next request.
                DismissProgressLayout();
                mRetrofitGetDeviceRegist = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, final Throwable t) {
                // A failure is treated like an empty body: the handler receives null and shows the
                // not-loaded text.
                if(mRetrofitGetDeviceRegist != null && t != null) {
                    ResponseGetDeviceRegist(null);
                }
                DismissProgressLayout();
                mRetrofitGetDeviceRegist = null;
            }
        });
    }

    /**
     * Builds the change request from the login data plus the row's device type, UUID and model
     * name. Its only caller here passes type "delete" and an empty push_token. On success,
     * ResponseChangeDeviceRegist reloads the list.
     */
    private void RequestChangeDeviceRegist(String account_type, String user_id, String user_password, String type, DeviceRegistData deviceRegistData, String push_token) {
        HashMap<String, String> param = new HashMap<>();
        param.put("id", user_id);
        param.put("pw", user_password);
        param.put("account_type", account_type);
        param.put("type", type);
        param.put("device_type", deviceRegistData.GetDeviceType());
        param.put("device_uuid", deviceRegistData.GetDeviceUUID());
        param.put("model_name", deviceRegistData.GetModelName());
        param.put("push_token", push_token);

        mRetrofitChangeDeviceRegist = RetrofitClient.GetClient(DeviceRegistActivity.this).create(RetrofitAPIService.class).ChangeDeviceRegist(param);
        mRetrofitChangeDeviceRegist.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                if(mRetrofitChangeDeviceRegist != null) {
                    if(response.body() != null) {
                        ResponseChangeDeviceRegist(response.body());
                    }else{
                        ResponseChangeDeviceRegist(null);
                    }
                }
                DismissProgressLayout();
                mRetrofitChangeDeviceRegist = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, final Throwable t) {
                if(mRetrofitChangeDeviceRegist != null && t != null) {
                    ResponseChangeDeviceRegist(null);
                }
                DismissProgressLayout();
                mRetrofitChangeDeviceRegist = null;
            }
        });
    }

    /**
     * Uses the same parameters and the same ChangeDeviceRegist endpoint as
     * RequestChangeDeviceRegist. It is held in its own field and answered by
     * ResponseChangeDeviceRegistCurrentDevice, which closes the screen on success.
     */
    private void RequestChangeDeviceRegistCurrentDevice(String account_type, String user_id, String user_password, String type, DeviceRegistData deviceRegistData, String push_token) {
        HashMap<String, String> param = new HashMap<>();
        param.put("id", user_id);
        param.put("pw", user_password);
        param.put("account_type", account_type);
        param.put("type", type);
        param.put("device_type", deviceRegistData.GetDeviceType());
        param.put("device_uuid", deviceRegistData.GetDeviceUUID());
        param.put("model_name", deviceRegistData.GetModelName());
        param.put("push_token", push_token);

        mRetrofitChangeDeviceRegistCurrentDevice = RetrofitClient.GetClient(DeviceRegistActivity.this).create(RetrofitAPIService.class).ChangeDeviceRegist(param);
        mRetrofitChangeDeviceRegistCurrentDevice.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                if(mRetrofitChangeDeviceRegistCurrentDevice != null) {
                    if(response.body() != null) {
                        ResponseChangeDeviceRegistCurrentDevice(response.body());
                    }else{
                        ResponseChangeDeviceRegistCurrentDevice(null);
                    }
                }
                DismissProgressLayout();
                mRetrofitChangeDeviceRegistCurrentDevice = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, final Throwable t) {
                if(mRetrofitChangeDeviceRegistCurrentDevice != null && t != null) {
                    ResponseChangeDeviceRegistCurrentDevice(null);
                }
                DismissProgressLayout();
                mRetrofitChangeDeviceRegistCurrentDevice = null;
            }
        });
    }

    /**
     * Expects "result" equal to "success" and a "content" object holding "device_regist_total" and
     * "device_regist_list". Any other result, a missing or mistyped field (caught as an
     * exception), or a null response hides the list and shows the not-loaded text instead.
     */
    public void ResponseGetDeviceRegist(JsonObject response) {
        if (response != null) {
            try {
                String responseCode = response.get("result").getAsString();
                if (responseCode.equals("success")) {
                    JsonObject content = response.getAsJsonObject("content");
                    // The count text uses this server total, not the number of array entries, so
                    // the two can differ.
                    int current_device_total = content.get("device_regist_total").getAsInt();
                    JsonArray current_device_array = content.getAsJsonArray("device_regist_list");

                    ArrayList<DeviceRegistData> deviceRegistDatas = new ArrayList<>();
                    // A missing or empty array yields an empty list, which is still passed to the
                    // adapter.
                    if(current_device_array != null && current_device_array.size() > 0) {
                        for(int i = 0; i < current_device_array.size(); i++) {
                            JsonObject tmp = current_device_array.get(i).getAsJsonObject();
                            DeviceRegistData deviceRegistData = new DeviceRegistData(tmp);
                            deviceRegistDatas.add(deviceRegistData);
                        }
                    }

                    mDeviceRegistCountTextView.setText("");
                    // For a total of 12, number is "12". The formatted resource text contains it,
                    // and the span covers the two characters starting at its first occurrence in
                    // that text.
                    String number = "" + current_device_total;
                    String txt = String.format(getString(R.string.activity_device_regist_current_device_count), current_device_total);
                    int startidx = txt.indexOf(number);
                    SpannableStringBuilder currentDeviceStr = new SpannableStringBuilder(txt);
                    currentDeviceStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.activity_device_regist_device_count_number_color)), startidx, startidx + number.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mDeviceRegistCountTextView.append(currentDeviceStr);

                    // Only the success path updates the adapter; failures hide the list view
                    // without changing the adapter's rows.
                    mDeviceRegistListAdapter.UpdateDeviceRegistList(deviceRegistDatas);
                    mDeviceRegistListView.setVisibility(View.VISIBLE);
                    mDeviceRegistNotLoadTextView.setVisibility(View.GONE);
                } else {
                    mDeviceRegistListView.setVisibility(View.GONE);
                    mDeviceRegistNotLoadTextView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mDeviceRegistListView.setVisibility(View.GONE);
                mDeviceRegistNotLoadTextView.setVisibility(View.VISIBLE);
            }
        }else{
            mDeviceRegistListView.setVisibility(View.GONE);
            mDeviceRegistNotLoadTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success, shows a toast and fetches the list again without showing the progress layout.
     * Every other outcome only shows the failure toast and leaves the list as it was.
     */
    private void ResponseChangeDeviceRegist(JsonObject response) {
        if (response != null) {
            try {
                String responseCode = response.get("result").getAsString();
                if (responseCode.equals("success")) {
                    ShowToastMessage(R.string.toast_msg_device_regist_success);
                    RequestGetDeviceRegist(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
                } else {
                    ShowToastMessage(R.string.toast_msg_device_regist_fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_device_regist_fail);
            }
        }else{
            ShowToastMessage(R.string.toast_msg_device_regist_fail);
        }
    }

    /**
     * Success returns RESULT_OK with an empty intent and finishes, telling the caller this device
     * was removed. Failure shows a toast and dismisses the progress layout, which the request
     * callback then dismisses again.
     */
    private void ResponseChangeDeviceRegistCurrentDevice(JsonObject response) {
        if (response != null) {
            try {
                String responseCode = response.get("result").getAsString();
                if (responseCode.equals("success")) {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }else {
                    ShowToastMessage(R.string.toast_msg_device_regist_fail);
                    DismissProgressLayout();
                }
            }catch(Exception e){
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_device_regist_fail);
                DismissProgressLayout();
            }
        }else {
            ShowToastMessage(R.string.toast_msg_device_regist_fail);
            DismissProgressLayout();
        }
    }

    @Override
    public void OnItemClickDelete(final int position, final DeviceRegistData deviceRegistData) {
        try{
            final ConfirmDialog confirmDialog = new ConfirmDialog(DeviceRegistActivity.this, 2);
            if(deviceRegistData.GetDeviceUUID().equals(KaraokeDefine.GetDeviceUUID())) {
                confirmDialog.SetMessage(getString(R.string.dialog_msg_device_regist_delete_current_device));
            }else{
                confirmDialog.SetMessage(getString(R.string.dialog_msg_device_regist_delete_another_device));
            }
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                @Override
                public void OnPositiveClick() {
                    // Dismisses the dialog before showing the progress layout. The delete sends an
                    // empty push token.
                    confirmDialog.dismiss();

                    ShowProgressLayout();
                    // Deleting this device uses the request that closes the screen on success;
                    // deleting another device uses the one that reloads the list.
                    if(deviceRegistData.GetDeviceUUID().equals(KaraokeDefine.GetDeviceUUID())) {
                        RequestChangeDeviceRegistCurrentDevice(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword(), "delete", deviceRegistData, "");
                    }else{
                        RequestChangeDeviceRegist(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword(), "delete", deviceRegistData, "");
                    }
                }

                @Override
                public void OnNegativeClick() {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
