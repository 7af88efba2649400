/*
 * Converts the server's numeric appointment status into an enum value.
 */
package com.dalnorio.book4time.model;

public enum AppointmentStatus {
    ALL,
    BOOKED,
    WAIT_LIST,
    CLOSED,
    IN_SERVICE,
    CANCELLED,
    NEW,
    OVERLAP,
    NO_SHOW,
    DIRTY,
    ALL_BUT_CANCELLED,
    PENDING,
    UNKNOWN;

    public static AppointmentStatus getStatus(int value) {
        // Starts as UNKNOWN, so any value outside 0 to 11, such as 12 or -1, falls through the
        // switch unchanged.
        AppointmentStatus status = UNKNOWN;

        // Each case names its number explicitly, so reordering the constants would not change the
        // mapping. For example, getStatus(7) returns OVERLAP and getStatus(10) returns
        // ALL_BUT_CANCELLED.
        switch (value) {
            case 0:
                status = ALL;
                break;
            case 1:
                status = BOOKED;
                break;
            case 2:
                status = WAIT_LIST;
                break;
            case 3:
                status = CLOSED;
                break;
            case 4:
                status = IN_SERVICE;
                break;
            case 5:
                status = CANCELLED;
                break;
            case 6:
                status = NEW;
                break;
            case 7:
                status = OVERLAP;
                break;
            case 8:
                status = NO_SHOW;
                break;
            case 9:
                status = DIRTY;
                break;
            case 10:
                status = ALL_BUT_CANCELLED;
                break;
            case 11:
                status = PENDING;
                break;
        }

        return status;
    }
}
