package com.lorsarix.device;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for what a device reports about its primary audio output, which Robolectric leaves at 0:
 * the output sample rate and frames per buffer that AudioManager.getProperty reads.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {
    public static int outputSampleRate = 48000;
    public static int outputFramesPerBuffer = 256;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return outputSampleRate;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return outputFramesPerBuffer;
    }
}
