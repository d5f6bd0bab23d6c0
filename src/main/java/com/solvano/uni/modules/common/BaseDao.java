/*
 * Stores, reads and removes single string values in the app's default shared preferences, giving
 * subclasses a simple key-value store.
 */
package com.solvano.uni.modules.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class BaseDao {

    protected void save(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // A null value removes the key instead of storing it, so find then returns null for that
        // key.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes synchronously, so the change is persisted before save returns.
        editor.commit();
    }

    protected String find(Context ctx, String key) {
        // Returns null when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }

    protected void delete(Context ctx, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.remove(key);
        editor.commit();
    }

}
