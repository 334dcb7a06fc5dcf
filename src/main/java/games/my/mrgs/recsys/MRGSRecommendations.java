/*
 * Public entry point for recommendation tracking, exposed as a lazily created process-wide
 * instance backed by RecSysImpl.
 */
package games.my.mrgs.recsys;

import androidx.annotation.NonNull;

import games.my.mrgs.recsys.internal.RecSysImpl;

public abstract class MRGSRecommendations {

    private static volatile MRGSRecommendations instance;

    @NonNull
    public static MRGSRecommendations getInstance() {
        // Double-checked locking. The volatile field is read once into a local on the fast path,
        // and the second check inside the lock stops two threads from each creating an instance.
        MRGSRecommendations localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSRecommendations.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new RecSysImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public abstract void trackEvent(@NonNull MRGSRecSysEvent event);
}
