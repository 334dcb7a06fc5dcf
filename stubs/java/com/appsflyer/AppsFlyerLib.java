// Stand-in for the AppsFlyer SDK's AppsFlyerLib: an app without AppsFlyer has no AppsFlyer id.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static String testUid;

    /** Tests only: the id that the next reads get. */
    public static void setAppsFlyerUID(String uid) {
        testUid = uid;
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public String getAppsFlyerUID(Context context) {
        return testUid;
    }

    /** In the SDK's "AppsFlyer VERSION" form, naming this stand-in as the version. */
    public String getSdkVersion() {
        return "AppsFlyer stand-in";
    }
}
