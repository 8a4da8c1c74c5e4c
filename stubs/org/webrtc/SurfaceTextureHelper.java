// Stand-in for the WebRTC engine's capture texture helper (native, cannot load on the JVM); no GL here.
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * This always succeeds and starts no thread, unlike the real create.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
