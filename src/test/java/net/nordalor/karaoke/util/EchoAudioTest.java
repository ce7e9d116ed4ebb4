/*
 * Checks the singleton echo_audio engine against a synthetic singer. Microphone renders MELODY as
 * sine tones into a raw PCM file and names it in karaoke.mic.pcm, Engine initializes and fetches
 * the engine, and Sing runs one timed scoring pass. One test scores the melody sung on key and
 * four semitones sharp. The other records around a pause and compares the voice file with the
 * microphone bytes. All timing uses real sleeps derived from LEAD_MS, NOTE_MS and GAP_MS.
 */
package net.nordalor.karaoke.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.ixnenex.song.SongLyricData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The echo_audio engine: recording and pitch scoring of the voice, which comes from the raw PCM
 * file named by karaoke.mic.pcm (mono, 16-bit, 44100 Hz: the device's output rate, which the engine takes).
 */
@RunWith(RobolectricTestRunner.class)
public class EchoAudioTest {

    private static final int RATE = 44100;
    private static final int LEAD_MS = 200, NOTE_MS = 250, GAP_MS = 50;
    private static final int[] MELODY = {60, 62, 64, 65, 67};

    @After
    public void tearDown() {
        // Clearing the property keeps a later test from reading the temporary file of an earlier
        // one.
        System.clearProperty("karaoke.mic.pcm");
    }

    private static EchoAudio Engine() {
        EchoAudio.InitEchoAudio(RuntimeEnvironment.getApplication(), false);
        return EchoAudio.getInstance();
    }

    /** A singer who holds each note of MELODY, shifted by the given semitones, and sets it as the microphone. */
    private static File Microphone(int semitones) throws Exception {
        // At 44100 Hz a note is 11025 frames and a gap 2205; with the 8820-frame lead-in the
        // buffer holds 2 * (8820 + 5 * 13230) = 149940 bytes.
        int noteFrames = RATE * NOTE_MS / 1000, gapFrames = RATE * GAP_MS / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(2 * (RATE * LEAD_MS / 1000 + MELODY.length * (noteFrames + gapFrames)))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Skipping the lead-in and each gap leaves those bytes as the zeros allocate gives, so
        // they read as silence.
        pcm.position(2 * RATE * LEAD_MS / 1000);
        for (int note : MELODY) {
            // Equal temperament from A4 = 440 Hz at MIDI 69: note 60 gives about 261.6 Hz, and a
            // shift of 4 makes it note 64 at about 329.6 Hz.
            double hz = 440 * Math.pow(2, (note + semitones - 69) / 12.0);
            for (int i = 0; i < noteFrames; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
            pcm.position(pcm.position() + 2 * gapFrames);
        }
        File file = File.createTempFile("mic", ".pcm");
        Files.write(file.toPath(), pcm.array());
        System.setProperty("karaoke.mic.pcm", file.getPath());
        return file;
    }

    private static int Sing(EchoAudio echo, SongLyricData notes) throws Exception {
        echo.initKaraokeScoreJudgeInfos(notes);
        echo.startJudgeScore();
        // The wait covers the whole melody plus a margin: 200 + 5 * (250 + 50) + 300 = 2000 ms.
        Thread.sleep(LEAD_MS + MELODY.length * (NOTE_MS + GAP_MS) + 300);
        echo.stopJudgeScore();
        return echo.getKaraokeScore();
    }

    @Test
    public void voiceOnTheNotesScoresHigherThanOffThem() throws Exception {
        EchoAudio echo = Engine();
        SongLyricData notes = new SongLyricData();
        for (int i = 0; i < MELODY.length; i++) {
            // Each note starts where Microphone puts its tone, at 200 + i * 300 ms, and lasts 250
            // ms; only the last is flagged true.
            notes.addData(LEAD_MS + i * (NOTE_MS + GAP_MS), NOTE_MS, (byte) MELODY[i], i == MELODY.length - 1, (short) 120);
        }
        List<Integer> drawn = Collections.synchronizedList(new ArrayList<>());
        echo.SetOnCurrentNoteInfoListener((index, state) -> drawn.add(state));

        Microphone(0);
        int onKey = Sing(echo, notes);
        // The property now names a new file with every tone a major third above its note, and the
        // same engine and notes are scored again.
        Microphone(4);
        int offKey = Sing(echo, notes);

        assertTrue("on key " + onKey, onKey >= 80);
        assertTrue("off key " + offKey, offKey <= 20);
        assertTrue(drawn.contains(4)); // a PERFECT note reached the note view
    }

    @Test
    public void recordingWritesTheVoiceAndPausingHoldsIt() throws Exception {
        EchoAudio echo = Engine();
        byte[] sung = Files.readAllBytes(Microphone(0).toPath());
        File record = new File(Files.createTempDirectory("rec").toFile(), "song_voice.pcm");
        echo.setRecordFilePath(record.getPath());

        long start = System.nanoTime();
        assertTrue(echo.setRecordVoice(true));
        Thread.sleep(300);
        echo.SwitchPauseEngineState();
        Thread.sleep(300);
        echo.SwitchPauseEngineState();
        Thread.sleep(100);
        assertTrue(echo.setRecordVoice(false));
        long elapsedMs = (System.nanoTime() - start) / 1000000;

        byte[] written = Files.readAllBytes(new File(echo.getRecordFilePath()).toPath());
        long writtenMs = written.length * 1000L / (2 * RATE);
        // Two bytes a frame at 44100 Hz is 88200 bytes a second. About 400 ms is sung around the
        // 300 ms pause, so at least 380 ms must be written and at most the elapsed time less 250
        // ms.
        assertTrue(writtenMs + " ms of " + elapsedMs, writtenMs >= 380 && writtenMs <= elapsedMs - 250);
        // no echo is set here, so the voice file holds the voice as sung, with no gap for the pause
        assertArrayEquals(Arrays.copyOf(sung, written.length), written);
    }
}
