/*
 * Runs each plug-in once with inputs read from system properties, each falling back to the default
 * shown, and mostly leaves the results in the console output. cardToken points the Stripe SDK at a
 * StripeStandInServer and reuses UniStripeTest.createToken. eventTracking calls NanigansWrapper
 * from Init through every tracker to DeInit. audioOutput fixes the device's output parameters,
 * starts AndroidAudioManager through AndroidAudioManagerTest.start, then plugs outputs and changes
 * volume. audioDecoding makes or reads a WAV file, registers its samples with ShadowMediaExtractor
 * and prints what DecodeToFile returns.
 */
package com.lorsarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;

import com.dralanix.UniStripe.StripeStandInServer;
import com.dralanix.UniStripe.UniStripe;
import com.dralanix.UniStripe.UniStripeTest;
import com.lorsarix.device.ShadowDeviceAudioSystem;
import com.lorsarix.naniganswrapper.NanigansWrapper;
import com.lorsarix.yousiciandsp.AndroidAudioManagerTest;
import com.lorsarix.yousiciandsp.WavWriter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the game's part: calls each plug-in the way Unity does, with inputs given as -Dname=value.
 * Robolectric is the Android host; the device's part is played where noted.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Returns the -Dname=value property when it is set, otherwise the default. Callers parse
     * numeric inputs, so a non-number throws NumberFormatException.
     */
    private static String input(String name, String value) {
        return System.getProperty(name, value);
    }

    private static void loop() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    @Test
    public void cardToken() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StripeStandInServer server = new StripeStandInServer();
        com.stripe.Stripe.overrideApiBase(server.url());
        UniStripe._StripeInit(input("key", "pk_test_example"));
        // createToken fails unless it sees exactly one message, so anything already in the list
        // must be cleared first.
        UnityPlayer.messages.clear();
        UniStripeTest.createToken(input("card", "{\"number\":\"4242424242424242\",\"expMonth\":12,\"expYear\":2030,\"cvc\":\"123\"}"),
                input("uuid", "order-1"));
        server.stop();
    }

    @Test
    public void eventTracking() {
        String user = input("user", "player-1");
        NanigansWrapper.Init(Robolectric.buildActivity(Activity.class).setup().get(), Integer.parseInt(input("app", "1234")));
        NanigansWrapper.SetDebug(Boolean.parseBoolean(input("debug", "true")));
        NanigansWrapper.SetUserId(user);
        NanigansWrapper.TrackAppLaunch(input("url", "game://launch"));
        NanigansWrapper.TrackAccountCreated(user);
        NanigansWrapper.TrackFreeTrial(user);
        NanigansWrapper.TrackPlannedClick();
        NanigansWrapper.TrackStarScored(user);
        NanigansWrapper.TrackAnnualSub(user, input("value", "59.99"), input("unique", "order-1"), input("currency", "USD"));
        NanigansWrapper.TrackMonthlySub(user, input("value", "59.99"), input("unique", "order-1"), input("currency", "USD"));
        NanigansWrapper.DeInit();
    }

    @Test
    public void audioOutput() throws Exception {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        // These must be set before start, because the manager reports them as its first message.
        ShadowDeviceAudioSystem.outputSampleRate = Integer.parseInt(input("rate", "48000"));
        ShadowDeviceAudioSystem.outputFramesPerBuffer = Integer.parseInt(input("frames", "256"));
        AndroidAudioManagerTest.start(context, "AudioManager");

        // State 1 means plugged. Microphone 1 gives the WiredHeadsetWithMic route, as
        // AndroidAudioManagerTest shows.
        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG)
                .putExtra("state", Integer.parseInt(input("headset", "1")))
                .putExtra("name", input("headsetName", "Headset"))
                .putExtra("microphone", Integer.parseInt(input("microphone", "1"))));
        loop();
        for (int state : new int[] {1, 0}) {
            context.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
            loop();
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 change the volume without any UI. The notifyChange on
        // Settings.System.CONTENT_URI is what makes the manager check and report the new level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(input("volume", "10")), 0);
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        loop();
    }

    @Test
    public void audioDecoding() throws Exception {
        File output = new File(input("output", "target/example-output.wav"));
        String path = System.getProperty("input");
        if (path == null) {
            // No input given: write one second of a 440 Hz tone with WavWriter.
            path = "target/example-input.wav";
            WavWriter tone = new WavWriter(path, 1, 44100);
            // One second of mono 16-bit audio is 44100 samples of 2 bytes each, 88200 bytes in
            // all; an amplitude of 8000 stays well inside the short range.
            ByteBuffer samples = ByteBuffer.allocate(88200).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 44100; i++) {
                samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
            }
            tone.writeBytes(samples.flip());
            tone.close();
        }

        // The device's part: its extractor offers the file's samples as a raw audio track.
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer chunks = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0;
        byte[] data = null;
        // Chunks start after the 12-byte "RIFF", size, "WAVE" header. Each chunk has a 4-byte id,
        // a 4-byte size and a body padded to an even length. A fmt chunk of size 16 at offset 12
        // puts the next chunk at 12 + 8 + 16 = 36, and a 15-byte body advances 8 + 15 + 1.
        for (int at = 12; at + 8 <= wav.length; at += 8 + chunks.getInt(at + 4) + (chunks.getInt(at + 4) & 1)) {
            String id = new String(wav, at, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                channels = chunks.getShort(at + 10);
                rate = chunks.getInt(at + 12);
            } else if (id.equals("data")) {
                data = Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + chunks.getInt(at + 4)));
            }
        }
        // A file without a fmt chunk leaves rate at 0, so the next line divides by zero; a file
        // without a data chunk leaves data null.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        // Frames are bytes / (2 × channels), and microseconds are frames × 1,000,000 / rate. The
        // generated tone gives 88200 / 2 = 44100 frames, then 44100 × 1,000,000 / 44100 =
        // 1,000,000.
        format.setLong(MediaFormat.KEY_DURATION, data.length / (2L * channels) * 1_000_000L / rate);
        // The track is keyed by the path, so the extractor that DecodeToFile opens on that same
        // path finds it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);

        boolean decoded = WavWriter.DecodeToFile(path, output.getPath());
        System.out.println("DecodeToFile(" + path + ", " + output + ") = " + decoded + ", " + output.length() + " bytes");
    }
}
