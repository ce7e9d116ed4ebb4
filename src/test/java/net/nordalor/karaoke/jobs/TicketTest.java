/*
 * Checks TicketActivity's payment history tab, its tab of tickets for sale, and the path from a
 * ticket to a payment screen, using WebViewTest's static helpers. Each test prepares the device,
 * logs in in memory and starts the activity through AppRunner. It then waits with Until for a list
 * to fill from the server, reads the rows' texts with Rows, and steps through the payment type
 * dialog and the confirm dialog with ClickRow and LatestDialog. The payment screen the activity
 * opened, and its extras, are read from the next activity the activity started.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.WebViewTest.App;
import static net.nordalor.karaoke.jobs.WebViewTest.ClickRow;
import static net.nordalor.karaoke.jobs.WebViewTest.LatestDialog;
import static net.nordalor.karaoke.jobs.WebViewTest.Login;
import static net.nordalor.karaoke.jobs.WebViewTest.Rows;
import static net.nordalor.karaoke.jobs.WebViewTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.CreditCardPaymentActivity;
import net.nordalor.karaoke.ui.activity.PaymentActivity;
import net.nordalor.karaoke.ui.activity.QRPaymentActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The payment history, the tickets for sale, and buying one leads to the choice of payment type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketTest {

    /**
     * Starts the same hosts as WebViewTest, which the shared helpers rely on.
     */
    @BeforeClass
    public static void StartHosts() throws Exception {
        WebViewTest.Hosts();
    }

    @Test
    public void ticketScreenListsHistoryAndBuyingLeadsToThePaymentChoice() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        TicketActivity ticket = new AppRunner().Start(new Intent(App(), TicketActivity.class)); // as the drawer opens it
        ListView history = ticket.findViewById(R.id.listview_activity_ticket_payment_history_list);
        // Waits until the history list is visible and has at least one row from the server.
        Until("payment history", () -> history.getVisibility() == View.VISIBLE && history.getAdapter().getCount() > 0);
        String first = Rows(history).get(0);
        // The first history row shows the product, the payment type and the adapter's string for a
        // used ticket.
        assertTrue(first, first.contains("30 Days Ticket") && first.contains("LINE Pay") && first.contains(App().getString(R.string.payment_history_list_adapter_use)));

        ((TabLayout) ticket.findViewById(R.id.tab_activity_ticket)).getTabAt(1).select();
        ListView sale = ticket.findViewById(R.id.listview_activity_ticket_sell_payment_list);
        Until("tickets for sale", () -> sale.getVisibility() == View.VISIBLE && sale.getAdapter().getCount() > 0);
        assertEquals(View.GONE, ticket.findViewById(R.id.layout_activity_ticket_payment_history_list_main).getVisibility());
        List<String> products = Rows(sale);
        assertTrue(products.toString(), products.get(0).contains("30 Days Ticket") && products.get(0).contains("99 THB"));
        // No row of the sale list contains "Promotion".
        assertFalse("promotions are sold through banners only", products.toString().contains("Promotion"));

        ClickRow(sale, "30 Days Ticket");
        // Clicking a ticket shows the dialog of payment types.
        Dialog choice = LatestDialog();
        ListView types = choice.findViewById(R.id.dialog_list_view);
        // Each row ends with a newline because Texts adds one after each TextView.
        assertEquals(Arrays.asList("LINE Pay\n", "PromptPay\n", "Credit card\n"), Rows(types));
        ClickRow(types, "LINE Pay");
        Dialog confirm = LatestDialog();
        assertEquals(App().getString(R.string.dialog_msg_move_to_payment_page), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming starts the payment screen, recorded as the activity's next started activity.
        confirm.findViewById(R.id.dialog_positive).performClick();
        Intent payment = shadowOf(ticket).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The extras carry the product as the server lists it: its ID, price and reference.
        assertEquals("4", payment.getStringExtra("product_id"));
        assertEquals("99", payment.getStringExtra("amount"));
        assertEquals("P30", payment.getStringExtra("ref2"));
    }

    @Test
    public void buyTicketOpensTheSaleTabAndEachPaymentTypeItsPage() throws Exception {
        AppRunner.PrepareDevice();
        Login("0811111111", "ticket1234");
        // The buy_ticket extra opens the sale tab directly, without a tab click.
        Intent intent = new Intent(App(), TicketActivity.class).putExtra("buy_ticket", true); // as after the Buy-ticket dialog
        TicketActivity ticket = new AppRunner().Start(intent);
        ListView sale = ticket.findViewById(R.id.listview_activity_ticket_sell_payment_list);
        Until("tickets for sale", () -> sale.getVisibility() == View.VISIBLE && sale.getAdapter().getCount() > 0);

        // PromptPay opens its QR page at once, without the confirm step
        ClickRow(sale, "90 Days Ticket");
        ClickRow(LatestDialog().findViewById(R.id.dialog_list_view), "PromptPay");
        // PromptPay starts its screen without a confirm dialog.
        Intent qr = shadowOf(ticket).getNextStartedActivity();
        assertEquals(QRPaymentActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(Arrays.asList("3", "249", "P90", "PromptPay"),
                Arrays.asList(qr.getStringExtra("product_id"), qr.getStringExtra("amount"), qr.getStringExtra("ref2"), qr.getStringExtra("action_bar_title")));

        // a credit card goes through the confirm step; cancelling it opens nothing
        ClickRow(sale, "90 Days Ticket");
        ClickRow(LatestDialog().findViewById(R.id.dialog_list_view), "Credit card");
        // The latest dialog here is the confirm step; its negative button cancels it.
        LatestDialog().findViewById(R.id.dialog_negative).performClick();
        // Nothing was started after the cancel.
        assertEquals(null, shadowOf(ticket).getNextStartedActivity());
        // The same ticket and type again, this time confirmed.
        ClickRow(sale, "90 Days Ticket");
        ClickRow(LatestDialog().findViewById(R.id.dialog_list_view), "Credit card");
        LatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent card = shadowOf(ticket).getNextStartedActivity();
        assertEquals(CreditCardPaymentActivity.class.getName(), card.getComponent().getClassName());
        // The card screen is given this ticket's product ID.
        assertEquals("6", card.getStringExtra("product_id"));
    }

    @Test
    public void historyTheServerRefusesSaysItCouldNotBeLoaded() throws Exception {
        AppRunner.PrepareDevice();
        // The server refuses this password, so the history request fails.
        Login("0811111111", "old-password"); // the password was changed on another device
        TicketActivity ticket = new AppRunner().Start(new Intent(App(), TicketActivity.class));
        TextView empty = ticket.findViewById(R.id.text_activity_ticket_payment_history_empty_list);
        Until("history message", () -> empty.getVisibility() == View.VISIBLE);
        // The empty-list text shows the could-not-load message while the list stays hidden.
        assertEquals(App().getString(R.string.activity_ticket_not_load_payment_history), empty.getText().toString());
        assertEquals(View.GONE, ticket.findViewById(R.id.listview_activity_ticket_payment_history_list).getVisibility());
    }
}
