/*
 * Walks the user through the grants a calling feature needs: runtime permissions, the
 * draw-over-other-apps (overlay) permission, battery-optimization exemption and brand-specific
 * settings that must be switched on by hand. tryShowFloatPermissionSettings checks a cached flag
 * and then checkFloatPermission. If the permission is missing, its dialog calls
 * requestFloatPermission with REQ_CODE_FLOAT, and the host activity must pass its onActivityResult
 * to onActivityResultForFloatPermission. That method checks again and either asks again or moves
 * on to tryShowManualPermissionSettings. Both dialogs store their outcome as booleans in the
 * default SharedPreferences, and once a key is true its dialog stays hidden.
 */
package com.solvano.uni.utils.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.solvano.uni.utils.AndroidTool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionTool {
    /**
     * Set to true by the "already enabled, don't remind" button; while true,
     * tryShowManualPermissionSettings returns at once, and nothing in this class sets it back to
     * false.
     */
    public static final String STORE_KEY_MANUAL_SETUP_PERMISSION = "manual_setup_permission";
    /**
     * Set to true the first time checkFloatPermission passes; after that
     * tryShowFloatPermissionSettings returns true without checking again.
     */
    public static final String STORE_KEY_ALERT_WINDOW = "ALERT_WINDOW";
    private final static String TAG = "###" + PermissionTool.class.getSimpleName();

    /**
     * targetSdkVersion >= 23 时请求将应用加入电池优化白名单
     */
    public static void ignoreBatteryOptimization(Activity act) {
        Log.d(TAG, "请求忽略电池优化");
        try {
            // The power-manager query and the request action exist only from API 23, so older
            // versions do nothing here.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(act.getPackageName());
                Log.d(TAG, "是否已经加入白名单" + hasIgnored);
                if (!hasIgnored) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + act.getPackageName()));
                    // The result comes back to the activity's onActivityResult under
                    // REQ_CODE_BATTERY; this class has no handler for that code.
                    act.startActivityForResult(intent, REQ_CODE_BATTERY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否为需要手动开启权限的品牌
     */
    private static boolean isBrandNeedShowManual() {
        // Checks run in this order: Xiaomi and Vivo always need the prompt, Huawei and Oppo never
        // do, and any other brand needs it only on API 23 or later.
        if (AndroidTool.isXiaomi()) {
            return true;
        }
        if (AndroidTool.isVivo()) {
            return true;
        }
        if (AndroidTool.isHuawei() || AndroidTool.isOppo()) {
            return false;
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            return true;
        }

        return false;
    }

    /**
     * 向用户提示手动开启权限
     *
     */
    public static void tryShowManualPermissionSettings(final Context ctx) {
        if (!isBrandNeedShowManual()){
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(STORE_KEY_MANUAL_SETUP_PERMISSION, false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("如果您的手机有以下权限，请手动开启");
        // The rows have no click listener; they only list the settings to look for, and the
        // buttons carry the actions.
        builder.setItems(new String[]{"1.后台弹出界面", "2.锁屏显示", "3.省电策略（无限制）"},null);
        // Not cancelable, so back or an outside tap cannot close it; the user must pick one of the
        // two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opening settings stores nothing, so the dialog comes back on the next call until
                // the user picks the other button.
                goToPermissionSetting(ctx);
            }
        });
        builder.setNegativeButton("已开启,不再提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                editor.putBoolean(STORE_KEY_MANUAL_SETUP_PERMISSION,true);
                editor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * 打开本应用的详情设置页
     */
    private static void goToPermissionSetting(Context ctx) {
        Intent intent = new Intent();
        // Needed because ctx may be a non-Activity context, and starting an activity from one
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and later open the app-details screen by action and package URI; API 8 and below
        // name the InstalledAppDetails component and pass the package as an extra, so the two
        // branches cover every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", ctx.getPackageName());
        }
        ctx.startActivity(intent);
    }


    /**
     * Request codes the host activity sees in onActivityResult; onActivityResultForFloatPermission
     * reacts only to REQ_CODE_FLOAT.
     */
    public static final int REQ_CODE_FLOAT = 9002;
    public static final int REQ_CODE_BATTERY = 9003;
    /**
     * 检查悬浮窗权限，没有则提示用户去授权
     *
     * @return true-已有权限，无需再请求，false-没有权限，已提示用户去授权
     */
    public static boolean tryShowFloatPermissionSettings(final Activity act) {
        if(getPref(act,STORE_KEY_ALERT_WINDOW))
            return true;
        if(checkFloatPermission(act)) {
            setPref(act, STORE_KEY_ALERT_WINDOW, true);
            return true;
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("权限申请");
            builder.setMessage("为了保证你正常使用服务，需要开启悬浮窗权限");
            builder.setCancelable(false);
            builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestFloatPermission(act, REQ_CODE_FLOAT);
                }
            });
            builder.create().show();
            // False means the dialog is showing; the grant, if any, is reported later through
            // onActivityResultForFloatPermission.
            return false;
        }
    }

    /**
     * 检查是否有悬浮窗权限
     *
     * @param context 上下文
     * @return true-有权限
     */
    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        //6.0 版本之后由于 google增加了对悬浮窗权限的管理，所以方式就统一了
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // API 19 to 22: reads Context.APP_OPS_SERVICE, gets that service and calls
            // AppOpsManager.checkOp by reflection with the calling uid and this package; only
            // MODE_ALLOWED counts as granted.
            try {
                Class clazz = Class.forName("android.content.Context");
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object obj = field.get(clazz);
                if (!(obj instanceof String)) {
                    return false;
                }
                String str = (String) obj;
                obj = clazz.getMethod("getSystemService", String.class).invoke(context, str);
                Class appOpsClass = Class.forName("android.app.AppOpsManager");
                Class[] paramTypes = new Class[3];
                paramTypes[0] = int.class;
                paramTypes[1] = int.class;
                paramTypes[2] = String.class;
                Method method = appOpsClass.getMethod("checkOp", paramTypes);
                Object[] args = new Object[3];
                args[0] = 24;
                args[1] = Binder.getCallingUid();
                args[2] = context.getPackageName();
                int mode = (Integer) method.invoke(obj, args);
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                // Any reflection or invocation failure reports granted, so no dialog is shown in
                // that case.
                return true;
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if(opsManager != null){
                int mode = opsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
                return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED;
            }
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * 请求single悬浮窗权限
     *
     * @param activity    activity
     * @param requestCode 请求标识
     */
    public static void requestFloatPermission(Activity activity, int requestCode) {
        // ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23; below that the app's details page
        // is opened instead. The package data opens this app's entry directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            goToPermissionSetting(activity);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // Only this branch produces an activity result; below API 23 goToPermissionSetting uses
        // plain startActivity, so no result arrives under the request code.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 处理悬浮窗权限申请结果，未授权则再次申请，已授权则提示手动开启其他权限
     *
     * @param activity    activity对象
     * @param requestCode 请求标识
     * @param resultCode  结果标识
     */
    public static void onActivityResultForFloatPermission(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are left untouched, so the host can forward every result here.
        if (requestCode == REQ_CODE_FLOAT) {
            // new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread such as the main thread; the new check runs one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!PermissionTool.checkFloatPermission(activity))
                    {
                        // If the permission is still missing, settings open again, and this
                        // repeats on each return until it is granted; once granted, the
                        // manual-settings prompt follows, which brand or stored flag may still
                        // skip.
                        PermissionTool.requestFloatPermission(activity, REQ_CODE_FLOAT);
                    } else {
                        PermissionTool.tryShowManualPermissionSettings(activity);
                    }
                }
            }, 1000);
        }

    }


    public static boolean checkSelfPermissions(Activity act) {
        // Audio, camera and storage are checked in that order with request codes 2, 3 and 4; the
        // first missing one is requested and false returned without checking the rest, so the
        // caller must call again after each result until it returns true.
        int reqCode = 2;
        if(!checkSelfPermission(act, Manifest.permission.RECORD_AUDIO, reqCode))
            return false;
        reqCode++;
        if(!checkSelfPermission(act, Manifest.permission.CAMERA, reqCode))
            return false;
        reqCode++;
        if(!checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE, reqCode))
            return false;
        return true;
    }


    public static boolean checkSelfPermission(Activity act, String permission, int reqCode) {
        Log.d("video", "checkSelfPermission " + permission+" "+reqCode);
        if (ContextCompat.checkSelfPermission(act, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; the answer reaches the activity's
            // onRequestPermissionsResult under reqCode.
            ActivityCompat.requestPermissions(act,new String[]{permission}, reqCode);
            return false;
        }else {
            if(Manifest.permission.CAMERA.equals(permission)){
                Log.i("video", "已授权摄像头");
            }
            return true;
        }
    }



    private static void setPref(Context ctx, String key, boolean value){
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    private static boolean getPref(Context ctx, String key){
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(key,false);
    }
}
