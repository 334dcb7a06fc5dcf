// Stand-in for the ironSource Ad Quality SDK's data holder: stored values, extras and session data.
package com.ironsource.adqualitysdk.sdk.functions;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataHolder {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final JSONObject extras = new JSONObject();
    private final JSONObject sessionData = new JSONObject();

    public Object getValue(String key) {
        return values.get(key);
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getExtraString() {
        return extras.toString();
    }

    public JSONObject getSessionData() {
        return sessionData;
    }
}
