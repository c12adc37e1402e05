/*
 * Wrappers over org.json's throwing getters that turn a JSONException into null or a MIN_VALUE
 * sentinel. Unlike JXP, these getters coerce, so a number comes back as text and a string such as
 * "12" reads as 12.
 */
package com.cymelin.misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class j {
	public static String s(JSONObject jobj, String key){
		
		String rv = null;
				
		try {
			rv = jobj.getString(key);
		} catch (JSONException e) {
			rv = null;
		}

		return rv;
	}

	public static String s(JSONObject jobj, String key, String defaultValue){
		// The default applies only when s returned null, that is, when getString threw, as it does
		// for a missing key.
		String rv = s(jobj, key);
		if (rv == null)
			rv = defaultValue;

		return rv;
	}

	public static int i(JSONObject jobj, String key){
		int rv;
				
		try {
			rv = jobj.getInt(key);
		} catch (JSONException e) {
			// A stored Integer.MIN_VALUE cannot be told apart from a missing or non-numeric value.
			rv = Integer.MIN_VALUE;
		}

		return rv;
	}

	public static long l(JSONObject jobj, String key){
		long rv;
				
		try {
			rv = jobj.getLong(key);
		} catch (JSONException e) {
			rv = Long.MIN_VALUE;
		}

		return rv;
	}

	public static JSONArray a(JSONObject jobj, String key){
		
		JSONArray rv = null;
		
		try {
			rv = jobj.getJSONArray(key);
		} catch (JSONException e) {
			rv = null;
		}

		return rv;
	}

	public static JSONObject o(JSONObject jobj, String key){
		
		JSONObject rv = null;
		
		try {
			rv = jobj.getJSONObject(key);
		} catch (JSONException e) {
			rv = null;
		}

		return rv;
	}

	public static JSONObject o(JSONArray jarr, int index){
		
		JSONObject rv = null;
		
		try {
			rv = jarr.getJSONObject(index);
		} catch (JSONException e) {
			rv = null;
		}

		return rv;
	}
}
