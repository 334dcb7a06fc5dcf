// Stand-in for the ironSource Ad Quality SDK's script execution context: what a script built-in reads and calls back.
package com.ironsource.adqualitysdk.sdk.functions;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ExecutionContext {
    private final String tag;
    private final Object scope;
    private final Context context;
    private final ContextInfo info;
    private final JSONObject jsonData;
    private final ScriptFunction source;
    private final List<ScheduledTask> scheduled = new ArrayList<>();
    private final JSONObject callbacks = new JSONObject();

    public ExecutionContext(String tag, Object scope, Context context, ContextInfo info, JSONObject jsonData, ScriptFunction source) {
        this.tag = tag;
        this.scope = scope;
        this.context = context;
        this.info = info;
        this.jsonData = jsonData;
        this.source = source;
    }

    public String getTag() {
        return tag;
    }

    public Object getScope() {
        return scope;
    }

    public Context getContext() {
        return context;
    }

    public ContextInfo getInfo() {
        return info;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public ScriptFunction getSource() {
        return source;
    }

    public void invokeCallback(String name, JSONObject data) {
        try {
            callbacks.put(name, data);
        } catch (Exception ignored) {
        }
    }

    public void schedule(ScheduledTask task) {
        scheduled.add(task);
    }
}
