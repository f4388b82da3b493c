/*
 * Turns milliseconds into clock text, dropping fractions of a second: 61999 ms shows "1:01".
 */
package com.mivorio.dev547329.app554478;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    // "m:ss", or "h:mm:ss" from an hour on. A negative (unknown) time shows as "0:00".
    static String format(int ms) {
        // E.g. 3723000 ms is 3723 s: 1 hour, 2 minutes, 3 seconds, shown "1:02:03".
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
