/*
 * Checks the group video chat screen: setUp places a call from alice to bob on the API server and
 * keeps its channel, and open starts a chat screen for one user on that channel. The helpers read
 * the result from RtcEngine.inChannel and the fields of each engine (mute, preview, camera
 * switches), from the child count of the video grid, and from the resource id each button's
 * drawable was built from. The permission cases run through one shared helper against both the
 * current screen and the one in the older uniplugin_hgs package, each with its own VideoChatParam
 * class.
 */
package com.solvano.uni.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.modules.videochat.ui.VideoChatGroupActivity;
import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.ActivityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Function;

import example.Host;
import io.agora.openvcall.EventType;
import io.agora.rtc.RtcEngine;
import videochat.api.VideoChatApiServer;

/** Job 6: the video chat screen, two users on one channel. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {
    private Host host;
    /**
     * A new channel for each test, set up by setUp.
     */
    private String channel;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
        channel = Host.apiCall("{fromId:'alice',fromName:'Alice',userList:[{userId:'bob',userName:'Bob'}]}")
                .getJSONObject("data").getString("channel");
    }

    /** Opens the chat screen for this user, as the call screens do. */
    private VideoChatGroupActivity open(String userId) throws InterruptedException {
        // VideoChatParam::new builds the param from the JSON object.
        return (VideoChatGroupActivity) open(VideoChatGroupActivity.class, VideoChatParam::new, userId);
    }

    /** The screen of either version, with the VideoChatParam of its version. */
    private Activity open(Class<? extends Activity> screenClass, Function<JSONObject, Serializable> paramClass,
                          String userId) throws InterruptedException {
        Bundle bundle = new Bundle();
        // The param carries only toId, the user the screen is opened for, and the channel.
        bundle.putSerializable("VideoChatParam", paramClass.apply(JSON.parseObject("{toId:'" + userId + "',channel:'" + channel + "'}")));
        ActivityUtils.startView(host.app, screenClass, bundle);
        host.step();
        // Taken right after one step, so it is the screen just started, before runFor(300) lets it
        // go on working.
        Activity screen = host.top();
        host.runFor(300);
        return screen;
    }

    private static int videos(Activity screen) {
        // One child per user with a video, e.g. 2 once alice and bob are both in.
        return ((ViewGroup) screen.findViewById(R.id.grid_video_view_container)).getChildCount();
    }

    private RtcEngine engineOf(String userId) {
        // Matches on user account; null when that user's engine has left the channel or never
        // joined it.
        for (RtcEngine engine : RtcEngine.inChannel(channel)) {
            if (userId.equals(engine.getUserAccount())) {
                return engine;
            }
        }
        return null;
    }

    private static int imageOf(ImageView view) {
        // Robolectric's shadow tells which resource the drawable was created from, so it can be
        // compared with an R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static ImageView muteButton(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Mute", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first view whose content description is Mute; an empty list throws
        // IndexOutOfBoundsException.
        return (ImageView) found.get(0);
    }

    @Test
    public void twoUsersSeeEachOtherAndAHangupLeaves() throws Exception {
        VideoChatGroupActivity alice = open("alice");
        // Bob's screen is opened last, and the asserts on bob's engine below show the clicks land
        // on it.
        VideoChatGroupActivity bob = open("bob");
        // JOINED once both sides are in.
        assertTrue(host.runUntil(() -> Host.apiServer().status(channel) == VideoChatApiServer.JOINED, 5000));
        assertEquals(2, RtcEngine.inChannel(channel).size());
        assertEquals(2, videos(alice));
        assertEquals(2, videos(bob));
        assertTrue(engineOf("bob").previewing);
        // The speaker icon starts as btn_speaker.
        assertEquals(R.drawable.btn_speaker, imageOf(bob.findViewById(R.id.switch_speaker_id)));

        host.click("Mute");
        assertTrue(engineOf("bob").localAudioMuted);
        // Muted shows btn_mute, and unmuted again shows btn_unmute.
        assertEquals(R.drawable.btn_mute, imageOf(muteButton(bob)));
        host.click("Mute");
        assertFalse(engineOf("bob").localAudioMuted);
        assertEquals(R.drawable.btn_unmute, imageOf(muteButton(bob)));
        host.click("Camera");
        // Each Camera click counts one switch on the engine.
        assertEquals(1, engineOf("bob").switchCameraCount);

        host.click("Hang up");
        // Hanging up takes bob's engine out of the channel and his tile out of alice's grid, while
        // alice's screen stays open.
        assertNull(engineOf("bob"));
        assertEquals(1, videos(alice));
        assertEquals(1, host.screens(VideoChatGroupActivity.class));
        Host.api("leave", "alice", channel);
        // Once alice also leaves, the server marks the channel HANGUP.
        assertTrue(host.runUntil(() -> Host.apiServer().status(channel) == VideoChatApiServer.HANGUP, 5000));
    }

    @Test
    public void theSpeakerIconFollowsTheAudioRouteAndAConnectionErrorShows() throws Exception {
        VideoChatGroupActivity bob = open("bob");
        // Routing value 1 switches the speaker icon to btn_speaker_off.
        bob.onExtraCallback(EventType.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED, 1);
        host.step();
        assertEquals(R.drawable.btn_speaker_off, imageOf(bob.findViewById(R.id.switch_speaker_id)));
        // An app error event with code 3 shows the connection error toast.
        bob.onExtraCallback(EventType.EVENT_TYPE_ON_APP_ERROR, 3);
        host.step();
        assertTrue(ShadowToast.showedToast(bob.getString(R.string.msg_connection_error)));
    }

    /** With the camera granted before, or all but storage, the screen joins once the last one is granted. */
    private void joinsOnceTheLastMissingPermissionIsGranted(Class<? extends Activity> screenClass,
            Function<JSONObject, Serializable> paramClass) throws Exception {
        // Bob's screen starts with only the camera already granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        open(screenClass, paramClass, "bob");
        // A non-null engine means that user's screen has joined the channel.
        assertTrue(host.runUntil(() -> engineOf("bob") != null, 5000));
        // Carol's screen then starts with storage denied.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(screenClass, paramClass, "carol");
        assertTrue(host.runUntil(() -> engineOf("carol") != null, 5000));
    }

    @Test
    public void permissionsAskedLateStillJoin() throws Exception {
        joinsOnceTheLastMissingPermissionIsGranted(VideoChatGroupActivity.class, VideoChatParam::new);
    }

    @Test
    public void theOlderVersionsScreenJoinsToo() throws Exception {
        // Same check for the older package, with its own screen and param classes.
        joinsOnceTheLastMissingPermissionIsGranted(com.solvano.union.uniplugin_hgs.view.VideoChatGroupActivity.class,
                com.solvano.union.uniplugin_hgs.bean.VideoChatParam::new);
    }

    @Test
    public void aDeniedPermissionClosesTheScreenBeforeJoining() throws Exception {
        // The camera is refused when asked for; the screen must close and no engine may join.
        host.denied.add(Manifest.permission.CAMERA);
        open("bob");
        assertEquals(0, host.screens(VideoChatGroupActivity.class));
        assertTrue(RtcEngine.inChannel(channel).isEmpty());
    }
}
