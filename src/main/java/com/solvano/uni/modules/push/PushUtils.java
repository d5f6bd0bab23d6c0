/*
 * Builds a device client ID from the push platform currently held by the MyMixPushReceiver
 * singleton.
 */
package com.solvano.uni.modules.push;

import com.solvano.uni.utils.logger.Logger;
import com.solvano.uni.utils.logger.LoggerFactory;
import com.mixpush.core.MixPushPlatform;

/** 消息推送工具 */
public class PushUtils {
    private static final Logger logger = LoggerFactory.getLogger(PushUtils.class);

    /** 获取CID (客户端ID，不同设备会有相应的ID)  */
    public static String getCid() {
        MixPushPlatform platform = MyMixPushReceiver.getInstance().getMixPushPlatform();
        if (platform != null) {
            String cid = platform.getPlatformName() + "://" + platform.getRegId();
            logger.info("cid = " + cid);
            return cid;
        }
        // Returned while the receiver holds no platform, so callers must handle a missing CID.
        return null;
    }
}
