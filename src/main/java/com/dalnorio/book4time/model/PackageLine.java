/*
 * Parses one package line from JSON. If reading fails, for example because the object passed is
 * null, it returns null instead of throwing.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class PackageLine {

    private static final String TAG = PackageLine.class.getSimpleName();

    public int id;
    public String productName;
    public int quantity;
    public double balanceAmount;
    public double balanceQuantity;

    public static PackageLine parseJSON(JSONObject jLine) {

        PackageLine line = new PackageLine();

        try {
            line.id = jLine.optInt("id");
            line.productName = jLine.optString("productName");
            line.quantity = jLine.optInt("quantity");
            // The balances are read with optDouble, so a missing key gives NaN rather than zero.
            // The quantity, read with optInt, gives 0 instead.
            line.balanceAmount = jLine.optDouble("balanceAmount");
            line.balanceQuantity = jLine.optDouble("balanceQuantity");
        } catch(Exception e) {
            Log.e(TAG, "Error parsing Package Line JSON: " + e.getLocalizedMessage());
            line = null;
        }        

        return line;
    }
    
}
