/*
 * Parses one transaction record into its ID, location name, purchase date and line items, and
 * hands each line to TransactionLogLine.parseJSON.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionLog {
	
	private static final String TAG = TransactionLog.class.getSimpleName();
	
	public int id;
	public String purchaseDate;
	public String location;
	public TransactionLogLine[] lines;
	
    /**
     * @param json JSON Object
     * @return Class Instance
     */
	public static TransactionLog parseJSON(JSONObject json) {
		TransactionLog log = new TransactionLog();
		try {
			log.id = json.optInt("transactionID");
			log.location = json.optString("locationName");
			// Replaces the "T" separator of a date-time string with a space; any other "T" in the
			// string is replaced as well.
			log.purchaseDate = json.optString("purchaseDate").replace("T", " ");
			log.lines = parseLineArray(json.optJSONArray("transactionLogLines"));
		} catch (Exception e) {
			Log.e(TAG, "Error parsing Transaction Log JSON: " + e.getLocalizedMessage());
			// Any exception gives null rather than a partly filled log.
			log = null;
		}
		return log;
	}
	
	private static TransactionLogLine[] parseLineArray(JSONArray jsonLines) {
		// A missing or non-array "transactionLogLines" gives an empty array, not null.
		if (jsonLines == null) {
			return new TransactionLogLine[0];
		}
		TransactionLogLine[] lines = new TransactionLogLine[jsonLines.length()];
		for (int i=0; i < jsonLines.length(); i++) {
			// optJSONObject returns null for an element that is not an object, and
			// TransactionLogLine.parseJSON then catches the resulting exception and returns null,
			// so that slot is null.
			TransactionLogLine line = TransactionLogLine.parseJSON(jsonLines.optJSONObject(i));
			lines[i] = line;
		}
		return lines;
	}
}
