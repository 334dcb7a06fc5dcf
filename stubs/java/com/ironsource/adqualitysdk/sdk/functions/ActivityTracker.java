// Stand-in for the ironSource Ad Quality SDK's activity tracker: the activity last set as current.
package com.ironsource.adqualitysdk.sdk.functions;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return current.get();
    }
}
