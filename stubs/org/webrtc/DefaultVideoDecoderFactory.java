// Stand-in for the WebRTC engine's video decoder factory (native, cannot load on the JVM); no codecs here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
