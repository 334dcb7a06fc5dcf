// Stand-in for Samsung IAP's HelperUtil: checks whether Galaxy Store is installed on the device.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class HelperUtil {
    /** The package of Galaxy Store. */
    public static final String GALAXY_STORE_PACKAGE = "com.sec.android.app.samsungapps";

    /** 0 means Galaxy Store is installed and valid; 2 means it is missing. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GALAXY_STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 2;
        }
    }
}
