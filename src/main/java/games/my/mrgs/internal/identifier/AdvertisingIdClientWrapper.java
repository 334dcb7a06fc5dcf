/*
 * Keeps one process-wide IdClient that forwards every IdClient call to a delegate chosen by
 * platform. init must run before getInfo: it picks a Huawei, Google or empty delegate and then
 * starts a background getInfo call. Until then the delegate is null, isInitialized is false and
 * the other getters answer false or null. OpenUDID checks isInitialized on this wrapper and on the
 * vendor wrapper before asking either for an id.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = "AdvertisingIdClientWrapper";

    /**
     * Null until init runs, and replaced on each later init call.
     */
    @Nullable
    private IdClient advertisingIdClient;

    // Instance

    private static AdvertisingIdClientWrapper instance;

    @VisibleForTesting
    AdvertisingIdClientWrapper() {}

    /**
     * Creates the instance lazily with double-checked locking, so concurrent first callers get the
     * same object; the casts in isInitialized and init rely on this returning this class.
     */
    @NonNull
    public static IdClient getClient() {
        AdvertisingIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return localInstance;
    }

    public static boolean isInitialized() {
        return ((AdvertisingIdClientWrapper)getClient()).advertisingIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        // When disabled is true the platform is ignored and the delegate reports no id.
        wrapper.advertisingIdClient = disabled ? new NoneIdClient() : createInstance(platform);
        wrapper.update();
    }

    /**
     * HUAWEI maps to the Huawei client, FACEBOOK_CLOUD to an empty client, and every other
     * platform to the Google client.
     */
    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    // IdClient
    @Override
    public boolean isAvailable(@NonNull Context context) {
        return advertisingIdClient != null && advertisingIdClient.isAvailable(context);
    }

    @Override
    @Nullable
    public String getId() {
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    /**
     * Content of the Info depends on which provider is used (for Google - GoogleAdvertisingIdClient and for Huawei - HuaweiAdvertisingIdClient)
     * @see IdClient.Info#getId()
     * @see IdClient.Info#isLimitAdTrackingEnabled()
     */
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Unlike the other overrides there is no null check here, so init must come first;
        // exceptions from the Google or Huawei delegate reach the caller.
        return advertisingIdClient.getInfo(context);
    }

    private void update(){
        // Advertising ID shouldn't be refreshed by calling getInfo() from the main thread.
        // Call this method from a background thread instead.
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    // The returned Info is discarded, and any Throwable, including a missing-class
                    // error, is logged so the background task never ends the process.
                    getInfo(context);
                } catch (Throwable error) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + error.getMessage());
                }
            }
        });
    }
}
