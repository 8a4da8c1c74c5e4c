/*
 * start saves the current mode, speakerphone and mute settings. It then takes transient voice-call
 * focus, switches to communication mode, unmutes the microphone, lists the outputs and picks one.
 * stop writes back the values saved by the latest start and abandons focus. selectAudioDevice only
 * accepts devices from that latest list and reports each change to the listener given to start.
 */
package org.dalnetia.carrier.webrtc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Routes call audio through Android's AudioManager: communication mode while started, the speaker
 * or the earpiece (or a wired headset) as selected, and the previous settings back on stop.
 */
public class WebRTCAudioManager {
    private static final String TAG = "WebRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Rebuilt on each start. SPEAKER_PHONE is always present, and at most one of WIRED_HEADSET or
     * EARPIECE is added.
     */
    private final Set<AudioDevice> availableAudioDevices = new LinkedHashSet<>();
    /**
     * Focus changes are only logged; routing stays as it is when another app takes focus.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> Log.d(TAG, "onAudioFocusChange: " + focusChange);
    private AudioManagerEvents events;
    private AudioDevice selectedAudioDevice;

    /**
     * Captured by the latest start and restored by stop.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private WebRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static WebRTCAudioManager create(Context context) {
        return new WebRTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        Log.d(TAG, "start");
        this.events = events;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        availableAudioDevices.clear();
        availableAudioDevices.add(AudioDevice.SPEAKER_PHONE);
        // A plugged headset rules out the earpiece. Without a headset, the earpiece is listed only
        // on devices with telephony, so other devices offer just the speaker.
        if (audioManager.isWiredHeadsetOn()) {
            availableAudioDevices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            availableAudioDevices.add(AudioDevice.EARPIECE);
        }
        // Preference order is headset, then earpiece, then speaker. For example, a phone with no
        // headset picks EARPIECE, which turns the speakerphone off.
        if (availableAudioDevices.contains(AudioDevice.WIRED_HEADSET)) {
            selectAudioDevice(AudioDevice.WIRED_HEADSET);
        } else if (availableAudioDevices.contains(AudioDevice.EARPIECE)) {
            selectAudioDevice(AudioDevice.EARPIECE);
        } else {
            selectAudioDevice(AudioDevice.SPEAKER_PHONE);
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        events = null;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
    }

    public void selectAudioDevice(AudioDevice device) {
        // A device not in the latest list is refused with a log entry, and routing is unchanged.
        // Before any start the list is empty, so every request is refused.
        if (!availableAudioDevices.contains(device)) {
            Log.e(TAG, "selectAudioDevice: " + device + " is not available, available: " + availableAudioDevices);
            return;
        }
        Log.d(TAG, "selectAudioDevice: " + device);
        // Only the speakerphone flag changes: WIRED_HEADSET and EARPIECE both mean the speaker is
        // off.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
        if (events != null) {
            // The listener gets a read-only view of the live set, so that view reflects the list
            // rebuilt by a later start.
            events.onAudioDeviceChanged(selectedAudioDevice, Collections.unmodifiableSet(availableAudioDevices));
        }
    }
}
