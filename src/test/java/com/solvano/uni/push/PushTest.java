/*
 * Feeds push pass-through messages and notification clicks in through MixPushClient, and MQTT
 * messages through Host.publish, then checks what reaches the JS callbacks. Messages that arrive
 * before a callback is set are kept and delivered in order once it is set. A repeated msgId is
 * delivered only once, and a videoChat message opens CallAgreeActivity.
 */
package com.solvano.uni.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import example.Host;
import io.dcloud.PandoraEntry;

/** Jobs 7 and 8: pass-through messages and notification clicks reach the JS callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    /**
     * Delivers the payload as if it came from the push channel, then takes one host step before
     * returning.
     */
    private void push(String payload) {
        MixPushClient.getInstance().receivePassThroughMessage(host.app, new MixPushMessage(payload));
        host.step();
    }

    @Test
    public void passThroughMessagesFromPushAndMqttReachTheCallbackEarlierOnesFirst() throws Exception {
        // A per-run user keeps this run's MQTT topic apart from the topics of other runs.
        String user = "u" + System.nanoTime();
        host.callJs("HgsModule", "startService", "{userId:'" + user + "',userName:'U'}");
        push("{msgId:'p1',type:'notice',text:'one'}");
        push("{msgId:'p2',type:'notice',text:'two'}");
        // p1 and p2 arrived before the callback was set and are expected on registration, in their
        // original order.
        host.callJs("MyPushModule", "setOnPassThroughMessage", null);
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(text(0), text(1)));

        push("{msgId:'p3',type:'notice',text:'three'}");
        // The repeated p3 must not be delivered again, which is why the count stays at 3.
        push("{msgId:'p3',type:'notice',text:'three'}");
        assertEquals(3, host.received.size());
        // Waits up to 20 s for the MQTT connection, then 500 ms more before publishing.
        assertTrue(host.runUntil(host::mqttConnected, 20000));
        host.runFor(500);
        Host.publish("userMessage/" + user, "{msgId:'p4',type:'notice',text:'four'}");
        assertTrue(host.runUntil(() -> host.received.size() == 4, 10000));
        assertEquals("four", text(3));
        host.callJs("HgsModule", "stopService", null);
    }

    private String text(int index) {
        return ((JSONObject) host.received.get(index)).getString("text");
    }

    @Test
    public void aVideoChatPassThroughRingsTheCall() throws Exception {
        host.callJs("HgsModule", "startService", "{userId:'bob',userName:'Bob'}");
        // A real call, created on the API server towards another user, supplies the channel that
        // the push carries.
        String channel = Host.apiCall("{fromId:'alice',fromName:'Alice',userList:[{userId:'nobody',userName:'N'}]}")
                .getJSONObject("data").getString("channel");
        // callTime is one second in the past, and the invitation reaches bob through push rather
        // than MQTT.
        push("{msgId:'v1',type:'videoChat',channel:'" + channel + "',fromId:'alice',fromName:'Alice',toId:'bob',callTime:"
                + (System.currentTimeMillis() - 1000) + "}");
        assertTrue(host.runUntil(() -> host.screen(CallAgreeActivity.class) != null, 10000));
        Host.api("hangup", "alice", channel);
        host.callJs("HgsModule", "stopService", null);
    }

    @Test
    public void aNotificationClickOpensTheAppAndReachesTheCallbackOnceSet() throws Exception {
        MixPushClient.getInstance().clickNotification(host.app, new MixPushMessage("{page:'a'}"));
        host.step();
        assertNotNull(host.screen(PandoraEntry.class));
        assertTrue(host.received.isEmpty());
        host.callJs("MyPushModule", "setOnNotificationMessageClickedCallback", null);
        assertEquals("{page:'a'}", host.received.get(0));

        MixPushClient.getInstance().clickNotification(host.app, new MixPushMessage("{page:'b'}"));
        // Once the callback is set, a later click arrives without any host step.
        assertEquals("{page:'b'}", host.received.get(1));
    }
}
