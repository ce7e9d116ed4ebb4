/*
 * Runs WebViewActivity, HomeActivity's drawer and MyPageActivity against the hosts, with the
 * Browser and FileChooser shadows standing in for WebView's engine. Browser fetches pages over
 * HTTP on load or post, records the URL, POST data and body, and calls the WebViewClient in the
 * order a WebView does. FileChooser turns a chooser result into the file list the page receives.
 * Tests wait with Until until Browser holds a body, then check the action bar title, the posted
 * data and the body, and drive UriWebChromeClient's file chooser through ShadowActivity results.
 * The static helpers at the end cover logging in, waiting on the looper, setting the network
 * state, and reading and clicking list rows and dialogs; other test classes such as TicketTest use
 * them too.
 */
package net.nordalor.karaoke.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.network.UriWebChromeClient;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.MyPageActivity;
import net.nordalor.karaoke.ui.activity.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Point membership and point history pages, and web views (URL and POST data, titles, the
 * file chooser, the page-load failure path). Holds the helpers the other web page tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { WebViewTest.Browser.class, WebViewTest.FileChooser.class })
public class WebViewTest {

    // Once for the class, so every test reaches the same hosts.
    @BeforeClass
    public static void StartHosts() throws Exception {
        Hosts();
    }

    @Test
    public void webViewShowsTheTitledPageAndHandsItAPickedFile() throws Exception {
        AppRunner.PrepareDevice();
        AppRunner runner = new AppRunner();
        Intent intent = new Intent(App(), WebViewActivity.class); // as JoinCheckActivity opens the terms
        intent.putExtra("action_bar_title", App().getString(R.string.activity_join_check_terms_of_use_title));
        intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetTermsOfUsePageURL() + "?lang=en");
        WebViewActivity web = runner.Start(intent);
        // The Browser shadow of the activity's WebView, where the loaded page is recorded.
        Browser page = Page(web, R.id.webview);
        // mBody is set on the main thread in the same step that calls onPageFinished, so the page
        // counts as finished here.
        Until("terms page", () -> page.mBody != null);
        // Lets anything the activity posted after the page finished run before the title is
        // checked.
        Idle();
        assertEquals("Terms of use", web.getSupportActionBar().getTitle().toString());
        // No POST data, so the terms page was loaded with a GET.
        assertEquals(null, page.mPostData);
        assertTrue(page.mBody.contains("One account plays on one device at a time"));

        // the page asks for a file: a chooser of files and the camera, and the pick goes back to the page
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // Stores whatever array the activity passes back, null included, so each step below can
        // check it.
        ValueCallback<Uri[]> callback = picked::set;
        UriWebChromeClient chrome = (UriWebChromeClient) page.getWebChromeClient();
        // The page's WebView and no chooser parameters; the activity must then start a chooser for
        // a result.
        chrome.onShowFileChooser(page.mView, callback, null);
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent asks for any image type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The first extra intent offered beside the picker is the camera capture.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // Delivers an OK result with a picked file; FileChooser.parseResult turns it into a
        // one-element array.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);

        // a photo taken with the camera comes back without data: the page gets the capture file
        chrome.onShowFileChooser(page.mView, callback, null);
        chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        // An OK result without data: parseResult returns null here, so the file the page receives
        // must come from the activity's own capture path.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, null);
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // That capture path is the EXTRA_OUTPUT the activity put on its camera intent.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picked.get()[0]);

        // the chooser closed without a pick: the page gets no file
        chrome.onShowFileChooser(page.mView, callback, null);
        chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        // A cancelled result leads parseResult to return null, which the callback stores.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void pageThatFailsOfflineGivesWayToTheDisconnectedScreen() throws Exception {
        AppRunner.PrepareDevice();
        AppRunner runner = new AppRunner();
        // Marks the active network as disconnected; finally puts it back even when an assertion
        // fails.
        SetOnline(false);
        try {
            Intent intent = new Intent(App(), WebViewActivity.class);
            intent.putExtra("web_page_url", "http://127.0.0.1:9/closed.do"); // nothing listens on port 9
            WebViewActivity web = runner.Start(intent);
            // The refused connection makes Browser call onReceivedError, and the activity swaps
            // the WebView for the disconnected layout.
            Until("disconnected screen", () -> web.findViewById(R.id.disconnected_network_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, web.findViewById(R.id.webview).getVisibility());

            // without a page address the disconnected screen shows at once
            WebViewActivity empty = runner.Start(new Intent(App(), WebViewActivity.class));
            assertEquals(View.VISIBLE, empty.findViewById(R.id.disconnected_network_layout).getVisibility());
            assertEquals(View.GONE, empty.findViewById(R.id.webview).getVisibility());
        } finally {
            SetOnline(true);
        }
    }

    @Test
    public void pointMembershipAndPointHistoryPostTheLoginId() throws Exception {
        AppRunner.PrepareDevice();
        AppRunner runner = new AppRunner();
        Login("0811111111", "ticket1234");
        HomeActivity home = runner.Start(new Intent(App(), HomeActivity.class));
        // Opens the point membership page from the drawer, found by its title's string ID.
        ClickDrawerItem(home, R.string.activity_home_navi_point_membership_join);
        WebViewActivity member = runner.RunUntil(WebViewActivity.class, Duration.ofSeconds(10));
        Browser page = Page(member, R.id.webview);
        Until("point membership page", () -> page.mBody != null);
        assertEquals("Point membership", member.getSupportActionBar().getTitle().toString());
        // The page was posted the form body id=login ID instead of a GET.
        assertEquals("id=0811111111", page.mPostData);
        assertTrue(page.mBody, page.mBody.contains("Member 0811111111 is registered for points"));

        MyPageActivity myPage = runner.Start(new Intent(App(), MyPageActivity.class));
        // The points row on MyPage opens the point history page.
        myPage.findViewById(R.id.layout_activity_mypage_point).performClick();
        WebViewActivity history = runner.RunUntil(WebViewActivity.class, Duration.ofSeconds(10));
        Browser historyPage = Page(history, R.id.webview);
        Until("point history page", () -> historyPage.mBody != null);
        assertEquals("Point history", history.getSupportActionBar().getTitle().toString());
        // The body shows the points the server keeps for the logged-in account.
        assertTrue(historyPage.mBody, historyPage.mBody.contains("Remaining points of 0811111111: 1500"));
    }

    @Test
    public void pointMembershipNeedsALogin() throws Exception {
        AppRunner.PrepareDevice();
        // Nothing logged in, so the drawer item must refuse to open.
        GlobalDefine.SetLogout(App());
        HomeActivity home = new AppRunner().Start(new Intent(App(), HomeActivity.class));
        ClickDrawerItem(home, R.string.activity_home_navi_point_membership_join);
        // Lets the toast post before it is read.
        Idle();
        assertEquals(App().getString(R.string.toast_msg_need_login), ShadowToast.getTextOfLatestToast());
        // No activity was started.
        assertEquals(null, shadowOf(App()).getNextStartedActivity());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // helpers shared by the other web page tests

    /** The hosts (AppRunner has Retrofit answer on the main thread, as on a device). */
    static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    // The test's Robolectric application, for static helpers that have no test instance.
    static Application App() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in in memory as LoginActivity does after a successful login (no saved copy), with the
     * device UUID IntroActivity makes at start. */
    static void Login(String id, String password) {
        // Makes the device UUID before the login, the order the start uses.
        KaraokeDefine.GenerateDeviceUUID(App());
        // false keeps no saved copy, so the login lives in memory only.
        GlobalDefine.SetLogin(App(), new UserData(id, password), false);
    }

    /** Lets the main looper run until the condition holds (15 s at most). */
    static void Until(String what, BooleanSupplier condition) throws InterruptedException {
        // Unlike StartTest.RunUntil, this fails the test with the name of what it waited for after
        // 15 s.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that already holds costs no idling.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round moves the main looper 50 ms and sleeps 5 ms of real time, so background
            // threads can deliver results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static void Idle() {
        // Runs what is due on the main looper within the next 100 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void SetOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the state of the current active network instead of installing a new one, so its
        // type and other fields stay as they were.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static Browser Page(Activity activity, int webViewID) {
        // Returns the Browser shadow, since the class's @Config puts Browser in place for every
        // WebView.
        return Shadow.extract(activity.findViewById(webViewID));
    }

    /** The texts of the TextViews in a view tree, one a line. */
    static String Texts(View view) {
        // A TextView, Button or EditText gives its text and a newline; other non-group views give
        // nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        // Walks the children depth-first, so a row with TextViews "A" and "B" gives "A\nB\n".
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(Texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** The texts of each row of a list, as its adapter draws them. */
    static List<String> Rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView is called with no view to recycle, so each row is drawn afresh, including rows
        // off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(Texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Clicks the first row of a list whose texts contain text. */
    static void ClickRow(ListView list, String text) {
        List<String> rows = Rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // Passes the position as both the position and the row ID, whatever ID the adapter
                // would give.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Lists every row's text so a failure shows what the list held.
        throw new AssertionError("no row " + text + " in " + rows);
    }

    static Dialog LatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was shown or the latest one was dismissed.
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Clicks the navigation drawer row whose title is the string titleID. */
    static void ClickDrawerItem(HomeActivity home, int titleID) {
        ListView menu = home.findViewById(R.id.listview_activity_home_navi_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each drawer item is a boxed string resource ID, unboxed here to compare with
            // titleID.
            if ((int) menu.getAdapter().getItem(i) == titleID) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        // Names the missing item by its text, not its ID.
        throw new AssertionError("no drawer item " + App().getString(titleID));
    }

    /** The web engine's reading of a file chooser's result (a WebView's provider does it): the picked
     * file of an OK result, else none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result whose intent carries a URI gives a one-element array; every other
            // case gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null;
        }
    }

    /**
     * The web engine for Robolectric's WebView in these tests (Robolectric loads no pages): fetches http
     * pages from the hosts with GET or POST, calls the WebViewClient as a WebView does (started, error on
     * a failed connection, finished) and runs the one script the app injects,
     * window.NAME.METHOD(document.getElementsByTagName('body')[0].innerHTML), on a bridge thread with the
     * page body, as a WebView does.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /**
         * Matches the whole URL; group 1 is the bridge name and group 2 the method, and the
         * closing semicolon is optional.
         */
        static final Pattern BODY_SCRIPT = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.getElementsByTagName\\('body'\\)\\[0\\]\\.innerHTML\\);?");

        /**
         * The WebView this shadow belongs to, handed to every WebViewClient callback.
         */
        @RealObject WebView mView;
        /**
         * Volatile, so a write made on one thread is seen by a test reading on another.
         */
        volatile String mUrl, mPostData, mBody;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Calling super first records the URL, so getLastLoadedUrl reports it even for script
            // URLs.
            super.loadUrl(url, headers);
            Matcher script = BODY_SCRIPT.matcher(url);
            // Script URLs run the bridge, http and https URLs are fetched, and any other URL is
            // only recorded.
            if (script.matches()) RunScript(script.group(1), script.group(2));
            else if (url.startsWith("http")) Load(url, null);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Records the URL as loaded, then fetches it with the body decoded from UTF-8 as form
            // data.
            super.loadUrl(url, null);
            Load(url, new String(data, UTF_8));
        }

        /** The test answering as the page at url would (a payment provider's result page). */
        void Answer(String url, String body) {
            // Sets the fields at once and posts started then finished, so the WebViewClient sees a
            // load without any request being sent.
            super.loadUrl(url, null);
            mUrl = url;
            mPostData = null;
            mBody = body;
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> getWebViewClient().onPageStarted(mView, url, null));
            main.post(() -> getWebViewClient().onPageFinished(mView, url));
        }

        /** Posts the page's form with its hidden fields, as the user pressing its button. */
        void Submit() {
            // The first action attribute in the body is the form's target.
            Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(mBody);
            assertTrue("no form in " + mBody, action.find());
            StringBuilder data = new StringBuilder();
            // Matches only inputs written as type, name and value in that order with double
            // quotes; values are URL-encoded and names are not, joined as a=1&b=2.
            Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(mBody);
            while (input.find()) data.append(data.length() > 0 ? "&" : "").append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), UTF_8));
            postUrl(URI.create(mUrl).resolve(action.group(1)).toString(), data.toString().getBytes(UTF_8));
        }

        /**
         * Runs on the caller's thread and blocks on the request; the client callbacks are posted
         * to the main looper in the order started, error if any, finished.
         */
        private void Load(String url, String post) {
            WebViewClient client = getWebViewClient();
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> client.onPageStarted(mView, url, null));
            String body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (post != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.getOutputStream().write(post.getBytes(UTF_8));
                }
                // A status of 400 or more is read from the error stream and shown as the page,
                // with no error callback.
                try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    String text = new String(in.readAllBytes(), UTF_8);
                    // The greedy (?s) pattern keeps everything from the first <body> to the last
                    // </body>, line breaks included.
                    Matcher html = Pattern.compile("(?s)<body>(.*)</body>").matcher(text);
                    // a plain-text answer is shown by the WebView inside a <pre>
                    body = html.find() ? html.group(1) : "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + text + "</pre>";
                }
            } catch (IOException e) {
                // Only an IOException reports an error; the finished callback below is still
                // posted, with a null body.
                main.post(() -> client.onReceivedError(mView, WebViewClient.ERROR_CONNECT, e.toString(), url));
            }
            // An effectively final copy, so the posted lambda can use it.
            String loaded = body;
            main.post(() -> {
                // All three fields change in the same main-looper step as onPageFinished, so a
                // test never sees a new URL with an old body.
                mUrl = url;
                mPostData = post;
                mBody = loaded;
                client.onPageFinished(mView, url);
            });
        }

        private void RunScript(String name, String methodName) {
            // The object the app registered under that name with addJavascriptInterface.
            Object bridge = getJavascriptInterface(name);
            // The body is read before the thread starts, so the bridge gets the page as it stood
            // when the script was loaded.
            String body = mBody;
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread thread = new Thread(() -> {
                try {
                    // The method must take a single String and carry @JavascriptInterface;
                    // otherwise the failure is kept and rethrown below.
                    Method method = bridge.getClass().getMethod(methodName, String.class);
                    assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
                    method.invoke(bridge, body);
                } catch (Throwable t) {
                    failure.set(t);
                }
            }, "JavaBridge");
            thread.start();
            try {
                // Joining makes loadUrl return only after the bridge method has finished.
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A failure on the bridge thread, such as a missing bridge, method or annotation,
            // fails the test on the caller's thread.
            if (failure.get() != null) throw new AssertionError("script bridge failed", failure.get());
        }
    }
}
