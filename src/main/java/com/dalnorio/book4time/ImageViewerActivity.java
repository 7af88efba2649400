/*
 * Shows a swipeable gallery of remote images passed in through the launching intent, with the
 * spa's name, street and range beneath it. onCreate reads the URL array, the text fields and the
 * start index from the extras named by the constants below. It hands the URLs to
 * RemoteImageAdapter, which builds one FittedImageFragment per URL, and binds a circle indicator
 * to the pager. A Flurry session is opened in onStart and closed in onStop.
 */
package com.dalnorio.book4time;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.fragments.FittedImageFragment;
import com.viewpagerindicator.CirclePageIndicator;

public class ImageViewerActivity extends FragmentActivity {

    // constants to facilitate data passing via intent
    public static final String INTENT_IMAGE_URL_LIST = "image_viewer_image_url_list";
    /**
     * Callers set these keys on the intent: the URL list as a String array, the start position as
     * an int (0 if absent), and the rest as strings.
     */
    public static final String INTENT_IMAGE_START_POSITION = "image_viewer_image_start_position";
    public static final String INTENT_IMAGE_SPA_NAME = "image_viewer_image_spa_name";
    public static final String INTENT_IMAGE_SPA_STREET = "image_viewer_image_spa_street";
    public static final String INTENT_IMAGE_SPA_RANGE = "image_viewer_image_spa_range";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        /*
         * Fetch the intent, and extract the data
         */
        final Intent intent = getIntent();
        // Callers must supply this array, since the adapter's getCount reads its length.
        final String[] urlSet = intent.getStringArrayExtra(INTENT_IMAGE_URL_LIST);
        final String spaName = intent.getStringExtra(INTENT_IMAGE_SPA_NAME);
        final String spaStreet = intent.getStringExtra(INTENT_IMAGE_SPA_STREET);
        final String spaRange = intent.getStringExtra(INTENT_IMAGE_SPA_RANGE);
        final int startPosition = intent.getIntExtra(INTENT_IMAGE_START_POSITION, 0);

        /*
         * Fetch the views to be populated
         */
        final ViewPager pager = (ViewPager) findViewById(R.id.image_viewer_pager);
        final CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.image_viewer_pageIndicator);
        final TextView name = (TextView) findViewById(R.id.image_viewer_name);
        final TextView street = (TextView) findViewById(R.id.image_viewer_street);
        final TextView range = (TextView) findViewById(R.id.image_viewer_range);

        /*
         * Set the information up in view
         */
        name.setText(spaName);
        street.setText(spaStreet);
        // The range is compared as text, so only "0.0" hides it; "0" or "0.00" would still be
        // shown, and the extra must be present. INVISIBLE keeps the view's space so the name and
        // street stay in place.
        if (!spaRange.equalsIgnoreCase("0.0")) {
            range.setText(getResources().getString(R.string.image_viewer_range_text, spaRange));
        }
        else {
            range.setVisibility(View.INVISIBLE);
        }

        /*
         * Show the first image
         */
        final RemoteImageAdapter adapter = new RemoteImageAdapter(getSupportFragmentManager(), urlSet);
        pager.setAdapter(adapter);
        pageIndicator.setViewPager(pager);

        /*
         * If there is a starting position (not always zero), set it
         */
        if (startPosition > 0) {
            pager.setCurrentItem(startPosition);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that scroll out of view and keeps only their
     * saved state, so a long gallery does not hold every image fragment at once.
     */
    private class RemoteImageAdapter extends FragmentStatePagerAdapter {

        private final String[] mUrls;

        public RemoteImageAdapter(final FragmentManager fm, final String[] urls) {
            super(fm);
            this.mUrls = urls;
        }

        @Override
        public Fragment getItem(final int i) {
            // The pager asks only for indices below getCount, so i always falls inside mUrls.
            return FittedImageFragment.newInstance(mUrls[i]);
        }

        @Override
        public int getCount() {
            return mUrls.length;
        }
    }
}
