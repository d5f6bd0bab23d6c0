/*
 * Runs as a started Android service that keeps one MQTT client connected to the broker and turns
 * each received message into an incoming-call prompt. After every connect or reconnect, it
 * subscribes to the current user's topic. Each message is handled on its own thread: it is parsed
 * into a `VideoChatParam`, repeats are skipped through `MsgHistory`, and the app is brought to the
 * front. The answer screen is then opened on the main thread, and a ringing loop runs until an
 * answer, a rejection, a server hangup or a 30-second timeout. The static `accept` and `reject`
 * flags are the state this loop shares with other screens.
 */
package com.solvano.union.uniplugin_hgs.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvano.union.uniplugin_hgs.AppInfo;
import com.solvano.union.uniplugin_hgs.HgsModule;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.union.uniplugin_hgs.utils.ActivityUtils;
import com.solvano.union.uniplugin_hgs.utils.AndroidTool;
import com.solvano.union.uniplugin_hgs.utils.AudioUtils;
import com.solvano.union.uniplugin_hgs.utils.DeviceIdTool;
import com.solvano.uni.utils.MsgHistory;
import com.solvano.union.uniplugin_hgs.utils.ServerApi;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConnectionManagerService extends Service implements MqttCallbackExtended {
    private static final String TAG = "###" + MqttConnectionManagerService.class.getSimpleName();

    /**
     * Created once in `init` and cleared in `onDestroy`.
     */
    private MqttAndroidClient mqttAndroidClient;

    /**
     * Also serves as the guard that keeps `init` from building a second client.
     */
    MqttConnectOptions opt;

    //在联系人也对话界面，是不是点过拒绝
    public static boolean reject = false;
    //是否点过接受
    public static boolean accept = false;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        Log.i(TAG, "服务创建");
    }


    private void init() {
        // `init` runs from both `onCreate` and `onStartCommand`, and this check makes the second
        // run do nothing.
        if (opt == null) {
            opt = new MqttConnectOptions();
            // The clean session discards subscriptions, so each automatic reconnect relies on
            // `connectComplete` to subscribe again.
            opt.setAutomaticReconnect(true);
            // Ten seconds to connect and a 20-second keep-alive.
            opt.setConnectionTimeout(10);
            opt.setKeepAliveInterval(20);
            opt.setCleanSession(true);

            //MQTT的连接设置
            //设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，设置为true表示每次连接到服务器都以新的身份连接
            String clientId = DeviceIdTool.getDeviceID(this);
            // The client id comes from the device id, so the same device always connects with the
            // same client id.
            mqttAndroidClient = new MqttAndroidClient(this, AppInfo.MQTT_BROKER, clientId);
            //设置监听订阅消息的回调
            mqttAndroidClient.setCallback(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        connect();
        Log.i(TAG, "服务启动");
        // `START_STICKY` lets the system recreate the service after it is killed. In that case
        // `HgsModule.getActivity()` may still be null.
        return START_STICKY;
    }

    public void connect() {
        //没有连接上
        if (!mqttAndroidClient.isConnected()) {
            Log.i(TAG, "mqtt 未连接");
            try {
                //连接mqtt服务器
                mqttAndroidClient.connect(opt);
            } catch (MqttException e) {
                Log.i(TAG, "mqtt 连接失败" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    //收到来电请求，打开接听界面
    public void onCall(Context context, VideoChatParam param) {
        Bundle bundle = new Bundle();
        // The answer screen must read the parameters back under this same simple-name key.
        bundle.putSerializable(VideoChatParam.class.getSimpleName(), param);

        AndroidTool.bring2Front(context);
        // `onCall` runs on the message worker thread, while the toast and the activity start are
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "视频通话请求", Toast.LENGTH_SHORT).show();
                ActivityUtils.wakeUpAndUnlock(context);
                ActivityUtils.startView(context, CallAgreeActivity.class, bundle);
            }
        });
    }

    //循环判断
    private void playSoundLoop(VideoChatParam param, Context context) {
        // Clears any flags left over from a previous call, which would otherwise end this loop at
        // once.
        accept = false;
        reject = false;
        long startTime = System.currentTimeMillis();
        AudioUtils.playCalling(context);
        // Blocks the message's own thread with about one pass per second. An answer stops the
        // ringtone silently, while a rejection, a hangup or a timeout also plays the hangup tone.
        while (true) {
            Log.i(TAG, "循环播放声音中...");
            if (accept) {
                AudioUtils.stopCalling();
                break;
            }
            if (reject) {
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The first status check comes about one second after ringing starts, because the
            // sleep runs before it.
            int status = ServerApi.queryStatus(param.getChannel());
            if (status == ServerApi.STATUS_HANGUP) {//不存在
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            }
            // The timeout applies only while the status is `STATUS_WAIT`. For example, a call
            // still waiting 31 seconds after ringing started stops at that check, while any other
            // status keeps it ringing.
            if (status == ServerApi.STATUS_WAIT && System.currentTimeMillis() - startTime > 30 * 1000) {
                //没有人接，30秒后自动挂断
                AudioUtils.stopCalling();
                AudioUtils.playHangup(context);
                break;
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "connectionLost 连接丢失" + cause.getMessage());
    }

    @Override
    public void messageArrived(String topic, final MqttMessage message) {
        // Each message gets its own thread because the ringing loop blocks for up to about 30
        // seconds.
        new Thread() {
            @Override
            public void run() {
                String msgStr = new String(message.getPayload());
                Log.i(TAG, "接受到消息" + msgStr);
                // The payload must be a JSON object, because it is cast to `JSONObject`.
                JSONObject jp = (JSONObject) JSON.parse(msgStr);
                VideoChatParam param = new VideoChatParam(jp);
                if (MsgHistory.needIgnore(param)) {
                    // 重复消息，忽略
                    Log.i(TAG, "防抖");
                    return;
                }

                // After a restart of the service alone, the plugin's page has not started it yet.
                Context context = HgsModule.getActivity() != null ? HgsModule.getActivity() : MqttConnectionManagerService.this;
                onCall(context, param);
                //循环播放声音，并且检测接听的挂断的状态
                playSoundLoop(param, context);
            }
        }.start();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "服务销毁");
        //服务销毁；断开mqtt连接
        try {
            // Disconnects only a live connection. The `finally` block still releases the client's
            // resources and drops the reference even if the disconnect throws.
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (MqttException e) {
            Log.i(TAG, "服务销毁异常" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (mqttAndroidClient != null) {
                mqttAndroidClient.unregisterResources();
            }
            mqttAndroidClient = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is only ever started.
        return null;
    }

    public void subscribeTopic(final String topic) {
        try {
            //第二个参数为topic的订阅等级
            mqttAndroidClient.subscribe(topic, 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "subscribed succeed");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i(TAG, "subscribed failed");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.i(TAG, "连接完成");
        // Reads the stored id at each connect, which is why `HgsModule` stops the service when the
        // user changes.
        subscribeTopic(AppInfo.getTopic(AppInfo.getCurrentUserId(MqttConnectionManagerService.this)));
    }
}
