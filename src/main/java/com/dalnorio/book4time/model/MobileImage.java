/*
 * Holds one image record and converts it to and from JSON. parseJSONArray walks an array and hands
 * each element to parseJSON, keeping the source positions. toJSON writes the same keys back,
 * storing the two enum fields as integers through the ImageType and DeviceType lookups.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileImage {

    private static final String TAG = MobileImage.class.getSimpleName();
    
    public String path;
    public int sortOrder;
    public String caption;
    public ImageType imageType;
    public DeviceType deviceType;
    
    public static MobileImage[] parseJSONArray(JSONArray jImages) {
        
        MobileImage[] images;        
        
        // A null array gives an empty result, not null.
        if(jImages == null) {
            images = new MobileImage[0];
        } else {
        
            images = new MobileImage[jImages.length()];
            
            for(int i = 0; i < jImages.length(); i++) {
                // optJSONObject returns null for an element that is not an object. parseJSON then
                // throws a NullPointerException, catches it and returns null, so that slot holds
                // null.
                MobileImage image = parseJSON(jImages.optJSONObject(i));
                images[i] = image;
            }
            
        }
        
        return images;
        
    }

    public static MobileImage parseJSON(JSONObject jImage) {
        
        MobileImage mobileImage = new MobileImage();
        
        try {
            mobileImage.path = jImage.optString("path");
            mobileImage.sortOrder = jImage.optInt("sortOrder");
            mobileImage.caption = jImage.optString("caption");
            mobileImage.imageType = ImageType.getType(jImage.optInt("imageType"));
            mobileImage.deviceType = DeviceType.getType(jImage.optInt("deviceType"));
        } catch(Exception e) {
            Log.e(TAG, "Error parsing MobileImage JSON: " + e.getLocalizedMessage());
            mobileImage = null;
        }
        
        return mobileImage;
    }
    
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        
        try {
            json.put("path", this.path);
            json.put("sortOrder", this.sortOrder);
            json.put("caption", this.caption);
            // The enums are written as integers from getIndex, which is the form parseJSON reads
            // back through getType.
            json.put("imageType", ImageType.getIndex(this.imageType));
            json.put("deviceType", DeviceType.getIndex(this.deviceType));
        } catch(JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }
        
        return json;
    }
}
