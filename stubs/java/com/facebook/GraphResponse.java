// Stand-in for the Facebook SDK's GraphResponse: a JSON object or array, or an error.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return jsonObject;
    }

    public final JSONArray getJSONArray() {
        return jsonArray;
    }

    @Override
    public String toString() {
        Object body = jsonObject != null ? jsonObject : jsonArray;
        // The code is 200 or 400 by error alone; the SDK reports the HTTP status.
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + body + ", error: " + error + "}";
    }
}
