/*
 * Decodes an incoming MQTT call message from JSON into a serializable object that the service
 * hands to the answer screen. Every plain field is copied directly. An optional `userMap` object
 * is merged into `UserMap` so that participant names can be resolved. The service uses the channel
 * to poll the call status and passes the whole object to the incoming-call screen. `calcIs1v1`
 * classifies a call by the channel's prefix.
 */
package com.solvano.union.uniplugin_hgs.bean;

import com.alibaba.fastjson.JSONObject;

import io.agora.propeller.UserMap;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class VideoChatParam implements Serializable {
    String msgId;
    String type;
    String channel;
    String fromId;
    String fromName;
    String toId;
    String toName;
    Date callTime;

    public VideoChatParam(JSONObject jp) {
        this.msgId = jp.getString("msgId");
        this.type = jp.getString("type");
        this.channel = jp.getString("channel");
        this.fromId = jp.getString("fromId");
        this.fromName = jp.getString("fromName");
        this.toId = jp.getString("toId");
        this.toName = jp.getString("toName");
        // fastjson converts the `callTime` value into a Date.
        this.callTime = jp.getDate("callTime");

        // `userMap` is optional. When present, every value is cast to String, so a non-string
        // value throws a ClassCastException.
        if (jp.containsKey("userMap")) {
            JSONObject jo = jp.getJSONObject("userMap");
            for (Map.Entry<String, Object> entry : jo.entrySet()) {
                UserMap.putName(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Leaves every field null.
     */
    public VideoChatParam() {
    }

    public String getChannel() {
        return channel;
    }

    public String getFromName() {
        return fromName;
    }

    public String getToId() {
        return toId;
    }

    public String getMsgId() {
        return msgId;
    }

    public Date getCallTime() {
        return callTime;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setCallTime(Date callTime) {
        this.callTime = callTime;
    }

    /**
     * For example, channel "1v1_x" gives true. The channel must be non-null, because it is
     * dereferenced without a check.
     */
    public boolean calcIs1v1() {
        return channel.startsWith("1v1");
    }
}
