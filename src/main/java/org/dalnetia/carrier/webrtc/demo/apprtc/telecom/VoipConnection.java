package org.dalnetia.carrier.webrtc.demo.apprtc.telecom;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.utils.WakeManager;

/**
 * Self-managed Telecom connection for one incoming VoIP call. It shows the app's own call screen,
 * holds audio focus while the call is active and clears the shared call state in RuntimeData when
 * it ends.
 */
public class VoipConnection extends Connection {
    private static final String TAG = "VoipConnection";
    private final Context context;
    private String callerId;
    private String callId;
    private boolean isAudioFocusHeld = false;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    /**
     * The wake lock is taken through WakeManager, which holds it; cleanup releases it there.
     */
    public VoipConnection(Context context) {
        this.context = context;
        initializeAudio();
        acquireWakeLock();

        // Set connection properties
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // VoIP audio mode lets Telecom route this call's audio as a voice call, not as a cellular
        // call.
        setAudioModeIsVoip(true);
    }

    private void initializeAudio() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Create audio focus request (API 26+)
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // AUDIOFOCUS_GAIN asks for focus with no fixed end. Delayed gain is refused, so
        // requestAudioFocus gets a plain granted or denied answer.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(this::handleAudioFocusChange)
                .build();
    }

    private void acquireWakeLock() {
        WakeManager.acquireCallWakeLock(context);
    }

    @Override
    public void onAnswer() {
        // Any failure while answering ends the call with an ERROR cause, so Telecom does not keep
        // showing a call with no UI.
        try {
            // Set this connection to the active connection state
            setActive();

            // Request audio focus
            requestAudioFocus();

            // Start the MainActivity, which opens the call fragment
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("start_call_fragment", true);
            intent.putExtra("call_id", callId);

            // Add flags to handle activity launch
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error in onAnswer", e);
            cleanup();
            setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
        }
    }

    private void requestAudioFocus() {
        // When focus is denied, the call still goes on. Only a granted request sets
        // isAudioFocusHeld, so cleanup only abandons focus that was actually held.
        int result = audioManager.requestAudioFocus(audioFocusRequest);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Audio focus request denied");
        } else {
            isAudioFocusHeld = true;
        }
    }

    /**
     * Focus changes such as loss to another app are ignored. The call keeps running either way.
     */
    private void handleAudioFocusChange(int focusChange) {
    }

    @Override
    public void onReject() {
        // The shared call id and destination are cleared here as well, because rejecting does not
        // go through cleanup.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        RuntimeData.getInstance().setCurrentCallId(null);
        RuntimeData.getInstance().setCacheCallingDestination(null);
        destroy();
    }

    @Override
    public void onDisconnect() {
        cleanup();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();

        // Show full screen UI
        if (getExtras() != null) {
            // Values from the extras override any set through setCallerId or setCallId. If there
            // are no extras, the setter values are used.
            callerId = getExtras().getString("caller_id");
            callId = getExtras().getString("call_id");
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("start_call_fragment", true);
        intent.putExtra("caller_id", callerId);
        // The call screen reads the caller from talkTo, as IncomingCallActivity hands it over.
        intent.putExtra("talkTo", callerId);
        intent.putExtra("call_id", callId);
        intent.putExtra("wake_screen", true);

        // Add flags needed for full screen intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    private void cleanup() {
        // The release is wrapped so that a failed release cannot stop audio focus and the call
        // state from being cleared.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing wake lock", e);
            }
        }
        WakeManager.releaseCallWakeLock();

        // Release audio focus
        if (isAudioFocusHeld && audioManager != null && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            isAudioFocusHeld = false;
        }
        RuntimeData.getInstance().setCurrentCallId(null);
        RuntimeData.getInstance().setCacheCallingDestination(null);
        // cleanup itself moves the connection to DISCONNECTED unless it already is, so a cause
        // set before (such as REJECTED) is kept. That state change calls onStateChanged, which
        // calls cleanup again. The second pass only finds focus already released and the ids
        // already null.
        if (getState() != STATE_DISCONNECTED) setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);

        // Every route that ends the call funnels through here, so abandoning focus and clearing
        // state run even when the disconnect did not start in this class.
        if (state == Connection.STATE_DISCONNECTED) {
            cleanup();
        }
    }
    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }
    public void setCallId(String callId) {
        this.callId = callId;
    }
}
