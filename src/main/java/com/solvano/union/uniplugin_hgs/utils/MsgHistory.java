/*
 * Decides whether an incoming call message should be dropped: already seen, older than an hour, or
 * its channel already hung up on the server. needIgnore only reads the history; callers add ids
 * with addHistoryMsgId, which keeps the 500 newest.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.util.Log;

import com.solvano.union.uniplugin_hgs.bean.VideoChatParam;

import java.util.Date;
import java.util.LinkedList;

public class MsgHistory {
    private static LinkedList<String> msgIdHistory = new LinkedList();
    private static final String TAG = "# " + MsgHistory.class.getSimpleName();

    //注: Date.getTime()返回的毫秒值是从1970-01-01 00:00:00开始
    private static final int ONE_HOUR = 3600 * 1000;

    /**
     * 根据插件参数判断是否需要忽略此信息
     */
    public static boolean needIgnore(VideoChatParam param) {
        String msgId = param.getMsgId();
        Date callTime = param.getCallTime();
        if (msgIdHistory.contains(msgId)) {
            Log.i(TAG, "防抖：已处理过");
            return true;
        }
        // Without a call time, both the age test and the server query are skipped.
        if (callTime != null) {
            long ts0 = callTime.getTime();
            long ts1 = System.currentTimeMillis();
            //calltime超过1小时没接上，算了
            if(ts1 - ts0 > ONE_HOUR) {
                Log.i(TAG, "防抖：超过1小时");
                return true;
            }
            // Blocking network call; queryStatus returns HTTP codes or 500 on failure, so only a
            // server code of -1 drops the message.
            if (ServerApi.queryStatus(param.getChannel()) == ServerApi.STATUS_HANGUP) {
                Log.i(TAG, "频道已结束");
                return true;
            }
        }
        return false;
    }

    public static void addHistoryMsgId(String msgId) {
        msgIdHistory.push(msgId);
        // push 插入到表头，超出上限时丢弃最旧的记录
        if (msgIdHistory.size() > 500) {
            msgIdHistory.removeLast();
        }
    }
}
