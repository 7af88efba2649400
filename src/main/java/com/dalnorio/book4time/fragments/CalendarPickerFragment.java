/*
 * Lets the user pick a date on a CalendarView and reports it to the hosting activity. onAttach
 * requires the activity to implement CalendarPickerListener. onCreateView sets the header fields
 * and the stored year, month and day to today, and the date-change listener updates both on every
 * selection. The done button passes the last stored values to onDateSelected, so the reported date
 * is today unless the user changed it.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import com.dalnorio.book4time.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarPickerFragment extends Fragment {
	
	private static final String TAG = CalendarPickerFragment.class.getSimpleName();	
	
	/**
	 * Month is zero-based, as both Calendar.MONTH and CalendarView supply it, and it is reported
	 * to the listener in that form.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private CalendarPickerListener mListener;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// Failing at attach time exposes a host that lacks the interface before any click
			// needs it.
			mListener = (CalendarPickerListener) activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement the CalendarPickerListener interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar_picker, container, false);
		
		final TextView dayOfWeekField = (TextView) v.findViewById(R.id.calendar_picker_weekday);
		final TextView monthField     = (TextView) v.findViewById(R.id.calendar_picker_month);
		final TextView dayField       = (TextView) v.findViewById(R.id.calendar_picker_day);
		final TextView yearField      = (TextView) v.findViewById(R.id.calendar_picker_year);
		CalendarView calendar  = (CalendarView) v.findViewById(R.id.calendar_picker_calendar);
		Button done            = (Button) v.findViewById(R.id.calendar_picker_done_button);
		
		// The header shows the weekday in upper case, the abbreviated month, a two-digit day and a
		// four-digit year.
		Date today = new Date();
		dayOfWeekField.setText(new SimpleDateFormat("EEEE").format(today).toUpperCase());
		yearField.setText(new SimpleDateFormat("yyyy").format(today));
		monthField.setText(new SimpleDateFormat("MMM").format(today));
		dayField.setText(new SimpleDateFormat("dd").format(today));

		Calendar c = Calendar.getInstance();
		mYear      = c.get(Calendar.YEAR);
		mMonth     = c.get(Calendar.MONTH);
		mDay       = c.get(Calendar.DAY_OF_MONTH);
		
		calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener(){

			@Override
			public void onSelectedDayChange(CalendarView calendarView,
					int year, int month, int day) {
				
				mYear  = year;
				mMonth = month;
				mDay   = day;
				
				// The date is rebuilt from its parts so that the same header formats can be
				// applied. Adding 1 to month converts the zero-based month, so picking day 5 of
				// the first month parses the string "Y/1/5".
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd");
				Date selectedDate = null;				
				try {
					selectedDate = sdf.parse(String.valueOf(year) + '/' + String.valueOf(month + 1) + '/' + String.valueOf(day));
				} catch (ParseException e) {
					Log.d(TAG, "Error parsing date string: " + e.getMessage());
				}
				
				// If parsing fails, the stored fields are already updated, but the header keeps
				// its previous text.
				if(selectedDate != null){
					dayOfWeekField.setText(new SimpleDateFormat("EEEE").format(selectedDate).toUpperCase());
					yearField.setText(new SimpleDateFormat("yyyy").format(selectedDate));
					monthField.setText(new SimpleDateFormat("MMM").format(selectedDate));
					dayField.setText(new SimpleDateFormat("dd").format(selectedDate));
				}			
			}	
		});
		
		done.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mListener.onDateSelected(mYear, mMonth, mDay);
			}	
		});
		
		return v;
	}
	
	/**
	 * Implemented by the host activity. The month it receives is zero-based.
	 */
	public interface CalendarPickerListener {
		public void onDateSelected(int year, int month, int day);
	}
}
