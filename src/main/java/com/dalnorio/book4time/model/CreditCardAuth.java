/*
 * Fetches a card-authorization page as plain text and pulls card details out of it. getAuth issues
 * a GET against the caller's URL, and onData hands back the raw string for that request.
 * parseAuthHtml then scans the page for quoted key/value pairs, which a caller can look up with
 * the KEY_ constants.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardAuth extends ActiveModel {

    public static final String RID_GET_CC_AUTH = "rid_get_auth_data";

    public static final String KEY_TOKEN = "#_hdToken";
    public static final String KEY_RES_CODE = "#_hdResponseCode";
    public static final String KEY_CARD_NO = "#_hdMaskedCardNumber";
    public static final String KEY_CARD_TYPE = "#_hdCardType";
    public static final String KEY_EXP_MONTH = "#_hdExpiryMonth";
    public static final String KEY_EXP_YEAR = "#_hdExpiryYear";

    /**
     * The whole URL goes in as the path argument with an empty base URL, and the reply is
     * requested as STRING.
     */
    public void getAuth(String returnUrl) {
        this.request(RID_GET_CC_AUTH,
                "GET",
                "",
                returnUrl,
                null,
                null,
                "STRING");
    }

    // Override Methods
    @Override
    protected Object onData(String requestId, Object rawValue) {
        Object result = null;

        // Any other request id, or a value that is not a String, yields null.
        if (requestId.equals(RID_GET_CC_AUTH) && rawValue instanceof String) {
            result = rawValue;
        }

        return result;
    }

    // Utility Methods
    public static HashMap<String, String> parseAuthHtml(String htmlData) {
        HashMap<String, String> result = null;

        // Returns null when the page lacks the response-code key, so callers must check for null
        // before reading the map.
        if(htmlData.contains(KEY_RES_CODE)) {
            result = new HashMap<String, String>();

            String[] lines = htmlData.split("\\n");

            // The greedy pattern needs four single quotes on a line. For the line f('#_hdToken',
            // 'abc'); group 1 is #_hdToken, group 2 is the comma and space, and group 3 is abc.
            Pattern pat = Pattern.compile(".*'(.+)'(.+)'(.+)'.*");

            for (String line : lines) {
                Matcher matcher = pat.matcher(line);
                if(matcher.find()) {
                    String key = matcher.group(1);
                    String value = matcher.group(3);
                    Log.d("TESTING", "Found key = '" + key + "'");
                    // A later line with the same key overwrites the earlier value.
                    result.put(key, value);
                }
            }

        }

        return result;
    }
}
