/*
 * Checks that AudioPlayer.SetPitch(12) raises a 440 Hz tone to about 880 Hz, under Robolectric. A
 * shadowed MediaExtractor serves generated stereo PCM as an MPEG track, and a shadowed MediaCodec
 * passes it through unchanged. A ShadowAudioTrack listener collects every byte played. The
 * frequency is then measured from upward zero crossings.
 */
package net.ixnenex.audio;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The vocal player's key change, which goes through the soundtouch JNI library. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPitchTest {

    /**
     * The same sample rate serves the track format, the generated tone and the frequency
     * measurement.
     */
    private static final int RATE = 44100;

    private static byte[] StereoTone(double hz, int frames) {
        // Uses 16-bit little-endian stereo: 4 bytes per frame with the same sample in both
        // channels; an amplitude of 10000 stays within the short range.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short v = (short) (10000 * Math.sin(2 * Math.PI * hz * i / RATE));
            pcm.putShort(v).putShort(v);
        }
        return pcm.array();
    }

    /** Frequency of the left channel from its upward zero crossings. */
    private static double Frequency(byte[] pcm, int fromFrame, int frames) {
        ByteBuffer data = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int crossings = 0;
        for (int i = fromFrame + 1; i < fromFrame + frames; i++) {
            // getShort takes a byte offset, so frame i's left sample sits at i * 4.
            if (data.getShort((i - 1) * 4) < 0 && data.getShort(i * 4) >= 0) crossings++;
        }
        // There is one upward crossing per cycle, so Hz = crossings * RATE / frames; for example,
        // 440 crossings in 22050 frames give 440 * 44100 / 22050 = 880.
        return crossings * (double) RATE / frames;
    }

    @Test
    public void pitchUpAnOctaveDoublesTheToneFrequency() throws Exception {
        String path = "/song/vocal.mp3";
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, RATE, 2);
        // Two seconds, matching the 2 * RATE frames of tone.
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, StereoTone(440, 2 * RATE));
        // the "decoder" hands the PCM through
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });

        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.setDataSource(path);
        player.prepare();
        player.SetPitch(12);
        player.start();
        // Waits up to 5 s (500 × 10 ms) for one second of PCM, RATE * 4 = 176400 bytes, to be
        // played.
        for (int i = 0; i < 500 && played.size() < RATE * 4; i++) Thread.sleep(10);
        player.stop();

        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        // Measures half a second starting a quarter second in, skipping the start of playback,
        // with a 15 Hz tolerance.
        assertEquals(880.0, Frequency(pcm, RATE / 4, RATE / 2), 15.0);
    }
}
