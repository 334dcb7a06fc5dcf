// Stand-in for the ironSource Ad Quality SDK's event dispatcher: keeps the events it is handed.
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    private final List<Object[]> events = new ArrayList<>();

    public synchronized void dispatch(String name, List<Object> args) {
        events.add(new Object[]{name, args});
    }
}
