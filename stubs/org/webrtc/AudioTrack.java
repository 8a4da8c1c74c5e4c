// Stand-in for the WebRTC engine's audio track (native, cannot load on the JVM).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
