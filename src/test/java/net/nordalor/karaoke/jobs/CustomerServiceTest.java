/*
 * Exercises the customer service screen under Robolectric, with the test hosts started once for
 * the class. The first test reaches the screen as a user does, from the home drawer, then opens
 * the manual and polls until the PDF view reports its pages. The other two tests start the screen
 * directly and inspect the intents it hands to its shadow. The call row goes through a confirm
 * dialog; the FAQ, business and chat rows start activities at once. A refused CALL_PHONE
 * permission ends with a toast, and no activity or dialog follows it.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.WebViewTest.App;
import static net.nordalor.karaoke.jobs.WebViewTest.ClickDrawerItem;
import static net.nordalor.karaoke.jobs.WebViewTest.LatestDialog;
import static net.nordalor.karaoke.jobs.WebViewTest.Login;
import static net.nordalor.karaoke.jobs.WebViewTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.github.barteksc.pdfviewer.PDFView;

import java.time.Duration;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.CustomerServiceActivity;
import net.nordalor.karaoke.ui.activity.ForBusinessUserActivity;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.PDFViewerActivity;
import net.nordalor.karaoke.ui.activity.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Customer service from the drawer; the manual PDF opens in the PDF viewer; the call, FAQ,
 * business page and LINE chat links act.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        WebViewTest.Hosts();
    }

    @Test
    public void drawerOpensCustomerServiceAndItsManual() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        AppRunner runner = new AppRunner();
        HomeActivity home = runner.Start(new Intent(App(), HomeActivity.class));
        ClickDrawerItem(home, R.string.activity_home_navi_customer_service);
        // RunUntil waits up to ten seconds for the screen. The assertion after it names the
        // missing screen rather than failing on a null further down.
        CustomerServiceActivity service = runner.RunUntil(CustomerServiceActivity.class, Duration.ofSeconds(10));
        assertTrue("customer service not opened", service != null);

        service.findViewById(R.id.layout_activity_customer_service_item_manual).performClick();
        PDFViewerActivity manual = runner.RunUntil(PDFViewerActivity.class, Duration.ofSeconds(10));
        assertEquals("User manual", manual.getSupportActionBar().getTitle().toString());
        PDFView pdf = manual.findViewById(R.id.pdfView_activity_pdfviewer);
        // The page count is polled rather than read once, and exactly one page is expected only
        // after it turns positive.
        Until("manual pages", () -> pdf.getPageCount() > 0);
        assertEquals(1, pdf.getPageCount());
        assertTrue(!manual.isFinishing());
    }

    @Test
    public void callFaqBusinessAndChatRowsAct() throws Exception {
        AppRunner.PrepareDevice();
        // No login here: these rows are exercised on a prepared device alone.
        CustomerServiceActivity service = new AppRunner().Start(new Intent(App(), CustomerServiceActivity.class));

        service.findViewById(R.id.layout_activity_customer_service_item_call_center).performClick();
        // The call row only opens a confirmation dialog. The call intent appears after its
        // positive button is pressed, so the click must come before the next started activity is
        // read.
        LatestDialog().findViewById(R.id.dialog_positive).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each later row reads
        // only the intent its own click started.
        Intent call = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5550"), call.getData());

        service.findViewById(R.id.layout_activity_customer_service_item_faq).performClick();
        Intent faq = shadowOf(service).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("FAQ", faq.getStringExtra("action_bar_title"));
        assertEquals("https://www.karaoke-help.example/android", faq.getStringExtra("web_page_url"));

        service.findViewById(R.id.layout_activity_customer_service_item_for_business_users_message).performClick();
        assertEquals(ForBusinessUserActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

        service.findViewById(R.id.layout_activity_customer_service_item_line_chatbot_message).performClick();
        Intent chat = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(Uri.parse("line://ti/p/@examplebot"), chat.getData());
    }

    @Test
    public void callWithoutThePhonePermissionAsksAndARefusalSaysSo() throws Exception {
        AppRunner.PrepareDevice();
        // With the permission denied, the click asks for it instead of opening the call dialog
        // that the previous test confirmed.
        shadowOf(App()).denyPermissions(Manifest.permission.CALL_PHONE);
        CustomerServiceActivity service = new AppRunner().Start(new Intent(App(), CustomerServiceActivity.class));
        service.findViewById(R.id.layout_activity_customer_service_item_call_center).performClick();
        // The same request code that the screen used is fed back to onRequestPermissionsResult
        // below, so the screen's call-phone handling receives the answer.
        assertEquals(5, shadowOf(service).getLastRequestedPermission().requestCode);
        // Draining this intent empties the queue, so the null check below sees only what the
        // refusal itself starts.
        shadowOf(service).getNextStartedActivity(); // the system's permission screen
        // The test delivers the denial by calling the callback directly with the denied result for
        // CALL_PHONE.
        service.onRequestPermissionsResult(5, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(App().getString(R.string.toast_msg_permission_dinied_call_phone), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(service).getNextStartedActivity());
        assertEquals("no call dialog", null, ShadowDialog.getLatestDialog());
    }
}
