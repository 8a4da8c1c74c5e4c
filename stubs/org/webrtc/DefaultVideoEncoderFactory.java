// Stand-in for the WebRTC engine's video encoder factory (native, cannot load on the JVM); no codecs here.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
