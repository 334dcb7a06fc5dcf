// Stand-in for Play services' ads identifier AdvertisingIdClient: a device without Play services has no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    private static Info testInfo;

    /** Tests only: the info that the next reads get. */
    public static void setInfo(Info info) {
        testInfo = info;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = testInfo;
        if (info == null) {
            throw new IOException("Google Play services are not available on this device");
        }
        return info;
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
