package net.nordalor.karaoke;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The time of the extractor's current sample, which Robolectric leaves at 0: it follows what was read of the
 * selected track, whose data the tests give as 16-bit PCM (their decoders pass it through), and is -1 once the
 * track is read to its end, as on a device. AudioPlayer's position comes from it. Registered for every test
 * in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class ShadowTrackSampleTime extends ShadowMediaExtractor {
    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track < 0) return -1;
        int read = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
        byte[] data = ReflectionHelpers.getField(ReflectionHelpers.<List<?>>getField(this, "tracks").get(track), "sampleData");
        if (read >= data.length) return -1;
        MediaFormat format = getTrackFormat(track);
        long bytesPerSecond = 2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        return read * 1_000_000L / bytesPerSecond;
    }
}
