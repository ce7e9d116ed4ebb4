/*
 * Drives the coupon screen under Robolectric against hosts started once for the class. UseCoupon
 * types a number, clicks the use button and polls until the full-screen progress layout is hidden
 * and a toast exists, then returns that toast's text. One test logs in with a ticket holder and
 * checks the success toast and the ticket state GlobalDefine reports afterwards. The other checks
 * the use button's enabled state and three failure toasts in turn on one screen. Each test
 * prepares the device and logs in itself before starting the activity.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.WebViewTest.App;
import static net.nordalor.karaoke.jobs.WebViewTest.Login;
import static net.nordalor.karaoke.jobs.WebViewTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.CouponActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A valid coupon extends the ticket (user info refreshed); wrong, expired and used coupons give their messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponTest {

    /**
     * BeforeClass runs once, so the hosts are up before either test's login.
     */
    @BeforeClass
    public static void StartHosts() throws Exception {
        WebViewTest.Hosts();
    }

    /** Types the coupon number, presses the button and waits for the answer; returns the toast. */
    static String UseCoupon(CouponActivity coupon, String number) throws InterruptedException {
        // Clearing first matters because the wait below ends on any latest toast; a toast left
        // from the previous coupon would end it at once and return the earlier message.
        ShadowToast.reset();
        ((EditText) coupon.findViewById(R.id.edit_activity_coupon_number)).setText(number);
        coupon.findViewById(R.id.btn_activity_coupon_use_coupon).performClick();
        View progress = coupon.findViewById(R.id.layout_full_progress);
        // Both conditions are needed: the hidden progress layout marks the request as finished,
        // and a non-null toast marks the answer as shown.
        Until("coupon answer", () -> progress.getVisibility() == View.GONE && ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void validCouponExtendsTheTicket() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234"); // its 30 days ticket has at most 25 days left
        GlobalDefine.UpdateContentStateDefine(App(), null);
        CouponActivity coupon = new AppRunner().Start(new Intent(App(), CouponActivity.class)); // as the drawer opens it
        assertEquals("Coupon used: 7 Days Coupon", UseCoupon(coupon, "WELCOME-7DAYS"));
        assertFalse("user info refreshed", GlobalDefine.IsExpired());
        // The ticket had at most 25 days left, so 31 or more is only reachable with the seven days
        // added, and it is more than the 30-day ticket alone allows; for example 25 + 7 = 32
        // passes.
        assertTrue("ticket days " + GlobalDefine.GetTicketRemainDay(), GlobalDefine.GetTicketRemainDay() >= 31);
    }

    @Test
    public void wrongExpiredAndUsedCouponsGiveTheirMessages() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        CouponActivity coupon = new AppRunner().Start(new Intent(App(), CouponActivity.class));
        Button use = coupon.findViewById(R.id.btn_activity_coupon_use_coupon);
        // This is checked before anything is typed. The three coupons below then reuse the same
        // screen, and each call resets the toasts first.
        assertFalse("no number typed", use.isEnabled());
        assertEquals(App().getString(R.string.toast_msg_use_coupon_fail_coupon_number_error), UseCoupon(coupon, "NO-SUCH-COUPON"));
        assertEquals(App().getString(R.string.toast_msg_use_coupon_fail_coupon_expire_error), UseCoupon(coupon, "SPRING-2023"));
        assertEquals(App().getString(R.string.toast_msg_use_coupon_fail_coupon_use_error), UseCoupon(coupon, "USED-COUPON"));
        ((EditText) coupon.findViewById(R.id.edit_activity_coupon_number)).setText("");
        assertFalse("number cleared", use.isEnabled());
    }
}
