/*
 * Maps the server's numeric sign-in provider code to an AuthType. The values 1, 2 and 3 give
 * BOOK_4_TIME, FACEBOOK and GOOGLE, and every other value, including 0, gives UNKNOWN.
 */
package com.dalnorio.book4time.model;

public enum AuthType {
    BOOK_4_TIME,
    FACEBOOK,
    GOOGLE,
    UNKNOWN;

    public static AuthType getType(int value) {
        AuthType type = UNKNOWN;

        switch (value) {
            case 1:
                type = BOOK_4_TIME;
                break;
            case 2:
                type = FACEBOOK;
                break;
            case 3:
                type = GOOGLE;
                break;
        }

        return type;
    }
}
