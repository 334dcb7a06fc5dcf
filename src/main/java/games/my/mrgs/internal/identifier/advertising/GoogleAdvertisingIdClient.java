/*
 * Checks whether the Google advertising id can be read, and fetches it once for a single client
 * shared by the process. isAvailable looks for the identifier class and a successful Play services
 * status, then caches that answer. getInfo runs the blocking library query and caches the id
 * together with the limit-tracking flag. getId and hasId only read that cache, so they return null
 * and false until getInfo has succeeded. Both lazy steps lock on the client itself, so an
 * availability check waits while a fetch is running.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleAdvertisingIdClient implements IdClient {

    @Nullable
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // The volatile field is read once into a local. The second read under the class lock stops
        // two threads that both saw null from each creating a client.
        IdClient client = instance;
        if (client == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                client = instance;
                if (client == null) {
                    client = new GoogleAdvertisingIdClient();
                    instance = client;
                }
            }
        }
        return client;
    }

    /**
     * Only getInfo assigns this, and nothing here clears it, so the fetched id stays for the life
     * of the client.
     */
    @Nullable
    private volatile Info info = null;
    /**
     * Null means the check has not run yet. Once true or false is stored it is reused, so a failed
     * check is never retried.
     */
    @Nullable
    private volatile Boolean isAvailable = null;

    @VisibleForTesting GoogleAdvertisingIdClient() {}

    @Override
    public boolean isAvailable(@NonNull Context context) {
        Boolean available = isAvailable;
        if (available == null) {
            synchronized (this) {
                available = isAvailable;
                if (available == null) {
                    try {
                        // The class check runs first, so Play services is not queried when the
                        // identifier library is absent.
                        available = MRGSReflection.isClassExists("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                                == ConnectionResult.SUCCESS;
                        isAvailable = available;
                    } catch (Throwable t) {
                        MRGSLog.warning("GAID is not available: cause: " + t);
                        available = false;
                        isAvailable = available;
                    }
                }
            }
        }
        return Boolean.TRUE.equals(available);
    }

    @Override
    @Nullable
    public String getId() {
        // info only changes from null to a value, so it cannot be null on the second read once the
        // first read found it set.
        return info == null ? null : info.getId();
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info result = info;
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    // This blocks the calling thread while the library queries Play services. If
                    // it throws, the exception reaches the caller, info stays null, and the next
                    // call tries again.
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    result = new GoogleInfo(advertisingInfo);
                    info = result;
                }
            }
        }
        return result;
    }

    private static final class GoogleInfo implements IdClient.Info {

        @Nullable private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * The id and flag are copied once here, so later changes on the device are not seen while
         * this object is cached.
         */
        private GoogleInfo(@NonNull AdvertisingIdClient.Info info) {
            advertisingId = info.getId();
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }

        @Nullable
        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
