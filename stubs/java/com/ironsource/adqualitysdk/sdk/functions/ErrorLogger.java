// Stand-in for the ironSource Ad Quality SDK's error logger: errors to logcat.
package com.ironsource.adqualitysdk.sdk.functions;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
