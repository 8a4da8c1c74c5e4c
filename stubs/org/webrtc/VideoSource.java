// Stand-in for the WebRTC engine's video source (native, cannot load on the JVM): frames from its
// capturer go to its tracks; the last one is kept for sinks attached later.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    /**
     * The real source does not replay a past frame to sinks added later.
     */
    volatile VideoFrame lastFrame;

    private final CapturerObserver capturerObserver = frame -> {
        lastFrame = frame;
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
