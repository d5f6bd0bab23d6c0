/*
 * Builds the app's notifications and notification channels. Two builders create foreground-service
 * notifications, each registering its own channel on Android 8 and above. The video call channel
 * is high-importance with a custom sound, and further helpers check that channel's importance and
 * open its settings page. Call notifications are keyed by a hash of the message ID, so cancel
 * removes the one posted for a given message. Channel creation and the importance check both
 * return early when isXiaomi is true.
 */
package com.solvano.uni.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.mqtt.R;

/**
 * 管理状态栏通知
 */
public class NotificationTool {

    /**
     * 视频呼叫通知渠道id
     */
    private static final String CHANNEL_ID_VIDEO = "1";

    /**
     * 普通前台服务channelId
     */
    private static final String NORMAL_FRONTEND_CHANNEL_ID = "normal_frontend_channel_id";

    /**
     * 说明：创建普通前台服务Notification
     *
     * @param clazz             点击通知之后返回的Activity
     * @param notificationTitle 通知标题
     * @param notificationText  通知正文
     * @return 创建好的前台服务Notification
     */
    public static Notification createNormalForegroundNotification(Context context, @NonNull Class clazz, String notificationTitle, String notificationText) {
        // On Android 8 and above the channel is registered on every call. Registering an ID that
        // already exists does not create a second channel.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "普通前台通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // 配置完成通道通道对象
            NotificationChannel mChannel = new NotificationChannel(NORMAL_FRONTEND_CHANNEL_ID, channelName, importance);
            // 是否使用震动
            mChannel.enableVibration(true);
            // 锁屏时公开显示
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 渠道描述
            mChannel.setDescription("景区管家前台自定义通知栏");
            // 是否开启指示灯
            mChannel.enableLights(true);
            // 设置指示灯的颜色
            mChannel.setLightColor(Color.RED);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // 这里是给这个渠道通道赋值
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NORMAL_FRONTEND_CHANNEL_ID);
        // 设置小图标，标题，和内容
        notification.setSmallIcon(R.drawable.logo_small);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        notification.setContentTitle(notificationTitle);
        notification.setContentText(notificationText);
        notification.setWhen(System.currentTimeMillis()); // 系统显示时间
        // Auto-cancel removes this notification when it is tapped. The running notification built
        // below does not set it.
        notification.setAutoCancel(true);  // 点击删除，取消通知
        // 设置当单击通知后，弹回应用页面
        notification.setContentIntent(PendingIntent.getActivity(context, 1, new Intent(context, clazz), PendingIntent.FLAG_UPDATE_CURRENT));
        return notification.build();
    }

    /**
     * Uses its own channel ID and a fixed title. The text shows the user name, or a plain running
     * label when the name is null.
     */
    public static Notification createRunningForegroundNotification(Context context, @NonNull Class clazz, String userName) {
        final String serviceNotificationChannelId = "jqgj_notification_channel_id_01";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "景区前台服务";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // 配置完成通道通道对象
            NotificationChannel mChannel = new NotificationChannel(serviceNotificationChannelId, channelName, importance);
            // 渠道描述
            mChannel.setDescription("景区前台服务，为购买的厂商设备专门定制");
            // 是否开启指示灯
            mChannel.enableLights(true);
            // 设置指示灯的颜色
            mChannel.setLightColor(Color.RED);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // 这里是给这个渠道通道赋值
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, serviceNotificationChannelId);
        // 设置小图标，标题，和内容
        notification.setSmallIcon(R.drawable.logo_small);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        notification.setContentTitle("景区管家");
        if (userName != null) {
            notification.setContentText("当前登录用户：" + userName);
        } else {
            notification.setContentText("运行中");
        }
        notification.setWhen(System.currentTimeMillis()); // 系统显示时间
        // 设置当单击通知后，弹回应用页面
        notification.setContentIntent(PendingIntent.getActivity(context, 1, new Intent(context, clazz), PendingIntent.FLAG_UPDATE_CURRENT));
        return notification.build();
    }


    public static void createVideoChannel(Context context) {
        // On the brand isXiaomi detects, the method returns before creating anything, so
        // CHANNEL_ID_VIDEO never exists there.
        if (AndroidTool.isXiaomi()) {
            return;
        }
        // setSound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "视频连线";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_VIDEO, channelName, importance);
            // 是否允许震动
            mChannel.enableVibration(true);
            // 锁屏显示通知
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.wechat_start17s), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    //判断是否允许横幅通知，未开启则提示去设置
    public static void checkFloatNotifyMessageEnable(Context context) {
        // The same early return as in createVideoChannel keeps this from querying a channel that
        // was never created.
        if (AndroidTool.isXiaomi()) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getNotificationChannel returns null for an unregistered ID, so createVideoChannel
            // must run first, or getImportance below throws.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID_VIDEO);
            // 若未开启，则去开启
            int importance = notificationChannel.getImportance();
            // Only IMPORTANCE_DEFAULT triggers the prompt. The channel is created with HIGH, so
            // DEFAULT means its importance was changed later. LOW, MIN and NONE do not prompt.
            if (importance == NotificationManager.IMPORTANCE_DEFAULT) {
                // The dialog needs an Activity context to be shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("权限申请");
                builder.setMessage("开启横幅（悬浮）通知权限");

                // The dialog cannot be cancelled and has only the positive button, so the only way
                // to close it is to go to settings.
                builder.setCancelable(false); // 设置不能退出
                builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoSettingFloatNotifyMessage(context);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }


    public static void gotoSettingFloatNotifyMessage(Context context) {
        // ACTION_CHANNEL_NOTIFICATION_SETTINGS exists from API 26. The package and channel extras
        // select the settings page of this one channel.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // 这是通话时发送的通知，不能选择其他渠道
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID_VIDEO);
        context.startActivity(intent);
    }


    /**
     * 取消某个通知
     *
     */
    public static void cancel(Context context, VideoChatParam param) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Removes only a notification posted with the same ID that getNotificationId produces.
        notificationManagerCompat.cancel(getNotificationId(param));
    }


    public static int getNotificationId(VideoChatParam param) {
        // String.hashCode is deterministic across runs, but two different message IDs can share a
        // hash. A null message ID throws.
        return param.getMsgId().hashCode();
    }


    /**
     * 取消所有
     */
    public static void cancelAll(Context context){
        // Clears every notification this app has posted through the notification manager.
        NotificationManagerCompat.from(context).cancelAll();
    }

}
