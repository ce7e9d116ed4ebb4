/*
 * Checks favourites end to end on the home screen through BrowseTest's helpers, which are imported
 * wholesale (StartApp, List, RowAction, DialogMessage, DialogButton, Until, Idle, NextStarted).
 * Each test starts on a fresh device. After each test, ServerBack calls
 * RetrofitClient.ClearClient, because ServerGone replaces the client's static Retrofit instance in
 * place. SongFile resolves the path the app uses for a song number, so whether the file exists and
 * how long it is show whether a favourite was downloaded or removed.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Favourites added (the song file downloaded), listed, removed, and alone playable without the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    @Before
    public void Device() throws Exception {
        FreshDevice();
    }

    @After
    public void ServerBack() {
        RetrofitClient.ClearClient();
    }

    @Test
    public void favouriteIsDownloadedListedAndRemoved() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        RowAction(runner, List(home, 1), 10001, R.id.layout_song_list_item_add_favorite);
        assertEquals(Text(R.string.dialog_msg_add_favorite_song), DialogMessage());
        DialogButton(runner, R.id.dialog_positive);
        // Polls for up to 15 seconds for the success toast, and only then checks the file's size
        // on disk.
        Until(runner, () -> Text(R.string.toast_msg_add_favorite_song_success).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(15));
        File song = SongFile(10001);
        assertTrue(song.length() > 0);

        home.findViewById(R.id.layout_activity_home_tab_favorite).performClick();
        SongListFragment favourites = List(home, 3);
        // Polled because the list is read right after the tab switch; it must end up holding
        // exactly song 10001.
        Until(runner, () -> Numbers(favourites).equals(List.of(10001)), Duration.ofSeconds(5));

        RowAction(runner, favourites, 10001, R.id.layout_song_list_item_delete_reservation);
        assertEquals(Text(R.string.dialog_msg_delete_favorite_song), DialogMessage());
        DialogButton(runner, R.id.dialog_positive);
        // No wait here: once the confirm button is pressed, the list is already empty and the file
        // is already gone.
        assertEquals(List.of(), Numbers(favourites));
        assertFalse(song.exists());
    }

    @Test
    public void expiredTicketAddsNoFavourite() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, EXPIRED_ID, EXPIRED_PASSWORD);
        RowAction(runner, List(home, 1), 10001, R.id.layout_song_list_item_add_favorite);
        assertEquals(Text(R.string.toast_msg_need_ticket), ShadowToast.getTextOfLatestToast());
        // A null dialog message shows that the expired ticket is turned away before any
        // confirmation, and no file is written for the song.
        assertEquals(null, DialogMessage());
        assertFalse(SongFile(10001).exists());
    }

    @Test
    public void trialSongIsKeptWithoutAFileAndNoSongIsAddedTwice() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        SongListFragment top = List(home, 1);
        RowAction(runner, top, 30001, R.id.layout_song_list_item_add_favorite);
        // Song 30001 gets the not-download message. After the confirm, the success toast shows but
        // no file exists, so it is kept as a favourite without a download.
        assertEquals(Text(R.string.dialog_msg_add_favorite_song_not_download), DialogMessage());
        DialogButton(runner, R.id.dialog_positive);
        assertEquals(Text(R.string.toast_msg_add_favorite_song_success), ShadowToast.getTextOfLatestToast());
        assertFalse(SongFile(30001).exists());

        // A second add gives the already-added toast and no dialog, so the duplicate is caught
        // before any confirmation is asked.
        RowAction(runner, top, 30001, R.id.layout_song_list_item_add_favorite);
        assertEquals(Text(R.string.toast_msg_add_favorite_song_fail_already), ShadowToast.getTextOfLatestToast());
        assertEquals(null, DialogMessage());
    }

    @Test
    public void withoutTheServerOnlyFavouritesPlay() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        SongListFragment top = List(home, 1);
        RowAction(runner, top, 10001, R.id.layout_song_list_item_add_favorite);
        DialogButton(runner, R.id.dialog_positive);
        // File.length returns 0 for a missing file, so this waits until the download has written
        // data.
        Until(runner, () -> SongFile(10001).length() > 0, Duration.ofSeconds(15));
        // A short idle lets pending main-thread work run before the next row is used.
        Idle(runner, 300);
        // Song 10002 is reserved but is not a favourite; the last assertion shows it is left out
        // of the queue once the server is gone.
        RowAction(runner, top, 10002, R.id.layout_song_list_item_reservation);

        ServerGone();
        RowAction(runner, top, 10003, R.id.layout_song_list_item_play);
        // Polled because the dialog appears only after the request to the closed port fails.
        Until(runner, () -> DialogMessage() != null, Duration.ofSeconds(10));
        assertEquals("not a favourite", Text(R.string.dialog_msg_not_response_from_server_and_restart_app), DialogMessage());
        assertEquals(null, NextStarted());
        ShadowDialogDismiss();

        RowAction(runner, top, 10001, R.id.layout_song_list_item_play);
        // The play list ends up holding one song, the favourite, even though 10002 was reserved.
        Until(runner, () -> GlobalDefine.GetPlayListSize() == 1, Duration.ofSeconds(10));
        Idle(runner, 300);
        Intent play = NextStarted();
        assertEquals(SongPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("the reserved non-favourite is dropped", List.of(10001), PlayListTest.Queue());
    }

    /** The server out of reach: the app's HTTP client now meets a closed port. */
    static void ServerGone() throws Exception {
        // Binding port 0 lets the system choose a free port. The try-with-resources closes the
        // socket, so nothing is listening on that port afterwards.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Reflection replaces the private static sRetrofit field; set takes null as its target
        // because the field is static. The new client keeps the same path and the Gson converter
        // but points at the closed local port.
        Field retrofit = RetrofitClient.class.getDeclaredField("sRetrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:" + closed + "/smartktvthai/")
                .addConverterFactory(GsonConverterFactory.create()).build());
    }

    static void ShadowDialogDismiss() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
    }

    static File SongFile(int number) {
        // The file may not exist; callers test exists or length rather than opening it.
        return new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(RuntimeEnvironment.getApplication()), number));
    }
}
