// Stand-in for the uni-app host (Weex): a page instance that modules and components run on.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {

    /** Where the host hands the events that components fire on the page. */
    public interface OnEventListener {
        void onEvent(String ref, String type, Map<String, Object> data);
    }

    private final Context context;
    private OnEventListener eventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setOnEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        if (eventListener != null) {
            eventListener.onEvent(ref, type, data);
        }
    }
}
