// Stand-in for the ironSource Ad Quality SDK's scheduled task: runs a script function and hands its value to the listener.
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.ArrayList;

public class ScheduledTask implements Runnable {
    private final ScriptFunction function;
    private final ResultListener listener;
    private final ExecutionContext context;

    public ScheduledTask(ScriptFunction function, ResultListener listener, ExecutionContext context) {
        this.function = function;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void run() {
        Object result = function.invoke(context.getScope(), context, new ArrayList<>()).getValue();
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
