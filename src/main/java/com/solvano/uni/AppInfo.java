/*
 * Holds the server endpoints, all built from one host value, and stores the current user's id and
 * name through LocalStoreUtils under fixed keys. The broker URL and the four video-chat API URLs
 * are fixed strings once the class has loaded.
 */
package com.solvano.uni;

import android.content.Context;

import com.solvano.uni.utils.LocalStoreUtils;

public class AppInfo {

    public static final int MQTT_PORT = 9004;
    /** 服务器地址，可由系统属性 solvano.server 指定 */
    public static final String MQTT_IP = System.getProperty("solvano.server", "203.0.113.1");
    public static final String MQTT_BROKER = "tcp://" + MQTT_IP + ":" + MQTT_PORT;
    /**
     * 60 * 1000 = 60000 milliseconds, which is one minute.
     */
    public static final int CALL_WAIT_TIME = 60 * 1000;  // 呼出等待时长

    /**
     * API_SERVER can be reassigned, but the four endpoint constants copy its starting value during
     * static initialization, so they do not follow later changes.
     */
    public static String API_SERVER = "http://" + MQTT_IP + ":9006/api/videoChat/";
    public static final String API_CALL = API_SERVER + "call";
    public static final String API_HANGUP = API_SERVER + "hangup";
    public static final String API_JOIN = API_SERVER + "join";
    public static final String API_LEAVE = API_SERVER + "leave";

    public static void setCurrentUserId(Context context, String id) {
        LocalStoreUtils.set(context, "Q_USER_ID", id);
    }

    public static String getCurrentUserId(Context context) {
        return LocalStoreUtils.get(context, "Q_USER_ID");
    }

    /**
     * Each setter must use the same key, with the same case, as its getter; "Q_USER_Name" differs
     * in case from "Q_USER_ID".
     */
    public static void setCurrentUserName(Context context, String id) {
        LocalStoreUtils.set(context, "Q_USER_Name", id);
    }

    public static String getCurrentUserName(Context context) {
        return LocalStoreUtils.get(context, "Q_USER_Name");
    }
}
