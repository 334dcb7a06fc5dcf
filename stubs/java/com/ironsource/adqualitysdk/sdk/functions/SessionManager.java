// Stand-in for the ironSource Ad Quality SDK's session manager: one session, started when first asked for.
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.UUID;

public final class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private SessionInfo current;

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized SessionInfo getCurrentSession() {
        if (current == null) {
            current = new SessionInfo(UUID.randomUUID().toString(), 1, TimeSource.now());
        }
        return current;
    }
}
