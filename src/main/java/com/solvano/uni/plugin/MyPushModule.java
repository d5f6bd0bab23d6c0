/*
 * A Weex module through which the page registers callbacks for notification clicks and
 * pass-through messages, and reads the push platform registration. Callbacks are handed to
 * receiver singletons so that later push events can reach the page.
 */
package com.solvano.uni.plugin;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.modules.event.UniappPageListener;
import com.solvano.uni.modules.push.MyMixPushReceiver;
import com.mixpush.core.MixPushPlatform;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class MyPushModule extends WXModule {

  // 日志标签
  private static final String TAG = "#" + MyPushModule.class.getSimpleName();

  @JSMethod(uiThread = true) // 是否在ui线程中执行
  public void setOnNotificationMessageClickedCallback(JSCallback callback) {
      // Stored on the receiver singleton that MyPushAppProxy registered with the MixPush client at
      // startup.
      MyMixPushReceiver.getInstance().setOnNotificationMessageClickedCallback(callback);
  }

  @JSMethod(uiThread = true) // 是否在ui线程中执行
  public void setOnPassThroughMessage(JSCallback callback) {
      // Stored on the UniappPageListener singleton rather than on the pass-through receiver
      // itself.
      UniappPageListener.getInstance().setCallback(callback);
  }

  @JSMethod(uiThread = false) // 是否在ui线程中执行
  public JSONObject getMixPushPlatform() {
      final MixPushPlatform mixPushPlatform = MyMixPushReceiver.getInstance().getMixPushPlatform();
      JSONObject res = new JSONObject();
      // The platform is null until the receiver has one; the page then gets an empty object.
      if (mixPushPlatform != null) {
          Log.i(TAG, "获取到regId=" + mixPushPlatform.getRegId());
          res.put("regId", mixPushPlatform.getRegId());
          res.put("platformName", mixPushPlatform.getPlatformName());

          res.put("fullId", mixPushPlatform.getPlatformName() + "://" + mixPushPlatform.getRegId());
      } else {
          Log.e(TAG, "未获取到regId");
      }

      return res;
  }

}
