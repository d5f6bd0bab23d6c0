// Replacement for the OpenVCall sample's user map: user ids and RTC uids to names.
package io.agora.propeller;

import java.util.HashMap;
import java.util.Map;

public class UserMap {
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<Integer, String> ACCOUNTS = new HashMap<>();

    public static synchronized void putName(String userId, String name) {
        NAMES.put(userId, name);
    }

    public static synchronized void putUid(int uid, String userAccount) {
        ACCOUNTS.put(uid, userAccount);
    }

    public static synchronized void clear() {
        ACCOUNTS.clear();
    }
}
