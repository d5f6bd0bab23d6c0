/*
 * Builds every server endpoint from one host and stores the signed-in user id that the MQTT
 * service later reads to choose its topic. The host comes from the `solvano.server` system
 * property, or the built-in default when that property is absent. MQTT uses TCP port 9004 and the
 * HTTP call API uses port 9006. The user id is kept in the default SharedPreferences under
 * `Q_USER_ID`.
 */
package com.solvano.union.uniplugin_hgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppInfo {

    /**
     * Sixty thousand milliseconds, which is one minute.
     */
    public static final int CALL_WAIT_TIME = 60 * 1000;

    //服务器，可由系统属性 solvano.server 指定
    public static final String MQTT_IP = System.getProperty("solvano.server", "203.0.113.1");
    /**
     * The port 9004 appears in both the broker URI and `MQTT_PORT`, so a port change has to be
     * made in both places.
     */
    public static final String MQTT_BROKER = "tcp://" + MQTT_IP + ":9004";
    public static final int MQTT_PORT = 9004;
    /**
     * The four endpoint strings below are built once, when the class is initialised, so
     * reassigning `API_SERVER` afterwards does not change them.
     */
    public static String API_SERVER = "http://" + MQTT_IP + ":9006/api/videoChat/";
    public static final String API_CALL = API_SERVER + "call";
    public static final String API_HANGUP = API_SERVER + "hangup";
    public static final String API_JOIN = API_SERVER + "join";
    public static final String API_LEAVE = API_SERVER + "leave";

    //    保存uid已经后台mqtt服务使用
    public static void setCurrentUserId(Context context, String name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Q_USER_ID", name);
        // `commit` writes synchronously, so the id is already stored when the service is started
        // right after this call and reads it.
        editor.commit();
    }

    public static String getCurrentUserId(Context context) {
        // Returns null when no id has been saved yet, and `getTopic` then yields "videoChat/null".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Q_USER_ID", null);
    }

    public static String getTopic(String currentUserId) {
        // For example, user "1111" subscribes to "videoChat/1111".
        return "videoChat/" + currentUserId;
    }
}
