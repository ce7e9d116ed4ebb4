/*
 * Drives LoginActivity under Robolectric against the running server. It covers id and password
 * login, refused logins, Facebook and LINE sign-in fed from system properties, and the
 * device-limit dialog. Each test starts from Prepare, which resets device identity, push token and
 * saved login. It then types into views, clicks, and polls with Until while the main looper idles
 * so server replies can land. A test that changes an account makes a fresh one with NewAccount,
 * which walks the join API in its required order; the static helpers are shared with other tests
 * in the package.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.dialog.ListDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Id and password, the Facebook and LINE sign-in stand-ins, and the device limit. The static
 * helpers here (device state as IntroActivity leaves it, accounts made through the server's join API, waiting)
 * serve the other account tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Unseeded and shared by every test, so new phone numbers and social ids are drawn afresh on
     * each run.
     */
    static final Random sRandom = new Random();

    /**
     * Runs once before any test in the class; every test here depends on what AppRunner.StartHosts
     * brings up.
     */
    @BeforeClass
    public static void StartHosts() throws Exception {
        AppRunner.StartHosts();
    }

    /**
     * Runs before each test so none inherits a login, saved credentials or a sign-in property left
     * by another.
     */
    @Before
    public void PrepareDevice() throws Exception {
        Prepare();
    }

    /** The device as IntroActivity leaves it before a login: UUID, push token, nobody logged in. */
    static void Prepare() throws Exception {
        AppRunner.PrepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // Written before GenerateDeviceUUID runs, and the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // a device has one
        KaraokeDefine.GenerateDeviceUUID(app);
        // Task.getResult does not wait and throws if the task has not completed, so the token must
        // already be available at this point.
        GlobalDefine.MESSAGE_TOKEN = FirebaseMessaging.getInstance().getToken().getResult();
        // Logs out in memory and then clears the saved login, so neither a running session nor the
        // next-start credentials carry over.
        GlobalDefine.SetLogout(app);
        GlobalDefine.ClearSavedLoginData(app);
        // With both properties cleared, a Facebook or LINE sign-in finds no profile and ends as a
        // cancel until a test sets one.
        System.clearProperty("karaoke.signin.facebook");
        System.clearProperty("karaoke.signin.line");
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    static void Until(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15 s deadline is wall-clock time, while each turn advances the Robolectric main
        // looper by 50 ms; the condition is tested first, so one already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // On timeout the failure message carries the latest toast, which shows what the app
            // last reported.
            assertTrue("timed out waiting: " + what + " (last toast: " + Toast() + ")", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives threads outside the looper, such as network replies, time
            // to run between turns.
            Thread.sleep(10);
        }
    }

    /** Posts a form to the server's API (setting up accounts as other devices and the service would). */
    static JsonObject Api(String name, String... keyValues) throws Exception {
        // keyValues alternates keys and values, so it needs an even length; an odd one makes
        // keyValues[i + 1] throw. Values are URL-encoded and keys are not, e.g. ("id",
        // "0811111111", "pw", "a b") gives id=0811111111&pw=a+b.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // The karaoke.server.url property is joined by plain concatenation, so it must end in a
        // slash for the path to come out right.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("karaoke.server.url") + "smartktvthai/api/" + name).openConnection();
        // Enabling output and writing the body turns the request into a POST carrying the form.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply throws an IOException on an HTTP error status; otherwise the body must
        // parse as a JSON object.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The last text the server's SMS outbox sent to the phone. */
    static String LastSms(String phone) throws Exception {
        // The outbox for one number comes back as a JSON object with a messages array; the last
        // entry is taken as the newest, and an empty array gives an empty string.
        try (InputStream in = new URL(System.getProperty("karaoke.server.url") + "stub/sms?to=" + phone).openStream()) {
            JsonObject outbox = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            int count = outbox.getAsJsonArray("messages").size();
            return count == 0 ? "" : outbox.getAsJsonArray("messages").get(count - 1).getAsString();
        }
    }

    /**
     * Returns the run of digits that ends the text, e.g. "code 4821" gives "4821"; text not ending
     * in a digit fails the test, with the text itself as the message.
     */
    static String LastNumber(String text) {
        Matcher matcher = Pattern.compile("(\\d+)$").matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    /**
     * Formats a random number from 0 to 99999999 as eight zero-padded digits after 09, e.g. 4821
     * gives 0900004821, so the result is always ten characters.
     */
    static String NewPhone() {
        return String.format("09%08d", sRandom.nextInt(100000000));
    }

    /** A new ezok account of its own (the shared ones stay untouched), joined through the server's API. */
    static String NewAccount(String password) throws Exception {
        // The calls must run in this order: generateJoinCode has the server send the code by SMS,
        // checkJoinCode returns the trailing number of that last SMS, and only then does join
        // create the ezok account with the password.
        String phone = NewPhone();
        assertEquals("success", Api("generateJoinCode", "id", phone).get("result").getAsString());
        assertEquals("success", Api("checkJoinCode", "phonenumber", phone, "code", LastNumber(LastSms(phone))).get("result").getAsString());
        assertEquals("success", Api("join", "id", phone, "pw", password, "account_type", "ezok").get("result").getAsString());
        return phone;
    }

    /** The server's login answer for an account from another device (or this one with its own UUID). */
    static String ServerLogin(String accountType, String id, String password, String uuid) throws Exception {
        // device_type is fixed to phone and model_name is derived from the UUID, e.g. tablet_a
        // registers as Model-tablet_a; only the reply's result field is returned, "success" when
        // accepted.
        return Api("login", "id", id, "pw", password, "account_type", accountType, "device_type", "phone",
                "device_uuid", uuid, "model_name", "Model-" + uuid).get("result").getAsString();
    }

    /** Logged in as LoginActivity.ResponseLogin leaves it: the user in memory and in the saved prefs. */
    static void SignIn(String accountType, String id, String password, String nickName) {
        // No server call happens here, unlike the UI logins in the tests; the login state is set
        // directly.
        UserData user = new UserData(id, password);
        user.SetAccountType(accountType);
        user.SetNickName(nickName);
        GlobalDefine.SetLogin(RuntimeEnvironment.getApplication(), user, true);
    }

    static LoginActivity StartLogin(AppRunner runner) {
        // HomeActivity's drawer: startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), 2000)
        return runner.Start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    static void Type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fails with the view's resource name when the view is disabled, so a click the user could not
     * make is never simulated.
     */
    static void Click(Activity activity, int id) {
        assertTrue("not enabled: " + activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    /**
     * Robolectric keeps the latest toast for the whole test, so this can return one shown by an
     * earlier step.
     */
    static String Toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String Text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void idAndPasswordLogInWithAValidTicket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An id and password pair that the server accepts with an unexpired ticket, as the
        // assertions below check.
        LoginActivity login = StartLogin(new AppRunner());
        Type(login, R.id.edit_activity_login_user_id, "0811111111");
        Type(login, R.id.edit_activity_login_password, "ticket1234");
        Click(login, R.id.btn_activity_login_login);
        // LoginActivity finishes itself after a successful login, so isFinishing marks the end of
        // the server round trip.
        Until("login", login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(GlobalDefine.IsLogined());
        assertEquals("0811111111", GlobalDefine.GetLoginID());
        assertEquals("ezok", GlobalDefine.GetLoginAccountType());
        assertFalse("ticket1234's ticket is valid", GlobalDefine.IsExpired());
        // The success toast is the not-expired string filled with the ticket's expiry, so it
        // matches only when the stored expiry is the one shown.
        assertEquals(String.format(Text(R.string.toast_msg_login_success_content_not_expired), GlobalDefine.GetTicketExpiredDateWithTime()), Toast());
        // saved for the next start (IntroActivity logs in with it)
        assertTrue(GlobalDefine.HasSavedLoginData(app));
        assertEquals("ticket1234", GlobalDefine.GetSavedLoginData(app).GetPassword());
    }

    @Test
    public void wrongPasswordUnknownIdAndEmptyFieldsAreRefused() throws Exception {
        LoginActivity login = StartLogin(new AppRunner());
        Type(login, R.id.edit_activity_login_user_id, "0811111111");
        // With only the id typed the button stays disabled, so Click would fail; the disabled
        // state is checked directly instead.
        assertFalse("login needs a password", login.findViewById(R.id.btn_activity_login_login).isEnabled());

        Type(login, R.id.edit_activity_login_password, "wrong-pass");
        Click(login, R.id.btn_activity_login_login);
        // Waits for the exact refusal text, since an earlier toast could still be the latest.
        Until("pw_error", () -> Text(R.string.toast_msg_login_fail_pw_error).equals(Toast()));
        assertEquals(View.GONE, login.findViewById(R.id.layout_full_progress).getVisibility());

        // The password field keeps wrong-pass; with an unknown id the server's refusal names the
        // id instead of the password.
        Type(login, R.id.edit_activity_login_user_id, "0899999999");
        Click(login, R.id.btn_activity_login_login);
        Until("id_error", () -> Text(R.string.toast_msg_login_fail_id_error).equals(Toast()));
        assertFalse(login.isFinishing());
        assertFalse(GlobalDefine.IsLogined());
        // A refused login must leave nothing saved for the next start.
        assertFalse(GlobalDefine.HasSavedLoginData(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void facebookAndLineSignInAndACancelledOne() throws Exception {
        AppRunner runner = new AppRunner();
        // cancelled: the stand-in has no profile
        LoginActivity login = StartLogin(runner);
        // Without a profile property the Facebook sign-in acts as a cancel: after a second of
        // looper time the screen is still open and nobody is logged in.
        Click(login, R.id.layout_activity_login_facebook);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isFinishing());
        assertFalse(GlobalDefine.IsLogined());

        String facebookId = "fb" + sRandom.nextInt(1000000);
        // The property holds id, name and email separated by commas; the random suffix gives the
        // server a new Facebook id on each run.
        System.setProperty("karaoke.signin.facebook", facebookId + ",Fern Facebook,fern@example.com");
        Click(login, R.id.layout_activity_login_facebook);
        Until("facebook login", login::isFinishing);
        assertEquals("facebook", GlobalDefine.GetLoginAccountType());
        assertEquals(facebookId, GlobalDefine.GetLoginID());

        // Logs out and clears the saved login so the LINE sign-in starts with no user; it also
        // clears both sign-in properties, which is why the LINE one is set after this call.
        Prepare();
        String lineId = "U" + sRandom.nextInt(1000000);
        System.setProperty("karaoke.signin.line", lineId + ",Lin Line");
        // A fresh LoginActivity is started because the first one finished after the Facebook
        // login.
        login = StartLogin(runner);
        Click(login, R.id.layout_activity_login_line);
        // the LINE app answers the login intent
        Intent lineLogin = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(lineLogin, Activity.RESULT_OK, new Intent());
        Until("line login", login::isFinishing);
        assertEquals("line", GlobalDefine.GetLoginAccountType());
        assertEquals(lineId, GlobalDefine.GetLoginID());
        assertEquals("the server keeps the LINE name", "Lin Line", GlobalDefine.GetLoginNickName());
    }

    @Test
    public void deviceLimitDeletesARegisteredDeviceThenLogsIn() throws Exception {
        // A fresh account, so filling its device slots leaves the shared accounts alone.
        String phone = NewAccount("limit1234");
        // Three logins from other UUIDs register three devices, so this device's login meets the
        // limit.
        for (String other : new String[] { "tablet_a", "tablet_b", "tablet_c" }) {
            assertEquals("success", ServerLogin("ezok", phone, "limit1234", other));
        }
        LoginActivity login = StartLogin(new AppRunner());
        Type(login, R.id.edit_activity_login_user_id, phone);
        Type(login, R.id.edit_activity_login_password, "limit1234");
        Click(login, R.id.btn_activity_login_login);
        // Instead of finishing, the login shows a ListDialog of registered devices, and nobody is
        // logged in while it is up.
        Until("device list", () -> ShadowDialog.getLatestDialog() instanceof ListDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(GlobalDefine.IsLogined());

        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        assertEquals(3, devices.getAdapter().getCount());
        // Picks position 1, the second row; the checks below expect that row to be tablet_b.
        devices.performItemClick(null, 1, 1);
        Until("login after delete", login::isFinishing);
        assertTrue(GlobalDefine.IsLogined());
        assertEquals(phone, GlobalDefine.GetLoginID());
        JsonObject registered = Api("getDeviceRegist", "id", phone, "pw", "limit1234", "account_type", "ezok").getAsJsonObject("content");
        // The total stays at 3 because this device replaced the deleted one.
        assertEquals(3, registered.get("device_regist_total").getAsInt());
        assertFalse("the chosen device is gone", registered.toString().contains("tablet_b"));
        assertTrue("this device took its place", registered.toString().contains(KaraokeDefine.GetDeviceUUID()));
    }
}
