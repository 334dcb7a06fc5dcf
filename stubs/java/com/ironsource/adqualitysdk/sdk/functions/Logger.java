// Stand-in for the ironSource Ad Quality SDK's logger: debug lines to logcat.
package com.ironsource.adqualitysdk.sdk.functions;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
