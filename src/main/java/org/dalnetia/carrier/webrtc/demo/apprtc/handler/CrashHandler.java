package org.dalnetia.carrier.webrtc.demo.apprtc.handler;

import android.util.Log;

/**
 * Logs errors handed to it, with the thread they happened on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // It only logs and hands the error to no other handler.
        Log.e(TAG, "uncaughtException in " + thread.getName(), throwable);
    }
}
