/*
 * Holds the parameters of an outgoing call in serializable form, built from the front-end JSON. It
 * keeps the caller's id and name, the whole JSON as text, and the invited users' names joined with
 * commas. As it is built, it also records every id-name pair, the caller's included, in `UserMap`
 * so that names can be looked up later.
 */
package com.solvano.union.uniplugin_hgs.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.propeller.UserMap;

import java.io.Serializable;

public class VideoCallParam implements Serializable {
    //用户名的集合字符串，用于页面快速显示
    String allUserLabels;
    String fromId;
    String fromName;
    String json;

    public VideoCallParam(JSONObject jp) {
        this.fromId = jp.getString("fromId");
        this.fromName = jp.getString("fromName");
        // The full request is kept as a string so that it can travel through a Bundle as part of
        // this object.
        this.json = jp.toJSONString();

        UserMap.putName(this.fromId, this.fromName);

        // `userList` is required, because its size is read without a null check.
        JSONArray userList = jp.getJSONArray("userList");

        int length = userList.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            JSONObject object = userList.getJSONObject(i);
            String userName = object.getString("userName");
            sb.append(userName);
            sb.append(",");
            UserMap.putName(object.getString("userId"), userName);
        }
        // Drops the trailing comma. For example, names A and B give "A,B," and then "A,B", and an
        // empty list gives "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.allUserLabels = sb.toString();
    }

    /**
     * Leaves every field null.
     */
    public VideoCallParam() {
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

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
