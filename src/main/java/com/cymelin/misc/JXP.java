/*
 * Typed lookups on a JSONObject that return a fallback instead of throwing. o does the lookup, and
 * each typed getter keeps the value only if it already has the right Java type. None of them
 * converts, except f, which accepts any Number.
 */
package com.cymelin.misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JXP {
	
	public static Object o(JSONObject jobj, String fldPath){
		
		Object rv = null;
		
		// A path containing "/" is not resolved, so o returns null and every getter here except a
		// yields its fallback.
		if (!fldPath.contains("/")){
			try {
				// get throws for a missing key, and a JSON null comes back as JSONObject.NULL,
				// which fails every type check below.
				rv = jobj.get(fldPath);
			} catch (JSONException e) {
				rv = null;
			}
		}
		
		return rv;
	}
	
	public static String s(JSONObject jobj, String fldPath){
		
		String rv = null;
		
		Object obj = o(jobj, fldPath);
		
		if (obj != null && String.class.isInstance(obj)){
			rv = obj.toString();
		}
		
		return rv;
	}
	
	public static Integer i(JSONObject jobj, String fldPath){
		
		// Integer.MIN_VALUE marks a missing or non-Integer value, such as 3.5 stored as a Double,
		// or a Long.
		Integer rv = Integer.MIN_VALUE;
		Object obj = JXP.o(jobj, fldPath);
		
		if (obj != null && Integer.class.isInstance(obj)){
			rv = (Integer)obj;
		}
		
		return rv;
	}

    public static Integer i(JSONObject jobj, String fldPath, int defaultValue) {

        Integer rv = defaultValue;
        Object obj = JXP.o(jobj, fldPath);

        if (obj != null && Integer.class.isInstance(obj) ){
            rv = (Integer)obj;
        }

        return rv;
    }

	public static float f(JSONObject jobj, String fldPath){
		
		// Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number.
		// Only numbers are converted; any other type returns this sentinel.
		float rv = Float.MIN_VALUE;
		Object obj = o(jobj, fldPath);
		
		if (obj != null) {
			
			if (Float.class.isInstance(obj)){
				rv = (Float)obj;
			}
			else if (Number.class.isInstance(obj)){
				rv = ((Number)obj).floatValue();
			}
		}
		
		return rv;
	}
	
	public static Boolean b(JSONObject jobj, String fldPath){
		
		Boolean rv = false;
		Object obj = o(jobj, fldPath);
		
		if (obj != null && Boolean.class.isInstance(obj)){
			rv = (Boolean)obj;
		}
		
		return rv;
	}
	
	public static JSONArray a(JSONObject jobj, String fldPath){
		
		JSONArray rv = null;
		
		try {
			rv = jobj.getJSONArray(fldPath);
		} catch (JSONException e) {
			rv = null;
		}
		
		return rv;
	}
}
