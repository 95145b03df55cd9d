/*
 * Stores app-wide settings as strings and ints in a private SharedPreferences file named config,
 * separate from the per-user file that SP uses.
 */
package sellerel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 学校等全局设置的存取
 */
public class SpUtils {
    private static final String NAME = "config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns an empty string when the key was never saved.
        return getSp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, while the next read already sees the new value.
        getSp(context).edit().putString(key, value).apply();
    }

    /**
     * 没有保存过时返回 -1
     */
    public static int getInt(Context context, String key) {
        return getSp(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).apply();
    }
}
