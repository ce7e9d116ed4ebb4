/*
 * Runs the account page for the logged-in user. The page shows the ID, signup date, email, current
 * ticket, remaining points and a QR share code, and it offers logout, withdrawal, device
 * registration and date-of-birth changes. Each onResume shows the progress layout and enqueues a
 * user-info request; ResponseGetUserInfo then hands the returned content to GlobalDefine and fills
 * the views. Taps pass through onClick to other activities or to a logout path chosen by the login
 * account type, and each path ends in Logout. Pending Retrofit calls are held in fields so
 * onDestroy can cancel them and late callbacks can tell they were dropped.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.view.QRCodeView;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener for every tappable row and as the date-set listener, so onClick
 * and onDateSet are the single entry points for user actions on this page.
 */
@SuppressWarnings("ALL")
public class MyPageActivity extends BaseActionBarActivity
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private final String TAG = MyPageActivity.class.getSimpleName();

    private TextView mIDKeyTextView;
    private TextView mIDTextView;
    private ImageView mIDLogoImageView;
    private TextView mUserRegistDateKeyTextView;
    private TextView mUserRegistDateTextView;
    private TextView mEmailTextView;
    private RelativeLayout mChangePasswordLayout;
    private View mChangePasswordDividerView;
    private RelativeLayout mTicketInfoLayout;
    private TextView mTicketKeyTextView;
    private TextView mTicketNameTextView;
    private TextView mTicketExpiredDateTextView;
    private RelativeLayout mDeviceRegistLayout;
    private RelativeLayout mPointLayout;
    private TextView mRemainPointTextView;
    private ImageView mPointArrowImageView;
    private View mPointDivider;

    private TextView mWithdrawalTextView;

    private Button mLogoutButton;

    private QRCodeView mQRCodeView;
    private Button mShareButton;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Set by CreateCaptureFile just before the camera is launched and read again in
     * onActivityResult when the camera returns, so it must keep its value across that round trip.
     */
    private String mCameraCaptureFilePath;
    /**
     * On a non-OK crop result, the file at this URI's path is deleted and the field is reset to
     * null.
     */
    private Uri mCropImageUri;
    private String mUploadImageName;
    /**
     * Recycled in onDestroy if it is still live, so its pixel memory is released with the
     * activity.
     */
    private Bitmap mBitmapUserImage;
    /**
     * Written by onDateSet. mMonth keeps the DatePicker's zero-based month, so every formatter
     * adds 1 before padding it.
     */
    private int mYear, mMonth, mDay;
    /**
     * Non-null only while the user-info request is pending. Both callbacks check it before
     * handling a result, and onDestroy cancels and nulls it so a late callback skips the handler.
     */
    private Call<JsonObject> mRetrofitGetUserInfo;
    private Call<JsonObject> mRetrofitModifyUserInfo;
    /**
     * Holds the running LINE logout task; the listener clears it once the task reports back.
     */
    private LineLogoutTask mLineLogoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_mypage, R.id.toolbar_mypage, R.string.activity_mypage_title);

        mIDKeyTextView = findViewById(R.id.text_activity_mypage_id_key);
        mIDTextView = findViewById(R.id.text_activity_mypage_id_value);
        mIDLogoImageView = findViewById(R.id.img_activity_mypage_id_logo);

        mUserRegistDateKeyTextView = findViewById(R.id.text_activity_mypage_regist_date_key);
        mUserRegistDateKeyTextView.setSelected(true);
        mUserRegistDateTextView = findViewById(R.id.text_activity_mypage_regist_date_value);
        mEmailTextView = findViewById(R.id.text_activity_mypage_email);
        findViewById(R.id.layout_activity_mypage_email).setOnClickListener(this);
        mChangePasswordLayout = findViewById(R.id.layout_activity_mypage_change_password);
        mChangePasswordLayout.setOnClickListener(this);
        mChangePasswordDividerView = findViewById(R.id.view_activity_mypage_change_password);

        mTicketInfoLayout = findViewById(R.id.layout_activity_mypage_ticket);
        mTicketInfoLayout.setOnClickListener(this);
        mTicketKeyTextView = findViewById(R.id.text_activity_mypage_ticket);
        mTicketKeyTextView.setSelected(true);
        mTicketNameTextView = findViewById(R.id.text_activity_mypage_ticket_name);
        mTicketExpiredDateTextView = findViewById(R.id.text_activity_mypage_ticket_expired_date);

        mDeviceRegistLayout = findViewById(R.id.layout_activity_mypage_device_regist);
        mDeviceRegistLayout.setOnClickListener(this);

        mPointLayout = findViewById(R.id.layout_activity_mypage_point);
        mPointLayout.setOnClickListener(this);
        mRemainPointTextView = findViewById(R.id.text_activity_mypage_remain_point);
        mPointArrowImageView = findViewById(R.id.img_activity_mypage_point_arrow);
        mPointArrowImageView.setVisibility(View.VISIBLE);
        mPointDivider = findViewById(R.id.view_activity_mypage_point);

        mLogoutButton = findViewById(R.id.btn_activity_mypage_logout);
        mLogoutButton.setOnClickListener(this);

        mWithdrawalTextView = findViewById(R.id.text_activity_mypage_withdrawal);
        SpannableString content = new SpannableString(getString(R.string.activity_mypage_withdrawal));
        // The underline span runs from index 0 to the full string length, so the whole withdrawal
        // label is underlined.
        content.setSpan(new UnderlineSpan(), 0, getString(R.string.activity_mypage_withdrawal).length(), 0);
        mWithdrawalTextView.setText(content);
        mWithdrawalTextView.setOnClickListener(this);

        // The password row is shown only for the "ezok" account type. The null check comes first
        // so that a missing account type hides the row instead of throwing.
        if (GlobalDefine.GetLoginAccountType() != null && GlobalDefine.GetLoginAccountType().equals("ezok")) {
            mChangePasswordLayout.setVisibility(View.VISIBLE);
            mChangePasswordDividerView.setVisibility(View.VISIBLE);
        } else {
            mChangePasswordLayout.setVisibility(View.GONE);
            mChangePasswordDividerView.setVisibility(View.GONE);
        }

        mQRCodeView = findViewById(R.id.img_activity_mypage_qrcode);
        // The QR code encodes the share URL built from the login ID; tapping it opens the same
        // screen as the share button.
        mQRCodeView.SetQRCodeData(GlobalDefine.GetShareURL(GlobalDefine.GetLoginID()));
        mQRCodeView.setOnClickListener(this);

        mShareButton = findViewById(R.id.btn_activity_mypage_share);
        mShareButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        ShowProgressLayout();
        RequestGetUserInfo(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(),
                GlobalDefine.GetLoginPassword());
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

        if (mIDTextView != null) {
            mIDTextView = null;
        }

        if (mUserRegistDateKeyTextView != null) {
            mUserRegistDateKeyTextView = null;
        }

        if (mUserRegistDateTextView != null) {
            mUserRegistDateTextView = null;
        }

        if (mChangePasswordLayout != null) {
            mChangePasswordLayout.setOnClickListener(null);
            mChangePasswordLayout = null;
        }

        if (mChangePasswordDividerView != null) {
            mChangePasswordDividerView = null;
        }

        if (mTicketInfoLayout != null) {
            mTicketInfoLayout.setOnClickListener(null);
            mTicketInfoLayout = null;
        }

        if (mTicketKeyTextView != null) {
            mTicketKeyTextView = null;
        }

        if (mTicketNameTextView != null) {
            mTicketNameTextView = null;
        }

        if (mTicketExpiredDateTextView != null) {
            mTicketExpiredDateTextView = null;
        }

        if (mDeviceRegistLayout != null) {
            mDeviceRegistLayout.setOnClickListener(null);
            mDeviceRegistLayout = null;
        }

        if (mDeviceRegistLayout != null) {
            mDeviceRegistLayout.setOnClickListener(null);
            mDeviceRegistLayout = null;
        }

        if (mPointLayout != null) {
            mPointLayout.setOnClickListener(null);
            mPointLayout = null;
        }

        if (mRemainPointTextView != null) {
            mRemainPointTextView = null;
        }

        if (mPointArrowImageView != null) {
            mPointArrowImageView = null;
        }

        if (mPointDivider != null) {
            mPointDivider = null;
        }

        if (mWithdrawalTextView != null) {
            mWithdrawalTextView.setOnClickListener(null);
            mWithdrawalTextView = null;
        }

        if (mLogoutButton != null) {
            mLogoutButton.setOnClickListener(null);
            mLogoutButton = null;
        }

        if (mQRCodeView != null) {
            mQRCodeView.DestoryValues();
            mQRCodeView.setOnClickListener(null);
            mQRCodeView = null;
        }

        if (mShareButton != null) {
            mShareButton.setOnClickListener(null);
            mShareButton = null;
        }

        if (mBitmapUserImage != null) {
            if (!mBitmapUserImage.isRecycled()) {
                mBitmapUserImage.recycle();
            }

            mBitmapUserImage = null;
        }

        // Retrofit reports a cancelled enqueued call through onFailure; because the field is
        // nulled right after, that callback does not call ResponseGetUserInfo.
        if (mRetrofitGetUserInfo != null) {
            mRetrofitGetUserInfo.cancel();
            mRetrofitGetUserInfo = null;
        }

        if (mRetrofitModifyUserInfo != null) {
            mRetrofitModifyUserInfo.cancel();
            mRetrofitModifyUserInfo = null;
        }

        mGoogleSignInClient = null;

        mCameraCaptureFilePath = null;
        mCropImageUri = null;
        mUploadImageName = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The device UUID is generated again whenever state is restored.
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.i(TAG, "onActivityResult() - requestCode=" + requestCode);

            switch (requestCode) {
                // 2001 is the request code onClick uses to start DeviceRegistActivity; an OK
                // result from that screen logs the user out through the usual Logout path.
                case 2001:
                    Logout();
                    break;
                // Withdrawal clears the login and closes the page directly, without the MQTT
                // status report or the toast that Logout adds.
                case GlobalDefine.REQUEST_CODE_WITHDRAWAL:
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(this);
                    finish();
                    break;
                case GlobalDefine.REQUEST_CODE_SELECT_GALLERY:
                    // Only a content-scheme URI is passed on to cropping; a null URI or any other
                    // scheme is ignored.
                    if (data != null && data.getData() != null) {
                        if (data.getData().getScheme() != null && data.getData().getScheme().equals("content")) {
                            RequestCropImage(data.getData());
                        }
                    }
                    break;
                case GlobalDefine.REQUEST_CODE_SELECT_CAMERA:
                    if (mCameraCaptureFilePath != null) {
                        File captureFile = new File(mCameraCaptureFilePath);
                        if (captureFile != null && captureFile.exists()) {
                            Uri captureUri;
                            // The URI is built the same way as in SelectImageFromCamera: a
                            // FileProvider content URI with authority packageName +
                            // ".fileprovider" on API 24 and up, a plain file URI below that.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                captureUri = FileProvider.getUriForFile(this,
                                        getPackageName() + ".fileprovider",
                                        new File(mCameraCaptureFilePath));
                            } else {
                                captureUri = Uri.fromFile(new File(mCameraCaptureFilePath));
                            }
                        }
                    }
                    break;
                case GlobalDefine.REQUEST_CODE_CROP:
                    // The crop result carries its bitmap in the "data" extra. A recycled bitmap is
                    // skipped, and the DCIM folder on external storage is created if it is absent.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap imageBitmap = extras.getParcelable("data");
                        if (imageBitmap != null && !imageBitmap.isRecycled()) {
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                                    + Environment.DIRECTORY_DCIM;

                            File dir = new File(path);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                        }
                    }
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // A cancelled or failed crop leaves nothing to keep, so the target file is removed and
            // the URI reset to prevent reuse.
            if (requestCode == GlobalDefine.REQUEST_CODE_CROP) {
                if (mCropImageUri != null) {
                    File deletedFile = new File(mCropImageUri.getPath());
                    if (deletedFile.exists()) {
                        deletedFile.delete();
                    }

                    mCropImageUri = null;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 1 comes from SelectImageFromCamera. Once every requested permission is granted,
            // the camera is opened through the same method.
            case 1:
                // Starts false when grantResults is empty, which happens when the request is
                // interrupted, so the camera is not reopened. With results [GRANTED, DENIED], the
                // loop sets it to false.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    SelectImageFromCamera();
                }
                break;
            // Code 2 comes from SelectImageFromGallery. permissions[i] pairs with grantResults[i],
            // and only the storage entry counts: if granted, the picker opens directly with the
            // same intent the gallery method builds; if denied, a toast explains why.
            case 2:
                for (int index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    int permissionResult = grantResults[index];

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                            startActivityForResult(intent, GlobalDefine.REQUEST_CODE_SELECT_GALLERY);
                        } else {
                            ShowToastMessage(R.string.toast_msg_permission_dinied_external_storage);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_activity_mypage_ticket:
                this.finishWithOutAnimation();
                Intent ticketActivityIntent = new Intent(MyPageActivity.this, TicketActivity.class);
                startActivity(ticketActivityIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            case R.id.layout_activity_mypage_email:
                // Passes the email currently on screen as the "email" extra. It is blank if the
                // server returned "empty" or if user info has not loaded yet.
                startActivity(new Intent(MyPageActivity.this, ChangeEmailActivity.class).putExtra("email", mEmailTextView.getText().toString()));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            case R.id.layout_activity_mypage_change_password:
                Intent activityIntent = new Intent(MyPageActivity.this, ChangePasswordActivity.class);
                startActivity(activityIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            case R.id.layout_activity_mypage_device_regist:
                Intent intent = new Intent(MyPageActivity.this, DeviceRegistActivity.class);
                // Started for a result with code 2001 so that onActivityResult can log out when
                // registration returns OK.
                startActivityForResult(intent, 2001);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            case R.id.layout_activity_mypage_point:
                try {
                    // The page is requested as a POST with a form body holding the URL-encoded
                    // login ID; for example, ID "a b@c" becomes "id=a+b%40c". UTF-8 is always
                    // supported by the Java platform, so the catch branch is not expected to run.
                    String postData = "id=" + URLEncoder.encode(GlobalDefine.GetLoginID(), "UTF-8");
                    Intent webViewIntent = new Intent(MyPageActivity.this, WebViewActivity.class);
                    webViewIntent.putExtra("action_bar_title",
                            getString(R.string.activity_mypage_point));
                    webViewIntent.putExtra("web_page_url",
                            GlobalDefine.GetFeatures().GetApiURL() + "mobileMemberPointHistoryPost.do");
                    webViewIntent.putExtra("web_page_post_data", postData);
                    startActivity(webViewIntent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.text_activity_mypage_withdrawal:
                Intent withdrawalActivityIntent = new Intent(MyPageActivity.this, WithdrawalActivity.class);
                // An OK result with this code makes onActivityResult clear the saved login and
                // finish.
                startActivityForResult(withdrawalActivityIntent, GlobalDefine.REQUEST_CODE_WITHDRAWAL);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;

            case R.id.btn_activity_mypage_logout:
                // Logout first signs out of the SDK for the login type, then calls Logout.
                // Facebook's logOut runs inline. LINE runs a background task and logs out in its
                // listener. Google logs out when the sign-out task completes, whether or not it
                // succeeded.
                if (GlobalDefine.GetLoginAccountType().equals("facebook")) {
                    LoginManager.getInstance().logOut();
                    Logout();
                } else if (GlobalDefine.GetLoginAccountType().equals("line")) {
                    this.ShowProgressLayout();
                    mLineLogoutTask = LineLogout(this, new OnLineLogoutListener() {
                        @Override
                        public void OnLineLoginResult() {
                            mLineLogoutTask = null;

                            Logout();
                            DismissProgressLayout();
                        }
                    });
                } else if (GlobalDefine.GetLoginAccountType().equals("google")) {
                    this.ShowProgressLayout();
                    // mGoogleSignInClient is assigned only in the google branch of
                    // ResponseGetUserInfo, so this path relies on user info having loaded at least
                    // once.
                    mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Logout();
                        }
                    });
                } else {
                    Logout();
                }
                break;

            // The QR image and the share button share one case, so both open ShareActivity.
            case R.id.img_activity_mypage_qrcode:
            case R.id.btn_activity_mypage_share:
                Intent shareIntent = new Intent(MyPageActivity.this, ShareActivity.class);
                startActivity(shareIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
        }
    }

    /**
     * Shared end point of every logout path and of the 2001 result. The MQTT device status is sent
     * while login data still exists, and only then is the login state cleared, a toast shown and
     * the page finished.
     */
    private void Logout() {
        if (Mqtt.IsConnected()) {
            Mqtt.ResponseDeviceStatus(getApplicationContext(), null);
        }

        GlobalDefine.SetLogout(getApplicationContext());
        GlobalDefine.ClearSavedLoginData(this);

        ShowToastMessage(R.string.toast_msg_mypage_logout);

        finish();
    }

    /**
     * Posts id, pw and account_type as a field map and handles the answer asynchronously. A null
     * body, as with an error status or empty response, is passed on as null, which
     * ResponseGetUserInfo ignores.
     */
    private void RequestGetUserInfo(String accountType, String id, String pw) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pw", pw);
        params.put("account_type", accountType);

        mRetrofitGetUserInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetUserInfo(params);
        mRetrofitGetUserInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null field here means onDestroy already cancelled the request, so the views
                // are not touched.
                if (mRetrofitGetUserInfo != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseGetUserInfo(response.body());
                    } else {
                        ResponseGetUserInfo(null);
                    }
                }

                DismissProgressLayout();

                mRetrofitGetUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failure reaches the handler only while the request is still owned; the call
                // field is cleared either way, so a new request can take its place.
                if (mRetrofitGetUserInfo != null && t != null) {
                    ResponseGetUserInfo(null);
                }

                DismissProgressLayout();

                mRetrofitGetUserInfo = null;
            }
        });
    }

    /**
     * Same request and callback shape as RequestGetUserInfo, plus a key/value pair for the field
     * to change; onDateSet is its only caller and passes key "dateofbirth".
     */
    private void RequestModifyUserInfo(String accountType, String id, String pw, String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pw", pw);
        params.put("account_type", accountType);
        params.put("key", key);
        params.put("value", value);

        mRetrofitModifyUserInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ModifyUserInfo(params);
        mRetrofitModifyUserInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitModifyUserInfo != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseModifyUserInfo(response.body());
                    } else {
                        ResponseModifyUserInfo(null);
                    }
                }

                DismissProgressLayout();

                mRetrofitModifyUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitModifyUserInfo != null && t != null) {
                    ResponseModifyUserInfo(null);
                }

                DismissProgressLayout();

                mRetrofitModifyUserInfo = null;
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void ResponseGetUserInfo(JsonObject json) {
        if (json != null) {
            try {
                JsonObject content = json.getAsJsonObject("content");

                String email = content.get("email").getAsString();
                String signupDate = content.get("signup_date").getAsString();

                GlobalDefine.UpdateContentStateDefine(this, content);

                // The server sends the literal "empty" for no email, which is shown as blank. An
                // empty string leaves the previous text in place.
                if (email != null && email.length() > 0) {
                    mEmailTextView.setText(email.equals("empty") ? "" : email);
                }

                // The ID row depends on the account type: "ezok" and unknown types show the login
                // ID with no logo, while line, facebook and google show their logo beside the
                // nickname.
                if (GlobalDefine.GetLoginAccountType().equals("ezok")) {
                    mIDLogoImageView.setVisibility(View.GONE);
                    mIDTextView.setText(GlobalDefine.GetLoginID());
                } else if (GlobalDefine.GetLoginAccountType().equals("line")) {
                    mIDLogoImageView.setVisibility(View.VISIBLE);
                    mIDLogoImageView.setBackgroundResource(R.drawable.mypage_icon_line_logo);
                    mIDTextView.setText(GlobalDefine.GetLoginNickName());
                } else if (GlobalDefine.GetLoginAccountType().equals("facebook")) {
                    mIDLogoImageView.setVisibility(View.VISIBLE);
                    mIDLogoImageView.setBackgroundResource(R.drawable.mypage_icon_facebook_logo);
                    mIDTextView.setText(GlobalDefine.GetLoginNickName());
                } else if (GlobalDefine.GetLoginAccountType().equals("google")) {
                    mIDLogoImageView.setVisibility(View.VISIBLE);
                    mIDLogoImageView.setBackgroundResource(R.drawable.mypage_icon_google_logo);
                    mIDTextView.setText(GlobalDefine.GetLoginNickName());

                    // The Google client is built here, requesting an ID token for the web client
                    // ID plus the email. It exists only after a google-type account's info has
                    // loaded, and the logout click uses it.
                    mGoogleSignInClient = GoogleSignIn.getClient(this,
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(getString(R.string.default_web_client_id))
                                    .requestEmail()
                                    .build());
                } else {
                    mIDLogoImageView.setVisibility(View.GONE);
                    mIDTextView.setText(GlobalDefine.GetLoginID());
                }

                try {
                    // Converts signup_date from yyyy-MM-dd to the app's display format. If the
                    // conversion throws, the raw server string is shown instead.
                    mUserRegistDateTextView.setText(GlobalDefine.ConverDateFormat(
                            "yyyy-MM-dd", signupDate,
                            ApplicationFeatures.FEATURE_DATE_FORMAT));
                } catch (Exception ex) {
                    mUserRegistDateTextView.setText(signupDate);
                }

                // Ticket state comes from the content just stored in GlobalDefine. An expired
                // ticket shows a "none" message with equal top and bottom margins from one
                // dimension and hides the expiry line; otherwise the payment name and formatted
                // expiry are shown.
                if (GlobalDefine.IsExpired()) {
                    mTicketNameTextView.setText(R.string.activity_mypage_current_ticket_not_exist);

                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mTicketNameTextView.getLayoutParams();
                    marginLayoutParams.setMargins(0,
                            (int) getResources().getDimension(R.dimen.activity_mypage_item_ticket_name_margin_top), 0,
                            (int) getResources().getDimension(R.dimen.activity_mypage_item_ticket_name_margin_top));
                    mTicketNameTextView.setLayoutParams(marginLayoutParams);
                    mTicketExpiredDateTextView.setVisibility(View.GONE);
                } else {
                    mTicketNameTextView.setText(GlobalDefine.GetPaymentName());

                    mTicketExpiredDateTextView.setVisibility(View.VISIBLE);
                    mTicketExpiredDateTextView.setText(String.format(getString(R.string.activity_mypage_current_ticket_date),
                            GlobalDefine.GetTicketExpiredDateWithTime()));
                }

                // remain_fee is parsed as an int so it can be shown with number commas. A value
                // that fails to parse, such as "1.5" or one beyond int range, is shown as
                // received, and "-" is shown when introduction_fee is absent.
                if (content.has("introduction_fee")) {
                    JsonObject introductionFeeObject = content.getAsJsonObject("introduction_fee");
                    String removeFee = introductionFeeObject.get("remain_fee").getAsString();
                    try {
                        int remainFee = Integer.parseInt(removeFee);

                        mRemainPointTextView.setText(Utils.AddNumberComma(remainFee));
                    } catch (Exception ex) {
                        mRemainPointTextView.setText(removeFee);
                    }
                } else {
                    mRemainPointTextView.setText("-");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets mCameraCaptureFilePath to a new file in the internal temp directory, which the file
     * provider shares with the camera app.
     */
    private void CreateCaptureFile() {
        File dir = new File(GlobalDefine.GetInternalTempDirectory(this));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The millisecond timestamp gives each capture its own file name. mCameraCaptureFilePath
        // is set before createNewFile, so a failure there is only logged and the camera still
        // targets that path.
        File captureFile = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        mCameraCaptureFilePath = captureFile.getAbsolutePath();
        try {
            captureFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the success toast only when "result" equals "success". Any other value, or a null
     * json, shows the failure toast; a missing "result" throws and is caught, and then no toast
     * appears.
     */
    public void ResponseModifyUserInfo(JsonObject json) {
        if (json != null) {
            try {
                String result = json.get("result").getAsString();

                if (result.equals("success")) {
                    ShowToastMessage(R.string.toast_msg_change_date_of_birth_success);

                    String value = "";

                    if (mDay < 10) {
                        value += "0" + mDay + "-";
                    } else {
                        value += mDay + "-";
                    }

                    if (mMonth + 1 < 10) {
                        value += "0" + (mMonth + 1) + "-";
                    } else {
                        value += (mMonth + 1) + "-";
                    }

                } else {
                    ShowToastMessage(R.string.toast_msg_change_date_of_birth_fail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ShowToastMessage(R.string.toast_msg_change_date_of_birth_fail);
        }
    }

    public void DeleteCurrentImage() {

    }

    /**
     * Needs storage permission first. If it is denied, the request goes out with code 2 and
     * onRequestPermissionsResult opens the picker once it is granted; otherwise the image picker
     * opens at once with REQUEST_CODE_SELECT_GALLERY.
     */
    public void SelectImageFromGallery() {
        Log.i(TAG, "OnSelectFromGallery()");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, GlobalDefine.REQUEST_CODE_SELECT_GALLERY);
        }
    }

    /**
     * Asks for whichever of CAMERA and WRITE_EXTERNAL_STORAGE is missing, all under code 1, and
     * onRequestPermissionsResult calls back here once all are granted. For example, with camera
     * granted and storage denied, only storage is requested.
     */
    public void SelectImageFromCamera() {
        Log.i(TAG, "SelectImageFromCamera()");

        int camera = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);
        int writeStorage = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (camera == PackageManager.PERMISSION_DENIED) {
            if (writeStorage == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA}, 1);
            }
        } else if (writeStorage == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            // Must run before the intent is built, because EXTRA_OUTPUT is derived from the path
            // this call sets.
            CreateCaptureFile();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // From API 24, passing a file URI to another app throws FileUriExposedException. A
            // FileProvider content URI with a read grant is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("return-data", true);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this,
                                getPackageName() + ".fileprovider",
                                new File(mCameraCaptureFilePath)));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraCaptureFilePath)));
            }

            startActivityForResult(intent, GlobalDefine.REQUEST_CODE_SELECT_CAMERA);
        }
    }

    /**
     * Logs the URI in debug mode, returns early on null and makes sure the DCIM folder on external
     * storage exists.
     */
    private void RequestCropImage(Uri imageUri) {
        if (GlobalDefine.IsDebugMode()) {
            Log.i(TAG, "RequestCropImage() - uri : " + imageUri);
        }

        if (imageUri == null) {
            Log.e(TAG, "imageUri is null");
            return;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + Environment.DIRECTORY_DCIM;

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;

        String month_day = "";

        month_day += mYear;

        if (mMonth + 1 < 10) {
            month_day += "0" + (mMonth + 1);
        } else {
            month_day += (mMonth + 1);
        }

        if (mDay < 10) {
            month_day += "0" + mDay;
        } else {
            month_day += mDay;
        }

        // Progress stays up until either RequestModifyUserInfo callback dismisses it.
        ShowProgressLayout();
        RequestModifyUserInfo(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(),
                GlobalDefine.GetLoginPassword(), "dateofbirth", month_day);
    }

    /**
     * Called on the main thread from LineLogoutTask.onPostExecute once the LINE logout call has
     * returned.
     */
    public interface OnLineLogoutListener {
        void OnLineLoginResult();
    }

    /**
     * Uses THREAD_POOL_EXECUTOR so the task runs in parallel rather than queuing behind other
     * AsyncTasks on the default serial executor. The task is returned so the caller can keep a
     * reference.
     */
    public static LineLogoutTask LineLogout(Context context, OnLineLogoutListener listener) {
        LineLogoutTask task = new LineLogoutTask(context, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity; the context and
     * listener it needs are passed in. doInBackground does the LINE logout off the main thread,
     * and onPostExecute reports back on the main thread.
     */
    public static class LineLogoutTask extends AsyncTask<Void, Integer, Void> {
        private final String TAG = LineLogoutTask.class.getSimpleName();

        private Context mContext;
        private OnLineLogoutListener mListener;
        private boolean mIsCanceled;

        public LineLogoutTask(Context context, OnLineLogoutListener listener) {
            super();
            mContext = context;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {
            mIsCanceled = false;

            LineApiClient apiClient;

            // A fresh API client is built from the context on each run. logout() makes a network
            // request, which is why it runs here in the background; its response is not inspected,
            // so the listener fires whether or not the logout succeeded.
            LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(mContext, "YOUR_LINE_CHANNEL_ID");
            apiClient = apiClientBuilder.build();
            apiClient.logout();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null listener is allowed; the task then just finishes without reporting.
            if (mListener != null) {
                mListener.OnLineLoginResult();
            }
        }

        public void StopTask() {
            Log.i(TAG, "StopTask()");
            mIsCanceled = true;
        }
    }
}
