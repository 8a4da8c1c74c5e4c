// Stand-in for the WebRTC engine's camera capturer (native, cannot load on the JVM): starting the
// capture or switching the camera hands a frame of the capture size to its observer.
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class CameraVideoCapturer {
    private static final String TAG = "CameraVideoCapturer";

    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final Camera1Enumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private int width;
    private int height;
    private boolean capturing;

    CameraVideoCapturer(Camera1Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        Log.d(TAG, "startCapture: " + deviceName + " " + width + "x" + height + "@" + framerate);
        this.width = width;
        this.height = height;
        capturing = true;
        // Only this one frame is delivered, synchronously; WebRTC's capturer keeps delivering
        // frames from the camera thread until stopCapture.
        observer.onFrameCaptured(new VideoFrame(width, height));
    }

    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
        observer = null;
    }

    /**
     * Switches synchronously here; WebRTC switches on its camera thread and reports there.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            handler.onCameraSwitchError("no other camera");
            return;
        }
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        Log.d(TAG, "switchCamera: " + deviceName);
        if (capturing) {
            observer.onFrameCaptured(new VideoFrame(width, height));
        }
        handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
