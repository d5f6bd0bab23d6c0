/*
 * Blocking HTTP calls to the call server: join, leave and hangup post userId and channel as query
 * parameters, and queryStatus reads a channel's status code. Each call has a 3-second connect
 * timeout and prints failures instead of throwing. joinAsync and leaveAsync start a new thread per
 * call and return at once without a result.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.solvano.union.uniplugin_hgs.AppInfo;

public class ServerApi {
    /**
     * Values of the status response's code field; queryStatus can also return HTTP codes, which do
     * not collide with these.
     */
    public final static int STATUS_SUCCESS  = 1;
    public final static int STATUS_WAIT     = 0;
    public final static int STATUS_HANGUP   = -1;
    private static final String TAG = ServerApi.class.getSimpleName();
    public static void hangup(String userId, String channel){
        try {
            HttpRequest req =HttpRequest.post(AppInfo.API_HANGUP+"?userId="+userId+"&channel="+channel).connectTimeout(3000);
            // Reading the body makes the request complete; the response itself is discarded.
            req.body();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void join(String userId, String channel) {
        Log.i(TAG, "join" + userId+channel);
        try {
            String url =AppInfo.API_JOIN +"?userId="+userId+"&channel="+channel;
            HttpRequest req = HttpRequest.post(url).connectTimeout(3000);
            Log.i(TAG, url);
            String response = req.body();
            Log.i(TAG, response);
            int returnCode = req.code();
            System.out.println(returnCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void joinAsync(String userId, String channel) {
        // A new thread per call that is never joined, so the caller cannot learn the outcome.
        joinThread tr = new joinThread(userId,channel);
        tr.start();
    }


    public static void leave(String userId, String channel) {
        try {
            HttpRequest req = HttpRequest.post(AppInfo.API_LEAVE +"?userId="+userId+"&channel="+channel).connectTimeout(3000);
            req.body();
            int returnCode = req.code();
            System.out.println(returnCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void leaveAsync(String userId, String channel) {
        leaveTread tr = new leaveTread(userId,channel);
        tr.start();
    }

    public static int queryStatus(String channel) {
        try {
            HttpRequest req = HttpRequest.get(AppInfo.API_SERVER +"status?channel="+channel).connectTimeout(3000);
            String strResult = req.body();
            // A non-200 reply returns the HTTP status itself, for example 404.
            if(req.code()!=200)
                return req.code();
            JSONObject result = (JSONObject)JSONObject.parse(strResult);
            // If the JSON has no code field, getInteger gives null and unboxing throws, which the
            // catch turns into 500.
            return result.getInteger("code");
        }catch(Exception e){
            e.printStackTrace();
            // Any failure, including a timeout or unparsable JSON, yields 500.
            return 500;
        }
    }

    private static class joinThread extends Thread{
        private String userId;
        private String channel;

        public joinThread(String userId, String channel){
            this.userId=userId;
            this.channel=channel;
        }
        @Override
        public void run() {
            ServerApi.join(this.userId,this.channel);
        }
    }

    private static class leaveTread extends Thread{
        private String userId;
        private String channel;
        public leaveTread(String userId, String channel){
            this.userId=userId;
            this.channel=channel;
        }
        @Override
        public void run() {
            leave(this.userId,this.channel);
        }
    }
}
