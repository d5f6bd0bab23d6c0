/*
 * Device and app-state checks. The brand tests compare the lowercased Build.BRAND against fixed
 * strings. The debuggable flag is read once and cached. bring2Front moves the app's task to the
 * front when the app's process is not in the foreground, using isRunningForeground to scan running
 * processes.
 */
package com.solvano.uni.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.List;

public class AndroidTool {


    public static boolean isSupportHuaweiHMS() {
        // Needs both a brand match and a release string starting with "10", so "10" and "10.0"
        // match while "9" and "11" do not.
        return isHuawei() && (Build.VERSION.RELEASE.startsWith("10"));
    }

    public static boolean isHuawei() {
        String brand = getBrand();
        // getBrand lowercases its result, so these lowercase comparisons match Build.BRAND in any
        // letter case.
        return brand.equals("huawei") || brand.equals("honor");
    }


    public static boolean isXiaomi() {
        String brand = getBrand();
        return brand.equals("xiaomi") || brand.equals("hongmi");
    }

    public static boolean isVivo() {
        return getBrand().equals("vivo");
    }

    public static boolean isOppo() {
        return getBrand().equals("oppo");
    }

    public static boolean isCustomizeDevice() {
        return getBrand().equalsIgnoreCase("Hytera");
    }

    private static String getBrand() {
        // A null brand becomes an empty string, so every brand check returns false instead of
        // throwing.
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
    }


    /**
     * 启动activity，将还在后台运行的Activity设置到前台
     * @param ctx ctx
     */
    public static void bring2Front(Context ctx) {
        if (!isRunningForeground(ctx)) {
            // Get the Activity Manager
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans up to 100 running tasks and brings forward the first one whose top activity
            // belongs to this package. If none matches, nothing happens.
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo task : taskList) {
                if (task.topActivity.getPackageName().equals(ctx.getPackageName())) {
                    manager.moveTaskToFront(task.id, 0);
                    return;
                }
            }
        }
    }

    /**
     * Android程序是否显示在前端
     * @return true：前端显示，false：后端显示
     */
    private static boolean isRunningForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // A process counts only when its importance is exactly IMPORTANCE_FOREGROUND and its name
        // equals this app's process name.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(ctx.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 是否是debug模式
     */
    private static Boolean isDebug = null;
    public static boolean isApkInDebug(Context context) {
        // The first result is cached in the static field, so later calls ignore their context. Any
        // exception while reading the flags caches false.
        if (null != isDebug)
            return isDebug;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            isDebug = false;
        }
        return isDebug;
    }
}
