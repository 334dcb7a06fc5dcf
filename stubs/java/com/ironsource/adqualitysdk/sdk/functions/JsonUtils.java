// Stand-in for the ironSource Ad Quality SDK's JSON helpers: a session's JSON and a map as JSON.
package com.ironsource.adqualitysdk.sdk.functions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static JSONObject buildSessionJson(String id, int index, long startTime, long duration) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("index", index).put("startTime", startTime).put("duration", duration);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static JSONObject toJson(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
