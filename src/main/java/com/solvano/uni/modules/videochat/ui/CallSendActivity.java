/*
 * Runs the caller's side of a video call while the callee is being rung. onCreate reads a
 * VideoCallParam, shows the invited names, starts ringing and launches SendDataAndQueryTask with
 * the param's JSON. The task posts it to AppInfo.API_CALL, takes the channel from the reply and
 * polls ServerApi.queryStatus each second. On a connected status onPostExecute opens the
 * one-to-one or group chat screen; a timeout, hangup, unknown status, error or user hangup
 * finishes without it. channel is shared by the task thread and onHangup, and which of them sends
 * the hangup depends on whether it is known yet.
 */
package com.solvano.uni.modules.videochat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.videochat.bean.VideoCallParam;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AudioUtils;
import com.solvano.uni.utils.ServerApi;
import com.solvano.uni.utils.permissions.PermissionTool;

/**
 * 主叫方等待对方接通
 */
public class CallSendActivity extends Activity {
    private static final String TAG = CallSendActivity.class.getSimpleName();
    /**
     * Set by the background task from the server reply and null until then; onHangup checks it to
     * decide whether it sends the hangup itself.
     */
    String channel;
    String userId;
    SendDataAndQueryTask sendDataAndQueryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.keepScreenOn(getWindow());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call_send);
        VideoCallParam param = (VideoCallParam) getIntent().getExtras().getSerializable(VideoCallParam.class.getSimpleName());
        // The caller's own id. It is sent with every hangup and passed as toId to the chat screen.
        userId = param.getFromId();
        TextView callToName = findViewById(R.id.call_to_name);
        callToName.setText(param.getAllUserLabels());
        sendDataAndQueryTask = new SendDataAndQueryTask();
        sendDataAndQueryTask.execute(param.getJson());
        //播放呼叫中提示音
        AudioUtils.playCalling(this);
        PermissionTool.checkSelfPermissions(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back hangs up as the button does, so the callee stops ringing.
        onHangup(null);
    }

    /**
     * Returns the channel only on a connected status, and null on every other path. After
     * cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled task
     * never opens the chat screen.
     */
    private class SendDataAndQueryTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... strings) {
            String url = AppInfo.API_CALL;
            String jsonBody = strings[0];
            try{
                HttpRequest req = HttpRequest.post(url)
                        .acceptJson().contentType("application/json").send(jsonBody);
                // Any HTTP status other than 200 shows the code and ends before a channel exists,
                // so no hangup is sent.
                if (!req.ok()) {
                    toast("\u7f51\u7edc\u5f02\u5e38" + req.code());
                    finish();
                    return null;
                }
                // The reply must hold a boolean "error", a "msg" and, on success, data.channel;
                // when error is true, msg is shown and the call ends.
                JSONObject responseBack = (JSONObject) JSONObject.parse(req.body());
                boolean error = responseBack.getBooleanValue("error");
                String msg = responseBack.getString("msg");
                if (error) {
                    toast(msg);
                    finish();
                    return null;
                }
                channel = responseBack.getJSONObject("data").getString("channel");
                // A hangup while the request was on its way found no channel to end.
                if (isCancelled()) {
                    ServerApi.hangup(userId, channel);
                    return null;
                }
                // The timeout counts from when the channel arrived, not from onCreate. With the
                // one-second sleep, it fires on the first pass after AppInfo.CALL_WAIT_TIME
                // milliseconds have elapsed.
                long before = System.currentTimeMillis();
                while (true) {
                    // cancel(true) interrupts this sleep, and the InterruptedException lands in
                    // the catch below, where isCancelled() keeps it silent.
                    Thread.sleep(1000);
                    if (System.currentTimeMillis() - before > AppInfo.CALL_WAIT_TIME) {
                        toast("\u8fde\u63a5\u8d85\u65f6");
                        ServerApi.hangup(userId, channel);
                        finish();
                        break;
                    }
                    int queryCode = ServerApi.queryStatus(channel);
                    //-1代表挂断 0-等待中 1接通
                    if (queryCode == ServerApi.STATUS_HANGUP) {
                        toast("\u7ebf\u8def\u5df2\u6302\u65ad");
                        finish();
                        break;
                    }
                    if (queryCode == ServerApi.STATUS_SUCCESS) {
                        toast("\u5df2\u63a5\u901a");
                        return channel;
                    }
                    // Any status other than hangup, success and wait is treated as a busy line and
                    // ends without sending a hangup.
                    if (queryCode != ServerApi.STATUS_WAIT) {
                        toast("\u7ebf\u8def\u5fd9" + queryCode);
                        finish();
                        break;
                    }
                    Log.d(TAG, " \u7b49\u5f85\u4e2d" + userId + "," + channel + "," + url);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure, unlike a cancel, is shown and ends the call already placed.
                if (!isCancelled()) {
                    toast(String.valueOf(e.getMessage()));
                    if (channel != null) {
                        ServerApi.hangup(userId, channel);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String channel) {
            // This channel is the task's result and shadows the field; it is non-null only after a
            // connected status. finish() closes this screen either way.
            if (channel != null) {
                startVideoChatView();
            }
            finish();
        }
    }

    public void onHangup(View view) {
        //播放挂断提示音
        AudioUtils.playHangup(this);
        // Cancelling stops the polling. If the server names a channel afterwards, the task sends
        // the hangup itself.
        if (sendDataAndQueryTask != null) {
            sendDataAndQueryTask.cancel(true);
        }
        new Thread() {
            @Override
            public void run() {
                // Without a channel yet, the task hangs up once the server names one.
                if (channel != null) {
                    ServerApi.hangup(userId, channel);
                }
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ringing stops however the screen closes; the hangup tone plays only from onHangup.
        AudioUtils.stopCalling();
    }

    private void startVideoChatView() {
        final Bundle bundle = new Bundle();
        // Only toId and channel are filled, so the chat screen gets the caller's own id as toId,
        // with no names or message id.
        VideoChatParam param = new VideoChatParam();
        param.setToId(userId);
        param.setChannel(channel);
        bundle.putSerializable(VideoChatParam.class.getSimpleName(), param);
        ActivityUtils.startView(this, param.calcIs1v1() ? VideoChat1v1Activity.class : VideoChatGroupActivity.class, bundle);
    }

    public void toast(String msg) {
        Message message = Message.obtain();
        message.getData().putString("msg", msg);
        handler.sendMessage(message);
    }

    /**
     * Main-thread toast relay, used mostly from the task's background thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String val = data.getString("msg");
            Toast.makeText(getApplicationContext(), val, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 权限处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Same chain as on the callee screen: a grant for 2 leads to the camera request (3), and a
        // grant for 3 leads to storage (4).
        switch (requestCode) {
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
