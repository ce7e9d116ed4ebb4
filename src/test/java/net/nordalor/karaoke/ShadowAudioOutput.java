package net.nordalor.karaoke;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's audio output, which Robolectric leaves unset: its rate (44100 Hz) and its buffer (256 frames).
 * SongPlayer and EchoAudio read them through AudioManager's PROPERTY_OUTPUT_SAMPLE_RATE and
 * PROPERTY_OUTPUT_FRAMES_PER_BUFFER. Registered for every test in robolectric.properties.
 */
@Implements(AudioSystem.class)
public class ShadowAudioOutput extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 44100;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 256;
    }
}
