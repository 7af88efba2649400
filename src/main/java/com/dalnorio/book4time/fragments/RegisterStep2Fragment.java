/*
 * Collects the second registration step: name, gender, date of birth, phone and an optional
 * profile picture. On Next it copies them onto the parent activity's newCustomer and pushes
 * RegisterStep3Fragment. The date is chosen in a DatePickerFragment whose callback, onDateSet,
 * stores it in mDob as yyyy-MM-dd and shows a locale-formatted copy in the date field. A shared
 * text watcher then reads mDob, with the other fields, to decide whether Next is enabled. Picking
 * an image goes through startActivityForResult, and onActivityResult shows a small copy and
 * records its path on the parent.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Phone;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.Tools;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterStep2Fragment extends Fragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Request code that ties the image chooser started from the profile picture to its result in
     * onActivityResult; results with any other code are left to the superclass.
     */
    private static final int IMAGE_PICKER_REQUEST_ID = 42;

    /** Reference to the parent activity. */
    private AccountContainerActivity mParent;

    private EditText mDobField;
    private String mDob;
    private ImageView mProfilePic;

    /**
     * Casts the host once so later handlers can write to its newCustomer and push the next step; a
     * host of any other type fails here, with a message naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mParent = (AccountContainerActivity) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be an AccountContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_step2, container, false);

        mProfilePic = (ImageView) v.findViewById(R.id.regstep2_profilePic);
        final EditText firstNameField = (EditText) v.findViewById(R.id.regstep2_fname);
        final EditText lastNameField = (EditText) v.findViewById(R.id.regstep2_lname);
        final Spinner genderSpinner = (Spinner) v.findViewById(R.id.regstep2_gender);
        mDobField = (EditText) v.findViewById(R.id.regstep2_dob);
        final EditText phoneField = (EditText) v.findViewById(R.id.regstep2_phone);
        final Button nextButton = (Button) v.findViewById(R.id.regstep2_button_next);

        // Set on the first view creation only, so a view rebuilt on going back keeps the chosen
        // date, as its field does. Without one the Next button stays disabled.
        if (mDob == null) {
            mDob = "";
        }

        // Starts disabled on each view creation; only the field watcher enables it, after every
        // required field passes.
        nextButton.setEnabled(false);

        mProfilePic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser offers apps that return content of any image type; the picked item
                // comes back in onActivityResult under IMAGE_PICKER_REQUEST_ID.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICKER_REQUEST_ID);
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.register_step2_gender_choices, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genderSpinner.setAdapter(adapter);

        // Opens the picker whenever the date field gains focus, and the field's text is then set
        // from onDateSet.
        mDobField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerFragment datePicker = new DatePickerFragment();

                    // Non-empty field text is taken to mean mDob holds a picked date in yyyy-MM-dd
                    // form; for example "1990-03-07" splits into year 1990, month index 2 and day
                    // 7.
                    if (mDobField.getText().toString().length() > 0) {
                        String[] dateParts = mDob.split("-");
                        int year = Integer.valueOf(dateParts[0]);
                        // Minus one because the picker counts months from 0, the reverse of the
                        // plus one in onDateSet.
                        int month = Integer.valueOf(dateParts[1]) - 1;
                        int day = Integer.valueOf(dateParts[2]);

                        datePicker.setDate(year, month, day);
                    }

                    // The picker reports the chosen date back to this fragment's onDateSet.
                    datePicker.setOnDateSetListener(RegisterStep2Fragment.this);
                    datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
            }
        });

        // The Next button's state is recalculated when the name, date or phone text changes.
        TextWatcher fieldWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Runs after any of the four watched fields changes; the gender spinner is not
            // watched, so a gender change alone does not recalculate the button.
            public void afterTextChanged(Editable s) {
                boolean validFName = firstNameField.getText().length() > 0;
                boolean validLName = lastNameField.getText().length() > 0;
                // Only checks that the shown item's text is non-empty; whether a real gender was
                // chosen is checked when Next is pressed.
                boolean validGender = genderSpinner.getSelectedItem().toString().length() > 0;
                // Reads mDob rather than the date field, so only a date set through onDateSet
                // counts.
                boolean validDob = mDob.length() > 0;
                boolean enabled = false;

                if (validFName && validLName && validGender && validDob) {
                    // The phone needs at least seven characters: "555123" keeps Next disabled,
                    // "5551234" enables it.
                    enabled = phoneField.getText().length() >= 7;
                }
                nextButton.setEnabled(enabled);
            }
        };
        firstNameField.addTextChangedListener(fieldWatcher);
        lastNameField.addTextChangedListener(fieldWatcher);
        mDobField.addTextChangedListener(fieldWatcher);
        phoneField.addTextChangedListener(fieldWatcher);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Position 0 of the gender choices counts as no selection and blocks moving on.
                if (genderSpinner.getSelectedItemPosition() == 0) {
                    UserInteractionUtils.displayErrorDialog(mParent, "Please select a gender");
                } else {
                    mParent.newCustomer.firstName = firstNameField.getText().toString();
                    mParent.newCustomer.lastName = lastNameField.getText().toString();
                    // Any choice whose text is not "Male", ignoring case, is stored as "F".
                    mParent.newCustomer.sex = genderSpinner.getSelectedItem().toString().equalsIgnoreCase("Male") ? "M" : "F";

                    // mDob is in yyyy-MM-dd form here because Next is enabled only when mDob is
                    // non-empty, and only onDateSet fills it; "1990-03-07" gives birthday "03/07"
                    // and birthYear 1990.
                    String[] birthDate = mDob.split("-");

                    mParent.newCustomer.birthday = birthDate[1] + "/" + birthDate[2];
                    mParent.newCustomer.birthYear = Integer.valueOf(birthDate[0]);

                    mParent.newCustomer.phone = new Phone();
                    mParent.newCustomer.phone.number = phoneField.getText().toString();
                    mParent.newCustomer.phone.type = 4;

                    // Pushes the address step; the values above stay on the parent's newCustomer
                    // for that step to complete.
                    mParent.addFragment(new RegisterStep3Fragment());
                }
            }
        });

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_reg_step_2));

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the image chooser's result is handled; resultCode is not checked, and a result
        // without data or without a data URI is ignored.
        if (requestCode == IMAGE_PICKER_REQUEST_ID) {
            if (data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                // Resolves the content URI to a file path through the media store's DATA column.
                // A provider without that column or row gives no cursor, no row or a null path.
                Cursor cursor = getActivity().getContentResolver().query(imageUri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                String imageFilePath = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        imageFilePath = cursor.getString(0);
                    }
                    cursor.close();
                }

                if (imageFilePath != null) {
                    File imgFile = new File(imageFilePath);

                    if (imgFile.exists()) {
                        // Passes the file path to Tools with a requested size of 100 by 100 and
                        // shows the returned bitmap as the profile picture.
                        Bitmap scaledBitmap = Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100);
                        mProfilePic.setImageBitmap(scaledBitmap);

                        // Recorded only when the file exists, so a failed lookup leaves any
                        // earlier pick's path in place.
                        mParent.newImagePath = imageFilePath;
                    }
                }
            }
        }

        // Called for every request code, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the date in mDob before setting the field text, because setText fires the field
     * watcher, which reads mDob to enable Next.
     */
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker gives months as 0 to 11, so one is added: year 1990, month 2, day 7 gives
        // "1990-03-07". %4d pads years below 1000 with spaces, not zeros.
        String date = String.format("%4d-%02d-%02d", year, month + 1, day);

        mDob = date;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dateObj = sdf.parse(date);
            // Shows the date in the device's locale date format, while mDob keeps the fixed
            // yyyy-MM-dd form that other methods split.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mParent.getApplicationContext());
            String formattedDate = dateFormat.format(dateObj);
            mDobField.setText(formattedDate);
        } catch (ParseException e) {
            mDobField.setText(date);
        }
    }
}
