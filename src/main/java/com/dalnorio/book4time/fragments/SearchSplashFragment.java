/*
 * Inflates the search splash layout and logs the Flurry search-loaded event each time its view is
 * created.
 */
package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;

public class SearchSplashFragment extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_search));

        return inflater.inflate(R.layout.fragment_search_splash, container, false);
    }
}
