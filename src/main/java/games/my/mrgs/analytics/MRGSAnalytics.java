package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * This is an entry point for analytics stuff.
 */
public abstract class MRGSAnalytics {

    /**
     * Volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile MRGSAnalytics instance;

    /**
     * Get the analytics object
     *
     * @return instance
     */
    @NonNull
    public static MRGSAnalytics getInstance() {
        // Reading into a local avoids a second volatile read on the fast path. The lock is taken
        // only while no instance exists, so every caller shares one AnalyticsImpl.
        MRGSAnalytics localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSAnalytics.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AnalyticsImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Get the AppsFlyer tracking subsystem
     *
     * @return instance
     */
    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();

    /**
     * Send out custom event
     *
     * @param event  - event name
     * @param params - event parameters
     */
    public abstract void sendEvent(@NonNull String event, Map<String, Object> params);

}
