/*
 * Builds display text for a spa location. buildAddress joins the non-empty parts of its address
 * into one or two lines. buildClickableSpanPhoneNumber wraps a formatted phone label so that
 * tapping the number logs analytics events and places a call.
 */
package com.dalnorio.book4time.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Location;

import java.util.HashMap;
import java.util.Map;

public class TextUtility {

    //==============================================================================================
    // Static Methods
    //==============================================================================================

    public static String buildAddress(Location location) {
        // The street goes on its own line, then city, province and postal code are joined by ", ",
        // skipping empty parts; e.g. street "S", city "C", province "P", postal code "Z" gives
        // "S\nC, P, Z". A null address gives an empty string, but each part must be non-null since
        // length and equalsIgnoreCase are called on it.
        StringBuilder addr = new StringBuilder();

        if (location.address != null) {
            if (location.address.street.length() > 0) {
                addr.append(location.address.street).append("\n");
            }

            if (location.address.city.length() > 0) {
                addr.append(location.address.city);

                if (location.address.shortProv.length() > 0) {
                    addr.append(", ").append(location.address.shortProv);
                }

                // The postal code is left out when empty or equal to the text "null", ignoring case.
                if (location.address.postCode.length() > 0 && !location.address.postCode.equalsIgnoreCase("null")) {
                    addr.append(", ").append(location.address.postCode);
                }
            }
            else if (location.address.shortProv.length() > 0) {
                // Without a city the province leads the line, e.g. "P, Z".
                addr.append(location.address.shortProv);

                if (location.address.postCode.length() > 0 && !location.address.postCode.equalsIgnoreCase("null")) {
                    addr.append(", ").append(location.address.postCode);
                }
            }
            else {
                // Only the postal code is left here; an empty one appends nothing, so the result
                // can be just the street line or empty.
                if (!location.address.postCode.equalsIgnoreCase("null")) {
                    addr.append(location.address.postCode);
                }
            }
        }

        return addr.toString();
    }

    /**
     * stringResId must be a format string that takes the phone number as its one argument and
     * prints it verbatim; the clickable span covers the first place the number appears in the
     * result.
     */
    public static SpannableString buildClickableSpanPhoneNumber(final Activity activity, int stringResId, final String phoneNumber, final String screen) {
        Resources res = activity.getResources();

        final String phoneLabelText = res.getString(stringResId, phoneNumber);
        final int linkColour = res.getColor(R.color.text_link);
        // The transparent value is assigned to the paint's bgColor below, so no colour is drawn
        // behind the link text.
        final int linkBgColour = res.getColor(android.R.color.transparent);

        SpannableString ss = new SpannableString(phoneLabelText);

        ClickableSpan clickableSpanPhone = new ClickableSpan() {
            @Override
            public void onClick( View textView ) {

                // Flurry - Analytics
                Map<String, String> params = new HashMap<>();
                params.put(activity.getString(R.string.flurry_event_param_phone_screen), screen);
                params.put(activity.getString(R.string.flurry_event_param_phone_number), phoneNumber);
                FlurryAgent.logEvent(activity.getString(R.string.flurry_event_calling_spa), params);

                // Flurry - Generic User Interaction
                Map<String, String> interactionParams = new HashMap<>();
                interactionParams.put(activity.getString(R.string.flurry_event_param_interaction_type), activity.getString(R.string.flurry_interaction_type_call));
                FlurryAgent.logEvent(activity.getString(R.string.flurry_event_user_spa_interaction), interactionParams);

                // Start the dialer
                Intent callIntent = new Intent( Intent.ACTION_CALL );
                // ACTION_CALL places the call directly instead of only opening the dialer, and it
                // needs the CALL_PHONE permission.
                callIntent.setData( Uri.parse( "tel:" + phoneNumber) );
                activity.startActivity(callIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                // The base link styling is applied first and then overridden: link colour, no
                // underline, fake bold.
                super.updateDrawState(ds);
                ds.setColor(linkColour);
                ds.bgColor = linkBgColour;
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };

        // Set Clickable Span
        int start = phoneLabelText.indexOf(phoneNumber);
        // If the label does not contain the number, start is -1 and setSpan throws, so the
        // resource text and phone number must match exactly.
        int end = start + phoneNumber.length();
        ss.setSpan(clickableSpanPhone, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

}
