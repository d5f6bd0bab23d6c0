/*
 * Starts the MQTT service from JS for a user, has the caller alice create calls on the API server,
 * and checks the ringing CallAgreeActivity and what each answer does. Agree opens
 * VideoChat1v1Activity on the call's channel, reject or back sets the channel to HANGUP, and the
 * caller's hangup closes the screen. Other cases cover switching users, invitations for another
 * user or with a repeated msgId, the older MqttConnectionManagerService, stopping and destroying,
 * and an empty userId. Every test ends by stopping the service.
 */
package com.solvano.uni.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.service.MQTTService;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;
import com.solvano.uni.modules.videochat.ui.VideoChat1v1Activity;
import com.solvano.uni.mqtt.R;
import com.solvano.union.uniplugin_hgs.service.MqttConnectionManagerService;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import example.Host;
import videochat.api.VideoChatApiServer;

/** Jobs 2, 3 and 5: the MQTT service, stopping it, and incoming calls, from the host. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private Host host;
    /**
     * nanoTime gives each test instance its own user and therefore its own MQTT topics; JUnit
     * builds one instance per test.
     */
    private final String user = "bob" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so no connection carries over into the next test.
        host.callJs("HgsModule", "stopService", null);
    }

    /** Starts the service for the user and waits until it is connected. */
    private void startService() throws Exception {
        host.callJs("HgsModule", "startService", "{userId:'" + user + "',userName:'Bob'}");
        // Waits up to 20 s for the connection, then 500 ms more before any call is made.
        assertTrue(host.runUntil(host::mqttConnected, 20000));
        host.runFor(500);
    }

    /** Alice calls these users; the channel. */
    private static String call(String userId) {
        JSONObject answer = Host.apiCall("{fromId:'alice',fromName:'Alice',userList:[{userId:'" + userId + "',userName:'Bob'}]}");
        return answer.getJSONObject("data").getString("channel");
    }

    /** Starts the service for the user and has Alice call them; the channel. */
    private String startAndGetCalled() throws Exception {
        // Connects first, then calls, then waits up to 10 s for the ringing screen.
        startService();
        String channel = call(user);
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) != null, 10000));
        return channel;
    }

    @Test
    public void aCallToTheStartedUserRingsAndAgreeOpensTheVideoChat() throws Exception {
        String channel = startAndGetCalled();
        // Starting the service is expected to store this user's id and name for AppInfo.
        assertEquals(user, AppInfo.getCurrentUserId(host.app));
        assertEquals("Bob", AppInfo.getCurrentUserName(host.app));
        // A dialog is expected alongside the ringing screen, and the phone must be vibrating.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        CallAgreeActivity agree = host.screen(CallAgreeActivity.class);
        assertEquals("Alice", ((TextView) agree.findViewById(R.id.fromName)).getText().toString());
        assertTrue(shadowOf((Vibrator) agree.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Presses the button labelled Agree; the ringing screen should then close within 5 s.
        host.click("Agree");
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) == null, 5000));
        VideoChat1v1Activity chat = host.screen(VideoChat1v1Activity.class);
        assertNotNull(chat);
        // The chat carries the call as a serialized VideoChatParam extra stored under that same
        // key.
        assertEquals(channel, ((VideoChatParam) chat.getIntent().getSerializableExtra("VideoChatParam")).getChannel());
    }

    @Test
    public void rejectHangsUpAndCloses() throws Exception {
        String channel = startAndGetCalled();
        host.click("Reject");
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) == null, 5000));
        // Rejecting must mark the call as hung up on the API server.
        assertEquals(VideoChatApiServer.HANGUP, Host.apiServer().status(channel));
    }

    @Test
    public void backDeclinesLikeReject() throws Exception {
        String channel = startAndGetCalled();
        host.screen(CallAgreeActivity.class).onBackPressed();
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) == null, 5000));
        assertEquals(VideoChatApiServer.HANGUP, Host.apiServer().status(channel));
    }

    @Test
    public void startingForAnotherUserReconnectsForTheirCalls() throws Exception {
        startService();
        String next = "carol" + System.nanoTime();
        // Starts again for carol without stopping first; the service must reconnect so that
        // carol's call rings.
        host.callJs("HgsModule", "startService", "{userId:'" + next + "',userName:'Carol'}");
        assertTrue(host.runUntil(host::mqttConnected, 20000));
        host.runFor(500);
        String channel = call(next);
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) != null, 10000));
        Host.api("hangup", "alice", channel);
    }

    @Test
    public void theCallersHangupClosesTheRingingScreen() throws Exception {
        String channel = startAndGetCalled();
        Host.api("hangup", "alice", channel);
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) == null, 5000));
        assertNull(host.screen(VideoChat1v1Activity.class));
    }

    @Test
    public void invitationsForAnotherUserOrSeenBeforeOpenNothing() throws Exception {
        startService();
        // Calls dave only to get a real channel; the invitations below are then published straight
        // to this user's topic.
        String channel = call("dave");
        // The two placeholders are the msgId and the toId, filled in for each message.
        String invitation = "{msgId:'%s',type:'videoChat',channel:'" + channel + "',fromId:'alice',fromName:'Alice',"
                + "toId:'%s',toName:'Bob',callTime:" + (System.currentTimeMillis() - 1000) + "}";
        // m-1 is addressed to carol and m-2 is sent twice, so only one ringing screen should
        // appear, even after 2 more seconds.
        Host.publish("videoChat/" + user, String.format(invitation, "m-1", "carol"));
        Host.publish("videoChat/" + user, String.format(invitation, "m-2", user));
        Host.publish("videoChat/" + user, String.format(invitation, "m-2", user));
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) != null, 10000));
        host.runFor(2000);
        assertEquals(1, host.screens(CallAgreeActivity.class));
        Host.api("hangup", "alice", channel);
    }

    @Test
    public void theOlderVersionsServiceRingsBeforeThePageStartedIt() throws Exception {
        // No startService here: the invitation goes directly to messageArrived on an older service
        // built outside Host, and it must still ring.
        String channel = call(user);
        // The msgId is built from the channel, so each run uses a new message id.
        String invitation = "{msgId:'m-" + channel + "',type:'videoChat',channel:'" + channel + "',fromId:'alice',"
                + "fromName:'Alice',toId:'" + user + "',toName:'Bob',callTime:" + (System.currentTimeMillis() - 1000) + "}";
        Robolectric.buildService(MqttConnectionManagerService.class).create().get()
                .messageArrived("videoChat/" + user, new MqttMessage(invitation.getBytes()));
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) != null, 10000));
        Host.api("hangup", "alice", channel);
    }

    @Test
    public void stopServiceAndDestroyDisconnectAndForgetTheUser() throws Exception {
        host.callJs("HgsModule", "startService", "{userId:'" + user + "',userName:'Bob'}");
        assertNotNull(host.service(MQTTService.class));
        host.callJs("HgsModule", "stopService", null);
        assertNull(host.service(MQTTService.class));
        // Stopping forgets the user by setting an empty id, whereas the rejected start in the last
        // test leaves the id null.
        assertEquals("", AppInfo.getCurrentUserId(host.app));

        // Resuming the host is expected to start the service again, and destroying the host is
        // expected to stop it.
        host.resume();
        assertNotNull(host.service(MQTTService.class));
        host.destroy();
        assertNull(host.service(MQTTService.class));
    }

    @Test
    public void anEmptyUserIdShowsAToastAndStartsNothing() throws Exception {
        host.callJs("HgsModule", "startService", "{userId:'',userName:'Bob'}");
        assertNull(host.service(MQTTService.class));
        assertNull(AppInfo.getCurrentUserId(host.app));
        // An empty userId is refused with a toast and leaves no service and no stored user.
        assertTrue(ShadowToast.showedToast("插件参数userId不能为空"));
    }
}
