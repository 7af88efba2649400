/*
 * Formats times for display. Minute-of-day values and hour/minute pairs become 12-hour clock
 * strings, a Date becomes epoch milliseconds, and a duration in milliseconds becomes a
 * minutes:seconds countdown text.
 */
package com.dalnorio.book4time.utils;

import java.util.Calendar;
import java.util.Date;

public class DatetimeUtils {

    //==============================================================================================
    // Static Methods
    //==============================================================================================

    public static String getTimeRange(int start_dateTime, int end_dateTime) {
        // Both arguments are minutes since midnight; e.g. 570 and 810 split into 9:30 and 13:30,
        // printed as "9:30 am - 1:30 pm".
        int start_hour = start_dateTime / 60;
        int end_hour = end_dateTime / 60;
        int start_min = start_dateTime % 60;
        int end_min = end_dateTime % 60;

        String startMeridiem = "am";
        String endMeridiem = "am";
        // Hour 12 stays 12 but becomes pm; hours 13 and up drop by 12.
        if (start_hour >= 12) {
            if (start_hour >= 13) {
                start_hour -= 12;
            }
            startMeridiem = "pm";
        } else if (start_hour == 0) {
            // Midnight's hour reads 12 am.
            start_hour = 12;
        }
        if (end_hour >= 12) {
            if (end_hour >= 13) {
                end_hour -= 12;
            }
            endMeridiem = "pm";
        } else if (end_hour == 0) {
            // Midnight's hour reads 12 am.
            end_hour = 12;
        }

        return String.format("%d:%02d %s - %d:%02d %s",
                start_hour,
                start_min,
                startMeridiem,
                end_hour,
                end_min,
                endMeridiem);
    }

    /**
     * Same conversion for one minute-of-day value, e.g. 0 gives "12:00 am" and 750 gives "12:30
     * pm".
     */
    public static String formatTime(int dateTime) {
        int hour = dateTime / 60;
        int min = dateTime % 60;
        String meridiem = "am";
        if (hour >= 12) {
            if (hour >= 13) {
                hour -= 12;
            }
            meridiem = "pm";
        } else if (hour == 0) {
            // Midnight's hour reads 12 am.
            hour = 12;
        }

        return String.format("%d:%02d %s", hour, min, meridiem);
    }

    /**
     * hour is taken as 0 to 23 and min is padded to two digits, e.g. (18, 5) gives "6:05 pm".
     */
    public static String formatHourMin(int hour, int min) {
        String meridiem = "am";
        if (hour >= 12) {
            if (hour >= 13) {
                hour -= 12;
            }
            meridiem = "pm";
        } else if (hour == 0) {
            // Midnight's hour reads 12 am.
            hour = 12;
        }

        return String.format("%d:%02d %s", hour, min, meridiem);
    }

    public static long getTimeInMillis(Date date) {
        // Calendar takes the Date and gives back the same epoch milliseconds the Date holds.
        Calendar event = Calendar.getInstance();
        event.setTime(date);

        return event.getTimeInMillis();
    }

    /**
     * month is printed as passed, so a zero-based Calendar month needs one added first; month 3
     * and day 7 print as 03 and 07.
     */
    public static String formatDateFromYMD(int year, int month, int day) {
        return String.format("%d-%02d-%02d", year, month, day);
    }

    /**
     * Partial seconds are dropped and minutes are never folded into hours, e.g. 125999 gives 125
     * seconds, so "02:05", and fifteen minutes gives "15:00".
     */
    public static String formatTimeFromMillis(long startInMillis) {
        long second = startInMillis / 1000;
        long minute = 0;
        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
        }

        return String.format("%02d:%02d", minute, second);
    }
}
