// Stand-in for AppLovin MAX's AppLovinSdk: one instance per process that keeps the application context.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final Context applicationContext;

    private AppLovinSdk(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
