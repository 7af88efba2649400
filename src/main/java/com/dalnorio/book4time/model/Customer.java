/*
 * Models a customer profile and drives its REST calls through the inherited request method. Calls
 * that act for the signed-in user first add a user-token header. Replies come back through onData,
 * which either maps a return code or refills this same instance via parseJSON. The JSON writers
 * cover different subsets of the fields. toUpdateJSON is the body sent by update, toFullJSON
 * mirrors every key parseJSON reads, and toFbRegisterJSON pairs the names and email with the
 * account's toFbJSON output.
 */
package com.dalnorio.book4time.model;

import android.net.Uri;
import android.util.Log;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer extends ActiveModel {

    private static final String TAG = Customer.class.getSimpleName();

	/**
	 * Server id, which is 0 when the JSON had none.
	 */
	public int id;
	public UserInfo account;
	public String firstName;
	public String lastName;
	public String initials;
	public String fullName;
	public Address address;
	public Phone phone;
	public String email;
	public String birthday;
	public int birthYear;
	public String sex;
	/**
	 * isMale and isFemale are read separately from sex and are not derived from it here.
	 */
	public boolean isMale;
	public boolean isFemale;
	public boolean promoEmail;
	public boolean promoMail;

    // Request ID's
    public static final String RID_CUSTOMER_POST_UPDATE = "rid_customer_post_update";
    /**
     * Request ids are compared case-insensitively in onData to choose how each reply is parsed.
     */
    public static final String RID_CUSTOMER_GET_MATCHES = "rid_customer_get_matches";
    public static final String RID_CUSTOMER_GET_PROFILE = "rid_customer_get_profile";
    public static final String RID_CUSTOMER_POST_CHANGEPW = "rid_customer_post_changepw";

    // Actions
    public void update() {
        // The header is added before request so it goes with this POST. The body comes from
        // toUpdateJSON, so address and phone must be non-null.
        this.addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());

        this.request(RID_CUSTOMER_POST_UPDATE,
                    "POST",
                    APIConstants.getApiUrl(),
                    APIConstants.CUSTOMER_POST_UPDATE,
                    null,
                    this.toUpdateJSON(),
                    "JSON");
    }

	/**
	 * Looks up customers by email without a user token. The query is URL-encoded before it
	 * replaces {email}, so an @ becomes %40.
	 */
	public void getMatches(String query) {

        String path = APIConstants.CUSTOMER_GET_MATCHES.replace("{email}", Uri.encode(query));

        this.request(RID_CUSTOMER_GET_MATCHES,
                "GET",
                APIConstants.getApiUrl(),
				path,
                null,
                null,
                "JSON");

	}
	
	/**
	 * Fetches the signed-in user's profile, and onData parses the reply into this object.
	 */
	public void getProfile() {
        this.addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());

        this.request(RID_CUSTOMER_GET_PROFILE,
                "GET",
                APIConstants.getApiUrl(),
                APIConstants.CUSTOMER_GET_PROFILE,
                null,
                null,
                "JSON");
	}

    /**
     * Both passwords are URL-encoded and substituted into the path, with no body sent. The
     * encoding keeps characters such as / or ? from changing the path.
     */
    public void changePassword(String currentPw, String newPw) {

        this.addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());

        String path = APIConstants.CUSTOMER_POST_CHANGEPW;
        path = path.replace("{currentPassword}", Uri.encode(currentPw));
        path = path.replace("{newPassword}", Uri.encode(newPw));

        this.request(RID_CUSTOMER_POST_CHANGEPW,
                "POST",
                APIConstants.getApiUrl(),
                path,
                null,
                null,
                "JSON");

    }

    // Override Methods
    @Override
    protected Object onData(String requestId, Object rawValue) {
        // Update and password-change replies become a ReturnCode. Profile and match replies
        // overwrite this instance's fields and return this, so the caller gets back the object it
        // called on. An unrecognised id gives null.
        Object result = null;

        if(rawValue instanceof JSONObject) {
            JSONObject jObj = (JSONObject)rawValue;

            if(requestId.equalsIgnoreCase(RID_CUSTOMER_POST_UPDATE) ||
            requestId.equalsIgnoreCase(RID_CUSTOMER_POST_CHANGEPW)) {
                // A reply without returnCodeValue is treated as -700 before the lookup.
                int retValue = jObj.optInt("returnCodeValue", -700);
                result = ReturnCode.getCode(retValue);
            } else if(requestId.equalsIgnoreCase(RID_CUSTOMER_GET_MATCHES) ||
                    requestId.equalsIgnoreCase(RID_CUSTOMER_GET_PROFILE)) {
                this.parseJSON(jObj);
                result = this;
            }

        } else {
            // A reply that is not a JSONObject, such as an array, gives null for every request id.
            Log.e(TAG, "Return data is not a JSONObject");
        }
        return result;
    }

	/**
	 * Overwrites the fields from the keys below, with missing keys giving 0, false or empty
	 * strings. If an exception stops the parse, the fields after that point keep their earlier
	 * values. The address and phone fallbacks are then not applied.
	 */
	public void parseJSON(JSONObject json) {

		try {
            this.id = json.optInt("id");

            this.account = UserInfo.parseJSON(json.optJSONObject("userAccount"));

			this.firstName = json.optString("firstname");
			this.lastName = json.optString("lastname");
			this.initials = json.optString("initials");
			this.fullName = json.optString("fullname");

            JSONObject addrJSON = json.optJSONObject("homeAddress");
            this.address = Address.parseJSON(addrJSON);

            JSONObject phoneJSON = json.optJSONObject("homePhone");
            this.phone = Phone.parseJSON(phoneJSON);

			this.email = json.optString("email");
			this.birthday = json.optString("birthday");
            this.birthYear = json.optInt("birthYear");

			this.sex = json.optString("sex");
			this.isMale = json.optBoolean("isMale");
			this.isFemale = json.optBoolean("isFemale");
			this.promoEmail = json.optBoolean("sendPromoViaEmail");
			this.promoMail = json.optBoolean("sendPromoViaMail");

            // optString returns the text "null" for a JSON null, so that value is cleared to an
            // empty string. optString never returns a Java null, so this check cannot throw.
            if(this.email.equalsIgnoreCase("null")) {
                this.email = "";
            }

            // toJSON and toUpdateJSON call address.toJSON() without a null check. A blank Address
            // is therefore supplied when the reply had none or it could not be parsed.
            if(this.address == null) {
                this.address = new Address();
                address.id = 0;
                address.type = 0;
                address.street = "";
                address.city = "";
                address.province = "";
                address.postCode = "";
                address.shortProv = "";
                address.country = "";
                address.shortCountry = "";
            }

            // Same reason as the address: the writers call phone.toJSON() unguarded.
            if(this.phone == null) {
                this.phone = new Phone();
                phone.id = 0;
                phone.type = 0;
                phone.number = "";
                phone.ext = "";
                phone.formatted_number = "";
            }
		} catch(Exception e) {
			Log.e(TAG, "Error parsing Customer JSON: " + e.getLocalizedMessage());
		}

	}

	/**
	 * Writes the profile without id, birthYear, isMale and isFemale. account, address and phone
	 * must be non-null, since a null one throws NullPointerException past the JSONException catch.
	 * put with a null value removes the key, so null strings are left out.
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		
		try {
            json.put("userAccount", this.account.toJSON());
			json.put("firstname", this.firstName);
			json.put("lastname", this.lastName);
			json.put("initials", this.initials);
			json.put("fullname", this.fullName);
            json.put("homeAddress", this.address.toJSON());
            json.put("homePhone", this.phone.toJSON());
			json.put("email", this.email);
			json.put("birthday", this.birthday);
			json.put("sex", this.sex);
			json.put("sendPromoViaEmail", this.promoEmail);
			json.put("sendPromoViaMail", this.promoMail);
		} catch(JSONException e) {
			Log.e(TAG, "Error creating JSON object: " + e.getMessage());
		}
		
		return json.toString();
	}

    /**
     * Holds only the fields a profile edit can change and is sent as the body of update.
     */
    public String toUpdateJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("firstname", this.firstName);
            json.put("lastname", this.lastName);
            json.put("homeAddress", this.address.toJSON());
            json.put("homePhone", this.phone.toJSON());
            json.put("email", this.email);
            json.put("sex", this.sex);
        } catch(JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json.toString();
    }

    /**
     * Registration body made of the account's toFbJSON output plus the names and email. account
     * must be non-null.
     */
    public String toFbRegisterJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("userAccount", this.account.toFbJSON());
            json.put("firstname", this.firstName);
            json.put("lastname", this.lastName);
            json.put("email", this.email);
        } catch(JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json.toString();
    }

    /**
     * Null-guarded writer that emits the same 16 keys parseJSON reads, skipping account, address
     * and phone when they are null. Its output can therefore be fed back to parseJSON.
     */
    public String toFullJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            if(this.account != null) {
                json.put("userAccount", this.account.toJSON());
            }
            json.put("firstname", this.firstName);
            json.put("lastname", this.lastName);
            json.put("initials", this.initials);
            json.put("fullname", this.fullName);
            if(this.address != null) {
                json.put("homeAddress", this.address.toJSON());
            }
            if(this.phone != null) {
                json.put("homePhone", this.phone.toJSON());
            }
            json.put("email", this.email);
            json.put("birthday", this.birthday);
            json.put("birthYear", this.birthYear);
            json.put("sex", this.sex);
            json.put("isMale", this.isMale);
            json.put("isFemale", this.isFemale);
            json.put("sendPromoViaEmail", this.promoEmail);
            json.put("sendPromoViaMail", this.promoMail);
        } catch(JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json.toString();
    }
}
