/*
 * Shows the installed version name and asks the server, through Retrofit, for the latest version
 * code of this package on Android. The answer decides which of two initially hidden views appears:
 * an update button that opens the store page, or a text saying the app is current. The pending
 * call is held in mRetrofitAppVersion, which also serves as a liveness flag. Callbacks touch the
 * views only while it is non-null, and onDestroy cancels it and clears it.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppVersionActivity extends BaseActionBarActivity implements View.OnClickListener {

    private final String TAG = "AppVersionActivity";
    private TextView mCurrentVersionTextView;
    private TextView mLastestVersionTextView;
    private Button mNeedUpdateButton;
    private String mCurrentVersion;
    /**
     * Non-null only while a version request is in flight and the screen has not been destroyed.
     */
    private Call<JsonObject> mRetrofitAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_appversion, R.id.toolbar_activity_appversion, R.string.activity_appversion_title);

        mCurrentVersionTextView = findViewById(R.id.text_activity_appversion_current_version);
        mNeedUpdateButton = findViewById(R.id.btn_activity_appversion_need_update);
        mNeedUpdateButton.setOnClickListener(this);

        try {
            // If the package lookup fails, mCurrentVersion stays null and is formatted into the
            // text as null.
            mCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCurrentVersionTextView.setText(String.format(getString(R.string.activity_appversion_current_version), mCurrentVersion));

        mLastestVersionTextView = findViewById(R.id.text_activity_appversion_latest_version);

        // Both result views stay hidden until ResponseAppVersion picks one.
        mNeedUpdateButton.setVisibility(View.GONE);
        mLastestVersionTextView.setVisibility(View.GONE);
        RequestAppVersion();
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

        if (mCurrentVersionTextView != null) {
            mCurrentVersionTextView = null;
        }

        if (mNeedUpdateButton != null) {
            mNeedUpdateButton.setOnClickListener(null);
            mNeedUpdateButton = null;
        }

        if (mRetrofitAppVersion != null) {
            mRetrofitAppVersion.cancel();
            mRetrofitAppVersion = null;
        }

        mCurrentVersion = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activity_appversion_need_update: {
                GlobalDefine.StartMarketPage(AppVersionActivity.this);
                break;
            }
        }
    }

    public void RequestAppVersion() {
        RetrofitAPIService service = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitAppVersion = service.AppVersion("android", getPackageName());
        mRetrofitAppVersion.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Null here means onDestroy already ran, so the views are left alone. An empty
                // body is passed on as null and is handled like a failure, showing the up-to-date
                // text.
                if (mRetrofitAppVersion != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseAppVersion(response.body());
                    } else {
                        ResponseAppVersion(null);
                    }
                }
                mRetrofitAppVersion = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Cancelling in onDestroy lands here with the field already null, so nothing is
                // shown.
                if (mRetrofitAppVersion != null) {
                    if (t != null) {
                        ResponseAppVersion(null);
                    }
                }
                mRetrofitAppVersion = null;
            }
        });
    }

    public void ResponseAppVersion(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String jsonAppVersionCode;
                int app_version_code;
                // A missing key counts as version code 1.
                if (jsonObject.has("app_version_code")) {
                    jsonAppVersionCode = jsonObject.get("app_version_code").getAsString();
                    // A non-numeric value throws NumberFormatException. The outer catch handles it
                    // and falls back to the up-to-date text.
                    app_version_code = Integer.parseInt(jsonAppVersionCode);
                } else {
                    app_version_code = 1;
                }

                int currentVersionCode = 1;

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // versionCode is the integer build number, not the display name shown in the
                    // text view. It keeps its default of 1 if the lookup fails.
                    currentVersionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Example: the server sends "42" and the installed build is 41, so the update
                // button shows. With a server value of 41 or less, the up-to-date text shows
                // instead.
                if (app_version_code > currentVersionCode) {
                    mNeedUpdateButton.setVisibility(View.VISIBLE);
                    mLastestVersionTextView.setVisibility(View.GONE);
                } else {
                    mNeedUpdateButton.setVisibility(View.GONE);
                    mLastestVersionTextView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any exception while reading or comparing, such as a JSON null under the key,
                // leaves the update button hidden.
                e.printStackTrace();

                if (mNeedUpdateButton != null) {
                    mNeedUpdateButton.setVisibility(View.GONE);
                }

                if (mLastestVersionTextView != null) {
                    mLastestVersionTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A null body or a failed request hides the button and reports the app as current.
            if (mNeedUpdateButton != null) {
                mNeedUpdateButton.setVisibility(View.GONE);
            }

            if (mLastestVersionTextView != null) {
                mLastestVersionTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
