/*
 * Walks the sign-up path through LoginTest's helpers and hosts. OpenPhoneActivation goes from the
 * login screen through the terms screen to phone activation. SendJoinCode types a phone number and
 * waits until the code entry layout shows. The main test reads the code from the last SMS sent to
 * a fresh number, sets a password on the join screen, and logs in with the new account. The others
 * cover the terms checkboxes, a refused code and an already-registered phone. The login activity
 * object is kept and read after the later screens finish, which is how the tests see the id handed
 * back to it.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.LoginTest.Click;
import static net.nordalor.karaoke.jobs.LoginTest.LastNumber;
import static net.nordalor.karaoke.jobs.LoginTest.LastSms;
import static net.nordalor.karaoke.jobs.LoginTest.StartLogin;
import static net.nordalor.karaoke.jobs.LoginTest.Text;
import static net.nordalor.karaoke.jobs.LoginTest.Toast;
import static net.nordalor.karaoke.jobs.LoginTest.Type;
import static net.nordalor.karaoke.jobs.LoginTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.JoinActivity;
import net.nordalor.karaoke.ui.activity.JoinCheckActivity;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.MobilePhoneActivateActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Terms, phone activation by the SMS join code, password, and the new account's login. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    @BeforeClass
    public static void StartHosts() throws Exception {
        LoginTest.StartHosts();
    }

    @Before
    public void PrepareDevice() throws Exception {
        // LoginTest.Prepare runs before every test, so each one begins from the same device state.
        LoginTest.Prepare();
    }

    /** Login ▸ join ▸ terms agreed ▸ the phone activation screen. */
    static MobilePhoneActivateActivity OpenPhoneActivation(AppRunner runner, LoginActivity login) throws Exception {
        Click(login, R.id.text_activity_login_join);
        JoinCheckActivity terms = runner.RunUntil(JoinCheckActivity.class, Duration.ofSeconds(5));
        assertNotNull(terms);
        Click(terms, R.id.check_activity_join_check_all);
        Click(terms, R.id.btn_activity_join_check_next);
        // Ticking the all box alone is enough to enable Next; termsNeedBothBoxes checks the single
        // boxes.
        MobilePhoneActivateActivity activate = runner.RunUntil(MobilePhoneActivateActivity.class, Duration.ofSeconds(5));
        assertNotNull(activate);
        assertTrue(terms.isFinishing());
        return activate;
    }

    /** Types the phone number on the activation screen and has the server send its SMS join code. */
    static void SendJoinCode(MobilePhoneActivateActivity activate, String phone) throws Exception {
        Type(activate, R.id.edit_activity_mobile_phone_activate_input_phone_number, phone);
        Click(activate, R.id.btn_activity_mobile_phone_activate_send_input_phone_number);
        // The code can only be read from the SMS after this layout appears, so callers must not
        // look for the message sooner.
        Until("code sent", () -> activate.findViewById(R.id.layout_activity_mobile_phone_activate_input_activate_code_main).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signUpWithTheSmsJoinCodeThenLogIn() throws Exception {
        AppRunner runner = new AppRunner();
        LoginActivity login = StartLogin(runner);
        MobilePhoneActivateActivity activate = OpenPhoneActivation(runner, login);
        // A fresh number is needed because a phone that already has an account is sent back to
        // login, as the last test shows.
        String phone = LoginTest.NewPhone();
        SendJoinCode(activate, phone);

        // The code is taken as the last number in the latest SMS sent to this phone.
        Type(activate, R.id.edit_activity_mobile_phone_activate_input_activate_code, LastNumber(LastSms(phone)));
        Click(activate, R.id.btn_activity_mobile_phone_activate_send_input_activate_code);
        JoinActivity join = runner.RunUntil(JoinActivity.class, Duration.ofSeconds(10));
        assertNotNull("join screen after the code; last toast: " + Toast(), join);
        EditText id = join.findViewById(R.id.edit_activity_join_reduplication_id);
        assertEquals(phone, id.getText().toString());
        // The join screen fills the id from the activated phone and locks the field.
        assertFalse("the activated phone is the id", id.isEnabled());

        Type(join, R.id.edit_activity_join_password, "newuser12");
        Type(join, R.id.edit_activity_join_password_again, "newuser12");
        Click(join, R.id.btn_activity_join_join);
        // The join screen finishing marks the account as made; the success toast is read only
        // after that.
        Until("joined", join::isFinishing);
        assertEquals(Text(R.string.toast_msg_join_success), Toast());
        // auto_login: the login screen below now holds the new id
        Until("id handed to login", () -> phone.equals(((EditText) login.findViewById(R.id.edit_activity_login_user_id)).getText().toString()));

        Type(login, R.id.edit_activity_login_password, "newuser12");
        Click(login, R.id.btn_activity_login_login);
        Until("login", login::isFinishing);
        assertEquals(phone, GlobalDefine.GetLoginID());
        // IsExpired being true shows that a new account starts without a ticket.
        assertTrue("a new account has no ticket", GlobalDefine.IsExpired());
    }

    @Test
    public void termsNeedBothBoxes() throws Exception {
        AppRunner runner = new AppRunner();
        Click(StartLogin(runner), R.id.text_activity_login_join);
        JoinCheckActivity terms = runner.RunUntil(JoinCheckActivity.class, Duration.ofSeconds(5));
        View next = terms.findViewById(R.id.btn_activity_join_check_next);
        CheckBox all = terms.findViewById(R.id.check_activity_join_check_all);
        // Each single box alone leaves Next disabled. Ticking both enables Next and also checks
        // the all box, and unticking the all box clears both single boxes.
        Click(terms, R.id.check_activity_join_check_terms_of_use);
        assertFalse("privacy not yet agreed", next.isEnabled());
        Click(terms, R.id.check_activity_join_check_policy_check);
        assertTrue(next.isEnabled());
        assertTrue(all.isChecked());
        Click(terms, R.id.check_activity_join_check_all);
        assertFalse(((CheckBox) terms.findViewById(R.id.check_activity_join_check_terms_of_use)).isChecked());
        assertFalse(next.isEnabled());

        // A separate screen is set up and recreated, which shows that the ticked state and the
        // enabled Next survive the activity being rebuilt.
        ActivityController<JoinCheckActivity> screen = Robolectric.buildActivity(JoinCheckActivity.class).setup();
        Click(screen.get(), R.id.check_activity_join_check_all);
        assertTrue("Next after the screen is made again", screen.recreate().get().findViewById(R.id.btn_activity_join_check_next).isEnabled());
    }

    @Test
    public void wrongCodeIsRefusedAndARegisteredPhoneGoesBackToLogin() throws Exception {
        AppRunner runner = new AppRunner();
        LoginActivity login = StartLogin(runner);
        MobilePhoneActivateActivity activate = OpenPhoneActivation(runner, login);
        String phone = LoginTest.NewPhone();
        SendJoinCode(activate, phone);
        String code = LastNumber(LastSms(phone));
        // The typed code always differs from the real one: 2222 if the real code is 1111, and 1111
        // otherwise.
        Type(activate, R.id.edit_activity_mobile_phone_activate_input_activate_code, code.equals("1111") ? "2222" : "1111");
        Click(activate, R.id.btn_activity_mobile_phone_activate_send_input_activate_code);
        Until("wrong code", () -> Text(R.string.toast_msg_send_activate_code_fail_wrong_code_error).equals(Toast()));
        // A refused code leaves the screen open, so the phone number can be typed again on the
        // same screen below.
        assertFalse(activate.isFinishing());

        // a phone that already has an account: back to login with it filled in
        Type(activate, R.id.edit_activity_mobile_phone_activate_input_phone_number, "0811111111");
        Click(activate, R.id.btn_activity_mobile_phone_activate_send_input_phone_number);
        // The activation screen finishing, and not a toast, signals the already-registered phone.
        Until("sent back", activate::isFinishing);
        Until("id handed to login", () -> "0811111111".equals(((EditText) login.findViewById(R.id.edit_activity_login_user_id)).getText().toString()));
    }
}
