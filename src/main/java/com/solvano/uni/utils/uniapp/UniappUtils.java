/*
 * Returns the fixed PandoraEntry class from the io.dcloud library.
 */
package com.solvano.uni.utils.uniapp;

import android.app.Activity;

import io.dcloud.PandoraEntry;

/** uni-app 宿主相关工具 */
public class UniappUtils {

    /** 宿主 app 的启动页 */
    public static Class<? extends Activity> getStartActivity() {
        return PandoraEntry.class;
    }
}
