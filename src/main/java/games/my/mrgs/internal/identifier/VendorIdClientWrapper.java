/*
 * Keeps one process-wide IdClient that forwards every call to a vendor id provider chosen by
 * platform. init must run first: it sets a Google client for ANDROID, a Huawei client for HUAWEI,
 * or an empty client for any other platform or when disabled, then starts a background getInfo
 * call. Before init the delegate is null, isInitialized is false and the getters answer false or
 * null.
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
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = "VendorIdClientWrapper";

    /**
     * Null until init runs, and each init call replaces it.
     */
    @Nullable
    private IdClient vendorIdClient;

    // Instance

    private static VendorIdClientWrapper instance;

    @VisibleForTesting
    VendorIdClientWrapper() {}

    /**
     * Double-checked locking makes concurrent first callers share one instance; isInitialized and
     * init cast the result back to this class.
     */
    @NonNull
    public static IdClient getClient() {
        VendorIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (VendorIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new VendorIdClientWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * OpenUDID refuses to resolve an id until this wrapper and the advertising wrapper both report
     * true.
     */
    public static boolean isInitialized() {
        return ((VendorIdClientWrapper)getClient()).vendorIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        wrapper.vendorIdClient = disabled ? new NoneIdClient() : createInstance(platform);
        wrapper.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }
        // FACEBOOK_CLOUD and any other platform fall through here, so they never provide a vendor
        // id.
        return new NoneIdClient();
    }

    // IdClient
    @Override
    public boolean isAvailable(@NonNull Context context) {
        return vendorIdClient != null && vendorIdClient.isAvailable(context);
    }

    @Override
    @Nullable
    public String getId() {
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    /**
     * Content of the Info depends on which provider is used (for Android - GoogleVendorIdClient and for Huawei - HuaweiVendorIdClient)
     * @see IdClient.Info#getId()
     * @see IdClient.Info#isLimitAdTrackingEnabled()
     */
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // There is no null check here, so init must come first; provider exceptions and
        // missing-class errors reach the caller.
        return vendorIdClient.getInfo(context);
    }

    private void update(){
        // VendorId shouldn't be refreshed by calling getInfo() from the main thread.
        // Call this method from a background thread instead.
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    // The result is dropped, and any Throwable is logged so the background task
                    // cannot end the process.
                    getInfo(context);
                } catch (Throwable error) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + error.getMessage());
                }
            }
        });
    }
}
