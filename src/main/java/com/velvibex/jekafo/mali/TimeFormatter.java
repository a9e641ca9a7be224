/*
 * Formats milliseconds, truncating: 65400 gives "1:05", 999 gives "0:00", and minutes never roll
 * over into hours.
 */
package com.velvibex.jekafo.mali;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss. */
    static String format(final int millis) {
        final int seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
