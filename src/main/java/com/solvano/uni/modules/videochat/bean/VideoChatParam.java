/*
 * Carries one video-chat invitation or session: message id, type, channel, caller and callee ids
 * and names, and call time, either read from a JSON object or filled through setters. The JSON
 * constructor also hands every entry of an optional "userMap" object to UserMap.putName.
 * CallAgreeActivity receives one through its intent extras, and CallSendActivity builds one with
 * only toId and channel before opening the chat screen; calcIs1v1 then picks the one-to-one or
 * group screen from the channel name's prefix.
 */
package com.solvano.uni.modules.videochat.bean;

import com.alibaba.fastjson.JSONObject;

import io.agora.propeller.UserMap;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class VideoChatParam implements Serializable {
    //消息id
    String msgId;

    //频道名称
    String channel;

    String type;

    String fromId;
    String fromName;
    String toId;
    String toName;
    Date callTime;

    /**
     * Keys missing from the JSON leave their fields null; callTime is parsed by fastjson's
     * getDate.
     */
    public VideoChatParam(JSONObject jsonObject) {
        msgId = jsonObject.getString("msgId");
        type = jsonObject.getString("type");
        channel = jsonObject.getString("channel");
        fromId = jsonObject.getString("fromId");
        fromName = jsonObject.getString("fromName");
        toId = jsonObject.getString("toId");
        toName = jsonObject.getString("toName");
        callTime = jsonObject.getDate("callTime");
        if (jsonObject.containsKey("userMap")) {
            JSONObject userMap = jsonObject.getJSONObject("userMap");
            Iterator<Map.Entry<String, Object>> iterator = userMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                // Each userMap value is cast to String, so a number or nested object as a value
                // throws ClassCastException here.
                String value = (String) next.getValue();
                UserMap.putName(key, value);
            }
        }
    }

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
     * 计算是否是一对一视频聊天
     */
    public boolean calcIs1v1() {
        // Case-sensitive prefix test: "1v1_abc" counts as one-to-one, "group_abc" does not.
        // channel must already be set, since startsWith is called on it.
        return channel.startsWith("1v1");
    }

}
