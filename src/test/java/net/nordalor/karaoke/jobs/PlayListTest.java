/*
 * Checks the phone's play list through BrowseTest's helpers, which start the app, find song rows,
 * tap row actions and answer dialogs. A plain reservation appends a song, and a priority
 * reservation moves it to the front. The play list screen's order must match GlobalDefine's queue
 * after each reorder and delete. Banned songs are refused with a dialog and leave no play list. An
 * expired member who plays from the list is offered a ticket or a free play. While a box is
 * connected, reservations skip the phone's list and the play list screen will not open.
 * FreshDevice runs before each test, so every test starts with no list.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.PlayListActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reserve and priority-reserve into the play list; the play list screen shows, reorders and deletes. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

    @BeforeClass
    public static void Hosts() throws Exception {
        // Started once per class; each test then resets only the device.
        AppRunner.StartHosts();
    }

    @Before
    public void Device() throws Exception {
        FreshDevice();
    }

    @Test
    public void reservedSongsAreShownReorderedAndDeletedOnThePlayListScreen() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        SongListFragment top = List(home, 1);
        RowAction(runner, top, 10001, R.id.layout_song_list_item_reservation);
        assertEquals(Text(R.string.toast_msg_add_playlist_success), ShadowToast.getTextOfLatestToast());
        RowAction(runner, top, 10003, R.id.layout_song_list_item_reservation);
        // Reservations append and a priority reservation jumps the queue, so the screen shows
        // 10002, 10001, 10003.
        RowAction(runner, top, 10002, R.id.layout_song_list_item_priority_reservation);
        assertEquals(Text(R.string.toast_msg_add_priority_playlist_success), ShadowToast.getTextOfLatestToast());

        PlayListActivity playList = OpenPlayList(runner, home);
        SongListFragment list = List(playList, 4);
        assertEquals(List.of(10002, 10001, 10003), Numbers(list));
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.text_fragment_song_list_count).getVisibility());
        String three = ((TextView) list.getView().findViewById(R.id.text_fragment_song_list_count)).getText().toString();

        // Priority on a row already in the list moves it to the front: 10003, 10002, 10001 on
        // screen and in the queue.
        RowAction(runner, list, 10003, R.id.layout_song_list_item_priority_reservation);
        assertEquals(List.of(10003, 10002, 10001), Numbers(list));
        assertEquals(List.of(10003, 10002, 10001), Queue());

        // Delete asks for confirmation first; only the positive button removes the song.
        RowAction(runner, list, 10002, R.id.layout_song_list_item_cancel);
        assertEquals(Text(R.string.dialog_msg_delete_playlist), DialogMessage());
        DialogButton(runner, R.id.dialog_positive);
        assertEquals(List.of(10003, 10001), Numbers(list));
        assertEquals(List.of(10003, 10001), Queue());
        String two = ((TextView) list.getView().findViewById(R.id.text_fragment_song_list_count)).getText().toString();
        // Assumes the count text differs only in its number. For example, "3 songs" must become "2
        // songs".
        assertEquals(three.replace("3", "2"), two);
    }

    @Test
    public void bannedSongIsNotReservedAndAnEmptyPlayListSaysSo() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        GlobalDefine.AddBanSong(10003); // as the app records it when the server answers is_ban=y
        SongListFragment top = List(home, 1);
        RowAction(runner, top, 10003, R.id.layout_song_list_item_reservation);
        assertEquals(Text(R.string.dialog_msg_not_play_song), DialogMessage());
        DialogButton(runner, R.id.dialog_one_button);
        RowAction(runner, top, 10003, R.id.layout_song_list_item_priority_reservation);
        assertEquals(Text(R.string.dialog_msg_not_play_song), DialogMessage());
        DialogButton(runner, R.id.dialog_one_button);
        // Null rather than empty: a refused song never creates the play list.
        assertNull(GlobalDefine.GetPlayList());

        SongListFragment list = List(OpenPlayList(runner, home), 4);
        assertEquals(List.of(), Numbers(list));
        // An empty list shows the empty-row layout instead of rows.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.layout_empty_list_item).getVisibility());
    }

    @Test
    public void expiredMemberPlayingFromThePlayListIsOfferedATicket() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, EXPIRED_ID, EXPIRED_PASSWORD);
        RowAction(runner, List(home, 1), 10001, R.id.layout_song_list_item_reservation);
        PlayListActivity playList = OpenPlayList(runner, home);
        RowAction(runner, List(playList, 4), 10001, R.id.layout_song_list_item_play);
        // The ticket dialog can appear late, so the wait allows up to ten seconds.
        Until(runner, () -> DialogMessage() != null, Duration.ofSeconds(10));
        assertEquals(Text(R.string.dialog_msg_not_exist_ticket), DialogMessage());
        DialogButton(runner, R.id.dialog_positive);
        Intent ticket = NextStarted();
        assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
        // Accepting opens the ticket screen in buy mode.
        assertEquals(true, ticket.getBooleanExtra("buy_ticket", false));

        RowAction(runner, List(playList, 4), 10001, R.id.layout_song_list_item_play);
        Until(runner, () -> DialogMessage() != null, Duration.ofSeconds(10));
        // The second attempt declines the ticket; after the ad the player starts, and the song is
        // still in the queue.
        DialogButton(runner, R.id.dialog_negative); // Free: a rewarded ad, then the song
        Idle(runner, 500);
        Intent play = NextStarted();
        assertEquals(SongPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(List.of(10001), Queue());
    }

    @Test
    public void whileAnOttBoxIsConnectedReservationsGoToTheBoxAndThePlayListIsClosed() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        try {
            // Mqtt.Connect must succeed before ConnectOTT. The finally block disconnects and
            // closes, so later tests start with no connection.
            assertTrue(Mqtt.Connect("OTT0001")); // as the QR reader connects after scanning the box's code
            Mqtt.ConnectOTT(home);
            RowAction(runner, List(home, 1), 10001, R.id.layout_song_list_item_reservation);
            assertNull("not in the phone's play list", GlobalDefine.GetPlayList());

            // While connected, the play list menu only shows a toast, and no screen starts.
            shadowOf(home).clickMenuItem(R.id.menu_actionbar_home_playlist);
            Idle(runner, 300);
            assertEquals(Text(R.string.toast_msg_need_connect_ott), ShadowToast.getTextOfLatestToast());
            assertNull(NextStarted());
        } finally {
            Mqtt.DisconnectOTT(home);
            Mqtt.Close();
        }
    }

    static PlayListActivity OpenPlayList(AppRunner runner, HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_actionbar_home_playlist);
        // Waits up to ten seconds for the screen, then idles so its list is filled before the
        // caller reads it.
        PlayListActivity playList = runner.RunUntil(PlayListActivity.class, Duration.ofSeconds(10));
        assertNotNull(playList);
        Idle(runner, 500);
        return playList;
    }

    /**
     * The queue's song numbers in queue order, compared with the order shown on screen.
     */
    static List<Integer> Queue() {
        List<Integer> numbers = new ArrayList<>();
        for (SongInfo song : GlobalDefine.GetPlaySongList()) numbers.add(song.GetSongNumber());
        return numbers;
    }
}
