/*
 * Contract that EventBus calls with each parsed pass-through message.
 */
package com.solvano.uni.modules.event;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public interface IEventListener {

    void onPassThroughMessage(Context context, String type, JSONObject extMap);
}
