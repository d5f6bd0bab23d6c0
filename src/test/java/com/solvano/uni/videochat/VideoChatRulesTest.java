/*
 * Checks the tests that an incoming invitation must pass before a call screen opens. The
 * invitation helper builds a VideoChatParam from JSON text whose callTime lies ageMillis before
 * now, so each case sets the invitation's age. Channels come from real calls made through
 * Host.apiCall, so the server knows their status. The queryStatus test points AppInfo.API_SERVER
 * at a wrong path and a wrong port and puts it back in a finally block.
 */
package com.solvano.uni.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.AppInfo;
import com.solvano.uni.modules.event.EventHistory;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallAgreeActivity;
import com.solvano.uni.utils.MsgHistory;
import com.solvano.uni.utils.ServerApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

/** The rules that incoming calls rest on: de-duplication, MsgHistory, beforeCheck, queryStatus. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatRulesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    private static VideoChatParam invitation(String msgId, String channel, String toId, long ageMillis) {
        // msgId is what the de-duplication keys on; callTime is in epoch milliseconds.
        return new VideoChatParam(JSONObject.parseObject("{msgId:'" + msgId + "',type:'videoChat',channel:'" + channel
                + "',fromId:'alice',fromName:'Alice',toId:'" + toId + "',callTime:" + (System.currentTimeMillis() - ageMillis) + "}"));
    }

    @Test
    public void eventHistoryKnowsTheLast40MessageIds() {
        EventHistory history = new EventHistory();
        // The first sight of an id answers false and records it; the same id then answers true.
        assertFalse(history.checkContains(host.app, "m0"));
        assertTrue(history.checkContains(host.app, "m0"));
        for (int i = 1; i <= 40; i++) {
            history.checkContains(host.app, "m" + i);
        }
        // After 40 other ids, m0 has been forgotten and counts as new again.
        assertFalse(history.checkContains(host.app, "m0"));
    }

    @Test
    public void msgHistoryIgnoresSeenFreshStaleAndEndedCalls() {
        String waiting = Host.apiCall("{fromId:'alice',fromName:'Alice',userList:[{userId:'nobody',userName:'N'}]}")
                .getJSONObject("data").getString("channel");
        // A one-second-old invitation on a channel that is still waiting is let through.
        assertFalse(MsgHistory.needIgnore(invitation("a", waiting, "bob", 1000)));
        // Only 100 ms old: ignored as too fresh.
        assertTrue(MsgHistory.needIgnore(invitation("b", waiting, "bob", 100)));
        // Two hours old: ignored as stale.
        assertTrue(MsgHistory.needIgnore(invitation("c", waiting, "bob", 2 * 60 * 60 * 1000)));
        // A channel the server does not know is ignored as ended.
        assertTrue(MsgHistory.needIgnore(invitation("d", "no-such-channel", "bob", 1000)));
        MsgHistory.addHistoryMsgId("a");
        // The same invitation that passed above is ignored once its msgId is in the history.
        assertTrue(MsgHistory.needIgnore(invitation("a", waiting, "bob", 1000)));
    }

    @Test
    public void beforeCheckWantsTheLoggedInCallee() {
        // No user logged in, so false; a different user is also refused, and only bob, the toId,
        // passes.
        assertFalse(CallAgreeActivity.beforeCheck(host.app, invitation("a", "c", "bob", 1000)));
        AppInfo.setCurrentUserId(host.app, "carol");
        assertFalse(CallAgreeActivity.beforeCheck(host.app, invitation("a", "c", "bob", 1000)));
        AppInfo.setCurrentUserId(host.app, "bob");
        assertTrue(CallAgreeActivity.beforeCheck(host.app, invitation("a", "c", "bob", 1000)));
    }

    @Test
    public void queryStatusAnswersTheServersCodeOrTheFailure() {
        String channel = Host.apiCall("{fromId:'alice',fromName:'Alice',userList:[{userId:'bob',userName:'Bob'}]}")
                .getJSONObject("data").getString("channel");
        assertEquals(ServerApi.STATUS_WAIT, ServerApi.queryStatus(channel));
        ServerApi.join("bob", channel);
        // Status moves WAIT, SUCCESS after the callee joins, then HANGUP after the caller hangs
        // up.
        assertEquals(ServerApi.STATUS_SUCCESS, ServerApi.queryStatus(channel));
        ServerApi.hangup("alice", channel);
        assertEquals(ServerApi.STATUS_HANGUP, ServerApi.queryStatus(channel));

        String server = AppInfo.API_SERVER;
        try {
            AppInfo.API_SERVER = server.replace("videoChat/", "other/");
            // A wrong path gives the server's HTTP code, 404.
            assertEquals(404, ServerApi.queryStatus(channel));
            AppInfo.API_SERVER = server.replace(":9006", ":9");
            // A failed connection on port 9 is answered as 500.
            assertEquals(500, ServerApi.queryStatus(channel));
        } finally {
            // API_SERVER is static, so it must be restored for the tests that follow.
            AppInfo.API_SERVER = server;
        }
    }
}
