package com.dalnorio.book4time.model;

import com.dalnorio.book4time.R;

/**
 * Days of a location's opening hours, numbered as the API's dayOfWeek: 0 is Sunday to 6 Saturday.
 */
public enum LocationDay {
    SUNDAY(R.string.day_sunday),
    MONDAY(R.string.day_monday),
    TUESDAY(R.string.day_tuesday),
    WEDNESDAY(R.string.day_wednesday),
    THURSDAY(R.string.day_thursday),
    FRIDAY(R.string.day_friday),
    SATURDAY(R.string.day_saturday);

    public final int nameResId;

    LocationDay(int nameResId) {
        this.nameResId = nameResId;
    }

    /**
     * Maps 0 to 6 by explicit cases; any other value gives SUNDAY rather than null.
     */
    public static LocationDay getDay(int dayOfWeek) {
        switch (dayOfWeek) {
            case 1:
                return MONDAY;
            case 2:
                return TUESDAY;
            case 3:
                return WEDNESDAY;
            case 4:
                return THURSDAY;
            case 5:
                return FRIDAY;
            case 6:
                return SATURDAY;
            default:
                return SUNDAY;
        }
    }
}
