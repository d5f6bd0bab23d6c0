// Replacement for the OpenVCall sample: what a call screen hears during a call.
package io.agora.openvcall;

import io.agora.rtc.models.UserInfo;

public interface DuringCallEventHandler {

    void onUserJoined(int uid);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserOffline(int uid, int reason);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserInfoUpdated(int uid, UserInfo userInfo);

    void onExtraCallback(EventType type, Object... data);
}
