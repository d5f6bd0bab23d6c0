package com.solvano.union.uniplugin_hgs.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solvano.union.uniplugin_hgs.R;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;

public class NotificationTool {
    private static final String CHANNEL_ID = "hgs_work_platform_video";
    private static final String SERVICE_CHANNEL_ID = "hgs_work_platform_service";

    /**
     * The service notice has a channel of its own, so it does not decide how invitations alert.
     */
    public static Notification getForegroundNotification(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "通讯服务";
            String description = "景区管家的通讯服务，请勿关闭";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            channel.enableVibration(false);
            channel.enableLights(false);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(ctx,SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentText("系统服务")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_MIN)
            .build();
        return notification;
    }

    public static void showVideoChatNotification(Context ctx, VideoChatParam param) {

        createNotificationChannel(ctx);

        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(ctx, CallAgreeActivity.class);
        // CLEAR_TASK finishes any activities already in the task before CallAgreeActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(VideoChatParam.class.getSimpleName(), param);
        // Request code is always 0 with FLAG_UPDATE_CURRENT, so a newer invitation's extras
        // replace those held by earlier notifications' pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_agora_large)
            .setContentTitle("视频通话邀请")
            .setContentText(param.getFromName() + "邀请你视频通话")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(new long[]{2000, 2000, 2000})
            .setContentIntent(pendingIntent);
        // The id comes from the message id, so a repeated invitation replaces its notification and
        // cancel() with the same param removes it.
        NotificationManagerCompat.from(ctx).notify(getNotificationId(param), builder.build());
    }

    /**
     * 消除相同消息id
     */
    public static void cancel(Context ctx, VideoChatParam param) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        notificationManager.cancel(getNotificationId(param));
    }

    private static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "视频通话";
            String description = "可视对讲的视频通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * 根据message id hash
     */
    public static int getNotificationId(VideoChatParam param) {
        // Different message ids can share a hashCode and thus one notification slot; a null
        // message id throws.
        return param.getMsgId().hashCode();
    }

    public static void cancelAll(Context ctx) {
        NotificationManagerCompat.from(ctx).cancelAll();
    }

}
