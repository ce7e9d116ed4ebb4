/*
 * Tests three payment screens, each started with the intent TicketActivity builds. The wallet
 * payment and the credit card payment load in a WebView, and the QR payment shows an image that
 * can be saved and shared. WebViewTest's Browser shadow records each page's URL, body and posted
 * data. Its Answer method delivers a chosen body for a URL, and that is how each paid result
 * reaches the screen. Paid and failed outcomes are told apart by a toast and by
 * GlobalDefine.IsExpired. Each test first marks the user expired, and only a paid result that
 * refreshes the user info clears it. Native graphics mode gives real bitmaps, so the QR image and
 * the saved PNG have real sizes.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.WebViewTest.App;
import static net.nordalor.karaoke.jobs.WebViewTest.ClickRow;
import static net.nordalor.karaoke.jobs.WebViewTest.LatestDialog;
import static net.nordalor.karaoke.jobs.WebViewTest.Login;
import static net.nordalor.karaoke.jobs.WebViewTest.Page;
import static net.nordalor.karaoke.jobs.WebViewTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.CreditCardPaymentActivity;
import net.nordalor.karaoke.ui.activity.PaymentActivity;
import net.nordalor.karaoke.ui.activity.QRPaymentActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * LINE Pay and the free path, the credit card and PromptPay QR against the billing
 * stand-in, which never reports a payment paid; where a test needs a paid answer it gives the answer
 * itself, as the provider's result page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { WebViewTest.Browser.class, WebViewTest.FileChooser.class })
public class PaymentTest {
    // The wallet gateway's confirm address. Answering on it plays back the page the gateway would
    // return after the user confirms.
    static final String LINE_PAY_CONFIRM = "https://partnerwallet.mpay.co.th/partner-wallet-gateway/rlp/payment/confirm?transactionId=1";
    // Every injected answer below is wrapped as PRE + json + "</pre>", matching that plain-text
    // form.
    static final String PRE = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">"; // how a WebView shows a plain-text answer

    @BeforeClass
    public static void StartHosts() throws Exception {
        WebViewTest.Hosts();
    }

    /** The intent TicketActivity.MoveToPaymentPage builds. */
    static Intent PaymentIntent(Class<? extends Activity> page, String productID, String amount, String ref2) {
        // All three extras are strings. For example, ("4", "99", "P30") gives product 4 for 99
        // with ref2 P30.
        return new Intent(App(), page).putExtra("product_id", productID).putExtra("amount", amount).putExtra("ref2", ref2);
    }

    static void AsExpiredLocally() {
        // The assert pins the precondition: only a later refresh of the user info can turn
        // IsExpired false again.
        GlobalDefine.UpdateContentStateDefine(App(), null); // as after a logout: no valid ticket known
        assertTrue(GlobalDefine.IsExpired());
    }

    @Test
    public void linePayShowsTheUnpaidBillingPageAndBackingOutCancels() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        PaymentActivity payment = new AppRunner().Start(PaymentIntent(PaymentActivity.class, "4", "99", "P30"));
        WebViewTest.Browser page = Page(payment, R.id.webview_payment);
        Until("billing page", () -> page.mBody != null);
        // Lets pending work finish before the progress overlay's visibility is read.
        WebViewTest.Idle();
        assertTrue(page.mUrl, page.mUrl.contains("paymentPage.do?trans="));
        assertTrue(page.mBody, page.mBody.contains(": unpaid.") && page.mBody.contains("The payment was not completed."));
        assertEquals(View.GONE, payment.findViewById(R.id.layout_full_progress).getVisibility());
        assertFalse(payment.isFinishing());

        // The first back press is declined and keeps the page; only the second, confirmed, cancels
        // with a toast.
        payment.onBackPressed();
        LatestDialog().findViewById(R.id.dialog_negative).performClick(); // "no": stays on the page
        assertFalse(payment.isFinishing());
        payment.onBackPressed();
        LatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(App().getString(R.string.toast_msg_payment_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void linePayCountsOnlyResponseCode7048AsPaid() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        AsExpiredLocally();
        PaymentActivity declined = new AppRunner().Start(PaymentIntent(PaymentActivity.class, "4", "99", "P30"));
        WebViewTest.Browser page = Page(declined, R.id.webview_payment);
        Until("billing page", () -> page.mBody != null);
        // Any responseCode other than 7048 is treated as a failure, so the activity closes with
        // the unknown-error toast and the user stays expired.
        page.Answer(LINE_PAY_CONFIRM, PRE + "{\"responseData\":{\"responseCode\":\"1102\"}}</pre>");
        Until("declined payment closes", declined::isFinishing);
        assertEquals(App().getString(R.string.toast_msg_payment_fail_unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalDefine.IsExpired());

        PaymentActivity paid = new AppRunner().Start(PaymentIntent(PaymentActivity.class, "4", "99", "P30"));
        WebViewTest.Browser paidPage = Page(paid, R.id.webview_payment);
        Until("billing page", () -> paidPage.mBody != null);
        // The same flow with 7048 counts as paid: it shows the success toast and refreshes the
        // user info, so IsExpired turns false.
        paidPage.Answer(LINE_PAY_CONFIRM, PRE + "{\"responseData\":{\"responseCode\":\"7048\"}}</pre>");
        Until("paid payment closes", paid::isFinishing);
        assertEquals(App().getString(R.string.toast_msg_payment_success), ShadowToast.getTextOfLatestToast());
        assertFalse("user info refreshed", GlobalDefine.IsExpired());
    }

    @Test
    public void creditCardPageIsPostedAndItsUnpaidAnswerFails() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        AsExpiredLocally();
        CreditCardPaymentActivity card = new AppRunner().Start(PaymentIntent(CreditCardPaymentActivity.class, "6", "99", "P30"));
        WebViewTest.Browser page = Page(card, R.id.webview_creditcard_payment);
        Until("card form", () -> page.mBody != null);
        assertEquals(GlobalDefine.GetFeatures().GetApiURL() + "2C2P_RedirectAPI_Request.do", page.mUrl);
        // The form is posted, not fetched. The body carries the amount, ref2, the login id, the
        // account type and the password, form-encoded in that order.
        assertEquals("amount=99&ref2=P30&id=0811111111&account_type=ezok&pw=ticket1234", page.mPostData);
        assertTrue(page.mBody, page.mBody.contains("Card payment of 99 THB"));

        // Submit follows the form to the frontend response page, whose unpaid answer ends the
        // payment as failed.
        page.Submit(); // the user presses Pay; the stand-in answers unpaid
        Until("unpaid payment closes", card::isFinishing);
        assertTrue(page.mUrl.endsWith("2C2P_RedirectAPI_FrontendResponse.do"));
        assertEquals(App().getString(R.string.toast_msg_payment_fail_unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalDefine.IsExpired());
    }

    @Test
    public void creditCardPaidAnswerRefreshesTheUserInfo() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        AsExpiredLocally();
        // Built through a controller so the test can take the finished activity through the rest
        // of its lifecycle.
        ActivityController<CreditCardPaymentActivity> controller = Robolectric.buildActivity(CreditCardPaymentActivity.class,
                PaymentIntent(CreditCardPaymentActivity.class, "6", "99", "P30")).setup();
        CreditCardPaymentActivity card = controller.get();
        WebViewTest.Browser page = Page(card, R.id.webview_creditcard_payment);
        Until("card form", () -> page.mBody != null);
        // A payment_code of "000" is answered on the frontend response address and is taken as
        // paid.
        page.Answer(GlobalDefine.GetFeatures().GetApiURL() + "2C2P_RedirectAPI_FrontendResponse.do", PRE + "{\"payment_code\":\"000\"}</pre>");
        Until("paid payment closes", card::isFinishing);
        // The toast and the refreshed state are checked only after destroy and an idle.
        controller.pause().stop().destroy(); // as the system ends a finished activity
        WebViewTest.Idle();
        assertEquals(App().getString(R.string.toast_msg_payment_success), ShadowToast.getTextOfLatestToast());
        assertFalse("user info refreshed", GlobalDefine.IsExpired());
    }

    @Test
    public void promptPayShowsTheQrImageThenSavesAndSharesIt() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        new File(GlobalDefine.GetRootDirectory()).mkdirs(); // as the app's start leaves it (movies are kept there)
        Intent intent = PaymentIntent(QRPaymentActivity.class, "3", "99", "P30").putExtra("action_bar_title", "PromptPay");
        QRPaymentActivity qr = new AppRunner().Start(intent);
        View image = qr.findViewById(R.id.img_activity_qr_payment_qrcode);
        // Waits until the QR bitmap has been set as the view's background; it is 300 pixels wide.
        Until("QR image", () -> image.getBackground() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getBackground()).getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.layout_activity_qr_payment_main).getVisibility());
        assertEquals(View.GONE, qr.findViewById(R.id.layout_activity_qr_payment_error_message).getVisibility());

        qr.findViewById(R.id.btn_activity_qr_payment_save).performClick();
        String saved = ShadowToast.getTextOfLatestToast();
        // Removing the placeholder leaves the text before the path. For a template like "Saved:
        // %1$s", the toast "Saved: <root>/qrcode_x.png" yields the path after the prefix.
        String prefix = App().getString(R.string.toast_msg_save_qr_code_success).replace("%1$s", "");
        assertTrue(saved, saved.startsWith(prefix + GlobalDefine.GetRootDirectory() + "/qrcode_"));
        File file = new File(saved.substring(prefix.length()));
        byte[] png = Files.readAllBytes(file.toPath());
        assertEquals(300, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // The last broadcast must ask the media scanner to index exactly the saved file.
        Intent scan = shadowOf(App()).getBroadcastIntents().get(shadowOf(App()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());

        qr.findViewById(R.id.btn_activity_qr_payment_share).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent of a PNG.
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the app's FileProvider: authority package + ".fileprovider",
        // path files/share.png.
        assertEquals("content://" + App().getPackageName() + ".fileprovider/files/share.png", shared.toString());
        assertTrue(new File(App().getFilesDir(), "share.png").length() > 0);
    }

    @Test
    public void promptPayForAProductNotOnSaleSaysSo() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        // Product 3 with ref2 P365, unlike P30 above, is refused, and the screen closes with the
        // payment-id error toast.
        QRPaymentActivity qr = new AppRunner().Start(PaymentIntent(QRPaymentActivity.class, "3", "99", "P365"));
        Until("refused payment closes", qr::isFinishing);
        assertEquals(App().getString(R.string.toast_msg_payment_fail_payment_id_error), ShadowToast.getTextOfLatestToast());
    }
}
