/*
 * A single dispatcher turns each pass-through JSON string into a JSONObject and hands it to every
 * registered listener. Each listener gets a given msgId only once, tracked by EventHistory. The
 * constructor registers the video-chat and uniapp-page listeners before getInstance can return.
 */
package com.solvano.uni.modules.event;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class EventBus {
    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);
    private static final EventBus INSTANCE = new EventBus();
    private EventHistory history = new EventHistory();
    /**
     * Listeners are keyed by class name, so adding a second instance of the same class replaces
     * the first. HashMap iteration does not follow registration order.
     */
    private Map<String, IEventListener> listenerList = new HashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    private EventBus() {
        addListener(new VideoChatListener());
        addListener(UniappPageListener.getInstance());
    }

    public void triggerPassThroughMessage(Context context, String str) {
        logger.info("接受到透传消息 " + str);
        // The text must be a JSON object carrying msgId and type fields.
        JSONObject execObj = (JSONObject) JSONObject.parse(str);
        String msgId = execObj.getString("msgId");
        String type = execObj.getString("type");
        for (Map.Entry<String, IEventListener> entry: listenerList.entrySet()) {
            // The key joins the listener class name with the msgId, for example
            // "…VideoChatListener" + "42". The check also records the key, so a second delivery of
            // 42 skips that listener, while a listener of another class still gets it.
            if (history.checkContains(context, (entry.getKey() + msgId))) {
                logger.info("消息去重" + msgId);
                continue;
            }
            IEventListener listener = entry.getValue();
            logger.info("监测到监听器" + listener.getClass().getSimpleName());
            listener.onPassThroughMessage(context, type, execObj);
        }
    }

    public void addListener(IEventListener listener) {
        listenerList.put(listener.getClass().getName(), listener);
    }

}
