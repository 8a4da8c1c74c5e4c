/*
 * Places the given text on the system clipboard as a plain-text clip labelled "text", replacing
 * the current primary clip.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class AppUtils {

    public static void copy(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
