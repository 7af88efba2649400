package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.TechnicianListAdapter;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.model.Technician;
import com.dalnorio.book4time.model.Technicians;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.ArrayList;

/**
 * Allows user to choose between different service providers ("techs"); provides the App with a
 * list of techs from the RESTful API; has options for choosing a tech with no preference, or only
 * male or only female techs allows the user to select a specific tech from the list;
 *
 */
public class TechnicianPickerFragment extends Fragment implements TechnicianListAdapter.TechAdapterSelectionChangeListener, ActiveModel.ActiveModelInterface {

    private static final String TAG = TechnicianPickerFragment.class.getSimpleName();

    private int mLocationId;
    private ServiceType mService;

    private Technicians mTechModel;
    private TechnicianSelectedListener mListener;

    private LayoutInflater mInflater;
    private ListView mTechList;
    private int mSelectedPosition;
    
    private ArrayList<Technician> mAllTechs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_technician_picker, container, false);
        mInflater = inflater;

        // mSelectedPosition is a position in mAllTechs, counting header rows. Each new view
        // resets it to 0, the no-preference row.
        mSelectedPosition = 0;

        mTechList = (ListView) v.findViewById(R.id.tech_picker_tech_list);
        Button doneButton = (Button) v.findViewById(R.id.tech_picker_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Until a response arrives mAllTechs is null. Done then passes a fresh
            	// no-preference Technician, matching row 0.
            	if(mAllTechs != null){
            		// Positions come from the adapter and must line up with mAllTechs. A header
            		// position yields an empty Technician.
            		mListener.onTechnicianSelected(mService, mAllTechs.get(mSelectedPosition));
            	} else {
            		Technician techNoPref = new Technician();
            		techNoPref.firstName = getString(R.string.tech_picker_no_pref);
            		
            		mListener.onTechnicianSelected(mService, techNoPref);
            	}
            }
            
        });

        mTechModel = new Technicians();
        mTechModel.setListener(this);
        mTechModel.getAll(mLocationId, mService.id);

        return v;
    }

    /**
     * Must be called before the view is created. onCreateView reads mService.id, and mLocationId
     * stays 0 if this is skipped.
     */
    public void setup(int locationId, ServiceType service, TechnicianSelectedListener listener) {
        mLocationId = locationId;
        mService = service;
        mListener = listener;
    }

    @Override
    public void onSelectionChanged(int position) {
        mSelectedPosition = position;
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // If the fragment is not visible the technicians list is not shown
    	if(this.isDetached() || this.isVisible() == false){
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
        	if(object instanceof Technician[]){
        		Technician[] techs = (Technician []) object;
        		setupAdapter(techs);
        	} else {
        		Log.e(TAG, "Unexpected return type from get all techs");
        		// With null, only the three fixed options are listed.
        		setupAdapter(null);
        	}
        	
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if(this.isDetached() || this.isVisible() == false){
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
        	Log.e(TAG, "Error getting tech list: " + message);
        	setupAdapter(null);
        }
    }
    
    /**
     * Adds the header views and the list items;
     * the header views are represented just like if they were list items;
     * the gender of the techs are indicated in section headers;
     * in the tech list object, the header items correspond to empty Technician objects
     * so that their position in the list can be calculated;
     * 
     */ 
    private void setupAdapter(Technician[] techs){
    	ArrayList<String[]> techList = new ArrayList<String[]>();
    	// techList and mAllTechs grow in lockstep, so row i of the list is entry i of mAllTechs.
    	mAllTechs = new ArrayList<Technician>();
        
        // Setup the header views
        String[] noPref = new String[] { TechnicianListAdapter.TYPE_MAIN, getString(R.string.tech_picker_no_pref) };
        String[] anyMale = new String[] { TechnicianListAdapter.TYPE_MAIN, getString(R.string.tech_picker_any_male) };
        String[] anyFemale = new String[] { TechnicianListAdapter.TYPE_MAIN, getString(R.string.tech_picker_any_female) };
        
        techList.add(noPref);
        techList.add(anyMale);
        techList.add(anyFemale);
        
        Technician techNoPref = new Technician();
        techNoPref.firstName = getString(R.string.tech_picker_no_pref);
        mAllTechs.add(techNoPref);
        
        Technician techAnyMale = new Technician();
        techAnyMale.firstName = getString(R.string.tech_picker_any_male);
        mAllTechs.add(techAnyMale);
        
        Technician techAnyFemale = new Technician();
        techAnyFemale.firstName = getString(R.string.tech_picker_any_female);
        mAllTechs.add(techAnyFemale);
        
        if(techs != null){
        	ArrayList<Technician> allMales = new ArrayList<Technician>();
            ArrayList<Technician> allFemales = new ArrayList<Technician>();
            
            // Group the data
            for(Technician tech:techs){
            	// Techs not online-enabled, or with a sex other than M or F, are left out. sex is
            	// read only for online-enabled techs and must then be non-null.
            	if(tech.onlineEnabled && tech.sex.equalsIgnoreCase("M")){
                	allMales.add(tech);
                } else if(tech.onlineEnabled && tech.sex.equalsIgnoreCase("F")){
                	 allFemales.add(tech);
                }
            }
            
            // The section is only added if there is at least one tech of the gender to show
            if(allFemales.size() > 0){
            	String[] femaleHeader = new String[] { TechnicianListAdapter.TYPE_HEADER, getString(R.string.tech_picker_header_female) };
            	techList.add(femaleHeader);
            	// An empty placeholder keeps the header's position aligned with techList.
            	mAllTechs.add(new Technician());
            	for(Technician female:allFemales){
            		String[] specificTech = new String[] { TechnicianListAdapter.TYPE_GENDER, female.firstName };
            		techList.add(specificTech);
            		mAllTechs.add(female);

            	}
            }
            
            if(allMales.size() > 0){
            	String[] maleHeader = new String[] { TechnicianListAdapter.TYPE_HEADER, getString(R.string.tech_picker_header_male) };
            	techList.add(maleHeader);
            	mAllTechs.add(new Technician());
            	for(Technician male:allMales){
            		String[] specificTech = new String[] { TechnicianListAdapter.TYPE_GENDER, male.firstName };
            		techList.add(specificTech);
            		mAllTechs.add(male);
            	}
            }
        }
        
        TechnicianListAdapter adapter = new TechnicianListAdapter(mInflater, techList, this);
        mTechList.setAdapter(adapter);
    }

    public interface TechnicianSelectedListener {
        public void onTechnicianSelected(ServiceType service, Technician tech);
    }

}
