/*
 * Checks whether the Huawei advertising id can be read, and fetches it once for a single client
 * shared by the process. isAvailable requires the identifier class and a Huawei services status
 * equal to 0, and caches the outcome, including a failure. getInfo makes the blocking library call
 * and keeps the id and limit-tracking flag. getId and hasId never fetch anything; they report null
 * and false until getInfo has succeeded.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiAdvertisingIdClient implements IdClient {

    @Nullable
    private static volatile IdClient instance = null;

    @NonNull
    public static IdClient getClient() {
        // This is double-checked locking: a single volatile read serves the fast path, and the
        // re-read under the class lock keeps creation to one instance.
        IdClient client = instance;
        if (client == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                client = instance;
                if (client == null) {
                    client = new HuaweiAdvertisingIdClient();
                    instance = client;
                }
            }
        }
        return client;
    }

    /**
     * Written only inside getInfo and never reset, so the first successful fetch is returned from
     * then on.
     */
    @Nullable
    private volatile Info info = null;
    /**
     * Null means the check has not run. The stored Boolean is reused, so a cached false is never
     * rechecked.
     */
    @Nullable
    private volatile Boolean isAvailable = null;

    @VisibleForTesting HuaweiAdvertisingIdClient() {}

    @Override
    public boolean isAvailable(@NonNull Context context) {
        Boolean available = isAvailable;
        if (available == null) {
            synchronized (this) {
                available = isAvailable;
                if (available == null) {
                    try {
                        // The class is checked first, so the services status is only requested
                        // when the identifier library is present.
                        available = MRGSReflection.isClassExists("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                                && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
                                == 0;
                        isAvailable = available;
                    } catch (Throwable t) {
                        MRGSLog.warning("OAID is not available, cause: " + t);
                        available = false;
                        isAvailable = available;
                    }
                }
            }
        }
        return Boolean.TRUE.equals(available);
    }

    @Nullable
    @Override
    public String getId() {
        return info == null ? null : info.getId();
    }

    @Override
    public boolean hasId() {
        // The result stays false while no fetch has succeeded and also when the fetched result
        // holds a null id.
        return info != null && info.getId() != null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info result = info;
        if (result == null) {
            synchronized (this) {
                result = info;
                // Fetching under the instance lock stops two threads from each calling the
                // library; it also makes isAvailable wait until the fetch finishes.
                if (result == null) {
                    // If this throws, info is left null, so the next getInfo call retries.
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    result = new HuaweiInfo(advertisingInfo);
                    info = result;
                }
            }
        }
        return result;
    }

    private static final class HuaweiInfo implements IdClient.Info {

        @Nullable private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(@NonNull AdvertisingIdClient.Info info) {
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
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
