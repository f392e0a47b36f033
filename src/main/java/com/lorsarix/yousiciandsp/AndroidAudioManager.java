/*
 * Tracks where the device's audio output is routed and reports it to a Unity game object. It also
 * loads the native DSP library and sets up the JUCE Java helper. The constructor blocks until the
 * helper has been built on the UI thread, and StartReceivingChanges then registers headset and
 * HDMI broadcast receivers and a settings observer. Each plug change updates the shared state,
 * resolves the route again and sends Unity the sample rate and buffer size, the music volume ratio
 * and the route name. A volume change on its own resends only the ratio.
 */
package com.lorsarix.yousiciandsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class AndroidAudioManager {

    // Defines different types of outputs an audio signal can be routed to
    public static enum OutputType {
        Unknown, // The initial value before the output is first resolved.
        BluetoothA2dp, // Used only by Bluetooth devices that stream music
        Speaker,
        WiredHeadset,
        WiredHeadsetWithMic,
        HDMI;
    }
    
    /**
     * The last values read from the audio service, refreshed on each output change.
     */
    private int outputRate;
    private int outputFrameSize;
    
    /**
     * Guards juceClass during the handoff between the constructor's thread and the UI thread.
     */
    private final Object juceInitLock = new Object();
    private JuceJavaFunctionalityProvider juceClass;
    
    private final Context context;
    private final Handler uiHandler;
    private final String gameObjectName;
    private final AudioManager audioManager;
    
    /**
     * Holds the last resolved route and stays Unknown until the first resolution.
     */
    private OutputType currentOutput = OutputType.Unknown;
    private boolean headsetConnected; // Indicates whether a wired headset is connected.
    private String headsetName; // The name reported for the current headset state.
    private boolean headsetHasMic; // Indicates whether the connected headset has a built-in microphone. Only valid when headsetConnected is true.
    private boolean hdmiConnected;

    // Loads the native DSP library
    static {
        System.loadLibrary("LorsarixDSP");
    }

    /**
     * Must not run on the main looper's thread. It posts JuceInitializer there and then waits, so
     * on that thread the initializer could never run.
     */
    public AndroidAudioManager(Context ctx, String gameObjectName) throws InterruptedException {
        // All code interacting with JUCE needs to register itself as a managed thread.
        ManagedThreadRegistration.registerCurrentThread();
        
        this.context = ctx;
        this.uiHandler = new Handler(ctx.getMainLooper());
        this.gameObjectName = gameObjectName;
        
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        // Create the JUCE functionality provider on the UI thread
        uiHandler.post(new JuceInitializer());

        // Wait until the provider has been created by JuceInitializer
        synchronized (juceInitLock) {
            // The null check in a loop covers spurious wakeups. It also covers the case where the
            // initializer finished before this thread began waiting.
            while (juceClass == null) {
                juceInitLock.wait();
            }
        }
    }

    public void StartReceivingChanges() {
        // Reports a speaker state first so Unity has a route before any broadcast arrives.
        HeadsetStateChanged(false, "Speaker", false);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so this receiver also gets the current plug
        // state soon after registration. That state replaces the speaker default.
        context.registerReceiver(new HeadsetConnectionChangeReceiver(), new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        context.registerReceiver(new HDMIConnectionChangeReceiver(), new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));

        // Registered from the UI thread so the observer's Handler is bound to the main looper.
        uiHandler.post(new SettingsObserverInitializer());

        // Example: manufacturer A, model B and device C give A|B|C.
        final String deviceId = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE;
        SendUnityMessage("StoreDeviceId", deviceId);
    }

    private void HeadsetStateChanged(boolean headsetConnected, String headsetName, boolean headsetHasMic) {
        this.headsetConnected = headsetConnected;
        this.headsetName = headsetName;
        this.headsetHasMic = headsetHasMic;

        ResolveOutputStateChange();
    }

    private void HDMIStateChanged(boolean hdmiConnected) {
        this.hdmiConnected = hdmiConnected;
        ResolveOutputStateChange();
    }

    /**
     * The priority is wired headset, then HDMI, then Bluetooth A2DP, then speaker. For example, a
     * headset plugged in while HDMI is connected reports one of the wired types.
     */
    private void ResolveOutputStateChange() {
        UpdateOutputParameters();

        if (headsetConnected) {
            currentOutput = headsetHasMic ? OutputType.WiredHeadsetWithMic : OutputType.WiredHeadset;
        } else if (hdmiConnected) {
            currentOutput = OutputType.HDMI;
        } else if (audioManager.isBluetoothA2dpOn()) {
            // Only Bluetooth connections that stream audio are detected this way.
            currentOutput = OutputType.BluetoothA2dp;
        } else {
            currentOutput = OutputType.Speaker; // Assume speaker as a fallback output route.
        }

        SendVolumeMessage();
        SendUnityMessage("AndroidOutputPossiblyChanged", currentOutput.toString());
    }

    /**
     * Both properties are decimal strings. For example, 48000 and 192 are sent as 48000,192.
     */
    private void UpdateOutputParameters() {
        // These may change, for example, when a Bluetooth device is connected
        outputRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        outputFrameSize = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        SendUnityMessage("SetAndroidAudioParameters", String.format("%d,%d", outputRate, outputFrameSize));
    }
    
    private void SendVolumeMessage() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: volume 7 of a maximum 15 is sent as 0.466667.
        float volumeRatio = (float)currentVolume / (float)maxVolume;
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        String volumeRatioString = String.format(Locale.US, "%f", volumeRatio);
        
        SendUnityMessage("OutputVolumeHasChanged", volumeRatioString);
    }

    private void SendUnityMessage(String funcName, String message) {
        // With a null game object name, only the log line is written.
        if (gameObjectName != null)
            UnityPlayer.UnitySendMessage(gameObjectName, funcName, message);

        Log.d("LorsarixDSP", "AndroidAudioManager." + funcName + "(" + message + ")");
    }
    
    private class JuceInitializer implements Runnable {
        
        @Override
        public void run() {
            synchronized (juceInitLock) {
                // Set and notified while the lock is held, so the constructor's wait loop sees the
                // new value.
                juceClass = new JuceJavaFunctionalityProvider(context);
                
                juceInitLock.notify();
            }
        }
        
    }

    private class SettingsObserverInitializer implements Runnable {

        @Override
        public void run() {
            // Observes all system settings, including descendants. The observer itself filters
            // these down to music-volume changes.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, new SettingsContentObserver(context, new Handler()));
            
            // Report the initial volume.
            SendVolumeMessage();
        }

    }

    private class HeadsetConnectionChangeReceiver extends BroadcastReceiver {

        private static final String stateKey = "state";
        private static final String nameKey = "name";
        private static final String microphoneKey = "microphone";

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.hasExtra(stateKey)) {
                // A nonzero state means plugged in, and a nonzero microphone extra means the
                // headset has a mic. An intent without the state extra is ignored.
                boolean headsetConnected = intent.getIntExtra(stateKey, 0) != 0;
                String headsetName = intent.getStringExtra(nameKey);
                boolean headsetHasMic = intent.getIntExtra(microphoneKey, 0) != 0;

                HeadsetStateChanged(headsetConnected, headsetName, headsetHasMic);
            }
        }

    }

    private class HDMIConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
                boolean connected = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 0;
                HDMIStateChanged(connected);
            }
        }
    }

    /**
     * Sends an update only when the music volume differs from the last value seen, because other
     * settings changes also trigger onChange.
     */
    private class SettingsContentObserver extends ContentObserver {

        Context context;
        int previousVolume;

        public SettingsContentObserver(Context ctx, Handler handler) {
            super(handler);
            context = ctx;

            AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            // Seeded with the current volume so the first unrelated settings change does not
            // resend it.
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            int newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (previousVolume != newVolume) {
                previousVolume = newVolume;
                SendVolumeMessage();
            }
        }

    }

}
