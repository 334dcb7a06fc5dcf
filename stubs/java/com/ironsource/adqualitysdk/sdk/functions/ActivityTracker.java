// Stand-in for the ironSource Ad Quality SDK's activity tracker: a device where the SDK tracks no activity.
package com.ironsource.adqualitysdk.sdk.functions;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    private final WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return current.get();
    }
}
