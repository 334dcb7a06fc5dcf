/*
 * Abstract view of the host application; getInstance lazily creates one MRGSApplicationImpl under
 * double-checked locking and returns it on every later call.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The host application as the SDK sees it: its MRGS id and secret, and its package facts.
 */
public abstract class MRGSApplication {

    /**
     * volatile lets the unlocked read in getInstance see a fully built instance published by
     * another thread.
     */
    private static volatile MRGSApplication instance = null;

    @NonNull
    public static MRGSApplication getInstance() {
        // The local copy means the volatile field is read only once on the fast path.
        MRGSApplication localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSApplication.class) {
                // The field is read again under the lock, so two threads that both passed the
                // first check don't each create an instance.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSApplicationImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public abstract String getAppId();

    @NonNull
    public abstract String getAppSecret();

    @Nullable
    public abstract String getPackageName();

    @NonNull
    public abstract String getApplicationBundleName();

    @Nullable
    public abstract String getApplicationVersion();

    @Nullable
    public abstract String getApplicationBuild();
}
