package com.baidu.library;

import java.util.HashMap;

/**
 * Parameter keys shared with the native layer, so each value must keep its number.
 */
public enum Key {
    MOBILE_CONNECT_TYPE(1),
    NETWORK_TYPE(2),
    WIFI_FREQ(3),
    WIFI_SIGNAL_LEVEL(4),
    DEVICE_ID(5),
    USER_ID(6),
    USER_AGENT(7),
    USER_COOKIE(8),
    SDK_VERSION(9),
    APP_VERSION(10),
    APP_INFO(11),
    APP_DOWNLOAD_PATH(12),
    MEMBERSHIP_TYPE(13),
    DEBUG_LOG_PATH(14),
    DEBUG_MODE(15),
    MAZU_ENABLE(16),
    EXTRA_URL_PARAMS(17),
    HTTP_SERVER_PORT(18),
    NETWORKCHECK_IP_QUERY(19),
    /**
     * The fallback that fromInteger returns for any unknown number.
     */
    UNRESOLVED(255);

    public int value;
    private Key(int value) {
        this.value = value;
    }

    /**
     * Filled once from values(). If two constants shared a number, the later one would win.
     */
    private static final HashMap<Integer, Key> MAP = new HashMap<Integer, Key>();
    static {
        try {
            for (Key key : Key.values()) {
                MAP.put(key.value, key);
            }
        } catch (Exception e) {
            Logger.log(String.format("error intialize Key:%s;%s", Key.class, e.getMessage()));
        }
    }

    /**
     * Never returns null: any number not in the table maps to UNRESOLVED.
     */
    public static Key fromInteger(int value) {
        Key key = MAP.get(value);
        if (key == null) {
            key = Key.UNRESOLVED;
        }
        return key;
    }
}
