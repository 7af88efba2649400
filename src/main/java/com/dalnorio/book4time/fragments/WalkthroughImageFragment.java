package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;

/**
 * Fragment containing an image and a description.
 */
public class WalkthroughImageFragment extends Fragment {

    private int mResourceId;
    private int mTextId;

    private static final String argKeyResId = "RESOURCE_ID";
    private static final String argKeyTextId = "TEXT_ID";

    /**
     * Allows the creation of the fragment with an image id and a text id received
     * at creation time; in case only one of these arguments are needed -1 is passed for
     * the other.
     */
    public static WalkthroughImageFragment newInstance(int resourceId, int textId) {
        WalkthroughImageFragment frag = new WalkthroughImageFragment();
        Bundle args = new Bundle();

        args.putInt(argKeyResId, resourceId);
        args.putInt(argKeyTextId, textId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both ids are -1, so no image is set and the text is empty.
        mResourceId = (getArguments() != null) ? getArguments().getInt(argKeyResId) : -1;
        mTextId = (getArguments() != null) ? getArguments().getInt(argKeyTextId) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_centered, container, false);

        // Widgets responsible for showing the image and the text
        ImageView iv = (ImageView) v.findViewById(R.id.image_fragment_image_centred);
        TextView tv = (TextView) v.findViewById(R.id.splash_description_text);

        // With -1 the layout's own image is left in place.
        if(mResourceId != -1){
            // Resources are taken from container, so the view must be inflated into a non-null
            // parent.
            iv.setImageDrawable(container.getResources().getDrawable(mResourceId));
        }

        if(mTextId != -1){
            tv.setText(container.getResources().getString(mTextId));
        } else {
            // The text is cleared explicitly, so any placeholder text from the layout is not
            // shown.
            tv.setText("");
        }

        // Logged on every view creation, not once per instance.
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_walthrough));

        return v;
    }
}
