// Stand-in for the Facebook cloud-gaming CloudGameLoginHandler: the app does not run in the cloud, so init fails.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public class CloudGameLoginHandler {
    private static int initCalls;

    public static synchronized boolean isRunningInCloud() {
        return false;
    }

    /** How many times init was called. */
    public static synchronized int getInitCalls() {
        return initCalls;
    }

    public static synchronized AccessToken init(Context context, int timeoutSec) throws FacebookException {
        initCalls++;
        throw new FacebookException("Not running in the cloud: no daemon answered within " + timeoutSec + " s");
    }
}
