// Stand-in for the uni-app host (Weex): base of a JS module; the host sets mWXSDKInstance and
// forwards its activity's lifecycle.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
