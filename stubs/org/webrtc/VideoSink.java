// Stand-in for the WebRTC engine's video sink (native, cannot load on the JVM).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
