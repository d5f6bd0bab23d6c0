/*
 * Handles "videoChat" messages on a fresh background thread. It drops a message that has no target
 * id, is a quick repeat, or fails CallAgreeActivity.beforeCheck. Otherwise it brings the app
 * forward, wakes and unlocks the screen, opens CallAgreeActivity with the parameters, and rings
 * until the call resolves. The static accept and reject flags let other code stop the ring loop.
 */
package com.solvano.uni.modules.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AndroidTool;
import com.solvano.uni.utils.AudioUtils;
import com.solvano.uni.utils.MsgHistory;
import com.solvano.uni.utils.ServerApi;

public class VideoChatListener implements IEventListener {

    private static final String TAG = VideoChatListener.class.getName();

    /**
     * volatile, so the ringing thread sees writes made by other threads.
     */
    public static volatile boolean reject;

    public static volatile boolean accept;

    @Override
    public void onPassThroughMessage(Context context, String type, JSONObject extMap) {
        // type must be non-null, because equals is called on it.
        if (!type.equals("videoChat")) {
            return;
        }
        // The ring loop sleeps and polls the server, so it runs on its own thread and does not
        // block the thread that dispatched the message.
        new Thread() {
            public void run() {
                Log.d(TAG, "线程信息：" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName());
                VideoChatParam param = new VideoChatParam(extMap);
                if (param.getToId() == null) {// 防止 to 为空
                    return;
                } else if (MsgHistory.needIgnore(param)){
                    // 短时间内防抖
                    Log.i(TAG, "防抖");
                    return;
                } else if (!CallAgreeActivity.beforeCheck(context, param)) {
                    return;
                }
                onCall(context, param);
                playSoundLoop(param, context);
            }
        }.start();

    }

    public void onCall(Context context, VideoChatParam param) {
            Bundle bd = new Bundle();
            bd.putSerializable(VideoChatParam.class.getSimpleName(), param);
            AndroidTool.bring2Front(context);
            ActivityUtils.wakeUpAndUnlock(context);
            ActivityUtils.startView(context, CallAgreeActivity.class, bd);
    }

    /**
     * Each pass checks the flags, sleeps one second, then queries the channel's status from the
     * server. The loop ends on accept (silence), reject (hangup tone), a server hangup, or a wait
     * status after 30 seconds.
     */
    private void playSoundLoop(VideoChatParam param, Context context) {
        // 每次调之前都清零
        accept = false;
        reject = false;
        long ct = System.currentTimeMillis();
        AudioUtils.playCalling(context);
        while (true) {
            Log.i(TAG, "循环播放声音中...");
            if (VideoChatListener.accept) {
                AudioUtils.stopCalling();
                break;
            } else if (VideoChatListener.reject) {
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int hangupStatus = ServerApi.queryStatus(param.getChannel());
            if (hangupStatus == ServerApi.STATUS_HANGUP) {
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            } else if (hangupStatus == ServerApi.STATUS_WAIT && System.currentTimeMillis() - ct > 30 * 1000L) {
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            }
        }
    }
}
