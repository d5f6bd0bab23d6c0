/*
 * Remembers the most recent message keys, up to 40, as one comma-joined string in the default
 * SharedPreferences. Checking a key also records it, so the first call for a key returns false and
 * any later call returns true while the key is still stored.
 */
package com.solvano.uni.modules.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvano.uni.utils.StringUtils;

import java.util.List;

public class EventHistory {
    public static final String MSG_ID = "msgId";
    private static final String TAG = "景区管家";

    /**
     * The check is not read-only: a key that is not found is appended and saved before false is
     * returned.
     */
    public boolean checkContains(Context context, String msgId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String msgIds = pref.getString(MSG_ID, "");
        List<String> msgIdList = StringUtils.split(msgIds, ",");
        Log.d(TAG, "历史消息" + msgIds);
        if (msgIdList.contains(msgId)) {
            return true;
        }
        add(msgId, msgIdList, pref);
        return false;
    }

    private void add(String msgId, List<String> msgIdList, SharedPreferences pref) {
        // With 40 keys already stored, the oldest is dropped before the append, so the count stays
        // at 40.
        if (msgIdList.size() >= 40) {
            msgIdList.remove(0);
        }
        msgIdList.add(msgId);
        String save = StringUtils.join(msgIdList, ",");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(MSG_ID, save);
        // commit writes synchronously, so the next check sees this key.
        editor.commit();
    }
}
