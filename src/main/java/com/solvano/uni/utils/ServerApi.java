/*
 * Blocking HTTP calls to the call server. hangup, join and leave POST userId and channel as query
 * parameters, and queryStatus reads a channel's status code. joinAsync and leaveAsync each run
 * their call on a new thread so the caller does not wait. Every method catches its own exceptions,
 * so failures are only printed.
 */
package com.solvano.uni.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.solvano.uni.AppInfo;

public class ServerApi {

    /**
     * These match the JSON "code" that queryStatus returns. MsgHistory compares against
     * STATUS_HANGUP.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_HANGUP = -1;

    private static final String TAG = ServerApi.class.getSimpleName();  // 日志输出时的TAG

    public static void hangup(String userId, String channel){
        try {
            String url = AppInfo.API_HANGUP + "?userId="+userId+"&channel="+channel;

            // The 3000 ms timeout covers connecting only. body() then sends the request and reads
            // the response, which is discarded.
            HttpRequest httpRequest = HttpRequest.post(url).connectTimeout(3000);
            httpRequest.body();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void join(String userId, String channel){
        Log.i(TAG, "join" + userId + channel);
        try {
            String url = AppInfo.API_JOIN + "?userId="+userId+"&channel="+channel;

            HttpRequest httpRequest = HttpRequest.post(url).connectTimeout(3000);

            Log.i(TAG, url);
            String  body = httpRequest.body();
            Log.i(TAG, body);
            // The HTTP code is read after the body and is only printed.
            int code = httpRequest.code();
            System.out.println(code);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void joinAsync(final String userId, final String channel){
        // Each call starts a new thread, so the order of concurrent join and leave requests is not
        // guaranteed.
        new Thread() {
            @Override
            public void run() {
                ServerApi.join(userId, channel);
            }
        }.start();
    }

    public static void leave(String userId, String channel) {
        try {
            String url = AppInfo.API_LEAVE + "?userId="+userId+"&channel="+channel;
            HttpRequest httpRequest = HttpRequest.post(url).connectTimeout(3000);
            httpRequest.body();
            int code = httpRequest.code();
            System.out.println(code);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void leaveAsync(final String userId, final String channel){
        new Thread() {
            @Override
            public void run() {
                leave(userId, channel);
            }
        }.start();
    }

    public static int queryStatus(String channel) {
        try {
            HttpRequest httpRequest = HttpRequest.get(AppInfo.API_SERVER + "status?channel=" + channel).connectTimeout(3000);
            String  body = httpRequest.body();

            int code = httpRequest.code();
            // A non-200 HTTP status is returned as is, so a 404 becomes 404, which does not
            // collide with 1, 0 or -1.
            if(code != 200){
                return code;
            }
            JSONObject jo = (JSONObject) JSONObject.parse(body);
            // If "code" is missing, getInteger yields null and unboxing throws inside the try, so
            // the method falls through to 500.
            return jo.getInteger("code");
        }catch (Exception e) {
            e.printStackTrace();
        }
        // 500 is returned for any exception, including timeouts, connection errors and JSON parse
        // errors.
        return 500;
    }

}
