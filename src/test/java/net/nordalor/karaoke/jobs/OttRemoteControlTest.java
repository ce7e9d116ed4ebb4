/*
 * Drives the remote control screen against a simulated box, reached through OttBox.Get(), with the
 * login, connect, dialog and wait helpers from OttConnectTest. The first test connects, presses
 * every key, waits for the box to show each change, and then confirms a disconnect. The second
 * test declines the disconnect and closes the screen, and checks that the phone stays connected
 * and registered on the box. The hosts start once for the class, and the connection is dropped
 * after each test so the next one starts unconnected.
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

import android.app.Application;
import android.content.Intent;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.RemoteControlActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ott.OttBox;

/** The remote control screen, each key reaching box OTT0001, and leaving the box. */
@RunWith(RobolectricTestRunner.class)
public class OttRemoteControlTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        // Reuses OttConnectTest's hosts, so both classes talk to the same servers and box.
        OttConnectTest.StartHosts();
    }

    @After
    public void CloseConnection() {
        // Runs after every test, even a failed one, so no connection carries into the next test.
        OttConnectTest.Disconnect();
    }

    /** Opens the remote as the home screen does once a box is connected. */
    static RemoteControlActivity OpenRemote(Application app) {
        return new AppRunner().Start(new Intent(app, RemoteControlActivity.class));
    }

    @Test
    public void eachKeyReachesTheBoxAndDisconnectLeavesIt() throws Exception {
        Application app = PrepareApp();
        Login(app, "0811111111", "ticket1234");
        Connect(app);
        OttBox box = OttBox.Get();
        RemoteControlActivity remote = OpenRemote(app);

        // Stop comes first so the play check starts from a known state: a negative playing song
        // means nothing is playing.
        remote.findViewById(R.id.layout_activity_remote_control_btn_stop).performClick();
        assertTrue("stop", WaitUntil(() -> box.GetPlayingSong() < 0, 5000));
        // Reserves through Mqtt directly, not through a key, so the box has a song queued for play
        // to start.
        Mqtt.SongReservation(app, 10002);
        assertTrue(WaitUntil(() -> box.GetReservations().contains(10002), 5000));
        // Play starts the head of the box's queue, which need not be 10002 if songs were queued
        // before it.
        int next = box.GetReservations().get(0);
        remote.findViewById(R.id.layout_activity_remote_control_btn_play).performClick();
        assertTrue("play", WaitUntil(() -> box.GetPlayingSong() == next, 5000));
        remote.findViewById(R.id.layout_activity_remote_control_btn_pause).performClick();
        assertTrue("pause", WaitUntil(box::IsPaused, 5000));
        // Play is pressed again while paused, so the same key must resume rather than restart.
        remote.findViewById(R.id.layout_activity_remote_control_btn_play).performClick();
        assertTrue("resume", WaitUntil(() -> !box.IsPaused(), 5000));

        // Each row holds the plus view id, the minus view id, and the level number passed to
        // box.GetLevel.
        int[][] levels = {
                { R.id.btn_activity_remote_control_switch_key_plus, R.id.btn_activity_remote_control_switch_key_minus, 30 },
                { R.id.btn_activity_remote_control_switch_melody_plus, R.id.btn_activity_remote_control_switch_melody_minus, 34 },
                { R.id.btn_activity_remote_control_switch_volume_plus, R.id.btn_activity_remote_control_switch_volume_minus, 36 },
                { R.id.btn_activity_remote_control_switch_mic_plus, R.id.btn_activity_remote_control_switch_mic_minus, 38 },
                { R.id.btn_activity_remote_control_switch_echo_plus, R.id.btn_activity_remote_control_switch_echo_minus, 40 },
                { R.id.btn_activity_remote_control_switch_reverb_plus, R.id.btn_activity_remote_control_switch_reverb_minus, 46 } };
        // Minus goes first and plus second, so every level ends where it began. For example, a
        // level of 5 must read 4 and then 5 again.
        for (int[] level : levels) {
            int before = box.GetLevel(level[2]);
            remote.findViewById(level[1]).performClick();
            assertTrue("minus " + level[2], WaitUntil(() -> box.GetLevel(level[2]) == before - 1, 5000));
            remote.findViewById(level[0]).performClick();
            assertTrue("plus " + level[2], WaitUntil(() -> box.GetLevel(level[2]) == before, 5000));
        }

        // Both toggles are compared with their starting values, so the test holds whatever state
        // the box starts in.
        boolean vocal = box.IsVocal(), reservations = box.IsShowingReservations();
        remote.findViewById(R.id.layout_activity_remote_control_btn_vocal).performClick();
        remote.findViewById(R.id.layout_activity_remote_control_btn_reserved_song_list).performClick();
        assertTrue("vocal", WaitUntil(() -> box.IsVocal() != vocal, 5000));
        assertTrue("reservation page", WaitUntil(() -> box.IsShowingReservations() != reservations, 5000));

        int recordings = box.GetRecordDirectory().list().length;
        remote.findViewById(R.id.layout_activity_remote_control_btn_record).performClick();
        remote.findViewById(R.id.layout_activity_remote_control_btn_stop).performClick();
        // Both conditions sit in one wait because the new recording file may land only after the
        // stop.
        assertTrue("record and stop", WaitUntil(() -> box.GetPlayingSong() < 0 && box.GetRecordDirectory().list().length == recordings + 1, 5000));

        remote.findViewById(R.id.btn_activity_remote_control_disconnect).performClick();
        // Disconnect asks first; Press(true) accepts the dialog.
        assertEquals(remote.getString(R.string.dialog_title_disconnect_ott), DialogText());
        Press(true);
        assertTrue(remote.isFinishing());
        assertFalse(Mqtt.IsConnected());
        assertEquals(remote.getString(R.string.toast_msg_success_disconnect), ShadowToast.getTextOfLatestToast());
        // The box drops the phone asynchronously, so this is polled rather than asserted at once.
        assertTrue("box still holds the phone", WaitUntil(() -> !box.GetDevices().containsKey(KaraokeDefine.GetDeviceUUID()), 5000));
    }

    @Test
    public void declinedDisconnectOrCloseKeepTheBox() throws Exception {
        Application app = PrepareApp();
        Connect(app);
        RemoteControlActivity remote = OpenRemote(app);

        // Declining keeps the screen open; the close key then finishes the screen without
        // disconnecting.
        remote.findViewById(R.id.btn_activity_remote_control_disconnect).performClick();
        Press(false);
        assertFalse(remote.isFinishing());
        remote.findViewById(R.id.btn_activity_remote_control_close).performClick();
        assertTrue(remote.isFinishing());
        OttPlayReserveTest.Fence(OttBox.Get());
        assertTrue(Mqtt.IsConnected());
        assertTrue(OttBox.Get().GetDevices().containsKey(KaraokeDefine.GetDeviceUUID()));
    }
}
