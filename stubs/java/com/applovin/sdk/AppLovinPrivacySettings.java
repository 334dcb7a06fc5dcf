// Stand-in for AppLovin MAX's AppLovinPrivacySettings: keeps the do-not-sell flag it is handed.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static volatile boolean doNotSell;

    public static void setDoNotSell(boolean isDoNotSell, Context context) {
        doNotSell = isDoNotSell;
    }

    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }
}
