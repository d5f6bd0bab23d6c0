/*
 * Helpers that put the app's UI in front of the user even when the device is asleep or locked. One
 * method wakes the screen and disables the keyguard through system services. Another sets window
 * flags so an activity shows over the lock screen and keeps the screen lit. A third launches a
 * given activity from any context, with optional extras. The methods share no state and can be
 * called in any order.
 */
package com.solvano.uni.utils;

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
    /**
     * 解锁屏幕
     */
    public static void wakeUpAndUnlock(Context context) {
        Log.i(TAG,"进入唤醒代码");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // Picks how to ask whether the screen is on: API 20 and above use isInteractive, and older
        // versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            //API大于等于20时使用下面的方法
            screenOn = powerManager.isInteractive();
        }else //API小于20时使用下面的方法
        {
            screenOn = powerManager.isScreenOn();
        }
        Log.i(TAG,"isScreenOn="+screenOn);
        if (!screenOn) { // 如果锁屏了
            //获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是调试用的Tag
            PowerManager.WakeLock mWakelock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "hsg:bright");
            // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, and the 10000 ms
            // argument bounds how long the lock may be held.
            if(mWakelock!= null){
                //点亮屏幕保持10s
                mWakelock.acquire(10000);
                //释放
                mWakelock.release();
            }
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //解锁屏幕
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
        // The keyguard is disabled on every call, whether or not the screen was already on.
        keyguardLock.disableKeyguard();
    }

    /**
     * 保持屏幕点亮且不锁屏
     */
    public static void keepScreenOn(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON        // 保持屏幕
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD          // 不锁屏
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED          // 显示再锁屏的位置
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON            // 点亮屏幕
        );
    }

    /**
     * 显示指定页面
     */
    public static void startView(Context context, Class<? extends Activity> cls, Bundle bundle){

        Log.i(TAG,"启动app");

        Intent intent = new Intent(context, cls);

        // NEW_TASK is needed when the context is not an Activity, such as a service or application
        // context; without it startActivity throws. SINGLE_TOP reuses an instance already on top,
        // delivering the intent to onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 栈顶显示
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //Activity不会被多次创建
        // With a null bundle the activity starts with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);

    }
}
