/*
 * Saves and reads string values in the app's default SharedPreferences.
 */
package com.solvano.uni.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LocalStoreUtils {

    /**
     * Writes with commit, which persists synchronously on the calling thread before returning.
     */
    public static void set(Context context, String key, String value) {
        // Null is stored as an empty string, so get returns "" for such a key. get returns null
        // only for keys never set.
        if(value == null) {
            value = "";
        }
        //获取Editor对象
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        //放入键值对
        editor.putString(key, value);
        //提交
        editor.commit();
    }

    public static String get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
