// Stand-in for HMS Push's HmsMessaging: keeps the auto-init switch.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private static final HmsMessaging instance = new HmsMessaging();
    private volatile boolean autoInitEnabled;

    public static HmsMessaging getInstance(Context context) {
        return instance;
    }

    /**
     * Only stores the flag; HMS also starts fetching tokens.
     */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
