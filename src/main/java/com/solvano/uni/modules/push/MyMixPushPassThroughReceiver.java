/*
 * Receives pass-through (data-only) push messages from MixPush and forwards each payload to
 * EventBus through triggerPassThroughMessage, the same entry MQTTService uses for MQTT messages,
 * so both channels reach one handler. Registration success is only logged here; the platform used
 * to build the cid is the one stored by MyMixPushReceiver.
 */
package com.solvano.uni.modules.push;

import android.content.Context;

import com.solvano.uni.modules.event.EventBus;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPassThroughReceiver;
import com.mixpush.core.MixPushPlatform;

public class MyMixPushPassThroughReceiver implements MixPushPassThroughReceiver {
    private static final Logger logger = LoggerFactory.getLogger(MyMixPushPassThroughReceiver.class);

    @Override
    public void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform) {
        logger.info("注册成功");
    }

    @Override
    public void onReceiveMessage(Context context, MixPushMessage message) {
        logger.info("#######################接收到透传成功###################################################");
        logger.info("#######################接收到透传成功###################################################");
        logger.info("#######################接收到透传成功###################################################");
        logger.info("#######################接收到透传成功###################################################");
        logger.info("#######################接收到透传成功###################################################");
        logger.info("#######################接收到透传成功###################################################");
        // Only the payload string is passed on; the other fields of the message are dropped.
        EventBus.getInstance().triggerPassThroughMessage(context, message.getPayload());
    }
}
