/*
 * Drives the batch download screen for an OTT box over MQTT. Opening the screen waits for the
 * box's status to show its song count, Select adds songs through the selection screen's search and
 * favourites tabs, and Download confirms and waits for the outcome dialog. Tests connect through
 * OttConnectTest's helpers, empty the box's song directory first, and check the files on the box
 * afterwards. The After hook disconnects so no test inherits a connection. The last test uses
 * SilentBox, an MQTT client that reports status for another box id and ignores everything else, so
 * the download can only fail.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.OttConnectTest.Connect;
import static net.nordalor.karaoke.jobs.OttConnectTest.DialogText;
import static net.nordalor.karaoke.jobs.OttConnectTest.Login;
import static net.nordalor.karaoke.jobs.OttConnectTest.PrepareApp;
import static net.nordalor.karaoke.jobs.OttConnectTest.Press;
import static net.nordalor.karaoke.jobs.OttConnectTest.WaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.mqtt.MqttDefine;
import net.nordalor.karaoke.ui.activity.BatchDownloadForOTTActivity;
import net.nordalor.karaoke.ui.activity.BatchDownloadForOTTSearchActivity;
import net.nordalor.karaoke.ui.fragment.SelectSongListFragment;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.ott.OttBox;

/**
 * Batch download of songs to box OTT0001 and deleting them there, with the box's storage figures
 * and the song selection screen (search and favourites tabs).
 */
@RunWith(RobolectricTestRunner.class)
public class OttBatchDownloadTest {

    /**
     * Runs once before any test and shares OttConnectTest's host setup.
     */
    @BeforeClass
    public static void StartHosts() throws Exception {
        OttConnectTest.StartHosts();
    }

    /**
     * Runs after each test, failed ones included, so the next one starts unconnected.
     */
    @After
    public void CloseConnection() {
        OttConnectTest.Disconnect();
    }

    /** The batch screen as the remote control's button opens it, once the box has told its status. */
    static ActivityController<BatchDownloadForOTTActivity> OpenBatch(Application app, int songsOnBox) throws Exception {
        ActivityController<BatchDownloadForOTTActivity> controller = Robolectric.buildActivity(BatchDownloadForOTTActivity.class,
                new Intent(app, BatchDownloadForOTTActivity.class)).setup();
        // The shown count only matches this text once the box's status has reached the screen, so
        // waiting on it waits for the status.
        String count = SongCount(app, songsOnBox);
        TextView shown = controller.get().findViewById(R.id.text_activity_batch_download_for_ott_ott_info_song_count_value);
        assertTrue("box status", WaitUntil(() -> count.equals(shown.getText().toString()), 5000));
        return controller;
    }

    static String SongCount(Application app, int count) {
        // Chooses the zero, one or other string and fills in the number, e.g. 2 gives the other
        // string with "2" and 1 the one string with "1".
        int format = count == 0 ? R.string.activity_batch_download_for_ott_song_count_zero
                : count == 1 ? R.string.activity_batch_download_for_ott_song_count_one : R.string.activity_batch_download_for_ott_song_count_other;
        return String.format(app.getString(format), String.valueOf(count));
    }

    /** "+", then in the selection screen a search (tab 0) for each keyword and a tap on its first row, then back. */
    static void Select(ActivityController<BatchDownloadForOTTActivity> batch, String... keywords) throws Exception {
        // The plus button starts the selection screen; Robolectric records the intent without
        // launching it, so the test builds that activity itself from the intent.
        batch.get().findViewById(R.id.btn_activity_batch_download_for_ott_plus).performClick();
        Intent next = shadowOf(batch.get()).getNextStartedActivity();
        assertEquals(BatchDownloadForOTTSearchActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the batch screen here and resuming it after the selection screen is destroyed
        // follows the lifecycle order of moving to another screen and back.
        batch.pause();
        ActivityController<BatchDownloadForOTTSearchActivity> search = Robolectric.buildActivity(BatchDownloadForOTTSearchActivity.class, next).setup();
        for (String keyword : keywords) {
            // A null keyword means the favourites tab with no typing; any other keyword is typed
            // into the search tab's bar.
            View tab = Tab(search.get(), keyword == null ? 1 : 0);
            if (keyword != null) ((EditText) tab.findViewById(R.id.edit_fragment_select_song_list_search_bar)).setText(keyword);
            ListView rows = tab.findViewById(R.id.listview_fragment_select_song_list);
            // Both counts are needed: the adapter can hold rows before the ListView has laid out
            // children, and getChildAt(0) below needs a child view.
            assertTrue("rows for " + keyword, WaitUntil(() -> rows.getAdapter().getCount() > 0 && rows.getChildCount() > 0, 5000));
            rows.getChildAt(0).findViewById(R.id.layout_select_song_list_item_main).performClick();
        }
        // Back ends the selection screen, which is then stopped and destroyed before the batch
        // screen resumes.
        search.get().onBackPressed();
        search.pause().stop().destroy();
        batch.resume();
    }

    /** The view of the selection screen's tab: 0 search, 1 favourites. */
    static View Tab(BatchDownloadForOTTSearchActivity search, int position) {
        // Fragments are told apart by the search bar: visible means the search tab (0), hidden
        // means favourites (1). The first match is returned, and no match fails the test.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelectSongListFragment) {
                boolean searchTab = fragment.getView().findViewById(R.id.layout_fragment_select_song_search_bar).getVisibility() == View.VISIBLE;
                if (searchTab == (position == 0)) return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + position);
    }

    /** Taps download, answers yes, and waits for the outcome dialog. */
    static void Download(BatchDownloadForOTTActivity batch, int outcome) throws Exception {
        View download = batch.findViewById(R.id.btn_activity_batch_download_for_ott_download);
        // The button is disabled while nothing is picked, so waiting here also waits for the
        // selection to reach the batch screen.
        assertTrue("download not offered", WaitUntil(download::isEnabled, 5000));
        download.performClick();
        // The first dialog is the confirmation; after Press(true) answers yes, the dialog text is
        // polled until it becomes the outcome title.
        assertEquals(batch.getString(R.string.dialog_title_start_download), DialogText());
        Press(true);
        String expected = batch.getString(outcome);
        assertTrue("expected " + expected + ", got " + DialogText(), WaitUntil(() -> expected.equals(DialogText()), 5000));
    }

    static void EmptyBox() throws InterruptedException {
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP); // a box playing a song takes no downloads
        // Songs are deleted straight from the box's directory, then the test waits until the box
        // reports no song playing.
        for (File song : OttBox.Get().GetSongDirectory().listFiles()) song.delete();
        WaitUntil(() -> OttBox.Get().GetPlayingSong() < 0, 5000);
    }

    @Test
    public void songsPickedBySearchAndFavouriteAreDownloadedToTheBox() throws Exception {
        Application app = PrepareApp();
        Connect(app);
        EmptyBox();
        // Marked as favourite before the screen opens, so it shows in the favourites tab that
        // Select's null keyword uses.
        KaraokeSongDBHelper.getInstance(app).InsertFavoriteSong(10002);
        ActivityController<BatchDownloadForOTTActivity> controller = OpenBatch(app, 0);
        BatchDownloadForOTTActivity batch = controller.get();
        assertFalse("nothing picked, yet download offered", batch.findViewById(R.id.btn_activity_batch_download_for_ott_download).isEnabled());

        // One search pick plus one favourite pick, so the picked count reads two.
        Select(controller, "Morning Rain", null);
        TextView picked = batch.findViewById(R.id.text_activity_batch_download_for_ott_select_song_value);
        assertTrue(WaitUntil(() -> SongCount(app, 2).equals(picked.getText().toString()), 5000));
        Download(batch, R.string.dialog_title_start_download_success);
        String[] onBox = OttBox.Get().GetSongDirectory().list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(onBox);
        assertEquals("[10001.tbo, 10002.tbo]", Arrays.toString(onBox));
        assertEquals(SongCount(app, 2), ((TextView) batch.findViewById(R.id.text_activity_batch_download_for_ott_ott_info_song_count_value)).getText().toString());
        // Yes on the success dialog finishes the batch screen.
        Press(true);
        assertTrue(batch.isFinishing());
    }

    @Test
    public void deleteEmptiesTheBox() throws Exception {
        Application app = PrepareApp();
        Connect(app);
        EmptyBox();
        // A 4096-byte file named like a song puts one song on the box, so the screen opens with a
        // count of one.
        File song = new File(OttBox.Get().GetSongDirectory(), "10003.tbo");
        Files.write(song.toPath(), new byte[4096]);
        BatchDownloadForOTTActivity batch = OpenBatch(app, 1).get();

        batch.findViewById(R.id.btn_activity_batch_download_for_ott_delete).performClick();
        assertEquals(batch.getString(R.string.dialog_title_delete_song), DialogText());
        Press(true);
        String deleted = batch.getString(R.string.dialog_title_delete_song_success);
        assertTrue(WaitUntil(() -> deleted.equals(DialogText()), 5000));
        // Both the file on the box and the shown count must go.
        assertFalse(song.exists());
        assertEquals(SongCount(app, 0), ((TextView) batch.findViewById(R.id.text_activity_batch_download_for_ott_ott_info_song_count_value)).getText().toString());
    }

    @Test
    public void aBoxPlayingASongRefusesTheDownload() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        EmptyBox();
        // A song playing on the box before the screen opens makes it refuse the download with the
        // playing-song message.
        Mqtt.StartSong(app, 10001);
        assertTrue(WaitUntil(() -> OttBox.Get().GetPlayingSong() == 10001, 5000));
        ActivityController<BatchDownloadForOTTActivity> controller = OpenBatch(app, 0);

        Select(controller, "River Lights");
        Download(controller.get(), R.string.dialog_title_start_download_playing_song);
        // Nothing reached the box's directory.
        assertEquals(0, OttBox.Get().GetSongDirectory().list().length);
        // Stopped again so the box is idle for later tests.
        Mqtt.SendRemoteMessage(MqttDefine.REMOTE_KEY_STOP);
    }

    @Test
    public void aDownloadTheBoxNeverAnswersFailsAfterTenSeconds() throws Exception {
        Application app = PrepareApp();
        // A different box id from OTT0001, answered only by this client.
        MqttClient box = SilentBox("OTT0002");
        try {
            assertTrue(Mqtt.Connect("OTT0002"));
            ActivityController<BatchDownloadForOTTActivity> controller = OpenBatch(app, 0);
            Select(controller, "Paper Boats");
            Download(controller.get(), R.string.dialog_title_start_download_fail); // each wait turn idles 50 ms of the app's clock
            // After the failure the full-screen progress is taken down.
            assertEquals(View.GONE, controller.get().findViewById(R.id.layout_full_progress).getVisibility());
        } finally {
            // Disconnected and closed in finally so a failed assertion does not leave the client
            // on the broker.
            box.disconnect();
            box.close();
        }
    }

    /** A box that tells its status (empty, 1 GB free) and answers nothing else. */
    static MqttClient SilentBox(String ottId) throws Exception {
        MqttClient box = new MqttClient(System.getProperty("karaoke.mqtt.url"), "silent-" + ottId, null);
        // The callback is set before connect and subscribe, so no message that arrives right after
        // subscribing is missed.
        box.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                JsonObject request = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Any message other than a status request is dropped, so download and delete
                // requests never get an answer.
                if (request.get("Code").getAsInt() != MqttDefine.REMOTE_KEY_REQUEST_OTT_STATUS) return;
                JsonObject status = new JsonObject();
                status.addProperty("Code", MqttDefine.REMOTE_KEY_RESPONSE_OTT_STATUS);
                // The request's Hash is copied into the reply unchanged.
                status.add("Hash", request.get("Hash"));
                status.addProperty("SongCount", 0);
                status.addProperty("SongSize", 0);
                // 1L << 30 is 1073741824 bytes, 1 GiB free, alongside zero songs of zero size.
                status.addProperty("RemainingStorage", 1L << 30);
                box.publish("SMARTKTV/" + ottId + "/OTT", new MqttMessage(status.toString().getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        box.connect();
        // The + wildcard matches one topic level, so every topic directly under SMARTKTV/<id>/
        // reaches the callback, the OTT reply topic included.
        box.subscribe("SMARTKTV/" + ottId + "/+");
        return box;
    }
}
