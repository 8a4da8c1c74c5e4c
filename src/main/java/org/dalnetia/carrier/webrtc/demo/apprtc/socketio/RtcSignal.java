/*
 * Carries one signalling message between call peers. The type names the kind of message, and the
 * other fields carry its data, such as an SDP text or a list of ICE candidates. The fields are
 * private members with accessors. By default, Gson uses the field names as JSON keys, so renaming
 * a field changes what goes over the wire.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

/**
 * A signal sent between the peers of a socket call, as JSON (Gson).
 */
public class RtcSignal {

    /**
     * By default, Gson writes these constants by name, so renaming a constant changes the text
     * sent and received.
     */
    public enum Type {
        OFFER,
        ANSWER,
        CANDIDATE,
        HANGUP,
        ACTION,
        BYE,
        EVENT,
        REJECT
    }

    private Type type;
    private String callId;
    private String[] options;
    private String sdp;
    private IceCandidate[] candidates;
    private String event;
    private String action;
    private String reason;
    /**
     * A primitive, so a JSON message without this key reads as false rather than null.
     */
    private boolean hasVideo;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public IceCandidate[] getCandidates() {
        return candidates;
    }

    public void setCandidates(IceCandidate[] candidates) {
        this.candidates = candidates;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    /**
     * One ICE candidate in wire form: the candidate line, the media id, and the index of the SDP
     * m-line it belongs to.
     */
    public static class IceCandidate {
        private String candidate;
        private String sdp;
        private String sdpMid;
        /**
         * Zero when the JSON omits it, which is the same value as the first m-line's index.
         */
        private int sdpMLineIndex;

        public String getCandidate() {
            return candidate;
        }

        public void setCandidate(String candidate) {
            this.candidate = candidate;
        }

        public String getSdp() {
            return sdp;
        }

        public String getSdpMid() {
            return sdpMid;
        }

        public void setSdpMid(String sdpMid) {
            this.sdpMid = sdpMid;
        }

        public int getSdpMLineIndex() {
            return sdpMLineIndex;
        }

        public void setSdpMLineIndex(int sdpMLineIndex) {
            this.sdpMLineIndex = sdpMLineIndex;
        }
    }
}
