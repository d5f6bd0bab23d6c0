/*
 * Keeps an MQTT connection open in a sticky service and forwards each incoming payload to
 * EventBus. initMQTT builds the options and client once; every start command calls initMQTT and
 * then connect, and on each completed connection, the first or an automatic reconnect,
 * connectComplete subscribes to the user's topics. onDestroy marks the service destroyed,
 * disconnects and drops the client. Where AndroidTool.isCustomizeDevice is true, the service also
 * runs in the foreground with a running notification.
 */
package com.solvano.uni.modules.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.event.EventBus;
import com.solvano.uni.modules.push.PushUtils;
import com.solvano.uni.utils.AndroidTool;
import com.solvano.uni.utils.NotificationTool;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.solvano.uni.utils.uniapp.UniappUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT服务
 */
public class MQTTService extends Service implements MqttCallbackExtended {
    /** 日志 */
    private static final Logger logger = LoggerFactory.getLogger(MQTTService.class);
    /** 客户端 */
    private MqttAndroidClient client;
    /** 连接选项 */
    MqttConnectOptions opt;
    /** 是否已经销毁 */
    boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initMQTT();
        logger.info("服务创建");
        // Failures to go foreground are caught and printed, so onCreate still finishes and the
        // MQTT setup above stays in place.
        if (AndroidTool.isCustomizeDevice()) {
            try {
                startForeground(123,
                        NotificationTool.createRunningForegroundNotification(this, UniappUtils.getStartActivity(), AppInfo.getCurrentUserName(this)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initMQTT();
        connect();
        destroyed = false;
        logger.info("服务启动");
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void connectionLost(Throwable cause) {
        logger.info("connectionLost 连接丢失: " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Each message gets its own thread so the callback returns quickly; as a result, the order
        // in which messages reach EventBus is not kept.
        new Thread() {
            @Override
            public void run() {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String payload = new String(message.getPayload());
                logger.info("接受到消息" + payload);
                EventBus.getInstance().triggerPassThroughMessage(getApplicationContext(), payload);
            }
        }.start();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onDestroy() {
        destroyed = true;
        logger.info("服务销毁");
        try {
            // Disconnects only when connected; the finally block unregisters and nulls the client
            // even if disconnect throws, so connect and connectComplete find no client afterwards.
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        }catch(MqttException e) {
            logger.info("服务销毁异常" + e.getMessage());
            e.printStackTrace();
        }finally{
            if (client != null) {
                client.unregisterResources();
            }
            client = null;
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        logger.info("MQTT连接完成，reconnect=" + reconnect + ", serverURI=" + serverURI);
        // Subscriptions are made again on every connect because cleanSession is true, so the
        // broker keeps none across connections.
        List<String> subscribeTopics = new ArrayList<>();
        // 消息推送
        String userId = AppInfo.getCurrentUserId(this);
        subscribeTopics.add("videoChat/" + userId);
        String cid = PushUtils.getCid();
        // For user 42 with a cid present this subscribes videoChat/42 and userMessage/42, both at
        // QoS 2; without a cid, only videoChat/42.
        if (cid != null) {
            subscribeTopics.add("userMessage/" + userId);
        }
        String[] topics = new String[subscribeTopics.size()];
        int[] qos = new int[subscribeTopics.size()];
        for (int i = 0; i < subscribeTopics.size(); i++) {
            topics[i] = subscribeTopics.get(i);
            qos[i] = 2;
        }
        try {
            // client is null after onDestroy, so a late callback returns without subscribing.
            if (client == null) {
                logger.info("client 为空，返回");
                return;
            } else {
                client.subscribe(topics, qos);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        // Skips when destroyed, when no client exists, or when already connected, so repeated
        // start commands do not open a second connection.
        if (!destroyed && client != null && !client.isConnected()) {
            logger.info("mqtt 未连接");
            try {
                // The connect call is asynchronous; success is reported through connectComplete.
                client.connect(opt);
            }catch (MqttException e) {
                logger.info("mqtt 连接失败" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /** 初始化MQTT */
    private void initMQTT() {
        // opt doubles as the init flag: options and client are built only on the first call, and
        // the user id read then becomes the MQTT client id for the life of this instance.
        if (opt == null) {
            opt = new MqttConnectOptions();
            opt.setConnectionTimeout(10);
            // The keep-alive is 300 seconds when isSupportHuaweiHMS is true and 30 seconds
            // otherwise.
            if (AndroidTool.isSupportHuaweiHMS()) {
                // 华为手机保活时间长一些
                opt.setKeepAliveInterval(300);
            }  else {
                opt.setKeepAliveInterval(30);
            }
            // Automatic reconnect handles later drops; each reconnect calls connectComplete with
            // reconnect set to true.
            opt.setAutomaticReconnect(true);
            opt.setCleanSession(true);
            String userId = AppInfo.getCurrentUserId(this);
            client = new MqttAndroidClient(this, AppInfo.MQTT_BROKER, userId);
            client.setCallback(this);
        }
    }
}
