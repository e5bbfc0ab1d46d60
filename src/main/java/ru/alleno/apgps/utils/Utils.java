package ru.alleno.apgps.utils;

import java.util.Locale;

public class Utils {
    /**
     * A zone's raw offset as text for the track points, e.g. 10800000 gives "+03:00" and
     * -16200000 gives "-04:30".
     */
    public static String getTimeZoneOffset(int rawOffsetMillis) {
        int minutes = Math.abs(rawOffsetMillis) / (60 * 1000);
        return String.format(Locale.US, "%s%02d:%02d", rawOffsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
