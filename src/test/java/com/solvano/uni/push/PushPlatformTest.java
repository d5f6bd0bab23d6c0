/*
 * Before any Host exists, MyPushModule reports an empty platform. Once Host is built and JS asks,
 * the module must report platformName, regId and fullId, and notification channel "1" must exist.
 */
package com.solvano.uni.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.plugin.MyPushModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

/** Jobs 1 and 9: the app start hook registers push; the module answers the platform once registered. */
@RunWith(RobolectricTestRunner.class)
public class PushPlatformTest {

    @Test
    public void theStartHookRegistersAndTheModuleAnswersThePlatform() throws Exception {
        // Must run before the Host constructor, because the platform is expected to be filled in
        // only after that.
        assertTrue(new MyPushModule().getMixPushPlatform().isEmpty());
        Host host = new Host(System.out);

        JSONObject platform = (JSONObject) host.callJs("MyPushModule", "getMixPushPlatform", null);
        // fullId joins the other two values with "://".
        assertEquals(platform.getString("platformName") + "://" + platform.getString("regId"), platform.getString("fullId"));
        assertEquals(36, platform.getString("regId").length());
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("1"));
    }
}
