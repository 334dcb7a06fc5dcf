// Stand-in for HMS IAP's Iap entry point: hands out the client of a device without HMS Core.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Context;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient(context);
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
