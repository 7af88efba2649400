/*
 * Collects the final registration step: street, city, country, optional state or province,
 * postcode and two promotion opt-ins, then writes them onto the parent's newCustomer and calls
 * registerNewUser. Selecting United States or Canada swaps the province spinner's list and loads
 * the matching short codes into mProvShortCodes; any other country disables that spinner. A shared
 * text watcher enables Complete once the text fields are filled. The click handler maps spinner
 * positions to short codes by index.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Address;

public class RegisterStep3Fragment extends Fragment {

    /** Reference to the parent activity. */
    private AccountContainerActivity mParent;

    /**
     * Short codes that parallel the province spinner's current list and are looked up by its
     * selected position; replaced on each United States or Canada selection.
     */
    private String[] mProvShortCodes;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must be an AccountContainerActivity, whose newCustomer, showSpinner and
            // registerNewUser are used when the step completes.
            mParent = (AccountContainerActivity) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be an AccountContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_step3, container, false);

        final EditText streetField = (EditText) v.findViewById(R.id.regstep3_street);
        final EditText cityField = (EditText) v.findViewById(R.id.regstep3_city);
        final Spinner countryField = (Spinner) v.findViewById(R.id.regstep3_country);
        final Spinner provField = (Spinner) v.findViewById(R.id.regstep3_prov);
        final EditText postField = (EditText) v.findViewById(R.id.regstep3_postcode);
        final CheckBox emailCheck = (CheckBox) v.findViewById(R.id.regstep3_check_email);
        final CheckBox mailCheck = (CheckBox) v.findViewById(R.id.regstep3_check_mail);
        final Button completeButton = (Button) v.findViewById(R.id.regstep3_button_complete);

        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.country_list, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countryField.setAdapter(countryAdapter);

        countryField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Branches on the selected item's text, not its position, so the country_list entries
            // must read United States and Canada, ignoring case.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (countryField.getSelectedItem().toString().equalsIgnoreCase("United States")) {
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                            R.array.state_list, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Each selection of one of these countries installs a fresh adapter built from
                    // the resource list.
                    provField.setAdapter(adapter);

                    mProvShortCodes = getActivity().getResources().getStringArray(R.array.state_acronyms);
                    provField.setEnabled(true);
                } else if (countryField.getSelectedItem().toString().equalsIgnoreCase("Canada")) {
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                            R.array.province_list, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    provField.setAdapter(adapter);

                    mProvShortCodes = getActivity().getResources().getStringArray(R.array.province_acronyms);
                    provField.setEnabled(true);
                } else {
                    // For other countries the spinner keeps whatever list it last had but is
                    // disabled, and the Complete handler then skips the province fields.
                    provField.setEnabled(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The Complete button's state is recalculated when the street, city or postcode text
        // changes.
        TextWatcher fieldWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Triggered only by the three watched text fields; a country change alone does not
            // re-run this check.
            public void afterTextChanged(Editable s) {
                boolean validStreet = streetField.getText().length() > 0;
                boolean validCountry = countryField.getSelectedItem().toString().length() > 0;
                boolean validCity = cityField.getText().length() > 0;
                boolean enabled = false;

                if (validStreet && validCountry && validCity) {
                    // The postcode needs only one character; its format is not checked for any
                    // country.
                    enabled = postField.getText().length() > 0;
                }
                completeButton.setEnabled(enabled);
            }
        };
        streetField.addTextChangedListener(fieldWatcher);
        cityField.addTextChangedListener(fieldWatcher);
        postField.addTextChangedListener(fieldWatcher);

        // Disabled until a country selection enables it. The button waits for the field
        // watcher.
        provField.setEnabled(false);
        completeButton.setEnabled(false);

        completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shows the parent's progress indicator before the registration call starts.
                mParent.showSpinner(true);

                String[] countryAc = getActivity().getResources().getStringArray(R.array.country_acronyms);

                mParent.newCustomer.address = new Address();
                mParent.newCustomer.address.street = streetField.getText().toString();
                mParent.newCustomer.address.city = cityField.getText().toString();
                mParent.newCustomer.address.country = countryField.getSelectedItem().toString();
                // The spinner position indexes both arrays, so country_acronyms must list codes in
                // the same order as country_list.
                mParent.newCustomer.address.shortCountry = countryAc[countryField.getSelectedItemPosition()];
                mParent.newCustomer.address.postCode = postField.getText().toString();
                // Province and short code are written only while the spinner is enabled, that is
                // for United States or Canada; otherwise the new Address keeps its initial values
                // for them.
                if (provField.isEnabled()) {
                    mParent.newCustomer.address.province = provField.getSelectedItem().toString();
                    // mProvShortCodes was loaded by the same country selection that enabled the
                    // spinner, so the position indexes the matching array.
                    mParent.newCustomer.address.shortProv = mProvShortCodes[provField.getSelectedItemPosition()];
                }
                mParent.newCustomer.promoEmail = emailCheck.isChecked();
                mParent.newCustomer.promoMail = mailCheck.isChecked();

                // Hands the filled newCustomer, including the fields from step 2, to the parent to
                // register.
                mParent.registerNewUser();
            }
        });

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_reg_step_3));


        return v;
    }
}
