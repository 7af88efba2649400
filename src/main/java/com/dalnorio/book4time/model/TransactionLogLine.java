/*
 * Holds one line item of a transaction (SKU, name, quantity and price) parsed from JSON.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class TransactionLogLine {
	
	private static final String TAG = TransactionLogLine.class.getSimpleName();
	
	public String sku;
	public String name;
	public int quantity;
	public double price;
	
	/**
	 * @param json JSON Object
	 * @return Class Instance
	 */
	public static TransactionLogLine parseJSON(JSONObject json) {
		TransactionLogLine line = new TransactionLogLine();
		try {
			line.name = json.optString("name");
			line.sku = json.optString("sku");
			line.quantity = json.optInt("quantity");
			// optDouble yields NaN, not 0, when "price" is missing or not a number.
			line.price = json.optDouble("price");
		} catch (Exception e) {
			Log.e(TAG, "Error parsing Transaction Log Line JSON: " + e.getLocalizedMessage());
			// Null is returned on any exception, including when json itself is null.
			line = null;
		}
		return line;
	}
}
