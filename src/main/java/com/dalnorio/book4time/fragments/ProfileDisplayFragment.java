/*
 * Shows the signed-in customer's profile as read-only text and a round profile picture. onAttach
 * stores the host as a MainActivity, and onCreateView relies on that reference to reach the action
 * bar and switch to the edit screen. Each view creation re-reads the active customer from
 * UserManager and copies its name, sex, phone, address and email into the layout. The picture
 * comes from a locally stored image file, or else from the Facebook profile picture of the linked
 * user id.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.dalnorio.book4time.utils.rest.Tools;

import java.io.File;

public class ProfileDisplayFragment extends Fragment {
			
	private MainActivity mParent;

	/**
	 * Fails fast with a readable message when hosted by any other activity, since every later step
	 * uses mParent.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			mParent = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must be a MainActivity");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View v = inflater.inflate(R.layout.fragment_profile_display, container, false);
		
		// Replaces the action bar's primary action each time this view is built; tapping it opens
		// the profile edit sub view.
		mParent.getActionBarManager().setPrimaryAction(R.drawable.ic_actionbar_cart_blue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.showSubView(MainActivity.INDEX_PROFILE_EDIT);
			}
		});
		
		Customer customer = UserManager.getInstance().getActiveCustomer();
		
		// With no active customer, the inflated layout is returned with its default contents; the
		// action bar setup above and the analytics event below still run.
		if (customer != null) {
			
			ImageView profileImage = (ImageView) v.findViewById(R.id.profile_display_profile_image);		
			TextView welcomeMessage = (TextView) v.findViewById(R.id.profile_display_greeting_text);
			TextView fname = (TextView) v.findViewById(R.id.profile_display_value_fname);
			TextView lname = (TextView) v.findViewById(R.id.profile_display_value_lname);
			TextView gender = (TextView) v.findViewById(R.id.profile_display_value_gender);
			TextView phone = (TextView) v.findViewById(R.id.profile_display_value_phone);
			TextView street = (TextView) v.findViewById(R.id.profile_display_value_street);
			TextView city = (TextView) v.findViewById(R.id.profile_display_value_city);
			TextView country = (TextView) v.findViewById(R.id.profile_display_value_country);
			TextView prov = (TextView) v.findViewById(R.id.profile_display_value_prov);
			TextView post = (TextView) v.findViewById(R.id.profile_display_value_post);
			TextView email = (TextView) v.findViewById(R.id.profile_display_value_email);
			
			// A stored local path takes priority: if it is set but the file is gone, the image
			// keeps its layout default and the Facebook picture is not tried.
			if (UserManager.getInstance().getUserImagePath() != null) {
				// Load the local image if it exists
				String imagePath = UserManager.getInstance().getUserImagePath();
				File imgFile = new File(imagePath);
				if(imgFile.exists()){
				    profileImage.setImageBitmap(Tools.GetBitmapClippedCircle(Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100)));
				}
			} else if (UserManager.getInstance().getFBUserId() != null) {
				// Facebook profile pic
				String fbUserId = UserManager.getInstance().getFBUserId();
			    // Built from the Facebook user id and handed to ImageStore, which loads it into
			    // the image view.
			    String profilePicUrl = "http://graph.facebook.com/" + fbUserId + "/picture?type=large";
			    ImageStore.getInstance().loadCircularCropped(profilePicUrl, profileImage);
			}
			
			
			welcomeMessage.setText(getActivity().getResources().getString(R.string.profile_welcome, customer.fullName));
			
			fname.setText(customer.firstName);
			lname.setText(customer.lastName);
			gender.setText(customer.sex);
			// Phone and address are optional parts of the customer; when either is null, its
			// fields keep their layout defaults.
			if (customer.phone != null) {
				phone.setText(customer.phone.number);
			}
			if (customer.address != null) {
				street.setText(customer.address.street);
				city.setText(customer.address.city);
				country.setText(customer.address.country);
				prov.setText(customer.address.province);
				post.setText(customer.address.postCode);
			}		
			email.setText(customer.email);
		}
		
		FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_profile));
		
		return v;
	}
	
	
	
}
