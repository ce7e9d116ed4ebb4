package net.nordalor.karaoke;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's audio output rate (44100 Hz), which Robolectric leaves unset: SongPlayer and EchoAudio read it
 * through AudioManager's PROPERTY_OUTPUT_SAMPLE_RATE. Registered for every test in robolectric.properties.
 */
@Implements(AudioSystem.class)
public class ShadowOutputSampleRate extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 44100;
    }
}
