// Stand-in for ChatKit's DateFormatter (outside code not available here): formats a duration.
package com.stfalcon.chatkit.utils;

import java.util.Locale;

public final class DateFormatter {

    /** A duration in milliseconds as "HH:mm:ss". */
    public static String msecToTime(int msec) {
        int seconds = msec / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
