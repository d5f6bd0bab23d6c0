// Stand-in for the push service: the receiver of registrations and notification events.
package com.mixpush.core;

import android.content.Context;

public abstract class MixPushReceiver {

    public abstract void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform);

    public abstract void onNotificationMessageClicked(Context context, MixPushMessage message);

    public void onNotificationMessageArrived(Context context, MixPushMessage message) {
    }

    public void openAppCallback(Context context) {
    }
}
