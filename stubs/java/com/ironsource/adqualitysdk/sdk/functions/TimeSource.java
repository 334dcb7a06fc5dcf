// Stand-in for the ironSource Ad Quality SDK's clock: wall time in milliseconds.
package com.ironsource.adqualitysdk.sdk.functions;

public final class TimeSource {
    private TimeSource() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
