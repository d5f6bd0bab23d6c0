/*
 * Reacts to pass-through messages of type videoChat by building a call parameter from the JSON
 * payload, filtering it on a background thread, and then opening the incoming-call screen. A
 * message is dropped if it has no target id, if MsgHistory says to ignore it, or if
 * CallAgreeActivity.beforeCheck rejects it. Otherwise the app is brought to the front, the device
 * woken and unlocked, and CallAgreeActivity started with the parameter.
 */
package com.solvano.uni.modules.videochat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.modules.event.IEventListener;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AndroidTool;
import com.solvano.uni.utils.MsgHistory;

public class VideoChatListener implements IEventListener {

    private static final String TAG = VideoChatListener.class.getName();


    @Override
    public void onPassThroughMessage(final Context context, String eventType, final JSONObject obj) {
        Log.i(TAG, "onReceiveMessage 监听到视频");

        // Events of any other type are left to other listeners and ignored here.
        if (!eventType.equals("videoChat"))
            return;

        // Parsing, the checks and the activity start all run on this new thread rather than the
        // caller's.
        new Thread() {
            public void run() {
                Log.d(TAG, "线程信息：" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName());
                final VideoChatParam param = new VideoChatParam(obj);
                if (param.getToId() == null) {
                    return;
                }
                // Repeated messages for the same call are skipped here.
                if (MsgHistory.needIgnore(param)) {
                    Log.i(TAG, "防抖");
                    return;
                }
                if (!CallAgreeActivity.beforeCheck(context, param))
                    return;
                startAgreeActivity(context, param);
            }
        }.start();
    }

    public void startAgreeActivity(Context context, VideoChatParam param) {
        Bundle bundle = new Bundle();
        // The parameter travels in the bundle keyed by VideoChatParam's simple class name.
        bundle.putSerializable(VideoChatParam.class.getSimpleName(), param);
        // The app is raised and the screen unlocked before the activity starts, so the call screen
        // is visible to the user.
        AndroidTool.bring2Front(context);
        ActivityUtils.wakeUpAndUnlock(context);
        ActivityUtils.startView(context, CallAgreeActivity.class, bundle);
    }
}
