// Stand-in for the RTC video service's engine: engines in one process that join the same
// channel see each other (joined, user info, first frame, mute, offline); no media flows.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    /** 3: the speakerphone, the route an engine reports once it has joined */
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static int nextUid = 1000;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private String userAccount;
    public boolean previewing;
    public boolean localAudioMuted;
    public int switchCameraCount;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public final Map<Integer, Integer> remotePriorities = new HashMap<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** The engines now in a channel. */
    public static synchronized List<RtcEngine> inChannel(String channel) {
        List<RtcEngine> engines = CHANNELS.get(channel);
        return engines == null ? new ArrayList<RtcEngine>() : new ArrayList<>(engines);
    }

    public int joinChannelWithUserAccount(String token, String channelName, String account) {
        List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            channel = channelName;
            uid = nextUid++;
            userAccount = account;
            others = inChannel(channelName);
            List<RtcEngine> engines = CHANNELS.get(channelName);
            if (engines == null) {
                CHANNELS.put(channelName, engines = new ArrayList<>());
            }
            engines.add(this);
        }
        handler.onJoinChannelSuccess(channelName, uid, 0);
        handler.onAudioRouteChanged(AUDIO_ROUTE_SPEAKERPHONE);
        for (RtcEngine other : others) {
            other.seeRemote(this);
            seeRemote(other);
        }
        return 0;
    }

    private void seeRemote(RtcEngine remote) {
        handler.onUserJoined(remote.uid, 0);
        handler.onUserInfoUpdated(remote.uid, new UserInfo(remote.uid, remote.userAccount));
        handler.onFirstRemoteVideoDecoded(remote.uid, 640, 480, 0);
    }

    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            List<RtcEngine> engines = CHANNELS.get(channel);
            engines.remove(this);
            if (engines.isEmpty()) {
                CHANNELS.remove(channel);
            }
            others = new ArrayList<>(engines);
            channel = null;
        }
        for (RtcEngine other : others) {
            other.handler.onUserOffline(uid, 0);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        for (RtcEngine other : inChannel(channel)) {
            if (other != this) {
                other.handler.onUserMuteAudio(uid, muted);
            }
        }
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int setRemoteUserPriority(int uid, int userPriority) {
        remotePriorities.put(uid, userPriority);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int switchCamera() {
        switchCameraCount++;
        return 0;
    }

    public String getChannel() {
        return channel;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
