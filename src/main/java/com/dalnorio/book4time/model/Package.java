/*
 * Builds a Package and its nested lines from one JSON object. parseJSON reads the scalar fields
 * and passes the packageLines array to parseLineArray, which calls PackageLine.parseJSON on each
 * element.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Package {

    private static final String TAG = Package.class.getSimpleName();

    public int id;  
    public String number;
    public String name;
    public String expiryDate;    
    public int status;   
    public double totalPrice;
    public PackageLine[] lines;

    public static Package parseJSON(JSONObject jPackage) {

        Package pack = new Package();

        // Any exception while reading, including one caused by a null argument, turns the whole
        // package into null. A failure inside one line does not reach this catch, because
        // PackageLine.parseJSON catches its own errors.
        try {
            pack.id = jPackage.optInt("id");
            pack.number = jPackage.optString("number");
            pack.name = jPackage.optString("name");
            pack.expiryDate = jPackage.optString("expiryDate");
            pack.status = jPackage.optInt("status");
            // optDouble gives NaN, not zero, when totalPrice is missing or not numeric.
            pack.totalPrice = jPackage.optDouble("totalPrice");

            JSONArray lines = jPackage.optJSONArray("packageLines");
            pack.lines = parseLineArray(lines);
        } catch(Exception e) {
            Log.e(TAG, "Error parsing Package JSON: " + e.getLocalizedMessage());
            pack = null;
        }        

        return pack;

    }

    /**
     * Each line is parsed on its own, so a bad line leaves null in its slot while the others are
     * kept. A missing or null array gives no lines.
     */
    private static PackageLine[] parseLineArray(JSONArray jLines) {

        if(jLines == null) {
            return new PackageLine[0];
        }

        PackageLine[] lines = new PackageLine[jLines.length()];

        for(int i = 0; i < jLines.length(); i++) {
            PackageLine line = PackageLine.parseJSON(jLines.optJSONObject(i));
            lines[i] = line;
        }

        return lines;

    }    
    
}
