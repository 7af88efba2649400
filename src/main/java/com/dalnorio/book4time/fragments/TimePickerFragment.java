package com.dalnorio.book4time.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Shows a dialog that allows the user to choose a time;
 *
 */
public class TimePickerFragment extends DialogFragment {

    TimePickerDialog.OnTimeSetListener mListener;
    int mHour = 0, mMinute = 0;

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        mListener = listener;
    }

    public void setTime(int hour, int min) {
        mHour = hour;
        mMinute = min;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour;
        int min;

        // 0:00 cannot be told apart from unset, so setTime(0, 0) also opens at the current time.
        if (mHour == 0 && mMinute == 0) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();

            hour = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
        } else {
            // Use the time set through setTime
            hour = mHour;
            min = mMinute;
        }

        // The 12- or 24-hour display follows the device setting.
        return new TimePickerDialog(getActivity(), mListener, hour, min,
                DateFormat.is24HourFormat(getActivity()));
    }
}
