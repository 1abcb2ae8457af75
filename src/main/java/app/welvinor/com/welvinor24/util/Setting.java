/*
 * Static wrapper over the private SharedPreferences file "setting".
 */
package app.welvinor.com.welvinor24.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values, kept in its SharedPreferences.
 */
public class Setting {

    private static SharedPreferences preferences;

    /**
     * App.onCreate calls this first. Until then preferences is null, and every getter or setter
     * throws NullPointerException.
     */
    public static void setContext(Context context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key yields the empty string.
        return preferences.getString(key, "");
    }

    public static void setString(String key, String value) {
        // apply writes in the background, but the in-memory value is visible to the next read at
        // once.
        preferences.edit().putString(key, value).apply();
    }

    public static long getLong(String key) {
        // A missing key yields 0.
        return preferences.getLong(key, 0);
    }

    public static void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
