// Stand-in for the push service's client: it keeps the receivers set on it, registers with a
// fresh regId, and hands messages and notification clicks to the receivers.
package com.mixpush.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MixPushClient {
    public static final String PLATFORM_NAME = "local";
    private static final MixPushClient INSTANCE = new MixPushClient();
    private MixPushReceiver pushReceiver;
    private MixPushPassThroughReceiver passThroughReceiver;

    public static MixPushClient getInstance() {
        return INSTANCE;
    }

    public void setPushReceiver(MixPushReceiver pushReceiver) {
        this.pushReceiver = pushReceiver;
    }

    public void setPassThroughReceiver(MixPushPassThroughReceiver passThroughReceiver) {
        this.passThroughReceiver = passThroughReceiver;
    }

    /** Registration answers later, on the main thread, as the push service does. */
    public void register(final Context context) {
        final MixPushPlatform platform = new MixPushPlatform(PLATFORM_NAME, UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pushReceiver != null) {
                    pushReceiver.onRegisterSucceed(context, platform);
                }
                if (passThroughReceiver != null) {
                    passThroughReceiver.onRegisterSucceed(context, platform);
                }
            }
        });
    }

    /** A pass-through message from the push service. */
    public void receivePassThroughMessage(Context context, MixPushMessage message) {
        if (passThroughReceiver != null) {
            passThroughReceiver.onReceiveMessage(context, message);
        }
    }

    /** A notification of the push service arrives and is tapped by the user. */
    public void clickNotification(Context context, MixPushMessage message) {
        if (pushReceiver != null) {
            pushReceiver.onNotificationMessageArrived(context, message);
            pushReceiver.onNotificationMessageClicked(context, message);
        }
    }

    /** Starts the app's launch activity. */
    public void openApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (pushReceiver != null) {
            pushReceiver.openAppCallback(context);
        }
    }
}
