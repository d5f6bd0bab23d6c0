/*
 * Exposes two front-end methods to the Weex page, one that starts call listening for a user and
 * one that places a call. `startService` remembers the page's activity, stores the user id and
 * restarts the MQTT service when the id changes, then starts that service and asks for the
 * float-window and battery permissions. `call` packs the front-end arguments into a
 * `VideoCallParam` and opens the outgoing-call screen. Each time the page resumes, the service is
 * started again, so a dropped connection is retried. The static activity is read by the MQTT
 * service to pick the context it uses to show incoming calls.
 */
package com.solvano.union.uniplugin_hgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.modules.videochat.bean.VideoCallParam;
import com.solvano.union.uniplugin_hgs.service.MqttConnectionManagerService;
import com.solvano.union.uniplugin_hgs.utils.ActivityUtils;
import com.solvano.uni.utils.permissions.PermissionTool;
import com.solvano.uni.modules.videochat.ui.CallSendActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class HgsModule extends WXModule {

    private static final String TAG = "#hgs插件";

    /**
     * Set only in `startService`, so it stays null until the front end calls that method.
     */
    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    /**
     * @param obj 前端传入参数
     * {
     * userId: "1111",//# 必填
     * }
     */
    @JSMethod(uiThread = true)
    public void startService(JSONObject obj) {
        Log.i(TAG, "#######################startService");
        // This is assigned before the argument check, so even a call that is then rejected still
        // records the activity.
        activity = (Activity) mWXSDKInstance.getContext();
        Activity context = (Activity) mWXSDKInstance.getContext();
        String userId = obj.getString("userId");
        // A missing or empty `userId` only shows a toast, and leaves the stored id and the running
        // service untouched.
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(context, "插件参数userId不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Topics are subscribed on connect, so another user needs a new connection.
        if (!userId.equals(AppInfo.getCurrentUserId(activity))) {
            // The order here is stop, save, then start. The fresh service subscribes in
            // `connectComplete` using the stored id, so it must read the new id rather than keep
            // the old subscription.
            activity.stopService(new Intent(activity, MqttConnectionManagerService.class));
        }
        AppInfo.setCurrentUserId(activity, userId);
        startMQTTService();

        // The manual permission settings are only attempted when the float-permission prompt
        // returns true.
        if (PermissionTool.tryShowFloatPermissionSettings(context)) {
            PermissionTool.tryShowManualPermissionSettings(context);
        }
        PermissionTool.ignoreBatteryOptimization(activity);
    }

    /**
     * @param obj 前端传入参数
     *            {
     *            fromId: "",//# fromId 发起者的id
     *            fromName: "",//# 发起者的名字
     *            userList: [] //#人员的id跟名字结构体[{userId:uid,userName:'uname'}]
     *            }
     */
    @JSMethod(uiThread = true)
    public void call(JSONObject obj) {
        Activity context = (Activity) mWXSDKInstance.getContext();
        Bundle bundle = new Bundle();

        // The key is the class's simple name, and `CallSendActivity` has to read the parameters
        // back under the same key.
        bundle.putSerializable(VideoCallParam.class.getSimpleName(), new VideoCallParam(obj));

        ActivityUtils.startView(context, CallSendActivity.class, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so that `PermissionTool` can handle the reply from the
        // float-permission settings screen.
        PermissionTool.onActivityResultForFloatPermission((Activity) mWXSDKInstance.getContext(), requestCode, resultCode, data);
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "界面打开");
        // Starting a service that is already running only calls its `onStartCommand` again, which
        // reconnects only if the client is disconnected.
        startMQTTService();
        PermissionTool.ignoreBatteryOptimization(activity);
    }

    private void startMQTTService() {
        Activity context = (Activity) mWXSDKInstance.getContext();

        Intent intent = new Intent(context, MqttConnectionManagerService.class);
        // Uses the page's current Weex context rather than the stored static activity.
        context.startService(intent);
    }
}
