/*
 * Confirmation screen shown after a booking, and it must be hosted by SearchActivity. Call
 * setConfirmedAppointment before the view is created, because onCreateView reads the appointment's
 * location name and date for the title. The view shows the user's picture, a thanks message with
 * the customer's first name, and the booking summary. The button clears the cart state held by
 * CartManager, records the appointment as recently booked and returns to MainActivity with the
 * appointment id.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SearchActivity;
import com.dalnorio.book4time.model.Appointment;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.dalnorio.book4time.utils.rest.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CompleteBookingFragment extends Fragment {
	
	private SearchActivity mParent;
	private Appointment mConfirmedAppointment;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// Kept as a SearchActivity so that the button can build the intent and start the next
			// activity from it.
			mParent = (SearchActivity) activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must be a SearchActivity");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_complete_booking, container, false);
		
		ImageView profilePic = (ImageView) v.findViewById(R.id.complete_profile_pic);
		TextView thanksMsg   = (TextView) v.findViewById(R.id.complete_thanks_message);
		TextView titleMsg    = (TextView) v.findViewById(R.id.complete_title);
		Button completeButton = (Button) v.findViewById(R.id.complete_button);
		
		// A stored local image path takes precedence over the Facebook id. If the path is set but
		// the file does not exist, no picture is loaded at all.
		if(UserManager.getInstance().getUserImagePath() != null){
			String imagePath = UserManager.getInstance().getUserImagePath();
			File imgFile = new File(imagePath);
			if (imgFile.exists())
			{
			    // Decodes a downsampled bitmap near 100 by 100 pixels before clipping it to a
			    // circle, so the full-size image is never loaded.
			    Bitmap scaledBitmap = Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100);
			    profilePic.setImageBitmap(Tools.GetBitmapClippedCircle(scaledBitmap));
			} 
		}
		else if(UserManager.getInstance().getFBUserId() != null){
			String fbUserId = UserManager.getInstance().getFBUserId();
			// Builds the public Facebook Graph URL for the large profile picture of this id.
			// ImageStore loads it and crops it to a circle.
			String profilePicUrl = "http://graph.facebook.com/" + fbUserId + "/picture?type=large";
			
			ImageStore.getInstance().loadCircularCropped(profilePicUrl, profilePic);
		}
		
		thanksMsg.setText(getString(R.string.complete_thanks_message, UserManager.getInstance().getActiveCustomer().firstName));
		
		// The Canada locale fixes the weekday and month names and their order, whatever the device
		// language is.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.CANADA);
		String spaName = mConfirmedAppointment.locationName;
		String date = sdf.format(mConfirmedAppointment.date);
		titleMsg.setText(getString(R.string.complete_booking_title, spaName, date));
		
		completeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The countdown, location and services are cleared so that the next search starts
				// with an empty cart. The confirmed appointment is kept as the recently booked
				// one.
				CartManager.getInstance().cancelCountdown();
				CartManager.getInstance().setLocation(null);
				CartManager.getInstance().clearServices();
				CartManager.getInstance().setRecentlyBookedAppointment(mConfirmedAppointment);
				
				Intent intent = new Intent(mParent, MainActivity.class);
				// CLEAR_TOP closes any activities above an existing MainActivity in the task, so
				// Back does not lead into the finished booking flow.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// The appointment id travels as an extra under MainActivity.INTENT_APPT_FLAG.
				intent.putExtra(MainActivity.INTENT_APPT_FLAG, mConfirmedAppointment.id);
				mParent.startActivity(intent);
				
			}	
		});
		
		FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_booking_confirmation));
		
		return v;
	}

	/**
	 * Stores the appointment that supplies the title text and, when the button is pressed, the id
	 * sent to MainActivity and the value handed to CartManager.
	 */
	public void setConfirmedAppointment(Appointment appointment) {
		this.mConfirmedAppointment = appointment;
	}
}
