// Replacement for the OpenVCall sample: the kinds of extra call events.
package io.agora.openvcall;

public enum EventType {
    EVENT_TYPE_ON_USER_VIDEO_MUTED,
    EVENT_TYPE_ON_USER_AUDIO_MUTED,
    EVENT_TYPE_ON_SPEAKER_STATS,
    EVENT_TYPE_ON_USER_VIDEO_STATS,
    EVENT_TYPE_ON_APP_ERROR,
    EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED
}
