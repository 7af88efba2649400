/*
 * Callback receiving the appointment of the list row the user tapped.
 */
package com.dalnorio.book4time.adapters;

import com.dalnorio.book4time.model.SingleServiceAppointment;

public interface AppointmentOnClickListener {
    void onClick(SingleServiceAppointment appt);
}
