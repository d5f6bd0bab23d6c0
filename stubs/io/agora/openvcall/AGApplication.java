// Replacement for the OpenVCall sample's application part: it owns the RTC engine and its
// config, and passes the engine's callbacks on to the screens' DuringCallEventHandlers.
package io.agora.openvcall;

import android.content.Context;

import io.agora.openvcall.model.EngineConfig;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the sample's AGApplication, which extends Android's Application, this is a plain class
 * with no context of its own.
 */
public class AGApplication {
    private final EngineConfig config = new EngineConfig();
    private final List<DuringCallEventHandler> handlers = new CopyOnWriteArrayList<>();
    private RtcEngine rtcEngine;

    private final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onUserJoined(uid);
            }
        }

        @Override
        public void onUserInfoUpdated(int uid, UserInfo userInfo) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onUserInfoUpdated(uid, userInfo);
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onExtraCallback(EventType.EVENT_TYPE_ON_USER_AUDIO_MUTED, uid, muted);
            }
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            for (DuringCallEventHandler handler : handlers) {
                handler.onExtraCallback(EventType.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED, routing);
            }
        }
    };

    public void createRtcEngine(Context context) {
        rtcEngine = RtcEngine.create(context, null, engineEventHandler);
    }

    public RtcEngine rtcEngine() {
        return rtcEngine;
    }

    public EngineConfig config() {
        return config;
    }

    public void addEventHandler(DuringCallEventHandler handler) {
        handlers.add(handler);
    }

    public void removeEventHandler(DuringCallEventHandler handler) {
        handlers.remove(handler);
    }
}
