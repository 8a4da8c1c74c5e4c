/*
 * Holds one socket call. The friend and whether the call uses video are fixed at construction;
 * callers set the id, state and peer connection as the call proceeds.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

import java.util.UUID;

import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.webrtc.PeerConnection;

/**
 * One socket call: its id, the peer, its state and its peer connection.
 */
public class Call {

    public enum CallState {
        CALLING,
        RINGING
    }

    private String callId;
    private final String friendId;
    private final boolean hasVideo;
    /**
     * Null until setState is first called, because the constructor assigns no state.
     */
    private CallState state;
    private PeerConnection peerConnection;

    public Call(String friendId, boolean hasVideo) {
        this.friendId = friendId;
        this.hasVideo = hasVideo;
        // MainActivity sets the id of the call it is starting
        String currentCallId = RuntimeData.getInstance().getCurrentCallId();
        // Uses a random UUID string when no current call id is set, so the id is never null after
        // construction; setCallId can still replace it.
        this.callId = currentCallId != null ? currentCallId : UUID.randomUUID().toString();
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFriendId() {
        return friendId;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }
}
