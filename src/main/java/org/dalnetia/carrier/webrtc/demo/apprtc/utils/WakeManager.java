/*
 * Keeps the device screen on and visible over the lock screen during calls, and holds power wake
 * locks. handleActivityScreenWake sets window flags and, on API 27 and later, the matching
 * Activity calls plus a keyguard dismiss request. There are two wake-lock paths. The temporary
 * partial lock is not stored and lapses at its timeout. The single call lock lives in a static
 * field shared across the process: acquireCallWakeLock replaces it and releaseCallWakeLock frees
 * it, or it lapses by itself after ten minutes.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.WindowManager;

public class WakeManager {

    private static final String TAG = "WakeManager";
    /**
     * Holds at most one call lock at a time, because acquiring a new one first releases any lock
     * still held.
     */
    private static WakeLock callWakeLock;

    public static void handleActivityScreenWake(Activity activity) {
        // These flags are applied on every API level; the block below adds the Activity-level
        // equivalents only where they exist.
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) activity
                    .getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // Passing a null callback means the caller is not told whether the dismissal
                // succeeded or was cancelled.
                keyguardManager.requestDismissKeyguard(activity, null);
            }
        }
    }

    public static void acquireTemporaryWakeLock(Context context, long timeoutMs) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "apprtc:TempWakeLock");
            try {
                // A timed acquire lets the system release the lock after timeoutMs, which is why
                // no reference is kept and no release call exists; a failure is only logged.
                wakeLock.acquire(timeoutMs);
            } catch (Exception e) {
                Log.e(TAG, "Error acquiring temporary wake lock", e);
            }
        }
    }

    public static void acquireCallWakeLock(Context context) {
        // Runs first so that repeated calls replace the lock instead of stacking held locks.
        releaseCallWakeLock();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // FULL_WAKE_LOCK keeps the screen at full brightness, ACQUIRE_CAUSES_WAKEUP turns the
            // screen on at acquire time, and ON_AFTER_RELEASE keeps it lit briefly after release.
            int flags = PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE;

            callWakeLock = powerManager.newWakeLock(
                    flags,
                    "apprtc:CallWakeLock");

            try {
                // 600000 ms is ten minutes; after that the lock lapses even if releaseCallWakeLock
                // is never called.
                callWakeLock.acquire(600000);
            } catch (Exception e) {
                Log.e(TAG, "Error acquiring call wake lock", e);
            }
        }
    }

    public static void releaseCallWakeLock() {
        // If the lock has already timed out, isHeld is false and the field keeps its old reference
        // until the next acquire overwrites it.
        if (callWakeLock != null && callWakeLock.isHeld()) {
            try {
                callWakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing wake lock", e);
            }
            // The field is cleared even when release threw, so a later call will not try to
            // release the same lock again.
            callWakeLock = null;
        }
    }

}
