// Stand-in for the Facebook cloud-gaming CloudGameLoginHandler: the app does not run in the cloud, so init fails.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public class CloudGameLoginHandler {

    /**
     * Fixed false here; the SDK checks the running environment.
     */
    public static boolean isRunningInCloud() {
        return false;
    }

    public static AccessToken init(Context context, int timeoutSec) throws FacebookException {
        throw new FacebookException("Not running in the cloud: no daemon answered within " + timeoutSec + " s");
    }
}
