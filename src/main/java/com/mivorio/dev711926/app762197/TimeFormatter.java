package com.mivorio.dev711926.app762197;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or as h:mm:ss from an hour up. A negative time gives "0:00".
     */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Truncates to whole seconds. 59999 gives "0:59", and 3723000 gives "1:02:03".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
