/*
 * Every method ends in toast(message, duration), which posts through MainActivity.runOnMainThread
 * with the running MainActivity as context. As a result, success, error and info differ only in
 * name.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.util;

import android.widget.Toast;

import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;

/**
 * Short toasts over the main screen; nothing is shown while it is not running.
 */
public class XToastUtils {

    public static void success(String message) {
        toast(message);
    }

    public static void error(String message) {
        toast(message);
    }

    public static void info(String message) {
        toast(message);
    }

    public static void toast(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void toast(String message, int duration) {
        MainActivity.runOnMainThread(() -> Toast.makeText(MainActivity.getInstance(), message, duration).show());
    }
}
