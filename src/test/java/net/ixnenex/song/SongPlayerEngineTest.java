/*
 * Runs SongPlayer end to end on a generated song. A MIDI sequence with a lyric event and a note
 * per syllable is combined with tagged lyrics text into a version-01 .tbo, which is then prepared,
 * played, paused, resumed and stopped. A Recorder listener captures the callbacks, and its latches
 * let the test wait for the lyrics, the first line's end and completion while the main looper is
 * idled by hand. The test checks the parsed lines and gender list, the note table, that a pause
 * halts callbacks, the event order, and that the fill width grows within each line.
 */
package net.ixnenex.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A txt song (family 1) parsed and timed by the native KaraokeLib engine behind SongPlayer. */
@RunWith(RobolectricTestRunner.class)
public class SongPlayerEngineTest {

    /** Syllable times (ms at 120 BPM, 480 ticks a beat: 1 tick = 125/120 ms) and melody keys. */
    private static final int[] TICKS = {576, 720, 864, 1152, 1296, 1440, 1728, 1872};
    /**
     * MIDI keys, one per syllable; index 3 is 65, as getNote(3) expects.
     */
    private static final int[] KEYS = {60, 62, 64, 65, 67, 69, 71, 72};

    /**
     * Underscores split syllables, giving Hel, lo, world, sing, a, long, la, la: eight syllables
     * for eight notes, with line ends at indexes 2, 5 and 7. The blank line becomes an empty lyric
     * line with gender -1.
     */
    private static final String LYRICS = "<TITLE>Engine</TITLE>\n<CLASS>\n[1]Hel_lo world\n"
            + "sing a_long[/1]\n\n[0]la la\n</LYRIC MAIN>\n";

    /**
     * Logs the asserted callbacks as strings, keeps fill widths in their own list, and leaves the
     * other callbacks empty. The lists are synchronized because the test reads them while the
     * player adds to them.
     */
    private static class Recorder implements SongPlayer.OnSongPlayerListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> fills = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * firstLineEnd opens on the first DrawFillMaxCurrentLyricsLine, which lets the test pause
         * just after a line completes.
         */
        final CountDownLatch lyricsSet = new CountDownLatch(1), firstLineEnd = new CountDownLatch(1),
                complete = new CountDownLatch(1);
        List<String> lyrics;
        List<Integer> genders;

        public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> genderList) {
            lyrics = lyricsList;
            genders = genderList;
            lyricsSet.countDown();
        }
        public void DrawNewLyricsLine(int line, boolean refresh) { events.add("draw " + line + " " + refresh); }
        public void DrawFillCurrentLyricsLine(int width) { fills.add(width); }
        public void DrawFillMaxCurrentLyricsLine() {
            events.add("max");
            firstLineEnd.countDown();
        }
        public void SetLyricsStartCount(int count, int ms, boolean allPassed) { events.add("count " + count); }
        public void CompleteLyrics() {
            events.add("complete");
            complete.countDown();
        }
        public void Mp3SongDataBuffer(byte[] buffer, int size) { }
        public void MidiSongDataBuffer(byte[] buffer, int size) { }
        public void SetNoteList() { }
        public void DrawNote(long time, long timeDelta) { }
        public void DrawNoteEnemy(long time, long timeDelta) { }
        public void DrawInterlude() { }
        public void SkipInterlude() { }
        public void ChangeToNextDrawTargetLyricsLine() { }
        public void CurrentPosition(int second) { }
        public void CompleteSong(boolean playLimitTime) { }
    }

    /**
     * Builds the song under dir/out and returns its .tbo path.
     */
    private static String WriteSong(Context context, File dir) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        for (int i = 0; i < TICKS.length; i++) {
            // Meta type 0x05 is the MIDI lyric event; one sits at each note's start tick to mark
            // its syllable.
            track.add(new MidiEvent(new MetaMessage(0x05, new byte[] {'x'}, 1), TICKS[i]));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, KEYS[i], 100), TICKS[i]));
            // Each note is 96 ticks long; at 480 ticks a beat and 120 BPM that is 100 ms, the
            // duration expected for note 0.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, KEYS[i], 0), TICKS[i] + 96));
        }
        File midi = new File(dir, "10001.mid"), lyrics = new File(dir, "lyrics.txt");
        MidiSystem.write(sequence, 0, midi);
        // the plain (0x01) split copies whole 1024-byte blocks: pad both parts to one block
        Files.write(midi.toPath(), Arrays.copyOf(Files.readAllBytes(midi.toPath()), 1024));
        byte[] text = Arrays.copyOf(LYRICS.getBytes(StandardCharsets.UTF_8), 1024);
        // The padding is newlines rather than zero bytes, so the lyrics part stays plain text.
        Arrays.fill(text, LYRICS.length(), text.length, (byte) '\n');
        Files.write(lyrics.toPath(), text);
        assertTrue(KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_01},
                dir + "/none.mp3", midi.getPath(), lyrics.getPath(), dir + "/out"));
        return dir + "/out/10001.tbo";
    }

    @Test
    public void nativeEngineTimesTxtLyricsFromMidi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These static feature flags select the .tbo container and the txt lyrics, and they stay
        // set for later tests in the same JVM.
        KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION = KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE;
        KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION = new String[] {"txt", "xtf"};
        // the MIDI plays through AudioPlayer: five seconds of silence through a pass-through decoder
        MediaFormat format = MediaFormat.createAudioFormat("audio/midi", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        // Registers 5 s of zero PCM (5 * 44100 frames × 4 bytes) at the MIDI path inside the song
        // temp directory.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(KaraokeDefine.GetInternalSongTempDirectory(context)
                + "/" + KaraokeDefine.MIDI_FILE_NAME), format, new byte[5 * 44100 * 4]);
        ShadowMediaCodec.addDecoder("audio/midi", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        SongInfo songInfo = new SongInfo();
        songInfo.SetEncryptionFilePath(WriteSong(context, Files.createTempDirectory("engine").toFile()));
        Recorder recorder = new Recorder();
        SongPlayer player = new SongPlayer(context, songInfo);
        player.SetOnSongPlayListener(recorder);
        CountDownLatch prepared = new CountDownLatch(1);
        // Only a successful prepare opens the latch, so a failure leaves the count at 1 and the
        // assert below fails.
        player.SetOnPreparedListener(success -> { if (success) prepared.countDown(); });

        player.Prepare();
        // Polls for up to 4 s, idling the main looper each round so that work posted to it runs.
        for (int i = 0; i < 200 && prepared.getCount() > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, prepared.getCount());
        assertTrue(recorder.lyricsSet.await(1, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("Hello world", "sing along", "", "la la"), recorder.lyrics);
        assertEquals(Arrays.asList(1, 1, -1, 0), recorder.genders);

        SongLyricData notes = player.GetLyricsNoteInfosFromParser();
        assertEquals(KEYS.length, notes.getCount());
        // 576 ticks × 125/120 ms = 600 ms.
        assertEquals(600, notes.getMsNoteStart(0));
        assertEquals(100, notes.getDuration(0));
        assertEquals(65, notes.getNote(3));
        // The sequence has no tempo event, so the tempo stays at the MIDI default of 120 BPM.
        assertEquals(120, notes.getTempo(7));
        List<Boolean> lineEnds = new ArrayList<>();
        for (int i = 0; i < notes.getCount(); i++) lineEnds.add(notes.getIsLineEnd(i));
        // True at each line's last syllable: world, long and the last la.
        assertEquals(Arrays.asList(false, false, true, false, false, true, false, true), lineEnds);

        player.Start();
        assertTrue(recorder.firstLineEnd.await(5, TimeUnit.SECONDS));
        player.SwitchPauseSongState();
        int eventsAtPause = recorder.events.size(), fillsAtPause = recorder.fills.size();
        // While paused for 400 ms, neither list may grow.
        Thread.sleep(400);
        assertEquals(eventsAtPause, recorder.events.size());
        assertEquals(fillsAtPause, recorder.fills.size());
        player.SwitchPauseSongState();

        // Waits up to about 5 s of real time, advancing the main looper 100 ms per round.
        for (int i = 0; i < 100 && recorder.complete.getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Arrays.asList("draw 0 false", "draw 1 false", "count 4", "count 3", "count 2", "count 1",
                "count 0", "max", "draw 1 true", "max", "draw 3 true", "max", "complete"), recorder.events);
        // the wipe grows step by step within each line and starts again from 0 at the next one
        List<Integer> steps = new ArrayList<>(Collections.singletonList(1));
        for (int i = 1; i < recorder.fills.size(); i++) {
            // A width smaller than the one before starts a new line's count; otherwise the current
            // line's count grows.
            if (recorder.fills.get(i) < recorder.fills.get(i - 1)) steps.add(1);
            else steps.set(steps.size() - 1, steps.get(steps.size() - 1) + 1);
        }
        // Expects three sung lines, each with at least five fill steps.
        assertEquals(3, steps.size());
        for (int lineSteps : steps) assertTrue(steps.toString(), lineSteps >= 5);
        // Ends playback before the test returns.
        player.StopMedia();
    }
}
