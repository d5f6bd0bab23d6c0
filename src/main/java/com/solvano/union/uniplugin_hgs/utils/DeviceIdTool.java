/*
 * Reads the ANDROID_ID value from Settings.Secure through the given context's content resolver.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdTool {

    /** 设备ID：ANDROID_ID */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
