/*
 * Builds the caller's call-request payload from a JSON object. It keeps the sender's id and name,
 * the whole object re-serialized as a JSON string, and one comma-joined label of every listed
 * user's name, and passes each id-name pair to UserMap.putName. CallSendActivity reads it from its
 * intent extras, posts getJson() as the request body and shows getAllUserLabels().
 */
package com.solvano.uni.modules.videochat.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.propeller.UserMap;

import java.io.Serializable;

/**
 * 作为发送方和接收方之间数据传输的实体bean类
 *
 * 发起方的信息:id和name
 */
public class VideoCallParam implements Serializable {

    //json格式数据
    String json;


    String fromId;
    String fromName;

    /**
     * 所有用户名以逗号拼接
     */
    String allUserLabels;

    /**
     * Requires a "userList" array. json is captured before the loop, so it holds the input as
     * received. Users named A and B give the label "A,B".
     */
    public VideoCallParam(JSONObject jsonObject) {
        fromId = jsonObject.getString("fromId");
        fromName = jsonObject.getString("fromName");
        json = jsonObject.toJSONString();
        UserMap.putName(fromId, fromName);
        JSONArray jaUser = jsonObject.getJSONArray("userList");
        int size = jaUser.size();
        StringBuilder sbAllUserName = new StringBuilder();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = jaUser.getJSONObject(i);
            String userId = jsonObj.getString("userId");
            String userName = jsonObj.getString("userName");
            sbAllUserName.append(userName).append(",");
            UserMap.putName(userId, userName);
        }
        // Removes the trailing comma the loop leaves behind; with an empty user list the guard
        // skips this and the label stays empty.
        if (sbAllUserName.length() > 0)  {
            sbAllUserName.deleteCharAt(sbAllUserName.length() - 1);
        }
        allUserLabels = sbAllUserName.toString();
    }

    public VideoCallParam() {
    }

    /**
     * 拨打方的发起方ID
     */
    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    /**
     * 拨打方的真实姓名
     */
    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getJson() {
        return json;
    }

    public String getAllUserLabels() {
        return allUserLabels;
    }
}
