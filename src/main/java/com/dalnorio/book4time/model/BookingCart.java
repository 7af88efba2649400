/*
 * Holds what the user chose for a booking and serialises it into the request body that
 * Appointments.book sends.
 */
package com.dalnorio.book4time.model;

import org.json.JSONObject;

public class BookingCart {
    private static final String TAG = BookingCart.class.getSimpleName();

    public BookingFilter filter;
    public BookingSearchMatchedResult result;
    public boolean email;
    public boolean reminder;
    public boolean sms;
    public String ccToken;
    public String couponNumber;
    public String customerNotes;
    public String internalNotes;

    /**
     * Writes filter, result, emailNotification, creditCardToken, couponNumber when it is
     * non-empty, and sendReminder. sms, customerNotes and internalNotes are not written. filter,
     * result and couponNumber must be non-null here.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"").append("filter").append("\": ").append(filter.toJSON()).append(", ");
        sb.append("\"").append("result").append("\": ").append(result.toJSON()).append(", ");
        sb.append("\"").append("emailNotification").append("\": ").append(email).append(", ");
        sb.append("\"").append("creditCardToken").append("\": \"").append(ccToken).append("\", ");
        if (couponNumber.length() > 0) {
            sb.append("\"").append("couponNumber").append("\": ").append(JSONObject.quote(couponNumber)).append(", ");
        }
        // Written last and without a trailing comma, which is why the optional coupon entry can
        // always end with ", ".
        sb.append("\"").append("sendReminder").append("\": ").append(reminder);

        sb.append("}");

        return sb.toString();
    }
}
