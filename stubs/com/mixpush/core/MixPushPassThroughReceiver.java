// Stand-in for the push service: the receiver of pass-through (data only) messages.
package com.mixpush.core;

import android.content.Context;

public interface MixPushPassThroughReceiver {

    void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform);

    void onReceiveMessage(Context context, MixPushMessage message);
}
