/*
 * Formats a millisecond count as a short duration string in the single largest unit that fits,
 * from ms up to days.
 */
package com.vmware.vwsa.utils;

import java.util.concurrent.TimeUnit;

/**
 * Time-related utils
 */
public class TimeUtil {
    public static String formatDuration(long millis) {
        if (millis< 1000) {
            return millis + "ms";
        }
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        if (seconds < 60) {
            return seconds + "s";
        }
        // Each unit truncates rather than rounds, so 90000 ms is 90 s, fails the seconds check,
        // and becomes "1m".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes < 60) {
            return minutes + "m";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours < 24) {
            return hours + "h";
        }
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        return days + "d";
    }
}
