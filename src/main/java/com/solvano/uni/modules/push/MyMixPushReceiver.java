/*
 * Singleton MixPush receiver that stores the registered push platform for PushUtils and delivers
 * the payloads of notification clicks to a JavaScript callback. A click that arrives before the
 * callback is set is held in payloadBuffer and delivered when
 * setOnNotificationMessageClickedCallback is called, so it is not lost.
 */
package com.solvano.uni.modules.push;

import android.content.Context;
import android.util.Log;

import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;
import com.taobao.weex.bridge.JSCallback;

/** 推送处理器 */
public class MyMixPushReceiver extends MixPushReceiver {
    /** 日志标签 */
    private static final String TAG = "#" + MixPushReceiver.class.getSimpleName();

    /** 实例 */
    private static final MyMixPushReceiver INSTANCE = new MyMixPushReceiver();

    /** 点击通知栏回调函数 */
    private JSCallback onNotificationMessageClickedCallback;

    /**
     * Holds only the payload of the latest unhandled click; a second click before the callback is
     * set overwrites the first.
     */
    private String payloadBuffer = null;

    /** 推送平台 */
    private MixPushPlatform mixPushPlatform = null;

    /**
     * Private, so getInstance returns the single INSTANCE, the object PushUtils reads the platform
     * from.
     */
    private MyMixPushReceiver() {
        super();
    }

    @Override
    public void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform) {
        Log.i(TAG, mixPushPlatform.toString());
        this.mixPushPlatform = mixPushPlatform;
    }

    @Override
    public void onNotificationMessageClicked(Context context, MixPushMessage message) {
        MixPushClient.getInstance().openApp(context);
        Log.i(TAG, "点击通知栏" + message);
        if (onNotificationMessageClickedCallback != null) {
            // invokeAndKeepAlive keeps the callback usable for later clicks instead of allowing
            // only one call.
            onNotificationMessageClickedCallback.invokeAndKeepAlive(message.getPayload());
        } else {
            payloadBuffer = message.getPayload();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MixPushMessage message) {
        Log.i(TAG, "消息到达" + message);
    }

    @Override
    public void openAppCallback(Context context) {
        Log.i(TAG, "打开app回调");
    }



    public static MyMixPushReceiver getInstance() {
        return INSTANCE;
    }

    /** 设置点击通知栏回调函数 */
    public void setOnNotificationMessageClickedCallback(JSCallback onNotificationMessageClickedCallback) {
        Log.i(TAG, "设置通知栏回调函数");
        this.onNotificationMessageClickedCallback = onNotificationMessageClickedCallback;

        // The buffered payload is delivered once and then cleared, so it never reaches a later
        // callback a second time.
        if (payloadBuffer != null) {
            Log.i(TAG, "检测到有离线消息执行" + payloadBuffer);
            onNotificationMessageClickedCallback.invokeAndKeepAlive(payloadBuffer);
            payloadBuffer = null;
        }
    }

    /** 获取推送平台  */
    public MixPushPlatform getMixPushPlatform() {
        return mixPushPlatform;
    }


}
