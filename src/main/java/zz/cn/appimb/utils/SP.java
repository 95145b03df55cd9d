/*
 * Reads and writes the current user's profile as string keys, plus one boolean, in a private
 * SharedPreferences file named user. Each getter takes the value to return when its key is absent.
 * Setters save through apply, so the write reaches disk in the background while the next read
 * already sees it.
 */
package zz.cn.appimb.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前用户信息的存取
 */
public class SP {
    private SharedPreferences sp;

    public SP(Context context) {
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * All string accessors go through here, and the key literals in the public methods are the
     * only link to stored data; renaming one leaves the old value unreachable.
     */
    private String get(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    private void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getUserName(String defValue) {
        return get("userName", defValue);
    }

    public void setUserName(String value) {
        put("userName", value);
    }

    public void setUserPassword(String value) {
        put("userPassword", value);
    }

    public String getUserRole(String defValue) {
        return get("userRole", defValue);
    }

    public void setUserRole(String value) {
        put("userRole", value);
    }

    public String getTempStatus(String defValue) {
        return get("tempStatus", defValue);
    }

    public void setTempStatus(String value) {
        put("tempStatus", value);
    }

    public String getAddress(String defValue) {
        return get("address", defValue);
    }

    public void setAddress(String value) {
        put("address", value);
    }

    public String getUserRealName(String defValue) {
        return get("userRealName", defValue);
    }

    public void setUserRealName(String value) {
        put("userRealName", value);
    }

    public String getUserSchool(String defValue) {
        return get("userSchool", defValue);
    }

    public void setUserSchool(String value) {
        put("userSchool", value);
    }

    public String getUserPhone(String defValue) {
        return get("userPhone", defValue);
    }

    public void setUserPhone(String value) {
        put("userPhone", value);
    }

    public String getOperationType(String defValue) {
        return get("operationType", defValue);
    }

    public boolean getIsSavePassword(boolean defValue) {
        // isSavePassword is stored as a boolean, so reading that key as a string would throw
        // ClassCastException.
        return sp.getBoolean("isSavePassword", defValue);
    }

    public void setIsSavePassword(boolean value) {
        sp.edit().putBoolean("isSavePassword", value).apply();
    }
}
