/*
 * Helpers that bring a call screen to the user: wake the display and turn off the keyguard, set
 * window flags so an activity shows over the lock screen, and start an activity from any context.
 * The methods share no state and can be called on their own.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {
    public static final String TAG = "WakeUpUtil";

    public static void wakeUpAndUnlock(Context ctx) {
        Log.i(TAG, "进入唤醒代码");
        // 获取电源管理器对象
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // isInteractive exists from API 20; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isScreenOn();
        } else {
            screenOn = pm.isInteractive();
        }
        Log.i(TAG, "isScreenOn=" + screenOn);
        if (!screenOn) {
            // 获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.FULL_WAKE_LOCK, "hsg:bright");
            // 点亮屏幕
            if(wl != null) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock is released right
                // after, leaving the screen to its normal timeout.
                wl.acquire(10000);
                // 释放
                wl.release();
            }
        }

        // Runs even when the screen was already on; the keyguard lock is kept only in a local
        // variable.
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //解锁
        kl.disableKeyguard();
    }

    //保持亮屏
    public static void keepScreenOn(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public static void startView(Context ctx, Class<? extends Activity> clz, Bundle extras){
        Log.i(TAG, "启动app");
        Intent intent = new Intent(ctx, clz);
        // NEW_TASK allows a non-Activity ctx; SINGLE_TOP reuses an instance already at the top,
        // which then gets the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ctx.startActivity(intent);
    }
}
