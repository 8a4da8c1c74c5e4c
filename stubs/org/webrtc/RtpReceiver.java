// Stand-in for the WebRTC engine's RTP receiver (native, cannot load on the JVM): it hands out the
// linked peer's track itself, so its enabled flag and frames are what the peer sends.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
