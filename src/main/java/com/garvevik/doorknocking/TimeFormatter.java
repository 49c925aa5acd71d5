package com.garvevik.doorknocking;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    // A position in seconds as "m:ss"; a negative one shows as "0:00".
    public static String format(int seconds) {
        int s = Math.max(seconds, 0);
        return String.format(java.util.Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
