// Stand-in for the WebRTC engine's video track (native, cannot load on the JVM): hands its source's
// frames to its sinks while enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        source.tracks.add(this);
    }

    /**
     * Unlike the real addSink, this does not reject a null sink.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
        VideoFrame frame = source.lastFrame;
        if (frame != null && enabled()) {
            sink.onFrame(frame);
        }
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
