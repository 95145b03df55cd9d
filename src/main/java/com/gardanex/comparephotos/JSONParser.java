/*
 * Holds one JSON text and reads values out of it, either as a single object or as a top-level
 * array of objects. The text is parsed again on every getJSONObject or getJSONObjectArray call;
 * nothing is cached. Every getter catches JSONException, logs it through printE and returns a
 * fallback instead: null, an empty string or 0. parse and parseArray combine these, turning each
 * requested property name into a map key.
 */
package com.gardanex.comparephotos;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类名称：JSONParser
 * 
 * 程序的简单说明：解析JSONObject对象
 * 
 */
public class JSONParser {
    /**
     * Source text for every parse; null or empty makes both object getters return null.
     */
    public String JSONString = null;

    public JSONParser() {
        
    }

    public JSONParser(String jSONString) {
        this.JSONString = jSONString;
    }
    
    /**
     * 设置String类型的Json
     */
    public void setStringJSON(String jSONString){
        this.JSONString = jSONString;
    }
    
    /**
     * 获取一个Json对象
     */
    public JSONObject getJSONObject() {
        JSONObject jObj = null;
        // Null, empty or malformed text all give null, so callers cannot tell them apart.
        if (TextUtils.isEmpty(JSONString)) {
            return jObj;
        } else {
            try {
                jObj = new JSONObject(JSONString);
            } catch (JSONException e) {
                printE(e);
            }
        }
        return jObj;
    }

    /**
     * 获取一个对象数组
     */
    public JSONObject[] getJSONObjectArray() {
        JSONObject[] jObj = null;
        if (TextUtils.isEmpty(JSONString)) {
            return jObj;
        } else {
            try {
                JSONArray Jarray = new JSONArray(JSONString);
                // Expects a top-level array whose elements are all objects; one non-object
                // element, as in [{"a":1},2], throws and the whole result becomes null rather than
                // partial.
                jObj = new JSONObject[Jarray.length()];
                for (int i = 0; i < Jarray.length(); i++) {
                    jObj[i] = Jarray.getJSONObject(i);
                }
            } catch (JSONException e) {
                jObj = null;
                printE(e);
            }
        }
        return jObj;
    }

    /**
     * 获取String类型的结果
     */
    public String getStringResult(JSONObject jsonObj, String name) {
        String result = "";
        if (jsonObj != null) {
            try {
                // Android's org.json coerces non-string values here, so {"n":5} gives "5"; a
                // missing key leaves "".
                result = jsonObj.getString(name);
            } catch (JSONException e) {
                printE(e);
            }
        }
        return result;
    }
  /**
   * 获取int类型的结果
   */
  public int getIntResult(JSONObject jsonObj, String name) {
      int result = 0;
      if (jsonObj != null) {
          try {
              // A missing key and a stored 0 both return 0; a numeric string such as "12" is
              // coerced to 12.
              result = jsonObj.getInt(name);
          } catch (JSONException e) {
              printE(e);
          }
      }
      return result;
  }

    /**
     * 获取Object类型的结果
     */
    public Object getResult(JSONObject jsonObj, String name) {
        Object result = null;
        if (jsonObj != null) {
            try {
                // An explicit JSON null comes back as JSONObject.NULL, while a missing key gives
                // Java null.
                result = jsonObj.get(name);
            } catch (JSONException e) {
                printE(e);
            }
        }
        return result;
    }

    /**
     * 获取String类型的数组结果
     */
    public String[] getStringArrayResult(JSONObject[] jsonObjArray, String name) {
        // jsonObjArray must not be null; the result always has one slot per input element, with ""
        // where a key is missing.
        String[] result = new String[jsonObjArray.length];
        for (int i = 0; i < jsonObjArray.length; i++) {
            try {
                result[i] = jsonObjArray[i].getString(name);
            } catch (JSONException e) {
                result[i] = "";
                printE(e);
            }
        }
        return result;
    }

    /**
     * 获取int类型的数组结果
     */
    public int[] getIntArrayResult(JSONObject[] jsonObjArray, String name) {
        int[] result = new int[jsonObjArray.length];
        for (int i = 0; i < jsonObjArray.length; i++) {
            try {
                result[i] = jsonObjArray[i].getInt(name);
            } catch (JSONException e) {
                result[i] = 0;
                printE(e);
            }
        }
        return result;
    }

    /**
     * 获取Object类型的数组结果
     */
    public Object[] getArrayResult(JSONObject[] jsonObjArray, String name) {
        Object[] result = new Object[jsonObjArray.length];
        for (int i = 0; i < jsonObjArray.length; i++) {
            try {
                result[i] = jsonObjArray[i].get(name);
            } catch (JSONException e) {
                result[i] = null;
                printE(e);
            }
        }
        return result;
    }

    /**
     * 解析单个对象
     */
    public HashMap<String, Object> parse(String[] Property) {
        JSONObject jsonObj = getJSONObject();
        // Returns null only when the text does not parse as an object.
        if (jsonObj == null) {
            return null;
        } else {
            HashMap<String, Object> parseResult = new HashMap<String, Object>();
            // Every name in Property becomes a key even when absent from the JSON, mapped to null,
            // so containsKey cannot test presence; repeated names collapse into one key.
            for (String p : Property) {
                parseResult.put(p, getResult(jsonObj, p));
            }
            return parseResult;
        }
    }

    /**
     * 解析对象数组
     */
    public ArrayList<HashMap<String, Object>> parseArray(String[] Property) {
        JSONObject[] jsonObj = getJSONObjectArray();
        if (jsonObj == null) {
            return null;
        } else {
            ArrayList<HashMap<String, Object>> parseResultArray = new ArrayList<HashMap<String, Object>>();
            // One map per array element, kept in array order.
            for (JSONObject jObj : jsonObj) {
                HashMap<String, Object> parseResult = new HashMap<String, Object>();
                for (String p : Property) {
                    parseResult.put(p, getResult(jObj, p));
                }
                parseResultArray.add(parseResult);
            }
            return parseResultArray;
        }
    }

    /**
     * 输出错误
     */
    private void printE(Exception e) {
        // Logs under the tag JSONPARSER with the class name; the exception is not rethrown.
        Log.e("JSONPARSER", getClass().getName() + ":\t" + e.getMessage());
    }
}
