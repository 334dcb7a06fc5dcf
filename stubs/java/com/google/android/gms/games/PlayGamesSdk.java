// Stand-in for Play Games v2's PlayGamesSdk: the SDK's start.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static boolean initialized;

    private PlayGamesSdk() {}

    public static synchronized void initialize(Context context) {
        // Only sets a flag; Play Games' SDK starts its services here.
        initialized = true;
    }

    /** Whether initialize was called. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
