/*
 * Shows a foreground notification built from the title and content extras of the starting intent
 * and plays the security_event sound once. The notification stays until the service is stopped,
 * for example by EmptyNotificationActivity, and onDestroy then removes it.
 */
package com.solvano.uni.modules.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.NotificationTool;

public class MyNotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // A restart after the process was killed brings no intent, so there is nothing to show.
        if (intent == null) {
            stopSelf();
            return result;
        }
        Notification notification = NotificationTool.createNormalForegroundNotification(this
                , EmptyNotificationActivity.class, intent.getStringExtra("title"), intent.getStringExtra("content"));
        // The id 102 is fixed, so a second start updates the shown notification rather than adding
        // another.
        startForeground(102, notification);
        MediaPlayer player = MediaPlayer.create(this, R.raw.security_event);
        // The player releases itself when playback ends; no reference is kept, so it cannot be
        // stopped early.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
