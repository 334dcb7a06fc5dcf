// Stand-in for Huawei's ads identifier AdvertisingIdClient: a device without HMS has no OAID.
package com.huawei.hms.ads.identifier;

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
            throw new IOException("Huawei Mobile Services are not available on this device");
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
