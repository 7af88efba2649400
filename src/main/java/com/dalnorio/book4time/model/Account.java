/*
 * Builds account requests for login, Facebook login, user check, forgot password and registration.
 * Each call hands a request id, method, base URL, path and body to the inherited request method.
 * onData then turns a JSONObject reply for the five POST ids into a UserToken; the forgot-password
 * id, and any other id, yields null. login, fbLogin and checkUser serialise mUser, so setUser must
 * come first, while the two register calls take their Customer as an argument.
 */
package com.dalnorio.book4time.model;

import android.net.Uri;
import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONObject;

public class Account extends ActiveModel {

	private static final String TAG = Account.class.getSimpleName();
	
	public static final String RID_ACCOUNT_GET_FORGOTPW = "rid_account_get_forgotpw";
	public static final String RID_ACCOUNT_POST_CHECK = "rid_account_post_check";
	public static final String RID_ACCOUNT_POST_FBLOGIN = "rid_account_post_fblogin";
	public static final String RID_ACCOUNT_POST_LOGIN = "rid_account_post_login";
	public static final String RID_ACCOUNT_POST_REGISTER = "rid_account_post_register";
	public static final String RID_ACCOUNT_POST_FBREGISTER = "rid_account_post_fbregister";
	
	/**
	 * Read by login, fbLogin and checkUser; a null value there throws a NullPointerException when
	 * the body is built.
	 */
	private UserInfo mUser;
	
	/**
	 * Get the user
	 */
	public UserInfo getUser()
	{
		return mUser;
	}
	
	/**
	 * Set the user
	 */
	public void setUser(UserInfo user)
	{
		mUser = user;
	}
	
	/**
	 * Send a login request to the api
	 */
	public void login()
	{
		String urlPath = APIConstants.ACCOUNT_POST_LOGIN;
		
		String body = mUser.toJSON().toString();
		
		// The null argument leaves the request without extra parameters, and "JSON" asks for a
		// single-object reply, which parseTokenJSON expects.
		request(RID_ACCOUNT_POST_LOGIN, "POST", APIConstants.getApiUrl(), urlPath, null, body, "JSON");
	}
	
	/**
	 * Send a fbLogin request to the api
	 */
	public void fbLogin()
	{
		String urlPath = APIConstants.ACCOUNT_POST_FBLOGIN;
		
		String body = mUser.toFbJSON().toString();
		
		request(RID_ACCOUNT_POST_FBLOGIN, "POST", APIConstants.getApiUrl(), urlPath, null, body, "JSON");
	}
	
	public void forgotPassword(String email)
	{
		// The address is encoded before substitution so it stays one query value; the reply
		// reaches onData under an id it does not list, so it gives null.
		String urlPath = APIConstants.ACCOUNT_GET_FORGOTPW.replace("{email}", Uri.encode(email));
		
		request(RID_ACCOUNT_GET_FORGOTPW, "GET", APIConstants.getApiUrl(), urlPath, null, null, "JSON");
	}
	
	/**
	 * Send a registration request to the api
	 */
	public void register(Customer user)
	{
		// Reads user.account.password, so a Customer without an account throws here before any
		// request is made.
		String urlPath = APIConstants.ACCOUNT_POST_REGISTER.replace("{password}", Uri.encode(user.account.password));
		
		String body = user.toJSON();
				
		request(RID_ACCOUNT_POST_REGISTER, "POST", APIConstants.getApiUrl(), urlPath, null, body, "JSON");
	}
	
	/**
	 * Send a fbRegister request to the api
	 */
	public void fbRegister(Customer user)
	{
		String urlPath = APIConstants.ACCOUNT_POST_FBREGISTER;
		
		String body = user.toFbRegisterJSON();
				
		request(RID_ACCOUNT_POST_FBREGISTER, "POST", APIConstants.getApiUrl(), urlPath, null, body, "JSON");
	}
	
	/**
	 * Send an account check request to the api
	 */
	public void checkUser()
	{
		String urlPath = APIConstants.ACCOUNT_POST_CHECK;
		
		String body = mUser.toJSON().toString();
		
		request(RID_ACCOUNT_POST_CHECK, "POST", APIConstants.getApiUrl(), urlPath, null, body, "JSON");
	}

	@Override
	protected Object onData(String requestId, Object returnValue)
	{
		// Ids are compared ignoring case; only these five replies are parsed as a token.
		if (!requestId.equalsIgnoreCase(RID_ACCOUNT_POST_LOGIN) 
				&& !requestId.equalsIgnoreCase(RID_ACCOUNT_POST_FBLOGIN)
				&& !requestId.equalsIgnoreCase(RID_ACCOUNT_POST_REGISTER)
				&& !requestId.equalsIgnoreCase(RID_ACCOUNT_POST_FBREGISTER)
				&& !requestId.equalsIgnoreCase(RID_ACCOUNT_POST_CHECK)
			)
		{
			return null;
		}
		
		return parseTokenJSON(returnValue);
	}
	
	//Helpers
	private UserToken parseTokenJSON(Object returnValue)
	{
		UserToken token;
		
		//JSON Object variant
		if (returnValue instanceof JSONObject)
		{
			JSONObject jsonToken = (JSONObject)returnValue;
			
			token = UserToken.parseJSON(jsonToken);
		}
		else
		{
			Log.e(TAG, "Failed to parse User Token JSON, was not an instance of JSONObject");
			token = null;
		}
		
		return token;
	}
}
