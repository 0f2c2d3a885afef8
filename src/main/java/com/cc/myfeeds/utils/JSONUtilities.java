/*
 * Null-tolerant readers for org.json objects and arrays: each getter falls back to a default when
 * the object is null, the key is null or empty, or the key is absent. Each two-argument scalar
 * getter delegates to its three-argument form with a fixed default of null, -1, -1L, false or
 * -1.0. A present value that can't be converted still throws JSONException there, while the object
 * and array getters swallow it and return null.
 */
package com.cc.myfeeds.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtilities {
	
	/**
	 * Private constructor keeps the class from being instantiated, since every member is static.
	 */
	private JSONUtilities() {};

	public static String getStringElement(JSONObject jobj, String section) throws JSONException {
        return getStringElement(jobj, section, null);
    }
    
    /**
     * A present key is read with getString, so a value of another type is converted to text or
     * makes it throw JSONException instead of falling back.
     */
    public static String getStringElement(JSONObject jobj, String section, String defaultValue) throws JSONException {
        String output;
        if ((jobj == null) || (section == null) || (section.isEmpty()) || !jobj.has(section))
            output = defaultValue;
        else
            output = jobj.getString(section);
        return output;
    }
    
    public static int getIntegerElement(JSONObject jobj, String section) throws JSONException {
        return getIntegerElement(jobj, section, -1);
    }
    
    /**
     * Example: {"n":"7"} yields 7 through getInt's coercion and a missing "n" yields defaultValue,
     * but {"n":"x"} throws JSONException rather than returning the default.
     */
    public static int getIntegerElement(JSONObject jobj, String section, int defaultValue) throws JSONException {
        int output;
        if ((jobj == null) || (section == null) || (section.isEmpty()) || !jobj.has(section))
            output = defaultValue;
        else
            output = jobj.getInt(section);
        return output;
    }
    
    public static long getLongElement(JSONObject jobj, String section) throws JSONException {
        return getLongElement(jobj, section, -1L);
    }
    
    public static long getLongElement(JSONObject jobj, String section, long defaultValue) throws JSONException {
        long output;
        if ((jobj == null) || (section == null) || (section.isEmpty()) || !jobj.has(section))
            output = defaultValue;
        else
            output = jobj.getLong(section);
        return output;
    }
    
    public static boolean getBooleanElement(JSONObject jobj, String section) throws JSONException {
        return getBooleanElement(jobj, section, false);
    }
    
    /**
     * defaultValue is a boxed Boolean that is unboxed whenever it is returned, so a null default
     * throws NullPointerException on the fallback paths.
     */
    public static boolean getBooleanElement(JSONObject jobj, String section, Boolean defaultValue) throws JSONException {
        boolean output;
        if ((jobj == null) || (section == null) || (section.isEmpty()))
            output = defaultValue;
        else if (!jobj.has(section)) {
            output = defaultValue;
        } else
        	output = jobj.getBoolean(section);
        return output;
    }
    
    public static double getDoubleElement(JSONObject jobj, String section) throws JSONException {
        return getDoubleElement(jobj, section, -1.0);
    }
    
    public static double getDoubleElement(JSONObject jobj, String section, double defaultValue) throws JSONException {
        double output;
        if ((jobj == null) || (section == null) || (section.isEmpty()) || !jobj.has(section))
            output = defaultValue;
        else
            output = jobj.getDouble(section);
        return output;
    }
	
	/**
	 * Unlike the scalar getters, a present value that is not an object is caught here and yields
	 * null, the same as a missing key.
	 */
	public static JSONObject getJsonObject(JSONObject jobj, String section) {
        JSONObject output = null;
        if ((jobj != null) && (section != null) && (!section.isEmpty())) {
            try {
				if(jobj.has(section)) {
					output = jobj.getJSONObject(section);
				}
			} catch (JSONException e) {
			}
        }
        return output;
    }

	public static JSONArray getJsonArray(JSONObject jobj, String section) {
        JSONArray output = null;
        if ((jobj != null) && (section != null) && (!section.isEmpty())) {
        	try {
				if(jobj.has(section)) {
					output = jobj.getJSONArray(section);
				}
			} catch (JSONException e) {
			}
        }
        return output;
    }
	
	/**
	 * Returns null for a null array, an index outside 0 to length-1, or an element that is not an
	 * object.
	 */
	public static JSONObject getJsonObjectFromArray(JSONArray jarr, int index) {
		
		JSONObject result;
		
        if (jarr == null) {
        	result = null;
        } else if(index < 0 || index >= jarr.length()) {
        	result = null;
        } else {
        	// Preset to null so that a JSONException from getJSONObject leaves the method
        	// returning null.
        	result = null;
        	try {
				result = jarr.getJSONObject(index);
			} catch (JSONException e) {
			}
        }
        
        return result;
	}
	
}
