/*
 * Drives the recordings list end to end: each test writes real media files into the record
 * directory with ffmpeg, starts RecordFileListActivity and reads the rows back from the view tree.
 * Rows joins each row's title and date, and Tap clicks the first view with an id, so row actions
 * act on whatever row was opened just before by RecordCameraTest.OpenRow. The hosts, app
 * preparation, Await, Run and Views all come from RecordCameraTest, so both classes run against
 * the same server set-up. Sharing is checked through the chooser intent the app starts, whose
 * wrapped ACTION_SEND carries a file-provider URI and a temp file that ffprobe then inspects.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.RecordCameraTest.Await;
import static net.nordalor.karaoke.jobs.RecordCameraTest.Run;
import static net.nordalor.karaoke.jobs.RecordCameraTest.Views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.RecordFileListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The record list (drawer "Record"): voice (.dat) and video (.dav) recordings, played, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        // Reuses the camera test's host start-up, so both classes see the same server data and
        // song catalogue.
        RecordCameraTest.StartHosts();
    }

    /** A voice recording as the song player saves it (a WAVE file named .dat). */
    static File Voice(String name) {
        // The file goes straight into the directory the list scans, so only its name decides
        // whether and how the app shows it.
        File file = new File(GlobalDefine.GetRecordlDirectory(), name);
        // ffmpeg does not create missing folders, so the record directory must exist before it
        // writes.
        file.getParentFile().mkdirs();
        // Two seconds of a 440 Hz tone; "-f wav" is needed because ffmpeg cannot pick a muxer from
        // the .dat extension, and "-y" overwrites a file left by an earlier test.
        Run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-f", "wav", file.getPath());
        return file;
    }

    /** A camera recording as the camera player saves it (H.264 and MP3 in MPEG-4, named .dav). */
    static File Video(String name) {
        File file = new File(GlobalDefine.GetRecordlDirectory(), name);
        file.getParentFile().mkdirs();
        // A 160x90 test pattern at 10 fps plus a tone, both two seconds; "-f mp4" names the
        // container since .dav tells ffmpeg nothing, and yuv420p keeps the H.264 stream playable
        // by common decoders.
        Run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10:duration=2", "-f", "lavfi", "-i",
                "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "libmp3lame", "-f", "mp4", file.getPath());
        return file;
    }

    /**
     * Returns one "title date" string per row in screen order; the date view is the anchor, and
     * its parent must also hold the title view or the cast and lookup fail.
     */
    static List<String> Rows(Activity list) {
        List<String> rows = new ArrayList<>();
        for (View row : Views(list.getWindow().getDecorView(), View.class, R.id.text_song_list_item_regdate)) {
            View parent = (View) row.getParent();
            rows.add(((TextView) parent.findViewById(R.id.text_song_list_item_title)).getText() + " " + ((TextView) row).getText());
        }
        return rows;
    }

    static void Tap(Activity activity, int id) {
        // Clicks the first match in a depth-first walk of the window, so with several rows on
        // screen the target row must be the open one.
        Views(activity.getWindow().getDecorView(), View.class, id).get(0).performClick();
    }

    @Test
    public void listsRecordingsNewestFirstAndPlaysAndSharesThem() throws Exception {
        Application app = RecordCameraTest.PrepareApp();
        // Every source reports a 2000 ms duration, so the shadow player can prepare both fake
        // recordings without decoding them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Voice("20240601_101500_10001.dat");
        Video("20240603_201000_10002.dav");
        AppRunner runner = new AppRunner();
        Activity list = runner.Start(new Intent(app, RecordFileListActivity.class));
        // The list fills asynchronously; waiting for exactly two rows also shows the three-field
        // file names map to known songs.
        assertTrue(Await(() -> Rows(list).size() == 2, Duration.ofSeconds(10)));
        // The .dav name carries a later timestamp than the .dat name, so the video row comes first
        // even though it was written second.
        assertEquals(Arrays.asList("River Lights 03-06-2024 20:10:00", "Morning Rain 01-06-2024 10:15:00"), Rows(list));

        // the video: its player opens over the list and plays
        RecordCameraTest.OpenRow(list, "River Lights");
        Tap(list, R.id.layout_song_list_item_record_file_listen);
        View videoPlayer = list.findViewById(R.id.layout_activity_recordfilelist_video_player_main);
        // The video player appears over the list rather than as a new activity, so its visibility
        // is the only sign it opened.
        assertTrue(Await(() -> videoPlayer.getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        // Tapping the player's top area closes it, which the GONE check below relies on.
        list.findViewById(R.id.layout_activity_recordfilelist_video_player_top).performClick();
        assertEquals(View.GONE, videoPlayer.getVisibility());

        // the voice recording: its player opens and plays
        RecordCameraTest.OpenRow(list, "Morning Rain");
        Tap(list, R.id.layout_song_list_item_record_file_listen);
        View voicePlayer = list.findViewById(R.id.layout_activity_recordfilelist_player_main);
        assertTrue(Await(() -> voicePlayer.getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        assertEquals("Morning Rain", ((TextView) list.findViewById(R.id.text_layout_record_file_player_title)).getText().toString());
        // Back closes the voice player instead of leaving the list, since the activity stays in
        // use for the share steps below.
        list.onBackPressed();
        assertEquals(View.GONE, voicePlayer.getVisibility());

        // the voice recording is shared as an MP3 named after the song
        Tap(list, R.id.layout_song_list_item_share);
        Intent[] chooser = new Intent[1];
        // The chooser starts only after the WAVE data has been converted to MP3, hence the longer
        // wait; the array lets the lambda keep the intent it found.
        assertTrue(Await(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null, Duration.ofSeconds(15)));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The temp name is "artist - title.mp3", URL-encoded in the content URI, so spaces appear
        // as %20.
        assertEquals("content://net.nordalor.karaoke.fileprovider/temp/Nok%20Siri%20-%20Morning%20Rain.mp3", stream.toString());
        File shared = new File(GlobalDefine.GetInternalTempDirectory(app), "Nok Siri - Morning Rain.mp3");
        // ffprobe prints the stream codec names of the shared file; "mp3" proves an actual
        // conversion rather than a rename.
        assertTrue(Run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", shared.getPath()).contains("mp3"));

        // the video recording is shared as an MP4
        RecordCameraTest.OpenRow(list, "River Lights");
        Tap(list, R.id.layout_song_list_item_share);
        // No wait is needed here: the video already is MPEG-4, so the chooser starts at once.
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals("content://net.nordalor.karaoke.fileprovider/temp/Chai%20Band%20-%20River%20Lights.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void listsOnlyFinishedRecordingsOfKnownSongsAndDeletesOneAfterConfirming() throws Exception {
        Application app = RecordCameraTest.PrepareApp();
        // The extra leading field marks a recording fetched from the box; its name still ends in
        // the date, time and song number.
        File downloaded = Voice("OTT0001_20240601_201000_10003.dat"); // fetched from the OTT box
        Voice("20240605_090000_99999.dat"); // a song the DB doesn't know
        Voice("take.dat");
        // A raw .pcm take of 4096 zero bytes models a recording still in progress and must not be
        // listed.
        Files.write(new File(GlobalDefine.GetRecordlDirectory(), "20240605_090000_10001_voice.pcm").toPath(), new byte[4096]); // a take in progress
        AppRunner runner = new AppRunner();
        Activity list = runner.Start(new Intent(app, RecordFileListActivity.class));
        assertTrue(Await(() -> !Rows(list).isEmpty(), Duration.ofSeconds(10)));
        // Only the downloaded file survives the filters: 99999 matches no song, "take.dat" has no
        // date or number fields, and the .pcm is unfinished.
        assertEquals(Arrays.asList("Paper Boats 01-06-2024 20:10:00"), Rows(list));

        // the box's recording is shared as it is, without conversion
        RecordCameraTest.OpenRow(list, "Paper Boats");
        Tap(list, R.id.layout_song_list_item_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The "&" in the artist name is encoded as %26 in the URI while spaces become %20.
        assertEquals("content://net.nordalor.karaoke.fileprovider/temp/Mali%20%26%20Ton%20-%20Paper%20Boats.mp3", stream.toString());
        // Byte-for-byte equality shows the downloaded file is copied as is, not re-encoded like a
        // phone recording.
        assertArrayEquals(Files.readAllBytes(downloaded.toPath()),
                Files.readAllBytes(new File(GlobalDefine.GetInternalTempDirectory(app), "Mali & Ton - Paper Boats.mp3").toPath()));

        Tap(list, R.id.layout_song_list_item_record_file_delete);
        // Cancelling the confirm dialog must leave the file on disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertTrue(downloaded.exists());
        Tap(list, R.id.layout_song_list_item_record_file_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(downloaded.exists());
        // After deletion the row disappears too, so the list is refreshed, not just the file
        // removed.
        assertTrue(Await(() -> Rows(list).isEmpty(), Duration.ofSeconds(2)));
    }
}
