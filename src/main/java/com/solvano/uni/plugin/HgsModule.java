/*
 * A Weex module that gives the page native actions: starting and stopping a background MQTT
 * service for a user id, opening the outgoing video-call screen, reading a location through AMap,
 * and starting a notification service. startService saves the user id and name in AppInfo, stops
 * the running service when the user changes, starts it, and then runs permission prompts. The
 * service is started again on every activity resume and stopped on activity destroy.
 * stopMQTTService always writes an empty user id. The static activity field shares the Activity
 * from the last startService call with other code through getActivity.
 */
package com.solvano.uni.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.location.AMapTool;
import com.solvano.uni.modules.notification.MyNotificationService;
import com.solvano.uni.modules.service.MQTTService;
import com.solvano.uni.modules.videochat.bean.VideoCallParam;
import com.solvano.uni.modules.videochat.ui.CallSendActivity;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AndroidTool;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.solvano.uni.utils.permissions.NotificationPermissionTool;
import com.solvano.uni.utils.permissions.PermissionTool;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class HgsModule extends WXModule {
  private static final Logger logger = LoggerFactory.getLogger(HgsModule.class);
  /**
   * Holds the Activity from the last startService call; it is null until startService runs
   * and again once that activity is destroyed.
   */
  private static Activity activity = null;
  /**
   * May return null, either before startService has run or after the activity was destroyed.
   */
  public static Activity getActivity() {
    return activity;
  }

  @JSMethod(uiThread = true)
  public void startService(JSONObject json) {
    logger.info("开启服务");
    // Kept in a static field, so it outlives this module instance and is visible to callers of
    // getActivity.
    activity = (Activity)mWXSDKInstance.getContext();
    Activity context = (Activity)mWXSDKInstance.getContext();

    String userId = json.getString("userId");
    String userName = json.getString("userName");
    // A missing or empty userId only shows a toast; nothing is stored and no service is started.
    if (userId == null || userId.isEmpty()) {
      Toast.makeText(context, "插件参数userId不能为空", Toast.LENGTH_SHORT).show();
      return;
    }
    // Topics are subscribed on connect, so another user needs a new connection.
    if (!userId.equals(AppInfo.getCurrentUserId(activity))) {
      // A null stored id also differs from userId, so the first start after stopMQTTService
      // cleared the id also stops the service.
      activity.stopService(new Intent(activity, MQTTService.class));
    }
    // The stored id is updated before startMQTTService below starts the service.
    AppInfo.setCurrentUserId(activity, userId);
    AppInfo.setCurrentUserName(activity, userName);

    startMQTTService();

    // The manual permission settings page is only tried when tryShowFloatPermissionSettings
    // returns true.
    if (PermissionTool.tryShowFloatPermissionSettings(context)) {
      PermissionTool.tryShowManualPermissionSettings(context);
    }

    if (AndroidTool.isCustomizeDevice()) {
      PermissionTool.ignoreBatteryOptimization(activity);
    }

    // 通知权限
    NotificationPermissionTool.check(activity);

  }

  @JSMethod(uiThread = true)
  public void  stopService() {
    // Also clears the stored user id, so the next startService call stops the service again before
    // starting it.
    stopMQTTService();
  }

  @JSMethod(uiThread = true)
  public void  call(JSONObject callData) {
    // 显示呼叫界面
    Activity context = (Activity)mWXSDKInstance.getContext();
    Bundle bundle = new Bundle();
    // The parameters are built from the raw JSON and stored under the simple class name as the
    // key, so CallSendActivity must read them with the same key.
    VideoCallParam videoCallParam = new VideoCallParam(callData);
    bundle.putSerializable(VideoCallParam.class.getSimpleName(), videoCallParam);
    ActivityUtils.startView(context, CallSendActivity.class, bundle);
  }

  @JSMethod
  public void getLocation(final JSCallback callback) {
    Activity context = (Activity) mWXSDKInstance.getContext();
    AMapTool aMapTool = new AMapTool();
    // Each call to the listener sends {latitude, longitude} to the callback; the location is not
    // checked for errors first.
    aMapTool.getLocation(context, new AMapLocationListener() {
      @Override
      public void onLocationChanged(AMapLocation amapLocation) {
        Map<String, Object> data = new HashMap<>();
        double latitude = amapLocation.getLatitude();
        double longitude = amapLocation.getLongitude();
        data.put("latitude", latitude);
        data.put("longitude", longitude);
        callback.invoke(data);
      }
    });
  }

  // 接收权限设置页面的结果
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Activity context = (Activity)mWXSDKInstance.getContext();
    // Passes the result to PermissionTool so it can handle the reply from the floating-window
    // permission page.
    PermissionTool.onActivityResultForFloatPermission(context, requestCode, resultCode, data);
  }


  @Override
  public void onActivityResume() {
    super.onActivityResume();
    logger.info("界面打开");
    // Runs on every resume, so the service is started even if startService was never called, using
    // whatever user id AppInfo holds.
    startMQTTService();
  }

  private void startMQTTService() {
    Activity context = (Activity)mWXSDKInstance.getContext();
    Intent service = new Intent(context, MQTTService.class);

    // On customized devices the service starts only as a foreground service on API 26 and later;
    // on older versions of those devices nothing is started.
    if (AndroidTool.isCustomizeDevice()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(service);
      }
    } else {
      context.startService(service);
    }
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    // Cleared before stopping, so getActivity returns null from here on.
    activity = null;
    stopMQTTService();
  }

  private void stopMQTTService() {
    logger.info("停止服务");
    Activity context = (Activity)mWXSDKInstance.getContext();

    Intent service = new Intent(context, MQTTService.class);

    context.stopService(service);

    // An empty id means no current user; any non-empty id in a later startService differs from it.
    AppInfo.setCurrentUserId(context, "");
  }

  // 创建前台通知
  @JSMethod(uiThread = true)
  public void createForegroundNotification(JSONObject json) {

    String title = json.getString("title");
    String content = json.getString("content");
    // A missing or empty title is only logged; content may be null and is passed on unchanged.
    if (title ==null || title.isEmpty()) {
      logger.info("警告，非法调用 createForegroundNotification");
      return;
    }

    Activity context = (Activity)mWXSDKInstance.getContext();
    Intent intent = new Intent(context, MyNotificationService.class);
    intent.putExtra("title", title);
    intent.putExtra("content", content);
    context.startService(intent);

  }
}
