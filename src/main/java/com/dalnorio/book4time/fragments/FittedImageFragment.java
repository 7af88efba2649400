/*
 * Shows one image from a URL passed as a fragment argument, or a placeholder when there is none,
 * and reports taps to a photo-viewer listener along with the fragment's position. newInstance
 * stores the URL in the arguments, onCreate reads it back, onCreateView loads it, and setListener
 * must be called to make taps do anything.
 */
package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.ImagePagerAdapter;
import com.dalnorio.book4time.utils.rest.ImageStore;

public class FittedImageFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the URL and onCreate reads it back.
     */
    private static final String argKeyUrl = "FRAG_IMAGE_URL";
    private String mUrl;
    private ImagePagerAdapter.PhotoViewerListener mListener;
    private int mPosition;

    public FittedImageFragment(){}

    /**
     * Create a new instance of FittedImageFragment, providing "url"
     * as an argument.
     */
    static public FittedImageFragment newInstance(String url) {
        FittedImageFragment f = new FittedImageFragment();

        // Supply url input as an argument.
        Bundle args = new Bundle();
        args.putString(argKeyUrl, url);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing key both leave an empty URL, so onCreateView shows the
        // placeholder.
        mUrl = getArguments() != null ? getArguments().getString(argKeyUrl, "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_spa_details, container, false);

        // With a URL, ImageStore loads it and the placeholder is used as its fallback image;
        // otherwise the placeholder is set directly.
        ImageView iv = (ImageView) v.findViewById(R.id.image_fragment_image_spa_details);

        //If we have a url, load the image into the view
        if (mUrl.length() > 0)
            ImageStore.getInstance().load(mUrl, R.drawable.spa_image_placeholder, iv);
        else
            iv.setImageResource(R.drawable.spa_image_placeholder);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setListener has supplied a listener.
                if (mListener != null)
                    mListener.showPhotoViewer(mPosition);
            }
        });

        return v;
    }

    /**
     * The position is passed back on tap so the viewer knows which image in the pager was chosen.
     */
    public void setListener(ImagePagerAdapter.PhotoViewerListener listener, int position) {
        mListener = listener;
        mPosition = position;
    }

}
