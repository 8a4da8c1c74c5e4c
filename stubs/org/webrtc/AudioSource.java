// Stand-in for the WebRTC engine's audio source (native, cannot load on the JVM).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
