/*
 * Runs the song list against the connected box. Each test prepares the app and logs in with the
 * connect test's helpers, then connects to OTT0001. It clicks buttons in a searched, expanded row
 * and reads the box's state by polling. Fence gives negative checks a point to wait for, and the
 * status test checks the expiry the app reports for the phone.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.OttConnectTest.Connect;
import static net.nordalor.karaoke.jobs.OttConnectTest.DialogText;
import static net.nordalor.karaoke.jobs.OttConnectTest.Login;
import static net.nordalor.karaoke.jobs.OttConnectTest.PrepareApp;
import static net.nordalor.karaoke.jobs.OttConnectTest.WaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.mqtt.MqttDefine;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ott.OttBox;

/**
 * While a box is connected, play and reservations from a song list go to box OTT0001 with the
 * ticket's expiry (the box plays only with one ahead), and the app answers the box's status requests.
 */
@RunWith(RobolectricTestRunner.class)
public class OttPlayReserveTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        // Uses the connect test's host start.
        OttConnectTest.StartHosts();
    }

    @After
    public void CloseConnection() {
        // The shared teardown leaves the box and logs out after each test.
        OttConnectTest.Disconnect();
    }

    /** Searches as the user types and opens the first row found. */
    static ExpandableListView SearchAndOpen(Application app, String keyword) throws Exception {
        SearchSongActivity search = new AppRunner().Start(new Intent(app, SearchSongActivity.class));
        SongListFragment list = null;
        // The last SongListFragment found is taken; if none is found, list stays null and the
        // lookup below fails.
        for (Fragment f : search.getSupportFragmentManager().getFragments()) if (f instanceof SongListFragment) list = (SongListFragment) f;
        // The query handler is called directly, as typing would call it.
        search.onQueryTextChange(keyword);
        ExpandableListView songs = list.getView().findViewById(R.id.listview_fragment_song_list);
        assertTrue("songs listed", WaitUntil(() -> songs.getExpandableListAdapter() != null && songs.getExpandableListAdapter().getGroupCount() > 0, 10000));
        // Clicking the first row expands it, which shows its buttons.
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        assertTrue("row opened", WaitUntil(() -> Button(songs, R.id.layout_song_list_item_play) != null, 5000));
        return songs;
    }

    static View Button(ExpandableListView songs, int id) {
        View button = songs.findViewById(id);
        // A hidden button counts as absent, so the result can serve as a WaitUntil condition.
        return button != null && button.isShown() ? button : null;
    }

    /** Waits until the box has taken every message sent so far (the vocal key, sent last, has arrived). */
    static void Fence(OttBox box) throws InterruptedException {
        // The key toggles the box's vocal state, and the fence relies on in-order delivery, so
        // once the toggle shows, the earlier messages have been handled too; the state is left
        // toggled.
        boolean vocal = box.IsVocal();
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_VOCAL);
        assertTrue(WaitUntil(() -> box.IsVocal() != vocal, 5000));
    }

    @Test
    public void playAndReservationsFromTheListGoToTheBox() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        OttBox box = OttBox.Get();
        // Stopping first means the playing check below sees a change made by this test.
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP);
        ExpandableListView songs = SearchAndOpen(app, "Morning Rain");

        Button(songs, R.id.layout_song_list_item_play).performClick();
        assertTrue("not playing", WaitUntil(() -> box.GetPlayingSong() == 10001, 5000));
        // A plain reservation is appended at the old count's index; a priority reservation goes to
        // the front.
        int reserved = box.GetReservations().size();
        Button(songs, R.id.layout_song_list_item_reservation).performClick();
        assertTrue("not reserved", WaitUntil(() -> box.GetReservations().size() == reserved + 1, 5000));
        assertEquals(10001, (int) box.GetReservations().get(reserved));
        Button(songs, R.id.layout_song_list_item_priority_reservation).performClick();
        assertTrue("not first", WaitUntil(() -> box.GetReservations().size() == reserved + 2, 5000));
        assertEquals(10001, (int) box.GetReservations().get(0));
        // Sending to the box must leave the phone's own play list unused.
        assertTrue("the phone's own play list was used", GlobalDefine.GetPlaySongList() == null || GlobalDefine.GetPlaySongList().isEmpty());
    }

    @Test
    public void theBoxsStatusRequestIsAnsweredWithTheTicketsExpiry() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        String expiry = GlobalDefine.GetContentExpiredDate(app); // dd?MM?yyyy?HH:mm:ss
        // Picks the year, month, day and the time without colons by position, giving
        // yyyyMMddHHmmss, fourteen characters, the form the box stores.
        String expected = expiry.substring(6, 10) + expiry.substring(3, 5) + expiry.substring(0, 2) + expiry.substring(11, 19).replace(":", "");
        Connect(app);
        OttBox box = OttBox.Get();
        String phone = KaraokeDefine.GetDeviceUUID();
        // The box stored this expiry for the phone as part of connecting.
        assertEquals(expected, box.GetDevices().get(phone));

        GlobalDefine.SetLogout(app);
        // Logged out, the app answers the status request with no expiry, which the box stores as
        // null.
        box.RequestDeviceStatus();
        assertTrue("logged out, yet an expiry", WaitUntil(() -> box.GetDevices().get(phone) == null, 5000));
        Login(app, "0811111111", "ticket1234");
        box.RequestDeviceStatus();
        assertTrue("no expiry after login", WaitUntil(() -> expected.equals(box.GetDevices().get(phone)), 5000));
    }

    @Test
    public void aSongBannedSinceTheListWasShownIsNotSentToTheBox() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        OttBox box = OttBox.Get();
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP);
        ExpandableListView songs = SearchAndOpen(app, "Closed Door");
        // The ban list is fetched after the list was shown, so the row was built before the song
        // was banned.
        JsonObject init = RetrofitClient.GetClient(app).create(RetrofitAPIService.class).InitInfo("Phone", "v2").execute().body();
        GlobalDefine.UpdateBanSongTable(init.getAsJsonArray("ban_song_list")); // as the app's start does
        try {
            Button(songs, R.id.layout_song_list_item_play).performClick();
            // The app refuses with a dialog at click time.
            assertEquals(app.getString(R.string.dialog_msg_not_play_song), DialogText());
            // Without the fence, the -1 could be read before a wrongly sent play had arrived.
            Fence(box);
            assertEquals(-1, box.GetPlayingSong());
        } finally {
            // Cleared even on failure, so the ban does not carry into other tests.
            GlobalDefine.ClearBanSongTable();
        }
    }
}
