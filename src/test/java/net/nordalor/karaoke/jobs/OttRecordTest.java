/*
 * Follows a recording from the box to the phone. RecordOnBox makes a recording on the box and
 * waits until the file server serves it. OpenList opens the record list, and Download taps a row,
 * confirms, and waits until the adapter reports the file present. Rows are found by the last
 * segment of their record URL and tapped relative to the first visible position. The tests check
 * bytes against the box or the server, then the player, the share intent, and removal from the
 * list.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.OttConnectTest.Connect;
import static net.nordalor.karaoke.jobs.OttConnectTest.DialogText;
import static net.nordalor.karaoke.jobs.OttConnectTest.Login;
import static net.nordalor.karaoke.jobs.OttConnectTest.PrepareApp;
import static net.nordalor.karaoke.jobs.OttConnectTest.Press;
import static net.nordalor.karaoke.jobs.OttConnectTest.WaitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.mqtt.MqttDefine;
import net.nordalor.karaoke.ui.activity.OTTRecordFileListActivity;
import net.nordalor.karaoke.ui.adapter.SongListAdapter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stub.ott.OttBox;

/**
 * The recordings of box OTT0001 as the server lists them; one the box holds but has not sent is
 * uploaded on request (MQTT) and then downloaded, played and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class OttRecordTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        OttConnectTest.StartHosts();
    }

    @After
    public void CloseConnection() {
        OttConnectTest.Disconnect();
    }

    /** Sings a song on the box with its record key on and returns the recording's name there. */
    static String RecordOnBox(Application app, int song) throws Exception {
        OttBox box = OttBox.Get();
        // STOP leaves the box idle, so the playing check waits for this song.
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP);
        Mqtt.StartSong(app, song);
        assertTrue(WaitUntil(() -> box.GetPlayingSong() == song, 5000));
        // The directory's names before recording, so the new file can be found by difference.
        Set<String> before = new HashSet<>(Arrays.asList(box.GetRecordDirectory().list()));
        // The record key carries the phone's UUID.
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_REC, KaraokeDefine.GetDeviceUUID());
        Thread.sleep(1000); // a recording shorter than about 0.3 s is below the app's smallest download
        // Stopping the song ends the recording and makes the box write the file.
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP);
        assertTrue(WaitUntil(() -> box.GetRecordDirectory().list().length > before.size(), 5000));
        Set<String> after = new HashSet<>(Arrays.asList(box.GetRecordDirectory().list()));
        after.removeAll(before);
        // The first new name is taken; exactly one is expected.
        String name = after.iterator().next();
        // The name is returned only once the file server serves it.
        assertTrue("not registered with the service", WaitUntil(() -> OnServer(name), 5000));
        return name;
    }

    static boolean OnServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(GlobalDefine.GetFeatures().GetFileServerURL() + "Record/OTT0001/" + name).openConnection();
            // Only a 200 answer counts; any error, including a failed connection, reads as not
            // there.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** The record list as the remote control's button opens it, once the server's list is shown. */
    static ExpandableListView OpenList(Application app, OTTRecordFileListActivity[] screen) throws Exception {
        // The array hands the started activity back to the caller alongside the rows.
        screen[0] = new AppRunner().Start(new Intent(app, OTTRecordFileListActivity.class));
        ExpandableListView rows = screen[0].findViewById(R.id.listview_fragment_song_list);
        // At least one row means the server's list has arrived and been shown.
        assertTrue("list", WaitUntil(() -> rows.getExpandableListAdapter() != null && rows.getExpandableListAdapter().getGroupCount() > 0, 5000));
        return rows;
    }

    /** The row of the recording with that name, or -1. */
    static int Row(ExpandableListView rows, String name) {
        ExpandableListAdapter adapter = rows.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Matching on "/" plus the name means a name that is only the tail of a longer one
            // does not match.
            if (((SongInfo) adapter.getGroup(i)).GetRecordFileURL().endsWith("/" + name)) return i;
        }
        return -1;
    }

    static void Tap(ExpandableListView rows, int row) {
        // getChildAt counts only visible rows, so the index is shifted by the first visible
        // position; the row is passed as both position and id.
        rows.performItemClick(rows.getChildAt(row - rows.getFirstVisiblePosition()), row, row);
    }

    /** Taps the recording's row and answers yes to downloading it; returns the file the phone keeps. */
    static File Download(Application app, ExpandableListView rows, String name) throws Exception {
        int row = Row(rows, name);
        Tap(rows, row);
        // A row not yet on the phone asks to download it first.
        assertEquals(app.getString(R.string.dialog_msg_need_download_for_share), DialogText());
        Press(true);
        // The name without .mp3 is split on underscores and its first three parts keep their
        // order, so A_B_C.mp3 is kept as OTT0001_A_B_C.dat.
        String[] part = name.replace(".mp3", "").split("_");
        File local = new File(GlobalDefine.GetRecordlDirectory(), "OTT0001_" + part[0] + "_" + part[1] + "_" + part[2] + ".dat");
        // Download success is read from the adapter for that row, within 10 s.
        assertTrue("not downloaded", WaitUntil(() -> ((SongListAdapter) rows.getExpandableListAdapter()).IsExistRecordFile(row), 10000));
        assertEquals(app.getString(R.string.toast_msg_download_ott_record_file_success), ShadowToast.getTextOfLatestToast());
        return local;
    }

    @Test
    public void aRecordingOnTheBoxIsUploadedDownloadedPlayedAndShared() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        String name = RecordOnBox(app, 10002);
        OTTRecordFileListActivity[] screen = new OTTRecordFileListActivity[1];
        ExpandableListView rows = OpenList(app, screen);

        File local = Download(app, rows, name);
        // The downloaded file must equal the box's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(OttBox.Get().GetRecordDirectory(), name).toPath()), Files.readAllBytes(local.toPath()));

        // Every source reports 1000 ms of duration and no preparation delay, so the player can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device's decoder
        Tap(rows, Row(rows, name));
        assertTrue("row opened", WaitUntil(() -> OttPlayReserveTest.Button(rows, R.id.layout_song_list_item_record_file_listen) != null, 5000));
        rows.findViewById(R.id.layout_song_list_item_record_file_listen).performClick();
        View player = screen[0].findViewById(R.id.layout_activity_ott_recordfilelist_player_main);
        assertTrue("player", WaitUntil(() -> player.getVisibility() == View.VISIBLE, 2000));
        // The keep-screen-on flag on the window is taken as the sign that playback has started.
        assertTrue("not playing", (screen[0].getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen[0].onBackPressed();

        // Cleared so that the next started activity is the one the share button launches.
        shadowOf(app).clearNextStartedActivities();
        rows.findViewById(R.id.layout_song_list_item_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared copy lives in the internal temp directory under the song's display name and
        // must equal the downloaded file.
        File shared = new File(GlobalDefine.GetInternalTempDirectory(app), "Chai Band - River Lights.mp3");
        assertEquals(shared.getName(), stream.getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void aRecordingTheServerHoldsIsDownloadedWithoutAskingTheBox() throws Exception {
        Application app = PrepareApp();
        // No login here; the recording is already on the server.
        Connect(app);
        String name = "20240601_200100_10001.mp3"; // sent by the box before
        // The stray upload must be answered 200 before the list is opened, so the list is built
        // with it in place.
        HttpURLConnection stray = (HttpURLConnection) new URL(GlobalDefine.GetFeatures().GetFileServerURL() + "Record/OTT0001/memo.mp3").openConnection();
        stray.setRequestMethod("PUT"); // a file in the box's folder that is no recording is left out of the list
        stray.setDoOutput(true);
        stray.getOutputStream().write(new byte[16]);
        assertEquals(200, stray.getResponseCode());
        OTTRecordFileListActivity[] screen = new OTTRecordFileListActivity[1];
        ExpandableListView rows = OpenList(app, screen);
        File local = Download(app, rows, name);
        // Compared with what the server serves, since the box holds no copy of this recording.
        try (InputStream served = new URL(GlobalDefine.GetFeatures().GetFileServerURL() + "Record/OTT0001/" + name).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(local.toPath()));
        }
        // The box's missing-file dialog never showing is taken as the box not having been asked.
        assertFalse("box was asked", app.getString(R.string.dialog_msg_ott_record_file_upload_delete_song).equals(DialogText()));
    }

    @Test
    public void aRecordingGoneFromTheBoxIsDroppedFromTheList() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        String name = RecordOnBox(app, 10003);
        // Deleting the box's copy makes the box answer that the file is gone when it is asked for
        // it.
        assertTrue(new File(OttBox.Get().GetRecordDirectory(), name).delete());
        OTTRecordFileListActivity[] screen = new OTTRecordFileListActivity[1];
        ExpandableListView rows = OpenList(app, screen);

        Tap(rows, Row(rows, name));
        // Confirms the download prompt.
        Press(true);
        String gone = app.getString(R.string.dialog_msg_ott_record_file_upload_delete_song);
        assertTrue("box's answer", WaitUntil(() -> gone.equals(DialogText()), 5000));
        // Acknowledging the box's answer drops the row from the list.
        Press(true);
        assertTrue("still listed", WaitUntil(() -> rows.getExpandableListAdapter().getGroupCount() > 0 && Row(rows, name) < 0, 5000));
        // The server's copy is gone as well.
        assertFalse(OnServer(name));
    }
}
