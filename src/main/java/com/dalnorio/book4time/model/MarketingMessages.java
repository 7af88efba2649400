/*
 * Fetches marketing messages from the API and turns the responses into MarketingMessage objects.
 * getAll and getMessage each start a GET through the inherited request call and tag it with a
 * request ID. When the response arrives, onData uses that ID to choose a parser: a list parse for
 * the all-messages call, or a single-object parse for the by-ID call. Both paths end in
 * parseMarketingData, so a new message field only needs to be read there.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingMessages extends ActiveModel {
    
    /**
     * Plain data holder for one message. It is a non-static inner class, so each instance belongs
     * to a MarketingMessages object, which lets the instance method parseMarketingData create it.
     */
    public class MarketingMessage {
        public int id;
        public String title;
        public boolean isActive;
        public String subtitle;
        public String description;
        public String disclaimer;
        public String imageURL;
        public int sortOrder; 
    }
    

    /**
     * Each ID is passed to request and then compared case-insensitively in onData to decide how
     * the response is parsed.
     */
    public static final String RID_MARKETING_GET_ALL = "rid_marketing_get_all";
    public static final String RID_MARKETING_GET_BYID = "rid_marketing_get_byid";
    
    private static final String TAG = MarketingMessages.class.getSimpleName();
    
    //ActiveModel Methods
    
    public void getAll() {
        String url = APIConstants.getApiUrl();
        String path = APIConstants.MARKETING_GET_ALL;
        
        request(RID_MARKETING_GET_ALL, "GET", url, path, null, null, "JSONARRAY");
    }
    
    public void getMessage(int messageID) {
        String url = APIConstants.getApiUrl();
        // Fills the {id} placeholder in the path template, so a messageID of 7 puts 7 where {id}
        // was.
        String path = APIConstants.MARKETING_GET_BYID.replace("{id}", String.valueOf(messageID));
        
        request(RID_MARKETING_GET_BYID, "GET", url, path, null, null, "JSON");
    }

    //Processing of response
    
    @Override
    protected Object onData(String requestID, Object returnValue) {
        
        Object data = null;
        
        if(requestID.equalsIgnoreCase(RID_MARKETING_GET_ALL)) {            
            data = parseAllMarketingData(returnValue);
        } else if(requestID.equalsIgnoreCase(RID_MARKETING_GET_BYID)) {            
            if(returnValue instanceof JSONObject) {
              data = parseMarketingData((JSONObject) returnValue);
            } else {
                Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONObject");
            }
        } 
        
        return data;
    }
    
    private MarketingMessage[] parseAllMarketingData(Object returnValue) {
        
        JSONArray messageArray;
        
        try {
            // A value of the wrong type makes this cast throw ClassCastException, which is caught
            // here so the method returns an empty array.
            messageArray = (JSONArray) returnValue;
        } catch(Exception e) {
            Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
            return new MarketingMessage[0];
        }
        
        // The array takes its size from the JSON length and is filled by index. An element that is
        // not an object leaves null at its own position instead of shifting later messages, so
        // callers must expect null entries.
        MarketingMessage[] messages = new MarketingMessage[messageArray.length()];

        for(int i = 0; i < messageArray.length(); i++) {

            try {
                JSONObject jMessage = messageArray.getJSONObject(i);
                MarketingMessage message = parseMarketingData(jMessage);
                messages[i] = message;
            } catch(JSONException e) {
                Log.e(TAG, "Error getting marketing message from JSON Array: " + e.getLocalizedMessage());
            }
        }        
        
        return messages;
    }
    
    private MarketingMessage parseMarketingData(JSONObject jMessage) {
        
        MarketingMessage message = new MarketingMessage();
        
        message.id = jMessage.optInt("id");
        message.title = jMessage.optString("title");
        message.isActive = jMessage.optBoolean("isActive");
        message.subtitle = jMessage.optString("subtitle");
        message.description = jMessage.optString("description");
        message.disclaimer = jMessage.optString("disclaimer");
        message.imageURL = jMessage.optString("imageURL");
        message.sortOrder = jMessage.optInt("sortOrder");
        
        //A JSON null arrives as the text "null"; treat it as empty
        if(message.description.equalsIgnoreCase("null")) {
            message.description = "";
        }

        if(message.disclaimer.equalsIgnoreCase("null")) {
            message.disclaimer = "";
        }        
        
        return message;
    }
    
}
