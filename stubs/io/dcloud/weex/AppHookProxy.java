// Stand-in for the uni-app host: the app-start hook that a plug-in registers as its hooksClass.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
