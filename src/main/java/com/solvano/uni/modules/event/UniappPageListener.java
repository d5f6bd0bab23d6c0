/*
 * Forwards messages of every type to one JS callback registered by the uni-app page. Messages that
 * arrive before setCallback are queued in arrival order, and setCallback flushes them.
 * invokeAndKeepAlive keeps the callback usable for repeated calls.
 */
package com.solvano.uni.modules.event;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

public class UniappPageListener implements IEventListener{
    private static final UniappPageListener INSTANCE = new UniappPageListener();
    Logger logger = LoggerFactory.getLogger(UniappPageListener.class);
    JSCallback callback;
    List<JSONObject> msgBuffer = new ArrayList<>();

    private UniappPageListener() {
    }

    public static UniappPageListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onPassThroughMessage(Context context, String type, JSONObject extMap) {
        // No type filter applies here, so every dispatched message is either delivered or
        // buffered.
        if (callback == null) {
            msgBuffer.add(extMap);
            return;
        }
        logger.info("执行回调函数");
        callback.invokeAndKeepAlive(extMap);
    }

    public void setCallback(JSCallback callback) {
        logger.info("设置通知栏回调函数");
        // Once a callback is set, new messages go straight to it, so the buffer fills only while
        // the callback is null.
        this.callback = callback;
        // The buffer is drained from index 0, so the page receives the oldest message first.
        while (!msgBuffer.isEmpty()) {
            callback.invokeAndKeepAlive(msgBuffer.remove(0));
        }
    }
}
