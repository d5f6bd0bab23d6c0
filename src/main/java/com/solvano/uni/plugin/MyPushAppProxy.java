/*
 * Runs at application creation to register the MixPush client, attach the notification receiver
 * singleton and a new pass-through receiver, and create the video notification channel.
 */
package com.solvano.uni.plugin;

import android.app.Application;

import com.solvano.uni.modules.push.MyMixPushPassThroughReceiver;
import com.solvano.uni.modules.push.MyMixPushReceiver;
import com.solvano.uni.utils.NotificationTool;
import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.mixpush.core.MixPushClient;

import io.dcloud.weex.AppHookProxy;

public class MyPushAppProxy implements AppHookProxy {
  Logger logger = LoggerFactory.getLogger(MyPushAppProxy.class);
  @Override
  public void onCreate(Application application) {
    logger.info("初始化推送");
    final MixPushClient mixPushClient = MixPushClient.getInstance();
    mixPushClient.register(application); // 客户端注册
    // This is the same singleton that MyPushModule later gives the page's notification-click
    // callback and reads the push platform from.
    mixPushClient.setPushReceiver(MyMixPushReceiver.getInstance());

    mixPushClient.setPassThroughReceiver(new MyMixPushPassThroughReceiver());

    NotificationTool.createVideoChannel(application);
  }
}
