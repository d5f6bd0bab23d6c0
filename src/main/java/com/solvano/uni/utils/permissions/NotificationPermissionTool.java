/*
 * Only delegates to NotificationTool.checkFloatNotifyMessageEnable and passes the activity
 * through.
 */
package com.solvano.uni.utils.permissions;

import android.app.Activity;

import com.solvano.uni.utils.NotificationTool;

/** 通知权限 */
public class NotificationPermissionTool {

    /** 横幅通知未开启时提示去设置 */
    public static void check(Activity activity) {
        NotificationTool.checkFloatNotifyMessageEnable(activity);
    }
}
