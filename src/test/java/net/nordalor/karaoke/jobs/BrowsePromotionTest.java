/*
 * Checks that the home screen's popups and banners act on a tap: a link popup starts a browser
 * view intent and hides the popups, and a promotion leads through the payment-type list to the QR
 * or the regular payment screen with product, amount and reference extras. Both tests log in on a
 * reset device, wait for the popups, then read started activities from Robolectric's queue through
 * BrowseTest's statically imported helpers.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.PaymentActivity;
import net.nordalor.karaoke.ui.activity.QRPaymentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's banners and popups act: a link opens the browser, a promotion the payment choice. */
@RunWith(RobolectricTestRunner.class)
public class BrowsePromotionTest {

    /**
     * Starts the local hosts once for the class.
     */
    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    /**
     * Each test begins with a reset device and reset app statics.
     */
    @Before
    public void Device() throws Exception {
        FreshDevice();
    }

    @Test
    public void linkOpensTheBrowserAndPromotionOpensThePaymentChoice() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        View popups = home.findViewById(R.id.layout_activity_home_popup_main);
        Until(runner, () -> popups.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        // Takes the earliest started intent off the queue, so later calls return those the taps
        // start.
        NextStarted();

        // popup 1 links to notice 1: the browser opens it and the popup closes
        Image(home, R.id.viewpager_activity_home_popup, 0, R.id.img_fragment_popup).performClick();
        Intent browser = NextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data string is also the failure message, so a wrong URL shows in full; only its end
        // is fixed, not the host.
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("smartktvthai/noticedetail.do?id=1"));
        assertEquals(View.GONE, popups.getVisibility());

        // banner 2 sells the 7 days promotion: the payment choice, then PromptPay's QR payment
        Image(home, R.id.viewpager_activity_home_banner, 1, R.id.img_fragment_banner).performClick();
        // Lets the payment-type dialog appear before it is read.
        Idle(runner, 300);
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        // Three payment types are offered; position 1 is PromptPay.
        assertEquals(3, choice.getCount());
        assertEquals(Text(R.string.activity_ticket_payment_type_prompt_pay), choice.getItemAtPosition(1));
        // Picks PromptPay, which opens the QR payment screen with the promotion's extras.
        choice.performItemClick(null, 1, 1);
        Intent qr = NextStarted();
        assertEquals(QRPaymentActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("3", qr.getStringExtra("product_id"));
        assertEquals("19", qr.getStringExtra("amount"));
        assertEquals("PROMO7", qr.getStringExtra("ref2"));
    }

    /**
     * The second popup holds the promotion; LINE Pay first asks for confirmation, and only the
     * positive answer opens the payment screen and hides the popups.
     */
    @Test
    public void promotionPopupAsksBeforeThePaymentPageAndStaysOnCancel() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        View popups = home.findViewById(R.id.layout_activity_home_popup_main);
        Until(runner, () -> popups.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        NextStarted();

        // Kept so the same popup can be tapped again after the cancel.
        View promotion = Image(home, R.id.viewpager_activity_home_popup, 1, R.id.img_fragment_popup);
        promotion.performClick();
        Idle(runner, 300);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(null, 0, 0); // LINE Pay
        Idle(runner, 300);
        assertEquals(Text(R.string.dialog_msg_move_to_payment_page), DialogMessage());
        DialogButton(runner, R.id.dialog_negative);
        assertEquals("cancelled: nothing opens, the popup stays", null, NextStarted());
        assertEquals(View.VISIBLE, popups.getVisibility());

        promotion.performClick();
        Idle(runner, 300);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(null, 0, 0);
        Idle(runner, 300);
        DialogButton(runner, R.id.dialog_positive);
        Intent pay = NextStarted();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The LINE Pay path carries product 4 where PromptPay from the banner carried product 3;
        // the reference is PROMO7 in both.
        assertEquals("4", pay.getStringExtra("product_id"));
        assertEquals("PROMO7", pay.getStringExtra("ref2"));
        assertEquals(View.GONE, popups.getVisibility());
    }

    /** The image of page position of a banner or popup pager, as the pager shows it. */
    static View Image(HomeActivity home, int pagerId, int position, int imageId) {
        ViewPager pager = home.findViewById(pagerId);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(imageId);
    }
}
