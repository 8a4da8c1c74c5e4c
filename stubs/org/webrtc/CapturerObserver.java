// Stand-in for the WebRTC engine's capturer observer (native, cannot load on the JVM).
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
