/*
 * Checks the caller's side of a call: each test starts a call from JS through HgsModule's call
 * method, then acts as the callee, the caller or the server, and checks which screen follows and
 * what status the API server keeps for the channel. The call helper hands back the channel from
 * CallSendActivity, and the tests pass it to Host.api to join or hang up as another user. A null
 * from host.screen counts as that screen not being open.
 */
package com.solvano.uni.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.CallSendActivity;
import com.solvano.uni.modules.videochat.ui.VideoChat1v1Activity;
import com.solvano.uni.modules.videochat.ui.VideoChatGroupActivity;
import com.solvano.uni.mqtt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import example.Host;
import videochat.api.VideoChatApiServer;

/** Job 4: an outgoing call waits on CallSendActivity until the callee joins. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * Rebuilt by setUp before every test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    /** Alice calls these users; the channel that the server gave. */
    private String call(String userList) throws Exception {
        // The user list is spliced in as JS object text, e.g. "[{userId:'bob',userName:'Bob'}]".
        host.callJs("HgsModule", "call", "{fromId:'alice',fromName:'Alice',userList:" + userList + "}");
        CallSendActivity send = host.screen(CallSendActivity.class);
        // The field can still be null just after the screen opens, so the test polls it with a
        // limit of 5000 instead of reading it at once; getField reads it whatever its access.
        assertTrue(host.runUntil(() -> ReflectionHelpers.getField(send, "channel") != null, 5000));
        return ReflectionHelpers.getField(send, "channel");
    }

    @Test
    public void theCalleesJoinOpensThe1v1ChatOnTheChannel() throws Exception {
        String channel = call("[{userId:'bob',userName:'Bob'}]");
        assertEquals("Bob", ((TextView) host.screen(CallSendActivity.class).findViewById(R.id.call_to_name)).getText().toString());
        // Before anyone joins, the server holds the channel as WAIT.
        assertEquals(VideoChatApiServer.WAIT, Host.apiServer().status(channel));
        // Plays the callee joining on the server, not through any screen.
        Host.api("join", "bob", channel);
        assertTrue(host.runUntil(() -> host.screen(VideoChat1v1Activity.class) != null, 5000));
        VideoChatParam param = (VideoChatParam) host.screen(VideoChat1v1Activity.class).getIntent().getSerializableExtra("VideoChatParam");
        assertEquals(channel, param.getChannel());
        // toId in the param given to the chat screen is alice, the caller herself, not bob.
        assertEquals("alice", param.getToId());
        assertNull(host.screen(CallSendActivity.class));
    }

    @Test
    public void aGroupCallOpensTheGroupChat() throws Exception {
        String channel = call("[{userId:'bob',userName:'Bob'},{userId:'carol',userName:'Carol'}]");
        // Several callee names are joined with a bare comma, no space.
        assertEquals("Bob,Carol", ((TextView) host.screen(CallSendActivity.class).findViewById(R.id.call_to_name)).getText().toString());
        // Only carol joins and bob never does, yet that one join is enough to open the group
        // screen.
        Host.api("join", "carol", channel);
        assertTrue(host.runUntil(() -> host.screen(VideoChatGroupActivity.class) != null, 5000));
        assertNull(host.screen(VideoChat1v1Activity.class));
    }

    @Test
    public void anErrorReplyShowsItsMessageAndCloses() throws Exception {
        // An empty user list makes the server answer with an error.
        host.callJs("HgsModule", "call", "{fromId:'alice',fromName:'Alice',userList:[]}");
        assertTrue(host.runUntil(() -> host.screen(CallSendActivity.class) == null, 5000));
        assertTrue(ShadowToast.showedToast("call needs fromId and a userList"));
    }

    @Test
    public void aHangupWhileWaitingClosesWithoutChat() throws Exception {
        String channel = call("[{userId:'bob',userName:'Bob'}]");
        Host.api("hangup", "bob", channel);
        assertTrue(host.runUntil(() -> host.screen(CallSendActivity.class) == null, 5000));
        // Gives a late chat screen 1500 to appear, so the null check below means none ever opens.
        host.runFor(1500);
        assertNull(host.screen(VideoChat1v1Activity.class));
    }

    @Test
    public void theHangupButtonSendsHangup() throws Exception {
        String channel = call("[{userId:'bob',userName:'Bob'}]");
        host.click("Hang up");
        assertTrue(host.runUntil(() -> host.screen(CallSendActivity.class) == null, 5000));
        assertEquals(VideoChatApiServer.HANGUP, Host.apiServer().status(channel));
    }

    @Test
    public void backCancelsTheWaitAndHangsUp() throws Exception {
        String channel = call("[{userId:'bob',userName:'Bob'}]");
        // Back closes the screen within one step, but the hangup reaches the server later, hence
        // the polling below.
        host.top().onBackPressed();
        host.step();
        assertNull(host.screen(CallSendActivity.class));
        assertTrue(host.runUntil(() -> Host.apiServer().status(channel) == VideoChatApiServer.HANGUP, 5000));
        // A join that arrives after the hangup must not open the chat.
        Host.api("join", "bob", channel);
        host.runFor(2000);
        assertNull(host.screen(VideoChat1v1Activity.class));
    }
}
