package com.jalnera.sudoku.ui;

/**
 * Formats durations for the title and the score tables.
 */
public final class TimeFormatter {
    /**
     * A duration in milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05" and
     * 3725000 gives "1:02:05".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
