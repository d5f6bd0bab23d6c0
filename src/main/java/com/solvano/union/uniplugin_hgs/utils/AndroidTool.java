/*
 * Device and process helpers: brand tests on the lower-cased Build.BRAND, moving this app's task
 * to the front when its main process is not in the foreground, and a debuggable-build check whose
 * result is cached in a static field.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.List;

public class AndroidTool {
    /**
     * Null until isApkInDebug first runs; after that it holds the result for the rest of the
     * process.
     */
    private static Boolean isDebug;
    public static boolean isHuawei(){
        String brand = getBrand();
        return brand.equals("huawei")||brand.equals("honor"); //honor 荣耀
    }

    public static boolean isXiaomi() {
        String brand = getBrand();
        return brand.equals("xiaomi")||brand.equals("hongmi"); //hongmi 红米
    }

    public static boolean isVivo(){
        return getBrand().equals("vivo");
    }

    public static boolean isOppo(){
        return getBrand().equals("oppo");
    }



    private static String getBrand() {
        // A null brand becomes an empty string, so every brand test returns false instead of
        // throwing.
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
    }

    public static void bring2Front(Context mContext)
    {
        if (!isRunningForeground(mContext))
        {
            ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans up to 100 tasks and moves the first whose top activity belongs to this
            // package; if none matches, nothing happens.
            List<ActivityManager.RunningTaskInfo> mRecentTaskInfos = mActivityManager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo mRecentTaskInfo : mRecentTaskInfos)
            {
                if (mRecentTaskInfo.topActivity.getPackageName().equals(mContext.getPackageName()))
                {
                    mActivityManager.moveTaskToFront(mRecentTaskInfo.id, 0);
                    return;
                }
            }
        }
    }

    private static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : appList) {
            // Only a foreground process with the application's main process name counts, so other
            // processes of the app do not.
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && app.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断app是否为可调试版本
     */
    public static boolean isApkInDebug(Context context) {
        if(isDebug!=null){
            return isDebug;
        }
        try {
            isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            isDebug=false;
        }
        return isDebug;
    }

}
