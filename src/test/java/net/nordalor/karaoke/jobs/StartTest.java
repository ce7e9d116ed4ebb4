/*
 * Drives the app's start under Robolectric against the hosts AppRunner starts. Each test first
 * sets up the process: a saved login, the server's version codes, a refused permission, a referral
 * link, a push message or the network state. It then launches through AppRunner and checks
 * GlobalDefine's login and ticket state, the dialogs ShadowDialog records, the toasts and the
 * started activities. NewProcess clears the login, content state and push token before each test,
 * and EndProcess resets the version codes afterwards. The helpers at the end idle the main looper
 * until a condition holds, find a shown dialog by its message text, and call the server over plain
 * HTTP, which is also how SetServerVersion changes what the server answers.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.service.push.KaraokeFirebaseMessagingService;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.IntroActivity;
import net.nordalor.karaoke.ui.activity.JoinActivity;
import net.nordalor.karaoke.ui.activity.JoinCheckActivity;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.MobilePhoneActivateActivity;
import net.nordalor.karaoke.ui.activity.NoticeActivity;
import net.nordalor.karaoke.ui.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher start with the auto login of a saved account and the forced
 * login / update dialogs, the referral link into sign-up, a push notice, the refresh when the network
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * An account the server accepts: logging in with these two at start succeeds, and VALID_ID is
     * also the recommender the referral test expects to find in the server's user record.
     */
    static final String VALID_ID = "0811111111", VALID_PW = "ticket1234";

    /**
     * The test's Robolectric application; the helpers read strings, the package manager and
     * GlobalDefine's saved state through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One runner per test instance; its mScreens, the screens reached so far, is printed when a
     * wait for a screen fails.
     */
    private final AppRunner mRunner = new AppRunner();

    /**
     * Runs once for the class, so every test talks to the same hosts.
     */
    @BeforeClass
    public static void StartHosts() throws Exception {
        AppRunner.StartHosts();
    }

    /** A device (it has an ANDROID_ID, from which the app makes its device id) and a new process: nobody logged in, no push token yet. */
    @Before
    public void NewProcess() throws Exception {
        // The device is prepared before the logout and state reset, so each test begins with the
        // device in place and nothing logged in.
        AppRunner.PrepareDevice();
        GlobalDefine.SetLogout(mApp);
        GlobalDefine.InitializeContentStateDefine();
        // GlobalDefine keeps the token in a static field, which outlives a test in the same JVM,
        // so it is cleared here.
        GlobalDefine.MESSAGE_TOKEN = null;
    }

    /** The server's version codes stay in memory; a later test starting at Home must not see this test's. */
    @After
    public void EndProcess() {
        GlobalDefine.InitializeServerAppVersionCode();
    }

    // the saved account is logged in again at start and its ticket comes from the login answer
    @Test
    public void savedAccountIsLoggedInAtStartWithItsTicket() throws Exception {
        // SaveLogin leaves the account only in saved storage, so any login checked below must be
        // one the start made itself.
        SaveLogin(VALID_ID, VALID_PW);
        HomeActivity home = Launch();

        assertTrue(GlobalDefine.IsLogined());
        assertEquals(VALID_ID, GlobalDefine.GetLoginID());
        assertFalse("valid ticket read as expired", GlobalDefine.IsExpired());
        assertFalse(GlobalDefine.GetContentExpireState(mApp));
        // The app's stored content expiry must equal the ticket expiry taken from the login
        // answer, which shows the start copied it over.
        assertEquals(GlobalDefine.GetTicketExpiredDateWithTime(), GlobalDefine.GetContentExpiredDate(mApp));
        // FindDialog returns null when no showing dialog has that message text.
        assertNull("join dialog shown while logged in", FindDialog(R.string.dialog_msg_induce_join));
        assertFalse(home.isFinishing());
    }

    // a song DB download that an earlier start left cut short is resumed, and the start goes on with it
    @Test
    public void songDatabaseCutShortEarlierIsResumed() throws Exception {
        byte[] db;
        // Fetches the full database file the file server offers, to learn its size and bytes.
        try (InputStream served = new URL(GlobalDefine.GetFeatures().GetFileServerURL() + "SongDB/karaoke_v2_240601.db").openStream()) {
            db = served.readAllBytes();
        }
        File temp = new File(GlobalDefine.GetTempDirectory(mApp));
        temp.mkdirs();
        // Writes the first three fifths under the same name; a 1000-byte file, for example, leaves
        // 1000 * 3 / 5 = 600 bytes, as if the download had stopped partway.
        Files.write(new File(temp, "karaoke_v2_240601.db").toPath(), Arrays.copyOf(db, db.length * 3 / 5));
        Launch();
        // Drops any helper instance held from earlier, so the lookup below uses the database the
        // start left behind.
        KaraokeSongDBHelper.CloseInstance();
        // Song number 10001 is found only if the resumed file is a complete, usable database.
        assertNotNull(KaraokeSongDBHelper.getInstance(mApp).GetSong(mApp, KaraokeSongDBHelper.SEARCH_KEYWORD_TYPE_NUMBER, "10001"));
    }

    // a saved password the server refuses logs out and forgets it; Home then forces the join dialog
    @Test
    public void refusedSavedLoginIsForgottenAndHomeForcesSignUp() throws Exception {
        // The server refuses this password, so the login made at start fails.
        SaveLogin(VALID_ID, "not-the-password");
        HomeActivity home = Launch();

        assertFalse(GlobalDefine.IsLogined());
        // Both the in-memory login and the saved copy must be gone, so the next start does not
        // retry the refused password.
        assertFalse(GlobalDefine.HasSavedLoginData(mApp));
        Dialog join = FindDialog(R.string.dialog_msg_induce_join);
        assertNotNull("no join dialog while logged out", join);
        // Not cancelable, so the back key cannot dismiss it without a choice.
        assertFalse(shadowOf(join).isCancelable());
        join.findViewById(R.id.dialog_positive).performClick();
        // The positive button leads to LoginActivity within five seconds, or the wait returns
        // null.
        assertNotNull("sign-up did not open the login screen", mRunner.RunUntil(LoginActivity.class, Duration.ofSeconds(5)));

        // back on Home still logged out: the dialog comes again, and Exit closes the app
        ShadowDialog.reset();
        // The shown-dialog record was emptied first, so FindDialog can only find a dialog shown by
        // this resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        join = FindDialog(R.string.dialog_msg_induce_join);
        assertNotNull("join dialog not shown again", join);
        // The negative button is Exit and must finish Home.
        join.findViewById(R.id.dialog_negative).performClick();
        assertTrue(home.isFinishing());
    }

    // a server minimum above the installed version code forces a store update that cannot be put off
    @Test
    public void minimumVersionAboveInstalledForcesStoreUpdate() throws Exception {
        // The installed version code, read from the package manager rather than written here, so
        // the test follows any change to the build.
        int installed = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
        // With an installed code of 5, for example, the server reports version 7 and minimum 6,
        // both above the installed one.
        SetServerVersion(installed + 2, installed + 1);
        try {
            SaveLogin(VALID_ID, VALID_PW);
            Launch();
        } finally {
            // Runs even when the launch fails, so later tests do not start against the raised
            // codes.
            SetServerVersion(installed, 100);
        }
        Dialog update = FindDialog(R.string.dialog_msg_app_version_update);
        assertNotNull("no update dialog", update);
        assertFalse(shadowOf(update).isCancelable());
        View later = update.findViewById(R.id.dialog_negative);
        // The Later button is either absent from the layout or not shown.
        assertTrue("forced update offers Later", later == null || !later.isShown());
        update.findViewById(R.id.dialog_one_button).performClick();
        // The one button starts the store page, recorded as the application's next started
        // activity.
        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + mApp.getPackageName()), store.getData());
        // The dialog still shows after the click, so the user cannot get past it.
        assertTrue("forced update dialog closed", update.isShowing());
    }

    // a refused storage permission ends the start
    @Test
    public void refusedStoragePermissionEndsTheStart() throws Exception {
        // Permission checks for this permission now report it as denied.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher intent opens IntroActivity, which asks for permissions at once.
        IntroActivity intro = mRunner.Start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        // The storage permission must be the first one in the last request.
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        int[] results = new int[asked.length];
        // Every requested permission is reported as refused and handed straight to the activity,
        // as the system does after the user says no.
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        intro.onRequestPermissionsResult(0, asked, results);
        assertTrue("start goes on without storage", intro.isFinishing());
        assertEquals(mApp.getString(R.string.toast_msg_permission_dinied_external_storage_necessory), ShadowToast.getTextOfLatestToast());
        // The wait returns null when Home is not reached within three seconds.
        assertNull("start went on", mRunner.RunUntil(HomeActivity.class, Duration.ofSeconds(3)));
    }

    // the referral link leads through sign-up, and the join carries the recommender
    @Test
    public void referralLinkSignsUpWithTheRecommender() throws Exception {
        // Starts the link as a browser would hand it over, with no login saved.
        mRunner.Start(ReferralLink(VALID_ID));
        // A long limit, because the whole start runs before sign-up opens.
        JoinCheckActivity check = mRunner.RunUntil(JoinCheckActivity.class, Duration.ofSeconds(60));
        assertNotNull("sign-up not reached; screens: " + mRunner.mScreens, check);

        // Ticks the box that accepts all terms before pressing Next.
        check.findViewById(R.id.check_activity_join_check_all).performClick();
        check.findViewById(R.id.btn_activity_join_check_next).performClick();
        MobilePhoneActivateActivity phone = mRunner.RunUntil(MobilePhoneActivateActivity.class, Duration.ofSeconds(5));
        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 keeps it at eight digits, so
        // the number has ten digits, such as 0812345678, and each run most likely signs up an
        // unused number.
        String number = "08" + (10000000 + new Random().nextInt(90000000));
        ((EditText) phone.findViewById(R.id.edit_activity_mobile_phone_activate_input_phone_number)).setText(number);
        phone.findViewById(R.id.btn_activity_mobile_phone_activate_send_input_phone_number).performClick();
        // Matches nothing yet; it is reset below with the text the server logs for that number.
        Matcher code = Pattern.compile("code: (\\d+)").matcher("");
        // Polls the server's SMS log until a "code: digits" line shows up; after a successful
        // find, group 1 holds the code typed in below.
        RunUntil(() -> code.reset(Stub("stub/sms?to=" + number)).find(), Duration.ofSeconds(10));
        // The code field is filled only after its section becomes visible, which happens when the
        // send succeeds.
        RunUntil(() -> phone.findViewById(R.id.layout_activity_mobile_phone_activate_input_activate_code_main).getVisibility() == View.VISIBLE, Duration.ofSeconds(5));
        ((EditText) phone.findViewById(R.id.edit_activity_mobile_phone_activate_input_activate_code)).setText(code.group(1));
        phone.findViewById(R.id.btn_activity_mobile_phone_activate_send_input_activate_code).performClick();

        JoinActivity join = mRunner.RunUntil(JoinActivity.class, Duration.ofSeconds(10));
        assertNotNull("phone check failed", join);
        ((EditText) join.findViewById(R.id.edit_activity_join_password)).setText("secret12");
        ((EditText) join.findViewById(R.id.edit_activity_join_password_again)).setText("secret12");
        join.findViewById(R.id.btn_activity_join_join).performClick();
        // Joining finishes JoinActivity; the failure message shows the latest toast, which
        // explains a refused join.
        RunUntil(join::isFinishing, Duration.ofSeconds(10));
        assertTrue("join failed: " + ShadowToast.getTextOfLatestToast(), join.isFinishing());
        // The server's user record for the new number must name VALID_ID as recommender_id.
        assertTrue("the join did not carry the recommender", Stub("stub/user?account_type=ezok&id=" + number).contains("\"recommender_id\":\"" + VALID_ID + "\""));
    }

    // the link does not open sign-up for someone logged in
    @Test
    public void referralLinkIsRefusedWhileLoggedIn() throws Exception {
        // Logged in, with the account saved, before the link arrives.
        SaveLogin(VALID_ID, VALID_PW);
        // A different recommender from the logged-in account.
        mRunner.Start(ReferralLink("0899999999"));
        assertNotNull(mRunner.RunUntil(HomeActivity.class, Duration.ofSeconds(60)));
        // LoginActivity must not appear within two seconds after Home is reached.
        assertNull(mRunner.RunUntil(LoginActivity.class, Duration.ofSeconds(2)));
        assertEquals(mApp.getString(R.string.toast_msg_need_logout_for_join), ShadowToast.getTextOfLatestToast());
    }

    // a notice message shows a notification with the count; opening it shows the notice page
    @Test
    public void pushNoticeNotifiesAndOpensTheNotice() throws Exception {
        // Creates the messaging service and runs its onCreate, as the system would before
        // delivering a message.
        KaraokeFirebaseMessagingService service = Robolectric.setupService(KaraokeFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with a title but no notice_id posts nothing.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "no notice").build());
        assertEquals("a message without notice_id notified", 0, shadowOf(manager).getAllNotifications().size());

        service.onMessageReceived(new RemoteMessage.Builder("app").addData("notice_id", "2").addData("notice_title", "Notice")
                .addData("title", "Server maintenance").addData("body", "The service stops on 10 June").build());
        // The only notification posted so far.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Server maintenance", shadowOf(notification).getContentTitle().toString());
        // The app's stored notice count and the badge number on the notification both go to 1.
        assertEquals(1, GlobalDefine.GetNoticeCount(mApp));
        assertEquals(1, notification.number);
        // a device with targetSdk >= 31 refuses a PendingIntent that is neither mutable nor immutable
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // a second notice replaces the shown one, and a tap opens that notice, not the first
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("notice_id", "3").addData("notice_title", "Notice")
                .addData("title", "Summer promotion").addData("body", "A 7 days ticket costs 19 THB").build());
        // Still read at index 0: the second notice replaced the first notification instead of
        // adding one, and the count rose to 2.
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Summer promotion", shadowOf(notification).getContentTitle().toString());
        assertEquals(2, notification.number);
        // Sending the content intent records an activity start, once the main looper has run.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the recorded intent as a real activity, so its extras and loaded page can be
        // checked.
        WebViewActivity page = mRunner.Start(shadowOf(mApp).getNextStartedActivity());
        assertEquals("3", page.getIntent().getStringExtra("notice_id"));
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(GlobalDefine.GetFeatures().GetNoticeDetailPageURL("3"), url);
        // Fetches the loaded page from the server and checks that it is the second notice.
        assertTrue(Get(url).contains("Summer promotion"));
    }

    // tapped in the tray while the app is closed: the start goes on to the notice, whose count is then cleared
    @Test
    public void trayNoticeOpensTheNoticeAfterTheStart() throws Exception {
        // The launcher intent with a notice_id extra, the way a tap on a tray notification reaches
        // a closed app.
        Intent tray = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()).putExtra("notice_id", "2");
        mRunner.Start(tray);
        // The start goes through the notice list first and opens the notice page from there.
        NoticeActivity notices = mRunner.RunUntil(NoticeActivity.class, Duration.ofSeconds(60));
        assertNotNull("notice list not reached; screens: " + mRunner.mScreens, notices);
        WebViewActivity page = mRunner.RunUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertEquals(GlobalDefine.GetFeatures().GetNoticeDetailPageURL("2"),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the notice resets the stored count to zero.
        assertEquals(0, GlobalDefine.GetNoticeCount(mApp));
    }

    // the ticket is read again when the network comes back, not while it is down
    @Test
    public void networkComingBackRefreshesTheTicket() throws Exception {
        // Sets the login with a saved copy, in memory only, with no ticket answer yet read.
        GlobalDefine.SetLogin(mApp, new UserData(VALID_ID, VALID_PW), true);
        // Starts Home directly, past the intro; check_device_list false is the extra this app's
        // Home takes for that.
        mRunner.Start(new Intent(mApp, HomeActivity.class).putExtra("check_device_list", false));
        // A condition that never holds turns RunUntil into a plain one-second wait on the main
        // looper.
        RunUntil(() -> false, Duration.ofSeconds(1));
        // The ticket starts out read as expired, so a later change to false can only come from a
        // refresh.
        assertTrue(GlobalDefine.IsExpired());

        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a disconnected Wi-Fi network, and the broadcast tells
        // receivers that connectivity changed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits two seconds for a refresh that must not happen while the network is down.
        RunUntil(() -> !GlobalDefine.IsExpired(), Duration.ofSeconds(2));
        assertTrue("refreshed without a network", GlobalDefine.IsExpired());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once connected again, the refresh must come within ten seconds.
        RunUntil(() -> !GlobalDefine.IsExpired(), Duration.ofSeconds(10));
        assertFalse("ticket not refreshed", GlobalDefine.IsExpired());
        assertFalse(GlobalDefine.GetContentExpireState(mApp));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /** The saved account as LoginActivity leaves it, seen by a new process (nothing in memory). */
    void SaveLogin(String id, String password) {
        // Keeps a saved copy of the account, then empties the in-memory login, the state a fresh
        // process finds.
        GlobalDefine.SetLogin(mApp, new UserData(id, password), true);
        GlobalDefine.SetLogout(mApp);
    }

    /**
     * Opens the launcher activity, waits up to 60 s for Home, then idles 300 ms so that dialogs
     * Home shows on arrival are in place.
     */
    HomeActivity Launch() throws Exception {
        mRunner.Start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        HomeActivity home = mRunner.RunUntil(HomeActivity.class, Duration.ofSeconds(60));
        assertNotNull("home screen not reached; screens: " + mRunner.mScreens, home);
        RunUntil(() -> false, Duration.ofMillis(300));
        return home;
    }

    /** The link as a browser hands it over: resolved by the manifest's VIEW filter. */
    Intent ReferralLink(String recommender) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mApp.getString(R.string.app_scheme) + "://" + mApp.getString(R.string.app_host)
                + "/recommenderId/recommenderId=" + recommender)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limiting the intent to this package keeps resolution to the app's own filters.
        link.setPackage(mApp.getPackageName());
        android.content.pm.ResolveInfo target = mApp.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the link", target);
        // The class the VIEW filter chose is set explicitly, so the returned intent names the
        // activity.
        return link.setClassName(mApp, target.activityInfo.name);
    }

    /** The shown dialog whose message is that string, or null. */
    static Dialog FindDialog(int message) {
        // The message text to look for, from the resource ID.
        String text = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog without a dialog_message view is skipped, and so is one that was shown and
            // then dismissed.
            TextView view = dialog.findViewById(R.id.dialog_message);
            // contentEquals compares the text with any CharSequence the view holds, styled or not;
            // the first match in shown order is returned.
            if (dialog.isShowing() && view != null && text.contentEquals(view.getText())) return dialog;
        }
        return null;
    }

    /** Idles the main looper while the app's threads and calls go on, until done holds or time runs out. */
    static void RunUntil(BooleanSupplier done, Duration timeout) throws InterruptedException {
        // Does not fail on timeout: callers check the state themselves afterwards, and some use a
        // condition that never holds as a plain wait.
        long end = System.currentTimeMillis() + timeout.toMillis();
        // The condition is checked before each round, so one that already holds returns at once.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock 50 ms and the real clock about 20 ms, so
            // the app's background threads can finish and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Sets the version codes the server's appVersion answers (its test-only switch stub/app). */
    static void SetServerVersion(int versionCode, int minVersionCode) {
        // A GET to the server's stub/app path with the package name and both codes, which sets
        // what its version answer reports.
        Stub("stub/app?os=android&package_name=" + RuntimeEnvironment.getApplication().getPackageName()
                + "&app_version_code=" + versionCode + "&min_app_version_code=" + minVersionCode);
    }

    static String Stub(String pathAndQuery) {
        // The path is appended straight to the property value, so that value has to end in a
        // slash.
        return Get(System.getProperty("karaoke.server.url") + pathAndQuery);
    }

    /**
     * Any failure, from a bad URL to an error status that makes getInputStream throw, becomes an
     * IllegalStateException carrying the URL.
     */
    static String Get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // Reads the whole body and decodes it as UTF-8.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(url, e);
        }
    }
}
