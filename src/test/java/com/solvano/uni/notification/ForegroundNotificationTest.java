/*
 * Calls createForegroundNotification from JS and checks that MyNotificationService runs in the
 * foreground with the given title and text on its channel, that one sound plays, and that a tap
 * opens PandoraEntry and stops the service. The other cases cover a restart with no intent, the
 * invitation channel left by the older NotificationTool, and empty or missing titles.
 */
package com.solvano.uni.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.alibaba.fastjson.JSON;
import com.solvano.uni.modules.notification.MyNotificationService;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import example.Host;
import io.dcloud.PandoraEntry;

/** Job 10: the foreground notification, its sound and its tap. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    @Test
    public void showsTheNotificationWithSoundAndItsTapOpensTheAppAndStopsTheService() throws Exception {
        // fastjson accepts this loose syntax, with unquoted keys and single-quoted strings.
        host.callJs("HgsModule", "createForegroundNotification", "{title:'Gate 3',content:'Visitor waiting'}");
        MyNotificationService service = host.service(MyNotificationService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Gate 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visitor waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("normal_frontend_channel_id", notification.getChannelId());
        // Exactly one sound is expected, and it is named security_event.
        assertEquals(Collections.singletonList("security_event"), host.sounds);

        // Sends the tap's PendingIntent; two host steps run before the service and the screen are
        // checked.
        notification.contentIntent.send();
        host.step();
        host.step();
        assertNull(host.service(MyNotificationService.class));
        assertNotNull(host.screen(PandoraEntry.class));
    }

    @Test
    public void aRestartWithoutIntentStopsQuietly() {
        // Built directly, outside Host, so that onStartCommand can be called with a null intent as
        // a restart would.
        MyNotificationService service = Robolectric.buildService(MyNotificationService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theOlderVersionsServiceNoticeLeavesInvitationsAVibratingChannel() {
        // Order matters: the service notice is built first, and the invitation posted after it
        // must still land on a channel that vibrates.
        com.solvano.union.uniplugin_hgs.utils.NotificationTool.getForegroundNotification(host.app);
        com.solvano.union.uniplugin_hgs.utils.NotificationTool.showVideoChatNotification(host.app,
                new VideoChatParam(JSON.parseObject("{msgId:'m-1',fromName:'Alice'}")));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // The first posted notification is taken to be the invitation.
        Notification invitation = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(manager.getNotificationChannel(invitation.getChannelId()).shouldVibrate());
    }

    @Test
    public void anEmptyTitleShowsNothing() throws Exception {
        host.callJs("HgsModule", "createForegroundNotification", "{title:'',content:'x'}");
        // A blank title and a missing one are both expected to start no service and post no
        // notification.
        host.callJs("HgsModule", "createForegroundNotification", "{content:'x'}");
        assertNull(host.service(MyNotificationService.class));
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
