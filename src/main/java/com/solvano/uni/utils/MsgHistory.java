/*
 * Decides whether an incoming call message should be dropped, using a static list of recent
 * message IDs. needIgnore only reads the list; addHistoryMsgId is what fills it. Callers must
 * therefore record each handled message themselves for the duplicate check to work.
 */
package com.solvano.uni.utils;

import android.util.Log;

import com.solvano.uni.modules.videochat.bean.VideoChatParam;

import java.util.Date;
import java.util.LinkedList;

public class MsgHistory {
    private static final String TAG = "# " + MsgHistory.class.getSimpleName();  // 日志输出时的TAG

    /**
     * 最近500条的消息记录，消息id用于在mqtt消息回调中验证重复发送消息，防抖
     **/
    private static LinkedList<String> msgIdHistory = new LinkedList<>();

    public static boolean needIgnore(VideoChatParam param) {
        String msgId = param.getMsgId();
        Date callTime = param.getCallTime();
        // 规则1：当前消息ID之前处理过
        boolean historyMqttMsg = msgIdHistory.contains(msgId);
        if (historyMqttMsg) {
            Log.i(TAG, "防抖：已处理过");
            return true;
        }

        // 规则2：超过1小时，或则小于500毫秒
        if (callTime != null) {
            long time = callTime.getTime();
            long timeDiff = System.currentTimeMillis() - time;
            // A call sent 2 s ago gives 2000 and passes. One sent 300 ms ago is ignored. A call
            // time in the future gives a negative difference and is ignored too.
            if (timeDiff > ONE_HOUR || timeDiff < 500) {
                Log.i(TAG, "防抖：超过1小时，或则小于500毫秒");
                return true;
            }
            // 规则3，向服务器查询频道状态，-1表示已挂断，不需要弹GUI
            int channelStatus = ServerApi.queryStatus(param.getChannel());
            if (channelStatus == ServerApi.STATUS_HANGUP){
                Log.i(TAG, "频道已结束");
                return true;
            }

        }
        return false;
    }

    /**
     * 1000 × 60 × 60 = 3,600,000 ms.
     */
    private static final int ONE_HOUR = 1000 * 60 * 60;

    public static void addHistoryMsgId(String msgId) {
        // push adds at the head and removeLast drops the oldest entry at the tail, so the list
        // never holds more than 500 IDs.
        msgIdHistory.push(msgId);
        if (msgIdHistory.size() > 500) {//超过500条，清除最早的
            msgIdHistory.removeLast();
        }
    }
}
