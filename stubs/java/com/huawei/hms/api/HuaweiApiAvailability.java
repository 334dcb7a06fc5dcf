// Stand-in for Huawei's HuaweiApiAvailability: a device without Huawei Mobile Services.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    /** The status of a device without HMS; 0 would mean available. */
    private static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability instance = new HuaweiApiAvailability();
    private static int testStatus = SERVICE_MISSING;

    /** Tests only: the status that the next checks answer. */
    public static void setStatus(int status) {
        testStatus = status;
    }

    public static HuaweiApiAvailability getInstance() {
        return instance;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        // The context is ignored, while HMS checks the device's HMS Core.
        return testStatus;
    }
}
