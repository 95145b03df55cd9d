/*
 * Wraps one JSON text, parses it on demand into an object or an array of objects, and reads values
 * by key with fixed fallbacks instead of exceptions. The text comes from the constructor or
 * setStringJSON, and each getJSON call parses it again, so nothing is cached. parse and parseArray
 * combine both steps and turn each requested key into a map entry. Every JSONException is logged
 * through printE and swallowed, so a failure shows up only as a null, "" or 0 result.
 */
package zz.cn.appimb.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public JSONParser() {
		super();
	}

	public JSONParser(String JSONString) {
		super();
		this.JSONString = JSONString;
	}

	public String JSONString = null;

	public void setStringJSON(String JSONString) {
		this.JSONString = JSONString;
	}

	/**
	 * Returns null both for a null or empty string and for text that is not a JSON object, such as
	 * "[1]".
	 */
	public JSONObject getJSONObject() {
		if (TextUtils.isEmpty(JSONString)) {
			return null;
		}
		JSONObject mJsonObject = null;
		try {
			mJsonObject = new JSONObject(JSONString);
		} catch (JSONException e) {
			printE(e);
		}
		return mJsonObject;
	}

	/**
	 * If any element is not an object, for example "[{},2]", the whole result is null rather than
	 * a partial array.
	 */
	public JSONObject[] getJSONObjectArray() {
		if (TextUtils.isEmpty(JSONString)) {
			return null;
		}
		JSONArray Jarray;
		JSONObject[] jsonObjects = null;
		try {
			Jarray = new JSONArray(JSONString);
			jsonObjects = new JSONObject[Jarray.length()];
			for (int i = 0; i < Jarray.length(); i++) {
				jsonObjects[i] = Jarray.getJSONObject(i);
			}
		} catch (JSONException e) {
			jsonObjects = null;
			printE(e);
		}

		return jsonObjects;
	}

	/**
	 * Gives "" when jsonObj is null or the key is missing, so the result alone doesn't tell those
	 * cases from a stored empty string.
	 */
	public String getStringResult(JSONObject jsonObj, String key) {
		String string = "";
		if(jsonObj !=null){
			try {
				string = jsonObj.getString(key);
			} catch (JSONException e) {
				printE(e);
			}
		}
		
		return string;
	}

	/**
	 * Falls back to 0, which callers can't tell apart from a stored 0.
	 */
	public int getIntResult(JSONObject jsonObj, String key) {
		int result = 0;
		if(jsonObj!=null){
			try {
				result = jsonObj.getInt(key);
			} catch (JSONException e) {
				printE(e);
			}
		}
		
		return result;
	}

	public Object getResult(JSONObject jsonObj, String key) {
		Object object = null;
		if(jsonObj!=null){
			try {
				object = jsonObj.get(key);
			} catch (JSONException e) {
				printE(e);
			}
		}
		
		return object;
	}

	/**
	 * jsonObjArray must not be null; a failing element gets "" while the other elements are still
	 * filled in.
	 */
	public String[] getStringArrayResult(JSONObject[] jsonObjArray, String key) {
		String[] result = new String[jsonObjArray.length];
		for (int i = 0; i < jsonObjArray.length; i++) {
			try {
				result[i] = jsonObjArray[i].getString(key);
			} catch (JSONException e) {
				result[i] = "";
				printE(e);
			}
		}
		return result;
	}

	public int[] getIntArrayResult(JSONObject[] jsonObjArray, String key) {
		int[] result = new int[jsonObjArray.length];
		for (int i = 0; i < jsonObjArray.length; i++) {
			try {
				result[i] = jsonObjArray[i].getInt(key);
			} catch (JSONException e) {
				result[i] = 0;
				printE(e);
			}
		}
		return result;
	}

	public Object[] getArrayResult(JSONObject[] jsonObjArray, String key) {
		Object[] result = new Object[jsonObjArray.length];
		for (int i = 0; i < jsonObjArray.length; i++) {
			try {
				result[i] = jsonObjArray[i].get(key);
			} catch (JSONException e) {
				result[i] = null;
				printE(e);
			}
		}
		return result;
	}

	/**
	 * A missing key still gets an entry, mapped to null; the whole method returns null when the
	 * text is not an object.
	 */
	public HashMap<String, Object> parse(String[] keys) {
		JSONObject obj = getJSONObject();

		if (obj == null) {
			return null;
		} else {
			HashMap<String, Object> mMap = new HashMap<String, Object>();
			for (String key : keys) {
				mMap.put(key, getResult(obj, key));
			}

			return mMap;
		}
	}

	/**
	 * Builds one map per element in array order, e.g. keys {"id"} over [{"id":1},{}] gives
	 * [{id=1},{id=null}].
	 */
	public ArrayList<HashMap<String, Object>> parseArray(String[] keys) {
		JSONObject[] objs = getJSONObjectArray();
		if (objs == null) {
			return null;
		} else {
			ArrayList<HashMap<String, Object>> arrayResult = new ArrayList<HashMap<String, Object>>();
			for (JSONObject obj : objs) {
				HashMap<String, Object> mMap = new HashMap<String, Object>();
				for (String key : keys) {
					mMap.put(key, getResult(obj, key));
				}
				arrayResult.add(mMap);
			}

			return arrayResult;
		}
	}

	private void printE(Exception e) {
		Log.e("JSONPARSER", getClass().getName() + ":\t" + e.getMessage());
	}

}
