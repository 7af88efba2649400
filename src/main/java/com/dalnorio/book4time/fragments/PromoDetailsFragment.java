package com.dalnorio.book4time.fragments;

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
import com.dalnorio.book4time.model.MarketingMessages;
import com.dalnorio.book4time.utils.rest.ImageStore;

/**
 * Shows one marketing message. setPromo must be called before the view is created; without it the
 * view stays empty and the fragment is popped. onCreateView reads the promo's imageURL, description and disclaimer without
 * null checks.
 */
public class PromoDetailsFragment extends Fragment
{
    private MarketingMessages.MarketingMessage mPromo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_promo_details, container, false);

        ImageView promoImage = (ImageView) v.findViewById(R.id.promo_details_image);
        TextView title = (TextView) v.findViewById(R.id.promo_details_title);
        TextView subtitle = (TextView) v.findViewById(R.id.promo_details_subtitle);
        TextView desc = (TextView) v.findViewById(R.id.promo_details_description);
        TextView remarks = (TextView) v.findViewById(R.id.promo_details_remarks);

        // A fragment the system recreated has no promo: its view stays empty and it is popped.
        if(mPromo == null)
        {
            ((MainActivity) getActivity()).popFragment();
            return v;
        }

        // An empty imageURL sets the placeholder directly. Otherwise the URL goes to ImageStore
        // along with the placeholder resource.
        if(mPromo.imageURL.length() > 0)
        {
            ImageStore.getInstance().load(mPromo.imageURL, R.drawable.spa_image_placeholder, promoImage);
        }
        else
        {
            promoImage.setImageResource(R.drawable.spa_image_placeholder);
        }

        title.setText(mPromo.title);
        subtitle.setText(mPromo.subtitle);

        // An empty description or disclaimer hides its view rather than leaving a blank block.
        if(mPromo.description.length() > 0) desc.setText(mPromo.description);
        else desc.setVisibility(View.GONE);

        if(mPromo.disclaimer.length() > 0) remarks.setText(mPromo.disclaimer);
        else remarks.setVisibility(View.GONE);

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_promo_details));

        return v;
    }

    public void setPromo(MarketingMessages.MarketingMessage promo)
    {
        mPromo = promo;
    }
}
