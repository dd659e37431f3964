package com.drataza.magictext;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is for authentication of the account with the web server.
 * 
 * */

public class Auth {
	/** Auth return values. */
	public static int AUTH_PASS = 1000, AUTH_NO_ACCOUNT = 1001,
	AUTH_NOT_FOUND = 1002, AUTH_EXPIRED = 1003, AUTH_ERROR = 1004;
	
	/** Auth return details. */
	public static String
	AUTH_PASS_DESC = "AUTH PAST.",
	AUTH_NO_ACCOUNT_DESC = "NO ACCOUNT SET.",
	AUTH_NOT_FOUND_DESC = "MAY NOT REGISTERED.",
	AUTH_EXPIRED_DESC = "ACCOUNT EXPIRED.",
	AUTH_ERROR_DESC = "AUTH ERROR.";
	
	/**
	 * auth(Context context)
	 * @param context
	 * @return auth result code
	 * */
	public static int auth(Context context){
		// An account value shorter than 13 characters counts as unset, and no server call is made.
		String accountInfo = GeneralSettings.account(context);
		
		// ACCOUNT CHECKING...
		if (accountInfo.length() < 13) {
			PublicFunctions.log("NO ACCOUNT FOUND. - Auth.auth");
			return AUTH_NO_ACCOUNT;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("IDENTITY", GeneralSettings.KEY_POSTER_WEB)); // AUTH KEY
		params.add(new BasicNameValuePair("EMAIL", accountInfo));
		
		// CALL SERVER
		Poster poster = new Poster();
		// The request carries the fixed identity key and the account value as EMAIL.
		String result = poster.doPost(Poster.API_LOGIN_N, params);
		
		// CHECKING AUTH RESULT.
		int code;
		try {
			// The first field of the server reply must be an integer. A missing or non-numeric
			// field gives AUTH_ERROR.
			code = Integer.parseInt(Poster.getPostResult(result, 0));
		} catch (Exception e) {
			PublicFunctions.log(e.toString() + " - Auth.auth.getPostCode");
			return AUTH_ERROR;
		}
		
		// DETERMINATE RESULT
		if (code == 301) {
			PublicFunctions.log("MAY NOT REGISTERED. - Auth.auth");
			return AUTH_NOT_FOUND;
		} else if (code == 100) {
			return AUTH_PASS;
		} else if (code == 101) {
			return AUTH_EXPIRED;
		} else {
			PublicFunctions.log("CURRECTSPONDING ERROR. - Auth.auth");
			return AUTH_ERROR;
		}
	}
}
