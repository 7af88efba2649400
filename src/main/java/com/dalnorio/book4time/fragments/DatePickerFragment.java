/*
 * Shows a date picker dialog that opens on the date given to setDate or, when none was set, on
 * today's date eighteen years back; the chosen date goes to the listener from
 * setOnDateSetListener.
 */
package com.dalnorio.book4time.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    DatePickerDialog.OnDateSetListener mListener;

    int mYear = 0;
    int mMonth = 0;
    int mDay = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;
        int day;

        // A year of 0 means setDate was not called. If today is day 10 of month index 5 in year Y,
        // the dialog opens at year Y-18, month 5, day 10, using zero-based months as Calendar and
        // DatePickerDialog do.
        if (mYear == 0) {
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR) - 18;
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            year = mYear;
            month = mMonth;
            day = mDay;
        }

        return new DatePickerDialog(getActivity(), mListener, year, month, day);
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    public void setDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
