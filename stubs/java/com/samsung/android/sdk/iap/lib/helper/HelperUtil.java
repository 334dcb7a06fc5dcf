// Stand-in for Samsung IAP's HelperUtil on a device without Galaxy Store.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public class HelperUtil {
    /** 0 means Galaxy Store is installed and valid; 2 means it is missing. */
    public static int checkAppsPackage(Context context) {
        return 2;
    }
}
