/*
 * Dialog that asks for an email address and passes the entered text to the hosting activity
 * through ChangePasswordListener when the positive button is pressed. Call showError before the
 * dialog is built, because onCreateDialog reads the flag once to decide whether the error message
 * is shown.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnorio.book4time.R;

public class ChangePasswordDialogFragment extends DialogFragment {
	
	private ChangePasswordListener mListener;
	/**
	 * Defaults to false, which hides the error text.
	 */
	private boolean mShowError;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			mListener = (ChangePasswordListener) activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement the ChangePasswordListener interface");
		}
	}
	
	public void showError(boolean showError){
		mShowError = showError;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  
    	View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_change_password, null);

    	final TextView errorText = (TextView) view.findViewById(R.id.change_pass_error_msg);
    	final EditText emailField = (EditText) view.findViewById(R.id.change_pass_email);
    	
    	if(!mShowError)
			errorText.setVisibility(View.GONE);
    	
    	builder.setView(view);
    	builder.setPositiveButton(R.string.change_pass_positive_button, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(final DialogInterface dialog, int which){
    			// Stays null when the field returns no text. Otherwise the text is passed on as it
    			// is, even if it is empty.
    			String email = null;
    			if(emailField.getText() != null)
    				email = emailField.getText().toString();
    				
    			mListener.onPasswordChangeRequested(email);  		
    		}
	    })
	    .setNegativeButton(R.string.change_pass_negative_button, null);
    	
    	return builder.create();
	}
	
	public interface ChangePasswordListener {
		public void onPasswordChangeRequested(String email);
	}
}
