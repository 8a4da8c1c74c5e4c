// Stand-in for the WebRTC engine's EGL wrapper (native, cannot load on the JVM); no GL here.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
