// Stand-in for HMS HmsInstanceId on a device without HMS Core: no token unless a test gives one.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private static final HmsInstanceId instance = new HmsInstanceId();
    private static String token = "";

    public static HmsInstanceId getInstance(Context context) {
        return instance;
    }

    /** The token the push service answers with (a test's own call). */
    public static synchronized void setToken(String value) {
        token = value;
    }

    public synchronized String getToken() {
        return token;
    }
}
