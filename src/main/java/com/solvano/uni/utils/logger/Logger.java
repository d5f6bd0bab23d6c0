/*
 * Sends info messages under one tag that is fixed at construction; instances come from
 * LoggerFactory.
 */
package com.solvano.uni.utils.logger;

import android.util.Log;

/**
 * 日志，输出到 android.util.Log
 */
public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }
}
