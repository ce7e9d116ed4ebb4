/*
 * Exercises the account screens against the hosts that LoginTest starts once per class, and
 * LoginTest prepares the device before each test. Most tests sign in through LoginTest.SignIn,
 * open My page with OpenMyPage, and reach other screens with Open. They then fill fields with
 * Type, press views with Click, and wait for slow results with Until. Each outcome is checked on
 * two sides: on screen, by toast text, view visibility or whether the screen is finishing, and on
 * the server, by ServerLogin answers or Api calls. ReturnResult must be called after a child
 * screen finishes, because the parent's reaction to that result is only checked after it is
 * delivered.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.LoginTest.Api;
import static net.nordalor.karaoke.jobs.LoginTest.Click;
import static net.nordalor.karaoke.jobs.LoginTest.LastNumber;
import static net.nordalor.karaoke.jobs.LoginTest.LastSms;
import static net.nordalor.karaoke.jobs.LoginTest.NewAccount;
import static net.nordalor.karaoke.jobs.LoginTest.ServerLogin;
import static net.nordalor.karaoke.jobs.LoginTest.SignIn;
import static net.nordalor.karaoke.jobs.LoginTest.StartLogin;
import static net.nordalor.karaoke.jobs.LoginTest.Text;
import static net.nordalor.karaoke.jobs.LoginTest.Toast;
import static net.nordalor.karaoke.jobs.LoginTest.Type;
import static net.nordalor.karaoke.jobs.LoginTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.ChangeEmailActivity;
import net.nordalor.karaoke.ui.activity.ChangePasswordActivity;
import net.nordalor.karaoke.ui.activity.DeviceRegistActivity;
import net.nordalor.karaoke.ui.activity.FindUserInfoActivity;
import net.nordalor.karaoke.ui.activity.MyPageActivity;
import net.nordalor.karaoke.ui.activity.ShareActivity;
import net.nordalor.karaoke.ui.activity.WithdrawalActivity;
import net.nordalor.karaoke.ui.view.QRCodeView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Find password, my page (profile, ticket, log-out), change password, change e-mail, withdrawal,
 * registered devices, share and invite. Each account test that changes an account uses one of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    @BeforeClass
    public static void StartHosts() throws Exception {
        // Shares LoginTest's host setup, so both classes run against the same hosts.
        LoginTest.StartHosts();
    }

    @Before
    public void PrepareDevice() throws Exception {
        // Runs before each test, after the class-wide host start.
        LoginTest.Prepare();
    }

    /** HomeActivity's drawer for a logged-in user: startActivity(new Intent(HomeActivity.this, MyPageActivity.class)). */
    static MyPageActivity OpenMyPage(AppRunner runner, String shownId) throws Exception {
        // Starts My page directly with an explicit intent, not by going through the home drawer.
        MyPageActivity myPage = runner.Start(new Intent(RuntimeEnvironment.getApplication(), MyPageActivity.class));
        TextView id = myPage.findViewById(R.id.text_activity_mypage_id_value);
        // The user info fills in after the screen opens, so this waits until the id field shows
        // shownId. For social accounts that field shows the nickname, which is why the social test
        // passes "Nick " plus the type.
        Until("user info", () -> shownId.equals(id.getText().toString()));
        return myPage;
    }

    static <T extends Activity> T Open(AppRunner runner, Activity from, int id, Class<T> screen) throws Exception {
        // Clicks the view on the current screen, then steps the runner for up to 5 seconds.
        // RunUntil returns null if the target screen never opens, which the assertion reports by
        // the screen's simple name.
        Click(from, id);
        T opened = runner.RunUntil(screen, Duration.ofSeconds(5));
        assertNotNull(screen.getSimpleName() + " not opened", opened);
        return opened;
    }

    /** The result a finished screen set, handed to the screen that started it for a result. */
    static void ReturnResult(Activity parent, Activity child) {
        // Hands the child's result code and result intent to the parent as the reply to the
        // child's own intent. Without this step the parent never sees the result, so checks such
        // as My page finishing after a withdrawal would fail.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static String Shown(Activity activity, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void findPasswordSendsANewOneByPhone() throws Exception {
        // NewAccount makes an account with this password and returns the phone number, which is
        // also the login id.
        String phone = NewAccount("forgot123");
        AppRunner runner = new AppRunner();
        FindUserInfoActivity find = Open(runner, StartLogin(runner), R.id.text_activity_login_find_user_info, FindUserInfoActivity.class);
        Type(find, R.id.edit_activity_find_user_info, phone);
        Click(find, R.id.btn_activity_find_user_info);
        Until("password reset", find::isFinishing);
        assertEquals(Text(R.string.toast_msg_find_user_info_success), Toast());
        // The reset sends the new password by SMS. LastNumber takes it from the last message, and
        // the server then accepts that number and refuses the old "forgot123".
        String sent = LastNumber(LastSms(phone));
        assertEquals("success", ServerLogin("ezok", phone, sent, KaraokeDefine.GetDeviceUUID()));
        assertEquals("pw_error", ServerLogin("ezok", phone, "forgot123", KaraokeDefine.GetDeviceUUID()));
    }

    @Test
    public void findPasswordForAnUnknownIdStays() throws Exception {
        AppRunner runner = new AppRunner();
        FindUserInfoActivity find = Open(runner, StartLogin(runner), R.id.text_activity_login_find_user_info, FindUserInfoActivity.class);
        // An id with no account, so the screen must show the id error and stay open.
        Type(find, R.id.edit_activity_find_user_info, "0800000001");
        Click(find, R.id.btn_activity_find_user_info);
        Until("id error", () -> Text(R.string.toast_msg_find_user_info_fail_id_error).equals(Toast()));
        assertFalse(find.isFinishing());
        // The full-screen progress overlay is hidden again after the error, so the user can try
        // again.
        assertEquals(View.GONE, find.findViewById(R.id.layout_full_progress).getVisibility());
        Type(find, R.id.edit_activity_find_user_info, "");
        // With the field emptied, the send button is disabled.
        assertFalse("nothing to send", find.findViewById(R.id.btn_activity_find_user_info).isEnabled());
    }

    @Test
    public void myPageShowsProfileAndTicketThenLogsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This account shows a 30-day ticket, 1,500 points and an e-mail in the checks below.
        SignIn("ezok", "0811111111", "ticket1234", "");
        MyPageActivity myPage = OpenMyPage(new AppRunner(), "0811111111");
        assertEquals("30 Days Ticket", Shown(myPage, R.id.text_activity_mypage_ticket_name));
        assertEquals(View.VISIBLE, myPage.findViewById(R.id.text_activity_mypage_ticket_expired_date).getVisibility());
        // The expected date is built from the same GlobalDefine value the screen shows, so the
        // check holds whatever expiry date the server gives.
        assertEquals(String.format(Text(R.string.activity_mypage_current_ticket_date), GlobalDefine.GetTicketExpiredDateWithTime()),
                Shown(myPage, R.id.text_activity_mypage_ticket_expired_date));
        // The points are shown with a thousands separator: 1500 appears as "1,500".
        assertEquals("1,500", Shown(myPage, R.id.text_activity_mypage_remain_point));
        assertEquals("ticket.user@example.com", Shown(myPage, R.id.text_activity_mypage_email));
        assertEquals(View.VISIBLE, myPage.findViewById(R.id.layout_activity_mypage_change_password).getVisibility());

        Click(myPage, R.id.btn_activity_mypage_logout);
        // Checked at once, with no wait: the e-mail log-out finishes the screen and clears both
        // the in-memory login and the saved login data.
        assertTrue(myPage.isFinishing());
        assertEquals(Text(R.string.toast_msg_mypage_logout), Toast());
        assertFalse(GlobalDefine.IsLogined());
        assertFalse(GlobalDefine.HasSavedLoginData(app));
    }

    @Test
    public void anExpiredTicketShowsNoTicket() throws Exception {
        SignIn("ezok", "0822222222", "expired1234", "");
        MyPageActivity myPage = OpenMyPage(new AppRunner(), "0822222222");
        // Signing in with this account leaves the ticket marked as expired, so My page shows that
        // no ticket exists and hides the date line.
        assertTrue(GlobalDefine.IsExpired());
        assertEquals(Text(R.string.activity_mypage_current_ticket_not_exist), Shown(myPage, R.id.text_activity_mypage_ticket_name));
        assertEquals(View.GONE, myPage.findViewById(R.id.text_activity_mypage_ticket_expired_date).getVisibility());
    }

    @Test
    public void socialAccountsLogOutOfTheirSignIn() throws Exception {
        AppRunner runner = new AppRunner();
        for (String type : new String[] { "facebook", "line", "google" }) {
            // A random id for each type makes the social account new on each run. The server is
            // expected to accept it with an empty password.
            String id = type + LoginTest.sRandom.nextInt(1000000);
            assertEquals("success", ServerLogin(type, id, "", KaraokeDefine.GetDeviceUUID()));
            SignIn(type, id, "", "Nick " + type);
            MyPageActivity myPage = OpenMyPage(runner, "Nick " + type);
            assertEquals(View.VISIBLE, myPage.findViewById(R.id.img_activity_mypage_id_logo).getVisibility());
            // Social accounts have no password, so the change-password row is hidden.
            assertEquals("no password to change", View.GONE, myPage.findViewById(R.id.layout_activity_mypage_change_password).getVisibility());
            Click(myPage, R.id.btn_activity_mypage_logout);
            // Unlike the e-mail log-out above, the social log-out is waited for instead of checked
            // at once.
            Until(type + " log-out", myPage::isFinishing);
            assertFalse(type, GlobalDefine.IsLogined());
        }
    }

    /** The signed-in account's change-password screen, opened from My page, with its password "before12" typed as the old one. */
    static ChangePasswordActivity OpenChangePassword(String phone) throws Exception {
        // Callers must have made the account with "before12", because this signs in with it and
        // types it as the old password.
        SignIn("ezok", phone, "before12", "");
        AppRunner runner = new AppRunner();
        // The change-password row on My page opens the screen.
        ChangePasswordActivity change = Open(runner, OpenMyPage(runner, phone), R.id.layout_activity_mypage_change_password, ChangePasswordActivity.class);
        Type(change, R.id.edit_activity_change_password_previous, "before12");
        return change;
    }

    @Test
    public void changePasswordSavesTheNewOne() throws Exception {
        String phone = NewAccount("before12");
        ChangePasswordActivity change = OpenChangePassword(phone);
        Type(change, R.id.edit_activity_change_password_new, "after123");
        Type(change, R.id.edit_activity_change_password_new_again, "after123");
        Click(change, R.id.btn_activity_change_password);
        Until("changed", change::isFinishing);
        assertEquals(Text(R.string.toast_msg_change_password_success), Toast());
        // Both the in-memory password and the saved login data hold the new password, and the
        // server accepts it below.
        assertEquals("after123", GlobalDefine.GetLoginPassword());
        assertEquals("after123", GlobalDefine.GetSavedLoginData(RuntimeEnvironment.getApplication()).GetPassword());
        assertEquals("success", ServerLogin("ezok", phone, "after123", KaraokeDefine.GetDeviceUUID()));
    }

    @Test
    public void changePasswordChecksTheOldAndTheNewOnes() throws Exception {
        ChangePasswordActivity change = OpenChangePassword(NewAccount("before12"));
        // "after" has 5 characters, too short for the button to enable. "after123", with 8, is
        // accepted further on.
        Type(change, R.id.edit_activity_change_password_new, "after");
        Type(change, R.id.edit_activity_change_password_new_again, "after");
        assertFalse("shorter than the minimum", change.findViewById(R.id.btn_activity_change_password).isEnabled());

        Type(change, R.id.edit_activity_change_password_new, "after123");
        Type(change, R.id.edit_activity_change_password_new_again, "after124");
        // The mismatch toast is checked at once, with no wait, before the next step.
        Click(change, R.id.btn_activity_change_password);
        assertEquals(Text(R.string.toast_msg_change_password_fail_different_password), Toast());

        // A new password equal to the old one is refused the same way, at once.
        Type(change, R.id.edit_activity_change_password_new, "before12");
        Type(change, R.id.edit_activity_change_password_new_again, "before12");
        Click(change, R.id.btn_activity_change_password);
        assertEquals(Text(R.string.toast_msg_change_password_fail_not_use_previous_password), Toast());

        // A wrong old password gets past the local checks, so the error toast is waited for.
        // Afterwards the screen stays open, the progress overlay is hidden, and the stored
        // password is still "before12".
        Type(change, R.id.edit_activity_change_password_previous, "guessed1");
        Type(change, R.id.edit_activity_change_password_new, "after123");
        Type(change, R.id.edit_activity_change_password_new_again, "after123");
        Click(change, R.id.btn_activity_change_password);
        Until("old password checked", () -> Text(R.string.toast_msg_change_password_fail_pw_error).equals(Toast()));
        assertFalse(change.isFinishing());
        assertEquals("the user can try again", View.GONE, change.findViewById(R.id.layout_full_progress).getVisibility());
        assertEquals("before12", GlobalDefine.GetLoginPassword());
    }

    @Test
    public void changeEmailFromMyPage() throws Exception {
        String phone = NewAccount("email123");
        SignIn("ezok", phone, "email123", "");
        AppRunner runner = new AppRunner();
        MyPageActivity myPage = OpenMyPage(runner, phone);
        ChangeEmailActivity change = Open(runner, myPage, R.id.layout_activity_mypage_email, ChangeEmailActivity.class);
        // The screen shows "-" when the account has no e-mail yet.
        assertEquals("no e-mail yet", "-", Shown(change, R.id.text_activity_change_email_current_email));
        String email = phone + "@example.com";
        Type(change, R.id.edit_activity_change_email, email);
        // The duplicate check must succeed before the change button is enabled, so the test waits
        // for the button.
        Click(change, R.id.btn_activity_change_email_check_reduplication);
        Until("available", () -> change.findViewById(R.id.btn_activity_change_email).isEnabled());
        Click(change, R.id.btn_activity_change_email);
        Until("changed", change::isFinishing);
        assertEquals(Text(R.string.toast_msg_change_email_success), Toast());
        // Reopens My page so the e-mail shown comes from freshly loaded user info.
        assertEquals(email, Shown(OpenMyPage(runner, phone), R.id.text_activity_mypage_email));
    }

    @Test
    public void changeEmailRefusesBadSameAndTakenAddresses() throws Exception {
        String other = NewAccount("other123");
        // Gives the second account an e-mail through the server API, so that address is already
        // taken when this test tries it below.
        assertEquals("success", Api("modifyUserInfo", "id", other, "pw", "other123", "account_type", "ezok", "key", "email", "value", other + "@example.com")
                .get("result").getAsString());
        SignIn("ezok", "0811111111", "ticket1234", "");
        AppRunner runner = new AppRunner();
        ChangeEmailActivity change = Open(runner, OpenMyPage(runner, "0811111111"), R.id.layout_activity_mypage_email, ChangeEmailActivity.class);
        assertEquals("ticket.user@example.com", Shown(change, R.id.text_activity_change_email_current_email));

        // An address without "@" and the current address are both refused at once. Only the taken
        // address needs the server's answer, so only that toast is waited for.
        Type(change, R.id.edit_activity_change_email, "ticket.user.example.com");
        Click(change, R.id.btn_activity_change_email_check_reduplication);
        assertEquals(Text(R.string.toast_msg_not_email_format), Toast());
        Type(change, R.id.edit_activity_change_email, "ticket.user@example.com");
        Click(change, R.id.btn_activity_change_email_check_reduplication);
        assertEquals(Text(R.string.toast_msg_change_email_same_current_email), Toast());
        Type(change, R.id.edit_activity_change_email, other + "@example.com");
        Click(change, R.id.btn_activity_change_email_check_reduplication);
        Until("taken", () -> Text(R.string.toast_msg_change_email_duplicate_email).equals(Toast()));
        // After a taken address, the change button stays disabled.
        assertFalse(change.findViewById(R.id.btn_activity_change_email).isEnabled());
    }

    @Test
    public void withdrawDeletesTheAccountAndLogsOut() throws Exception {
        String phone = NewAccount("leave123");
        SignIn("ezok", phone, "leave123", "");
        AppRunner runner = new AppRunner();
        MyPageActivity myPage = OpenMyPage(runner, phone);
        WithdrawalActivity withdrawal = Open(runner, myPage, R.id.text_activity_mypage_withdrawal, WithdrawalActivity.class);
        // The withdraw button stays disabled until a reason is typed.
        assertFalse("a reason is asked", withdrawal.findViewById(R.id.btn_activity_withdrawal_withdrawal).isEnabled());
        Type(withdrawal, R.id.edit_activity_withdrawal_comment, "moving abroad");
        Click(withdrawal, R.id.btn_activity_withdrawal_withdrawal);
        Until("withdrawn", withdrawal::isFinishing);
        // My page finishes once it receives the withdrawal screen's result, and the login is
        // cleared everywhere.
        ReturnResult(myPage, withdrawal);
        assertTrue(myPage.isFinishing());
        assertFalse(GlobalDefine.IsLogined());
        assertFalse(GlobalDefine.HasSavedLoginData(RuntimeEnvironment.getApplication()));
        // After withdrawal the server answers id_error for the deleted account.
        assertEquals("id_error", ServerLogin("ezok", phone, "leave123", KaraokeDefine.GetDeviceUUID()));
    }

    @Test
    public void registeredDevicesAreListedAndDeletingThisOneLogsOut() throws Exception {
        String phone = NewAccount("device12");
        // Two server logins register two devices for the account: this device's UUID and
        // "old_tablet".
        assertEquals("success", ServerLogin("ezok", phone, "device12", KaraokeDefine.GetDeviceUUID()));
        assertEquals("success", ServerLogin("ezok", phone, "device12", "old_tablet"));
        SignIn("ezok", phone, "device12", "");
        AppRunner runner = new AppRunner();
        MyPageActivity myPage = OpenMyPage(runner, phone);
        DeviceRegistActivity devices = Open(runner, myPage, R.id.layout_activity_mypage_device_regist, DeviceRegistActivity.class);
        ListView list = devices.findViewById(R.id.listview_activity_device_regist);
        // Waits until both rows are laid out, because DeleteRow reaches a row through its child
        // view.
        Until("two devices", () -> list.getChildCount() == 2);

        // the other device: removed, the list reloads
        DeleteRow(list, 1);
        // After a delete the list reloads, so the test waits until both the adapter count and the
        // laid-out rows are down to one.
        Until("one device", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals(Text(R.string.toast_msg_device_regist_success), Toast());
        // Removing the other device leaves this device logged in.
        assertTrue(GlobalDefine.IsLogined());

        // this device: the screen ends and my page logs out
        DeleteRow(list, 0);
        Until("this device removed", devices::isFinishing);
        ReturnResult(myPage, devices);
        assertTrue(myPage.isFinishing());
        assertFalse(GlobalDefine.IsLogined());
        // The server then reports no registered devices for the account.
        assertEquals(0, Api("getDeviceRegist", "id", phone, "pw", "device12", "account_type", "ezok").getAsJsonObject("content").get("device_regist_total").getAsInt());
    }

    static void DeleteRow(ListView list, int row) {
        // row is the index of a laid-out child view, not an adapter position, so the row must be
        // visible. The delete asks for confirmation, and the latest dialog's positive button
        // confirms it.
        list.getChildAt(row).findViewById(R.id.btn_device_regist_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void shareSendsTheInviteLinkAndItsQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignIn("ezok", "0811111111", "ticket1234", "");
        AppRunner runner = new AppRunner();
        ShareActivity share = Open(runner, OpenMyPage(runner, "0811111111"), R.id.btn_activity_mypage_share, ShareActivity.class);
        // The link is the server URL property with the install path appended directly, so the
        // property must end with "/" for the two parts to join.
        String link = System.getProperty("karaoke.server.url") + "smartktvthai/applicationInstall.do?recommenderId=0811111111";

        Click(share, R.id.btn_activity_share_link);
        // The share goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent text = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // Checked with endsWith, so the shared text may have words before the link.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        QRCodeView qr = share.findViewById(R.id.img_activity_share_qrcode);
        // Waits until the QR bitmap exists and has been set as the view's background.
        Until("QR code drawn", () -> qr.GetQRCodeBitmap() != null && qr.getBackground() != null);
        // left at once: the code finished after the screen is gone is not drawn (it threw)
        Robolectric.buildActivity(ShareActivity.class).create().destroy();
        // Gives the destroyed screen's QR work a second to finish. Idling the main looper then
        // runs anything that work posted, so its effect falls within this test.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Click(share, R.id.btn_activity_share_qrcode);
        // Sharing the QR code also goes through a chooser. Its inner intent carries a PNG as a
        // content Uri from the app's file provider.
        Intent image = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.nordalor.karaoke.fileprovider", uri.getAuthority());
        assertEquals("image/png", image.getType());
        // the file the provider serves under "files" (file_paths.xml: files-path ".")
        assertEquals("/files/share.png", uri.getPath());
        // Reads back the file the provider serves, decodes its pixels with ZXing, and requires the
        // QR text to equal the invite link exactly.
        byte[] file = Files.readAllBytes(new File(app.getFilesDir(), "share.png").toPath());
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        int[] pixels = new int[png.getWidth() * png.getHeight()];
        png.getPixels(pixels, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText();
        assertEquals(link, decoded);
    }
}
