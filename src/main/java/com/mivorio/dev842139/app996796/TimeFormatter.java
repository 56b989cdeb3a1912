/*
 * Turns a millisecond position into clock text, with ASCII digits from Locale.US.
 */
package com.mivorio.dev842139.app996796;

import java.util.Locale;

public final class TimeFormatter {
    // "m:ss", or "h:mm:ss" from one hour
    public static String format(int millis) {
        // Negatives become 0 and leftover milliseconds are dropped: 3725999 gives 1:02:05, and
        // 65000 gives 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
