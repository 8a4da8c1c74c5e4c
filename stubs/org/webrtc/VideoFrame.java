// Stand-in for the WebRTC engine's video frame (native, cannot load on the JVM): only its size.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * With no rotation here, the rotated size is the raw size.
     */
    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
