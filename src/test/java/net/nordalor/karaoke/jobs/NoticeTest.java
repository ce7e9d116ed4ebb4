/*
 * Opens NoticeActivity against the server with WebViewTest's Browser and FileChooser shadows in
 * place, and checks the notice list, the detail page and the offline screen. The first test raises
 * the notice count twice and checks that opening the screen resets it to zero. It then waits for
 * three rows, taps one, and follows the WebViewActivity it starts until the shadow has loaded the
 * page body. The second test turns the network off and restores it in a finally block, so later
 * tests are not left offline.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.WebViewTest.App;
import static net.nordalor.karaoke.jobs.WebViewTest.ClickRow;
import static net.nordalor.karaoke.jobs.WebViewTest.Page;
import static net.nordalor.karaoke.jobs.WebViewTest.Rows;
import static net.nordalor.karaoke.jobs.WebViewTest.SetOnline;
import static net.nordalor.karaoke.jobs.WebViewTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.NoticeActivity;
import net.nordalor.karaoke.ui.activity.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The notice list from the server, a notice opens in the web view, the notice count clears. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { WebViewTest.Browser.class, WebViewTest.FileChooser.class })
public class NoticeTest {

    // Runs once before any test and shares WebViewTest's host setup.
    @BeforeClass
    public static void StartHosts() throws Exception {
        WebViewTest.Hosts();
    }

    @Test
    public void noticeListOpensANoticeInTheWebViewAndClearsTheCount() throws Exception {
        AppRunner.PrepareDevice();
        GlobalDefine.IncreaseNoticeCount(App()); // two pushes arrived, as the messaging service counts them
        GlobalDefine.IncreaseNoticeCount(App());
        AppRunner runner = new AppRunner();
        NoticeActivity notice = runner.Start(new Intent(App(), NoticeActivity.class)); // as the Home toolbar opens it
        // Starting the screen alone resets the count, before any row has loaded.
        assertEquals(0, GlobalDefine.GetNoticeCount(App()));
        ListView list = notice.findViewById(R.id.listview_activity_notice);
        // The list fills asynchronously from the server, so the adapter is polled instead of read
        // once.
        Until("notices", () -> list.getAdapter().getCount() == 3);
        List<String> rows = Rows(list);
        assertEquals("Summer promotion\n28-05-2024 09:00:00\n", rows.get(0)); // newest first
        assertEquals(View.GONE, notice.findViewById(R.id.layout_full_progress).getVisibility());

        ClickRow(list, "Server maintenance");
        WebViewActivity detail = runner.RunUntil(WebViewActivity.class, java.time.Duration.ofSeconds(10));
        // The detail URL is the API base plus noticedetail.do with the notice id, handed over in
        // the web_page_url extra.
        assertEquals(GlobalDefine.GetFeatures().GetApiURL() + "noticedetail.do?id=2", detail.getIntent().getStringExtra("web_page_url"));
        WebViewTest.Browser page = Page(detail, R.id.webview);
        Until("notice page", () -> page.mBody != null);
        assertTrue(page.mBody, page.mBody.contains("The service stops on 10 June from 02:00 to 04:00."));
    }

    @Test
    public void offlineNoticeListShowsTheDisconnectedScreen() throws Exception {
        AppRunner.PrepareDevice();
        SetOnline(false);
        try {
            NoticeActivity notice = new AppRunner().Start(new Intent(App(), NoticeActivity.class));
            WebViewTest.Idle();
            assertEquals(View.VISIBLE, notice.findViewById(R.id.layout_disconnected_network).getVisibility());
            assertEquals("progress left over the screen", View.GONE, notice.findViewById(R.id.layout_full_progress).getVisibility());
            // With no data the adapter is still set and reports zero rows.
            assertEquals(0, ((ListView) notice.findViewById(R.id.listview_activity_notice)).getAdapter().getCount());
        } finally {
            // Restored in finally so a failed assertion still leaves the network on.
            SetOnline(true);
        }
    }
}
