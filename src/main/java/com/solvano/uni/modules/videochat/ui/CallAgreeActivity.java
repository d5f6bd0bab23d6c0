/*
 * Shows an incoming video-call invitation to the callee, rings and vibrates until they act, then
 * either opens the chat screen or hangs up. onCreate reads the VideoChatParam from the intent
 * extras, clears notifications and starts a thread whose queryStatus loop polls the server each
 * second until accept is set. onAgree sets accept and opens the one-to-one or group screen with
 * the same extras; onReject and the back key set VideoChatListener.reject and send
 * ServerApi.hangup from a worker thread. onDestroy stops the ringing, plays the hangup tone and
 * cancels vibration however the screen closed.
 */
package com.solvano.uni.modules.videochat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.event.VideoChatListener;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AudioUtils;
import com.solvano.uni.utils.NotificationTool;
import com.solvano.uni.utils.ServerApi;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.solvano.uni.utils.permissions.PermissionTool;

/**
 * 接收到的邀约处理事件：
 * 同意、拒绝
 */
public class CallAgreeActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(CallAgreeActivity.class);
    String fromName;
    String userId;
    String channel;
    /**
     * 是否是一对一视频
     */
    boolean is1v1;
    /**
     * Written by onAgree on the main thread and read by the polling thread; volatile lets the loop
     * see the change.
     */
    volatile boolean accept;
    /**
     * 判断当前用户是否已经登录，且是否为被呼叫人
     */
    public static boolean beforeCheck(Context context, VideoChatParam call) {
        // Both failures log and return false; a null toId also fails, since equals is called on
        // the current id.
        String currentUserId = AppInfo.getCurrentUserId(context);
        if (TextUtils.isEmpty(currentUserId)) {//用户未登录状态
            logger.info("\u7528\u6237\u672a\u767b\u5f55");
            return false;
        }
        if (!currentUserId.equals(call.getToId())) {//呼叫人错误
            logger.info("\u547c\u53eb\u4eba\u9519\u8bef,\u5f53\u524d\u7528\u6237\u53ef\u80fd\u5df2\u7ecf\u66f4\u6362\u8d26\u53f7");
            return false;
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.keepScreenOn(getWindow());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_agree);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Toast.makeText(CallAgreeActivity.this, "\u53c2\u6570\u4e3a\u7a7a,\u8fd4\u56de", Toast.LENGTH_SHORT).show();
            return;
        }
        // Looked up under the simple class name, the same key CallSendActivity uses when it stores
        // a VideoChatParam.
        VideoChatParam call = (VideoChatParam) bundle.getSerializable(VideoChatParam.class.getSimpleName());
        //点击了通知栏开启了当前的Activity，取消通知
        NotificationTool.cancelAll(CallAgreeActivity.this);
        fromName = call.getFromName();
        userId = call.getToId();
        channel = call.getChannel();
        is1v1 = call.calcIs1v1();
        ((TextView) findViewById(R.id.fromName)).setText(fromName);
        //监听对方是否已经挂断
        new Thread() {
            @Override
            public void run() {
                //呼叫未应答前方电话已挂断
                queryStatus();
            }
        }.start();
        //播放呼叫中提示音
        AudioUtils.playCalling(this);
        // Permission prompts continue in onRequestPermissionsResult, one request code leading to
        // the next.
        PermissionTool.checkSelfPermissions(this);

        NotificationTool.cancelAll(this);
        //播放震动
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //这两行，会让手机循环震动，直到用户操作
        long[] pattern = { 200, 2000, 2000, 200, 200, 200 };
        // The pattern alternates off and on times in milliseconds: wait 200, buzz 2000, wait 2000,
        // buzz 200, wait 200, buzz 200. Repeat index 0 restarts it from the start until cancel()
        // in onDestroy.
        vibrator.vibrate(pattern, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioUtils.stopCalling();
        // stopCalling runs before playHangup so the ring ends before the closing tone.
        AudioUtils.playHangup(this);
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * 拒绝 挂断
     */
    public void onReject(View view) {
        logger.info("\u60a8\u5df2\u6302\u65ad\u672c\u6b21\u901a\u8bdd");
        VideoChatListener.reject = true;
        Toast.makeText(CallAgreeActivity.this, "\u62d2\u7edd\u63a5\u542c", Toast.LENGTH_SHORT).show();
        // ServerApi.hangup runs on a worker thread, and finish() is called only after it returns,
        // so the screen closes once the hangup call completes.
        new Thread() {
            @Override
            public void run() {
                ServerApi.hangup(userId, channel);
                finish();
            }
        }.start();
    }

    /**
     * Leaving with back declines the call, as the reject button does.
     */
    @Override
    public void onBackPressed() {
        onReject(null);
    }

    /**
     * 同意通话邀约
     */
    public void onAgree(View v) {
        VideoChatListener.accept = true;
        // The polling loop checks accept at the top, so a query already past that check can still
        // run once.
        accept = true;
        logger.info("\u901a\u8bdd\u5f00\u59cb");
        final Bundle bundle = getIntent().getExtras();
        // Forwards the original extras unchanged, so the chat screen receives the same
        // VideoChatParam.
        ActivityUtils.startView(this, is1v1 ? VideoChat1v1Activity.class : VideoChatGroupActivity.class, bundle);
        finish();
    }

    /**
     * Lets worker threads show a toast: the text travels in a Message to handler, which is bound
     * to the main thread's Looper because the field is initialized while the activity is
     * constructed.
     */
    public void toast(String msg) {
        Message message = Message.obtain();
        message.getData().putString("msg", msg);
        this.handler.sendMessage(message);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String val = data.getString("msg");
            Toast.makeText(getApplicationContext(), val, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 查询当前通话是否已经被对方挂断了
     * 每秒查询一次
     */
    public void queryStatus() {
        // Sleeps first, so the first query comes one second after start. An interrupt is only
        // printed and polling goes on. A hangup status shows a toast and finishes, and any other
        // status keeps waiting.
        while (!accept) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ServerApi.queryStatus(channel) == ServerApi.STATUS_HANGUP) {//-1代表挂断
                toast("\u5bf9\u65b9\u5df2\u6302\u65ad");
                finish();
                break;
            }
        }
    }

    /**
     * 权限处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Codes chain: a grant for 2 asks for the camera with code 3, and a grant for 3 asks
            // for storage with code 4. A denial, or code 4, ends the chain.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PermissionTool.checkSelfPermission(this, Manifest.permission.CAMERA, 3);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PermissionTool.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
                }
                break;
            }
        }
    }
}
