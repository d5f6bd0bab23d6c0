/*
 * Stops MyNotificationService, whose onDestroy removes its foreground notification, then opens the
 * app's start activity with an empty Bundle and finishes at once, so it serves only as a
 * pass-through screen.
 */
package com.solvano.uni.modules.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.uniapp.UniappUtils;

public class EmptyNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_notification);
        stopService(new Intent(this, MyNotificationService.class));
        ActivityUtils.startView(this, UniappUtils.getStartActivity(), new Bundle());
        finish();
    }
}
