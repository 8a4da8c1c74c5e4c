// Stand-in for the XUI UI library's entry point (outside code not available here): the widgets in
// these stubs need no set-up, so init and debug only log.
package com.xuexiang.xui;

import android.app.Application;
import android.util.Log;

public final class XUI {
    private static final String TAG = "XUI";

    public static void init(Application application) {
        Log.d(TAG, "init: " + application.getPackageName());
    }

    public static void debug(boolean debug) {
        Log.d(TAG, "debug: " + debug);
    }
}
