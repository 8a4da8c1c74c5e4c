// Stand-in for the WebRTC engine's media stream (native, cannot load on the JVM); only passed along.
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
