// Stand-in for the WebRTC engine's renderer helpers (native, cannot load on the JVM).
package org.webrtc;

public class RendererCommon {
    /**
     * Empty here, while the real interface declares first-frame and resolution callbacks.
     */
    public interface RendererEvents {
    }
}
