// Stand-in for the push service: one message with its payload.
package com.mixpush.core;

public class MixPushMessage {
    private final String payload;

    public MixPushMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "MixPushMessage{payload=" + payload + "}";
    }
}
