// Stand-in for the ironSource SDK's IronSource: keeps the meta data it is handed.
package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    /** What a run shows: the meta data value last handed for the key, or null. */
    public static String getMetaData(String key) {
        return metaData.get(key);
    }
}
