/*
 * Lets the signed-in customer edit their profile. onCreateView fills the form from the active
 * customer held by UserManager, and the action bar's Done button copies changed fields back into
 * that same Customer object before sending update and password-change requests. Choosing a country
 * decides which region list the province spinner shows, and a picked image's file path is stored
 * in UserManager and shown scaled down. Request results come back through the ActiveModel
 * callbacks, which hide the progress bar and then either pop the fragment or show an error dialog.
 * onAttach must run before onCreateView, because onCreateView uses the MainActivity it stores.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.Tools;

import java.io.File;

public class ProfileEditFragment extends Fragment implements ActiveModel.ActiveModelInterface
{
    private static final String TAG = ProfileEditFragment.class.getSimpleName();
    /**
     * Request code that ties the chooser started by the image button to its result in
     * onActivityResult. Results with any other code only go to the superclass.
     */
    private static final int IMAGE_PICKER_REQUEST_ID = 43;

    /**
     * Set in onAttach and used for the action bar button and for popping this fragment from the
     * back stack.
     */
    private MainActivity mParent;
    private ImageView mProfileImage;
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private Spinner mGenderSpinner;
    private EditText mPhoneField;
    private EditText mStreetField;
    private EditText mCityField;
    private Spinner mCountryField;
    private Spinner mProvField;
    private EditText mPostField;
    private EditText mEmailField;
    private EditText mOldPassField;
    private EditText mNewPassField;
    private EditText mConPassField;
    /**
     * The same customer object that UserManager hands out. editCustomerIfChanged writes edits into
     * it before update() is sent, so the in-memory profile already holds the new values while the
     * request is still pending, and keeps them if the request fails.
     */
    private Customer mCustomer;
    /**
     * Shown when Done starts a save and hidden again by either request callback.
     */
    private ProgressBar mSpinner;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Stops early with a clearer message when another activity hosts the fragment, since
        // mParent is later used for MainActivity-only calls.
        try
        {
            mParent = (MainActivity) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // The listener reads mSpinner only when clicked, which happens after onCreateView has
        // looked it up further down.
        mParent.getActionBarManager().setPrimaryAction(R.drawable.ic_actionbar_done, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without an active customer there is no form to save.
                if(mCustomer != null)
                {
                    mSpinner.setVisibility(View.VISIBLE);
                    editCustomerIfChanged();
                }
            }
        });

        mSpinner = (ProgressBar) v.findViewById(R.id.profile_edit_changing_spinner);
        mSpinner.setVisibility(View.GONE);

        // With no active customer the form fields are never looked up and stay null, and Done
        // does nothing.
        mCustomer = UserManager.getInstance().getActiveCustomer();
        if(mCustomer != null)
        {
            mProfileImage = (ImageView) v.findViewById(R.id.profile_edit_profile_image);
            ImageView editImage = (ImageView) v.findViewById(R.id.profile_edit_image_button);
            mFirstNameField = (EditText) v.findViewById(R.id.profile_edit_fname);
            mLastNameField = (EditText) v.findViewById(R.id.profile_edit_lname);
            mGenderSpinner = (Spinner) v.findViewById(R.id.profile_edit_gender);
            mPhoneField = (EditText) v.findViewById(R.id.profile_edit_phone);
            mStreetField = (EditText) v.findViewById(R.id.profile_edit_street);
            mCityField = (EditText) v.findViewById(R.id.profile_edit_city);
            mCountryField = (Spinner) v.findViewById(R.id.profile_edit_country);
            mProvField = (Spinner) v.findViewById(R.id.profile_edit_prov);
            mPostField = (EditText) v.findViewById(R.id.profile_edit_postcode);
            mEmailField = (EditText) v.findViewById(R.id.profile_edit_email);
            mOldPassField = (EditText) v.findViewById(R.id.profile_edit_current_pass);
            mNewPassField = (EditText) v.findViewById(R.id.profile_edit_new_pass);
            mConPassField = (EditText) v.findViewById(R.id.profile_edit_conf_pass);

            // Restores an image picked earlier, decoded for a 100 by 100 target and clipped to a
            // circle. If the file at the stored path has since gone, the layout's default image
            // stays.
            if(UserManager.getInstance().getUserImagePath() != null)
            {
                String imagePath = UserManager.getInstance().getUserImagePath();
                File imgFile = new File(imagePath);
                if (imgFile.exists())
                {
                    Bitmap scaledBitmap = Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100);
                    mProfileImage.setImageBitmap(Tools.GetBitmapClippedCircle(scaledBitmap));
                }
            }

            editImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICKER_REQUEST_ID);
                }
            });

            // The code below maps sex M to position 1, F to position 2 and anything else to 0.
            // editCustomerIfChanged never saves position 0, so it acts as the no-choice entry.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.register_step2_gender_choices, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mGenderSpinner.setAdapter(adapter);

            final ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.country_list, android.R.layout.simple_spinner_item);
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountryField.setAdapter(countryAdapter);

            // Registered before the stored country is selected below, so that initial selection
            // also runs this listener and fills the province spinner. Each call rebuilds the
            // province list: the state list for United States, the province list for Canada. The
            // saved province is then reselected by a case-insensitive name match. With no match
            // the new adapter's first entry stays selected.
            mCountryField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if(mCountryField.getSelectedItem().toString().equalsIgnoreCase("United States"))
                    {
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.state_list, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mProvField.setAdapter(adapter);
                        mProvField.setEnabled(true);

                        //now set the appropriate selection
                        if(mCustomer.address != null)
                        {
                            // The loop does not stop at a match; if two entries matched ignoring
                            // case, the later one would be selected.
                            for(int i = 0; i < adapter.getCount(); ++i)
                            {
                                if(adapter.getItem(i).toString().equalsIgnoreCase(mCustomer.address.province))
                                {
                                    mProvField.setSelection(i);
                                }
                            }
                        }
                    }
                    else if(mCountryField.getSelectedItem().toString().equalsIgnoreCase("Canada"))
                    {
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.province_list, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mProvField.setAdapter(adapter);
                        mProvField.setEnabled(true);

                        //now set the appropriate selection
                        if(mCustomer.address != null)
                        {
                            for(int i = 0; i < adapter.getCount(); ++i)
                            {
                                if(adapter.getItem(i).toString().equalsIgnoreCase(mCustomer.address.province))
                                {
                                    mProvField.setSelection(i);
                                }
                            }
                        }
                    }
                    else
                    {
                        // For any other country the spinner is only disabled and keeps the list it
                        // held before. editCustomerIfChanged stores an empty province for such
                        // countries.
                        mProvField.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // Phone and address are filled only when present on the customer. Names and email are
            // set as they are.
            mFirstNameField.setText(mCustomer.firstName);
            mLastNameField.setText(mCustomer.lastName);
            if(mCustomer.phone != null)
            {
                mPhoneField.setText(mCustomer.phone.number);
            }

            if(mCustomer.address != null)
            {
                mStreetField.setText(mCustomer.address.street);
                mCityField.setText(mCustomer.address.city);
                mPostField.setText(mCustomer.address.postCode);

                // Selects the country by case-insensitive name. A stored country that is not in
                // the list leaves the first entry selected.
                for(int i = 0; i < countryAdapter.getCount(); ++i)
                {
                    if(countryAdapter.getItem(i).toString().equalsIgnoreCase(mCustomer.address.country))
                    {
                        mCountryField.setSelection(i);
                    }
                }
            }

            if(mCustomer.sex.equalsIgnoreCase("M"))
            {
                mGenderSpinner.setSelection(1);
            }
            else if(mCustomer.sex.equalsIgnoreCase("F"))
            {
                mGenderSpinner.setSelection(2);
            }
            else
            {
                mGenderSpinner.setSelection(0);
            }
            mEmailField.setText(mCustomer.email);
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked. A pick that returns no Intent or no URI is skipped, and every
        // case still reaches the superclass call below.
        if (requestCode == IMAGE_PICKER_REQUEST_ID && data != null && data.getData()!= null)
        {
            Uri uri = data.getData();
            // Resolves the content URI to a file path through the MediaStore DATA column, so the
            // path can be reloaded in a later onCreateView. A provider without that column or row
            // gives no cursor, no row or a null path.
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
            String imageFilePath = null;
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    imageFilePath = cursor.getString(0);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }

            if(imageFilePath != null)
            {
                File imgFile = new File(imageFilePath);
                // Only a file that exists updates the image view and UserManager. Unlike
                // onCreateView, this shows the bitmap without the circle clip, so the clipped look
                // appears only once the view is created again.
                if (imgFile.exists())
                {
                    Bitmap scaledBitmap = Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100);
                    mProfileImage.setImageBitmap(scaledBitmap);
                    UserManager.getInstance().setUserImagePath(imageFilePath);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares each form field with mCustomer and copies differences straight into it. It sends
     * update() when anything changed and changePassword() when all three password fields are
     * filled and the new ones match. Text fields count only when non-empty and different ignoring
     * case, so clearing a field never erases a stored value, and an edit such as smith to Smith is
     * not saved. On a password mismatch it shows a dialog and returns before any request, but
     * fields already copied into mCustomer keep their new values.
     */
    private void editCustomerIfChanged()
    {
        boolean changed = false;
        boolean updatePassword = false;

        if(mFirstNameField.getText().length() > 0 && !mFirstNameField.getText().toString().equalsIgnoreCase(mCustomer.firstName))
        {
            changed = true;
            mCustomer.firstName = mFirstNameField.getText().toString();
        }

        if(mLastNameField.getText().length() > 0 && !mLastNameField.getText().toString().equalsIgnoreCase(mCustomer.lastName))
        {
            changed = true;
            mCustomer.lastName = mLastNameField.getText().toString();
        }

        // Position 0 is never saved. Any other choice writes M for the Male entry and F for every
        // other entry.
        if(!mGenderSpinner.getSelectedItem().toString().substring(0,0).equalsIgnoreCase(mCustomer.sex) && mGenderSpinner.getSelectedItemPosition() != 0)
        {
            changed = true;
            if(mGenderSpinner.getSelectedItem().toString().equalsIgnoreCase("Male"))
            {
                mCustomer.sex = "M";
            }
            else
            {
                mCustomer.sex = "F";
            }
        }

        if(mPhoneField.getText().length() > 0 && !mPhoneField.getText().toString().equalsIgnoreCase(mCustomer.phone.number))
        {
            changed = true;
            mCustomer.phone.number = mPhoneField.getText().toString();
        }

        if(mStreetField.getText().length() > 0 && !mStreetField.getText().toString().equalsIgnoreCase(mCustomer.address.street))
        {
            changed = true;
            mCustomer.address.street = mStreetField.getText().toString();
        }

        if(mCityField.getText().length() > 0 && !mCityField.getText().toString().equalsIgnoreCase(mCustomer.address.city))
        {
            changed = true;
            mCustomer.address.city = mCityField.getText().toString();
        }

        // The short code is read from country_acronyms at the selected position. That array must
        // therefore line up with country_list entry for entry: the fifth country takes the fifth
        // acronym.
        if(!mCountryField.getSelectedItem().toString().equalsIgnoreCase(mCustomer.address.country))
        {
            changed = true;
            mCustomer.address.country = mCountryField.getSelectedItem().toString();
            String[] countryShortCodes = getActivity().getResources().getStringArray(R.array.country_acronyms);
            mCustomer.address.shortCountry = countryShortCodes[mCountryField.getSelectedItemPosition()];
        }

        // Runs after the country block, so address.country already holds the newly chosen country
        // when this picks the acronym array. As with countries, the state and province acronym
        // arrays must line up with their name lists by position. For any country other than United
        // States or Canada, both province and short code become empty strings.
        if(!mProvField.getSelectedItem().toString().equalsIgnoreCase(mCustomer.address.province))
        {
            changed = true;
            if(mCustomer.address.country.equalsIgnoreCase("United States"))
            {
                String[] provShortCodes = getActivity().getResources().getStringArray(R.array.state_acronyms);
                mCustomer.address.province = mProvField.getSelectedItem().toString();
                mCustomer.address.shortProv = provShortCodes[mProvField.getSelectedItemPosition()];
            }
            else if(mCustomer.address.country.equalsIgnoreCase("Canada"))
            {
                String[] provShortCodes = getActivity().getResources().getStringArray(R.array.province_acronyms);
                mCustomer.address.province = mProvField.getSelectedItem().toString();
                mCustomer.address.shortProv = provShortCodes[mProvField.getSelectedItemPosition()];
            }
            else
            {
                mCustomer.address.province = "";
                mCustomer.address.shortProv = "";
            }
        }

        if(mPostField.getText().length() > 0 && !mPostField.getText().toString().equalsIgnoreCase(mCustomer.address.postCode))
        {
            changed = true;
            mCustomer.address.postCode = mPostField.getText().toString();
        }

        if(mEmailField.getText().length() > 0 && !mEmailField.getText().toString().equalsIgnoreCase(mCustomer.email))
        {
            changed = true;
            mCustomer.email = mEmailField.getText().toString();
        }

        // With fewer than three password fields filled, the password is left unchanged and no
        // message is shown. New and confirm are compared case-sensitively, unlike the profile
        // fields.
        if(mOldPassField.getText().length() > 0 && mNewPassField.getText().length() > 0 && mConPassField.getText().length() > 0)
        {

            if(!mNewPassField.getText().toString().equals(mConPassField.getText().toString()))
            {
                UserInteractionUtils.displayErrorDialog(getActivity(), "New Password must match the confirm password field");
                return;
            }

            updatePassword = true;
        }

        // update() and changePassword() may both be issued. Each reports to this fragment, and the
        // first success pops it. The listener is set once, because setting it drops pending requests.
        mCustomer.setListener(this);
        // With neither flag set, no request is sent, so neither callback runs for this click.
        if(changed)
        {
            mCustomer.update();
        }

        if(updatePassword)
        {
            mCustomer.changePassword(mOldPassField.getText().toString(), mNewPassField.getText().toString());
        }
    }

    @Override
    public void onRequestSuccess(String id, Object object)
    {
        // Results that arrive after the user has left only get logged, so no views of a detached
        // fragment are touched. The pop is immediate, so a second success finds this fragment gone.
        if(!isDetached() && isVisible())
        {
            mSpinner.setVisibility(View.GONE);
            // Returns to the previous screen. The immediate pop means a later success from a
            // second request finds the fragment no longer visible.
            mParent.getSupportFragmentManager().popBackStackImmediate();
        }
        else
        {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message)
    {
        // The form stays open with the user's input, so Done can be pressed again. The edits
        // already copied into mCustomer remain in memory.
        if(!isDetached() && isVisible())
        {
            mSpinner.setVisibility(View.GONE);
            Log.e(TAG, "Error changing user information: " + message);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Error changing user information: " + message);
        }
        else
        {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }
}
