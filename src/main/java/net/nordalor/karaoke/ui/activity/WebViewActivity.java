/*
 * Shows a web page whose URL, optional POST body and action bar title arrive in the launching
 * Intent, and swaps it for a disconnected-network layout when there is no URL or a load fails.
 * WebClient reports load failures through OnLoadPageFail, which rechecks connectivity in
 * ChangeNetworkState before choosing which view to show. UriWebChromeClient forwards the page's
 * file upload requests to onShowFileChooser, which opens a chooser offering a gallery pick or a
 * camera capture. The pick returns through onActivityResult and goes to the callback the chrome
 * client holds. mCapturedImageURI links those two steps and names the camera file deleted in
 * onDestroy.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.UriWebChromeClient;
import net.nordalor.karaoke.network.WebClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.view.DisconnectedNetworkLayout;
import net.nordalor.karaoke.util.Utils;

/**
 * 웹페이지가 출력되는 화면
 */
public class WebViewActivity extends BaseActionBarActivity implements WebClient.OnLoadPageFailListener, UriWebChromeClient.UriWebChromeClientListener {

    private final String TAG = "WebViewActivity";

    private UriWebChromeClient mUriWebChromeClient;
    private WebClient mWebClient;
    private DisconnectedNetworkLayout mLayoutDisconnectedNetwork;
    private WebView mWebView;
    private Uri mCapturedImageURI;
    private String mPageURL;
    private String mPostData;
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // Every extra read below is optional: action_bar_title, notice_id, web_page_url and
        // web_page_post_data.
        Intent intent = getIntent(); // 웹페이지 및 타이틀을 전송받는다.
        String title = "";
        if (intent.hasExtra("action_bar_title")) {
            title = intent.getStringExtra("action_bar_title");
        }

        // The title stays an empty string when the action_bar_title extra is absent.
        Initialize(R.layout.activity_webview, R.id.toolbar_webview, title);

        // WebClient is created first because the chrome client below is built with it.
        mWebClient = new WebClient(this); // 초기화
        mWebClient.SetOnLoadPageFailListener(this);

        {
            // 웹페이지가 출력될 WebView
            mWebView = findViewById(R.id.webview);
            mWebView.setWebViewClient(mWebClient);

            mWebView.getSettings().setJavaScriptEnabled(true); // 자바스크립트 활성화
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            mWebView.getSettings().setSupportZoom(true); // 줌 활성화
            mWebView.getSettings().setBuiltInZoomControls(true); // WebView의 Zoom Control을 보여줄 것인지 지정한다.
            mWebView.getSettings().setLoadsImagesAutomatically(true); // 이미지를 자동으로 로드하도록 설정
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true); // 웹페이지가 viewport 크기에 맟게 자동으로 디스플레이 된다
            mWebView.getSettings().setJavaScriptEnabled(true); // 자바스크립트 활성화
            mWebView.getSettings().setDomStorageEnabled(true);

            mUriWebChromeClient = new UriWebChromeClient(mWebClient);
            // Registering this activity routes the page's file input requests to
            // onShowFileChooser.
            mUriWebChromeClient.SetUriWebChromeClientListener(this);
            mWebView.setWebChromeClient(mUriWebChromeClient);

            mWebView.getSettings().setSupportMultipleWindows(true);
        }

        { // 네트워크가 끊겼을때 출력되는 화면을 나타내는 Layout
            mLayoutDisconnectedNetwork = findViewById(R.id.disconnected_network_layout);
        }

        { // 푸시에서 받은 공지번호를 모두 읽음처리한다.
            // A launch from a push notice marks all notices read. Only below Android O is the
            // launcher badge then refreshed by broadcast, using the count GlobalDefine now
            // reports.
            if (intent.hasExtra("notice_id")) {
                GlobalDefine.ClearNoticeCount(this);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent msgIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                    msgIntent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
                    msgIntent.putExtra("badge_count_class_name", Utils.getLauncherClassName(this));
                    msgIntent.putExtra("badge_count", GlobalDefine.GetNoticeCount(this));
                    sendBroadcast(msgIntent);
                }
            }
        }

        if (intent.hasExtra("web_page_url")) { // 페이지 URL 읽어오기
            mPageURL = intent.getStringExtra("web_page_url");
        }

        if (intent.hasExtra("web_page_post_data")) {// POST 데이터 읽어오기
            mPostData = intent.getStringExtra("web_page_post_data");
        }

        // Only a non-empty body is sent by POST, as the bytes of the string in the platform
        // default charset; for example "a=1" is posted as three bytes. A null or empty body falls
        // back to a plain loadUrl.
        if (mPageURL != null) { // 읽어온 URL 화면에 출력하기
            Log.i(TAG, "url : " + mPageURL);
            if (mPostData != null) {
                if (mPostData.length() > 0) {
                    mWebView.postUrl(mPageURL, mPostData.getBytes());
                } else {
                    mWebView.loadUrl(mPageURL);
                }
            } else {
                mWebView.loadUrl(mPageURL);
            }
        } else { // URL이 없으면 "네트워크 끊김" 화면을 출력한다.
            // With no URL there is nothing to load, so the disconnected layout takes the WebView's
            // place, the same state ChangeNetworkState sets when offline.
            if (mLayoutDisconnectedNetwork != null && mLayoutDisconnectedNetwork.getVisibility() != View.VISIBLE) {
                mLayoutDisconnectedNetwork.setVisibility(View.VISIBLE);
            }

            if (mWebView != null && mWebView.getVisibility() != View.GONE) {
                mWebView.setVisibility(View.GONE);
            }
        }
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

        if (mWebClient != null) {
            mWebClient.OnPause();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        if (mWebClient != null) {
            mWebClient.OnDestroy();
            mWebClient = null;
        }

        if (mUriWebChromeClient != null) {
            // Detaching the listener stops the chrome client from calling back into this destroyed
            // activity.
            mUriWebChromeClient.SetUriWebChromeClientListener(null);
            mUriWebChromeClient = null;
        }

        if (mLayoutDisconnectedNetwork != null) {
            mLayoutDisconnectedNetwork = null;
        }

        if (mWebView != null) {
            mWebView = null;
        }

        // Deletes the camera target prepared by the last chooser. If the capture never ran, no
        // file exists and exists() skips the delete. Any error is only printed.
        if (mCapturedImageURI != null) {
            try {
                File imageFile = new File(mCapturedImageURI.getPath());
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult() - requestCode : " + requestCode);
        // With no data Intent, the result is taken as the camera capture, which wrote to
        // mCapturedImageURI; a cancel there gives null. Otherwise FileChooserParams.parseResult
        // turns the picked content into an array, or into null on cancel.
        if (requestCode == GlobalDefine.REQUEST_CODE_SELECT_IMAGE) { // 사진 선택창인경우
            Uri[] results;
            if (data == null) {
                results = resultCode == RESULT_OK ? new Uri[]{mCapturedImageURI} : null;
            } else {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }

            // The value is passed on even when it is null, so the page's pending file input is
            // completed in every case.
            ValueCallback valueCallback = mUriWebChromeClient.GetFilePathCallback();
            if (valueCallback != null) {
                valueCallback.onReceiveValue(results);
            }
        }
    }

    @Override
    public void OnLoadPageFail() { // 페이지 로드에 실패했다면 호출된다.
        ChangeNetworkState();
    }

    /**
     * 네트워크 상태에 따른 화면을 변경한다.
     */
    private void ChangeNetworkState() {
        // When connected with a URL, the disconnected layout is hidden and the WebView shown.
        // reload runs only when the WebView was hidden before, that is, on the switch back from
        // the disconnected layout. When connected with no URL, or when offline, the disconnected
        // layout is shown instead.
        if (Utils.IsConnectedNetwork(this) == true) { // 네트워크가 연결되었다.
            if (mPageURL != null) { // 웹브라우저의 URL이 유효하지 않으면 "네트워크 끊김" 화면을 출력한다.
                if (mLayoutDisconnectedNetwork != null && mLayoutDisconnectedNetwork.getVisibility() != View.GONE) { // 네크워크가 끊겼을때 표시되는 화면을 출력하지 않는다.
                    mLayoutDisconnectedNetwork.setVisibility(View.GONE);
                }

                if (mWebView != null && mWebView.getVisibility() != View.VISIBLE) { // 웹브라우저를 화면에 출력한다.
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.reload();
                }
            } else {
                if (mLayoutDisconnectedNetwork != null && mLayoutDisconnectedNetwork.getVisibility() != View.VISIBLE) { // 네크워크가 끊겼을때 표시되는 화면을 출력한다.
                    mLayoutDisconnectedNetwork.setVisibility(View.VISIBLE);
                }

                if(mWebView != null && mWebView.getVisibility() != View.GONE){ // 웹브라우저를 화면에 출력하지 않는다.
                    mWebView.setVisibility(View.GONE);
                }
            }
        }else{ // 네트워크가 끊겼다. "네트워크 끊김" 화면을 출력한다.
            if(mLayoutDisconnectedNetwork != null && mLayoutDisconnectedNetwork.getVisibility() != View.VISIBLE){ // 네크워크가 끊겼을때 표시되는 화면을 출력한다.
                mLayoutDisconnectedNetwork.setVisibility(View.VISIBLE);
            }

            if(mWebView != null && mWebView.getVisibility() != View.GONE){ // 웹브라우저를 화면에 출력하지 않는다.
                mWebView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) { // 사진 선택창을 출력한다.
        // Each request gets a new camera target named from the current time in milliseconds, such
        // as IMG_123456.jpg. The file sits in a folder under the public Pictures directory, and
        // the folder is created if it is missing.
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }

        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        // Kept in a field because the camera app writes to this URI and may return no data, so
        // onActivityResult reads the location back from here.
        mCapturedImageURI = Uri.fromFile(file);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        // The chooser offers the GET_CONTENT image picker, with camera capture added as an extra
        // initial choice. Both report back under REQUEST_CODE_SELECT_IMAGE.
        Intent chooserIntent = Intent.createChooser(i, getString(R.string.activity_webview_chooserintent));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

        startActivityForResult(chooserIntent, GlobalDefine.REQUEST_CODE_SELECT_IMAGE);
    }
}
