// Stand-in for the ironSource Ad Quality SDK's session info: id, index, start and length of a session.
package com.ironsource.adqualitysdk.sdk.functions;

public class SessionInfo {
    private final String id;
    private final int index;
    private final long startTime;

    public SessionInfo(String id, int index, long startTime) {
        this.id = id;
        this.index = index;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return TimeSource.now() - startTime;
    }
}
