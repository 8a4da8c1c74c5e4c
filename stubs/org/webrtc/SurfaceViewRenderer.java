// Stand-in for the WebRTC engine's video view (native rendering not available here): a real
// SurfaceView that counts the frames it is given between init and release.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile boolean initialized;
    private volatile int frameCount;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    public void release() {
        initialized = false;
    }

    /**
     * Frames are only counted here, whereas the real renderer draws them.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        if (initialized) {
            frameCount++;
        }
    }

    public int getFrameCount() {
        return frameCount;
    }
}
