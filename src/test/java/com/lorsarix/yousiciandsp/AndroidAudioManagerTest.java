/*
 * Tests AndroidAudioManager only through what it sends to UnityPlayer.UnitySendMessage, with
 * Robolectric's AudioManager and ShadowDeviceAudioSystem supplying the device's answers. start
 * builds the manager off the main thread while the main looper keeps running, then calls
 * StartReceivingChanges. After that, headset and HDMI broadcasts and settings-change notices are
 * delivered only when the main looper is idled. The expected volume text is computed from the
 * music stream's current and maximum volume.
 */
package com.lorsarix.yousiciandsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lorsarix.device.ShadowDeviceAudioSystem;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
    }

    /** Constructs the manager on a thread of its own while the main looper runs, as the game does. */
    public static AndroidAudioManager start(Context context, String gameObjectName) throws Exception {
        AtomicReference<AndroidAudioManager> manager = new AtomicReference<>();
        Thread game = new Thread(() -> {
            try {
                manager.set(new AndroidAudioManager(context, gameObjectName));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        // Main-looper tasks run only inside idle(), so the loop alternates idle() with 10 ms joins
        // until the thread ends. A single blocking join would leave anything the constructor
        // posted to the main thread unrun.
        while (game.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            game.join(10);
        }
        manager.get().StartReceivingChanges();
        shadowOf(Looper.getMainLooper()).idle();
        return manager.get();
    }

    /**
     * The value is music volume over its maximum as a float, printed with %f under Locale.US, so
     * with six decimals and a dot. For example, 5 of 15 gives
     * "Audio.OutputVolumeHasChanged(0.333333)".
     */
    private String volume() {
        return String.format(Locale.US, "Audio.OutputVolumeHasChanged(%f)",
                (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Returns the text inside the parentheses of the newest message, which must be a route
     * message; "Audio.AndroidOutputPossiblyChanged(HDMI)" gives "HDMI".
     */
    private String routeAfter(Intent plug) {
        context.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(last, last.startsWith("Audio.AndroidOutputPossiblyChanged("));
        return last.substring("Audio.AndroidOutputPossiblyChanged(".length(), last.length() - 1);
    }

    private static Intent headset(int state, int microphone) {
        return new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "h").putExtra("microphone", microphone);
    }

    private static Intent hdmi(int state) {
        return new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state);
    }

    @Test
    public void startReportsParametersVolumeRouteAndDevice() throws Exception {
        ShadowDeviceAudioSystem.outputSampleRate = 44100;
        ShadowDeviceAudioSystem.outputFramesPerBuffer = 192;
        start(context, "Audio");
        // With nothing plugged the route is Speaker. The volume message appears twice: once before
        // the route and once after the device id.
        assertEquals(Arrays.asList(
                "Audio.SetAndroidAudioParameters(44100,192)",
                volume(),
                "Audio.AndroidOutputPossiblyChanged(Speaker)",
                "Audio.StoreDeviceId(" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + ")",
                volume()), UnityPlayer.messages);
    }

    @Test
    public void routeFollowsPriority() throws Exception {
        start(context, "Audio");
        assertEquals("WiredHeadsetWithMic", routeAfter(headset(1, 1)));
        assertEquals("WiredHeadsetWithMic", routeAfter(hdmi(1)));
        assertEquals("WiredHeadset", routeAfter(headset(1, 0)));
        assertEquals("HDMI", routeAfter(headset(0, 0)));
        audio.setBluetoothA2dpOn(true);
        assertEquals("HDMI", routeAfter(headset(0, 0)));
        assertEquals("BluetoothA2dp", routeAfter(hdmi(0)));
        audio.setBluetoothA2dpOn(false);
        assertEquals("Speaker", routeAfter(hdmi(0)));
    }

    @Test
    public void onlyAMusicVolumeChangeIsReported() throws Exception {
        start(context, "Audio");
        UnityPlayer.messages.clear();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(volume()), UnityPlayer.messages);

        // A second notice with the volume unchanged adds nothing, so the list still holds only the
        // one message.
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(volume()), UnityPlayer.messages);
    }
}
