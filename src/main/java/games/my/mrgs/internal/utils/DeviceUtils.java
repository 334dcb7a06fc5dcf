/*
 * Static helpers that gather device facts and identifiers: advertising and vendor IDs, the Android
 * ID, the user agent, the OpenUDID device ID, Google, Huawei and Amazon service availability, and
 * the boot time. Many lookups go through MRGSDevice, MRGService or the IdClient wrappers and turn
 * failures into null, false or empty results instead of throwing. Some results are cached in
 * static fields guarded by the class lock: the user agent, with a limit on attempts, and the
 * Google and Huawei service checks. collectDeviceInfo is the main aggregator: it waits for the
 * OpenUDID, then builds one map on a background thread from MRGSDevice properties, the identifier
 * checks, timestamps and collectAdvertisingIds.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeviceUtils {
    /**
     * Cached user agent; it stays empty until a lookup in getUserAgent yields a value, after which
     * that value is returned without further lookups.
     */
    @NonNull
    private static Optional<String> userAgent = Optional.empty();

    /**
     * Counts lookups made by getUserAgent, whether or not they found a value; once it reaches 3,
     * an empty cache is returned as it is.
     */
    private static int userAgentAttempts = 0;

    private DeviceUtils() {
    }

    /**
     * Tri-state caches for hasGoogleServices and hasHuaweiServices: null means not yet checked,
     * and the first check's outcome, including false after a failure, is kept from then on.
     */
    private static volatile Boolean hasGoogleServices = null;
    private static volatile Boolean hasHuaweiServices = null;
    /**
     * Read by getAndroidId; while true, the Android ID is withheld and hasAndroidId reports false.
     */
    public static boolean isAnonymizationEnabled = false;


    @Nullable
    public static String getAdvertisingId() {
        // Null and any value listed in IdClient.INVALID_IDS both count as no advertising ID, the
        // same rule hasAdvertisingId applies.
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    public static boolean hasAdvertisingId() {
        // Queries the client again instead of reusing getAdvertisingId, then applies the same
        // validity rule.
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    @Nullable
    public static String getVendorId() {
        // Same validity rule as getAdvertisingId, applied to the vendor ID client.
        String id = VendorIdClientWrapper.getClient().getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }

    public static boolean hasVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    public static boolean isNetworkAvailable() {
        boolean hasNetwork = false;

        try {
            // A reachability of 0 means no connection; any exception also yields false.
            hasNetwork = MRGSDevice.getInstance().getReachability() != 0;
        } catch (Exception exception) {
        }

        return hasNetwork;
    }

    public static boolean isTestDevice() {
        boolean isTestDevice = false;

        try {
            // Failures while asking MRGService are swallowed and reported as not a test device.
            isTestDevice = MRGService.getInstance().isTestDevice();
        } catch (Exception ignore) {
        }

        return isTestDevice;
    }

    @Nullable
    public static String getAndroidId() {
        String androidId = null;

        try {
            // With anonymization enabled the lookup is skipped entirely and null is returned;
            // exceptions also leave null.
            if (!isAnonymizationEnabled) {
                 androidId = MRGSDevice.getInstance().getAndroidId();
            }
        } catch (Exception ignore) {
        }

        return androidId;
    }

    public static boolean hasAndroidId() {
        // Empty IDs count as absent as well as null ones, so this is false whenever anonymization
        // is enabled.
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    public static void getUserAgentAsync(@NonNull Context context, @NonNull Consumer<String> callback) {
        // The lookup runs through MRGSThreadUtil.invokeInBackground, and the callback receives an
        // empty string when no agent was found.
        MRGSThreadUtil.invokeInBackground(() -> DeviceUtils.getUserAgent(context).get(),
                                          (userAgent) -> callback.accept(userAgent.orElse("")));
    }

    @NonNull
    public static Optional<String> getUserAgent(Context context) {
        // Double-checked: the unlocked read serves the cached case, and the re-read under the
        // class lock keeps two threads from both spending an attempt. A null context skips the
        // lookup and leaves the attempt count unchanged.
        Optional<String> result = userAgent;
        if (!result.isPresent() && userAgentAttempts < 3 && context != null) {
            synchronized (DeviceUtils.class) {
                result = userAgent;
                if (!result.isPresent() && userAgentAttempts < 3) {
                    // The attempt counts even when the lookup yields null, so after three empty
                    // results, such as WebSettings returning null three times, the method keeps
                    // returning empty without retrying.
                    ++userAgentAttempts;

                    try {
                        result = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                        userAgent = result;
                    } catch (Throwable t) {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + t);

                        // Fallback when WebSettings throws: the http.agent system property, which
                        // is cached the same way and may itself be null.
                        result = Optional.ofNullable(System.getProperty("http.agent"));
                        userAgent = result;
                    }
                }
            }
        }

        return result;
    }

    public static int getTargetVersion(@NonNull Context context) {
        int targetVersion = 0;

        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
            // The result stays 0 when the package name cannot be resolved.
            targetVersion = info.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.vp("DeviceUtils#getTargetVerion exception: " + e);
        }
        return targetVersion;
    }

    public static boolean isPortraitOrientation(@NonNull Context activityContext) {
        // Only ORIENTATION_PORTRAIT counts; landscape and undefined orientations both return
        // false.
        return activityContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void getDeviceIdAsync(@NonNull Consumer<String> callback) {
        // getOpenUDID is started from a background thread; which thread then invokes the callback
        // depends on getOpenUDID.
        MRGSThreadUtil.invokeInBackground(() -> MRGSDevice.getInstance().getOpenUDID(callback::accept));
    }

    @WorkerThread
    @Nullable
    public static String getDeviceIdBlocking() {
        // Fast path: a device ID already held by DeviceImpl is returned without waiting. The cast
        // requires MRGSDevice.getInstance to return a DeviceImpl and throws ClassCastException
        // otherwise.
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        String deviceId = device.getDeviceId();
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        }

        // Adapts the asynchronous getOpenUDID callback to a blocking Callable: call starts the
        // request, then polls every 100 ms until onDeviceId sets the completion flag. The fields
        // are volatile because onDeviceId may run on a different thread from the polling loop.
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            private volatile String result;
            private volatile boolean isDone = false;
            private volatile boolean isRunning = false;

            @Override
            public String call() throws InterruptedException {
                String result;

                // getOpenUDID is requested only on the first entry into call for this Callable.
                if (!isRunning) {
                    isRunning = true;
                    MRGSDevice.getInstance().getOpenUDID(this::onDeviceId);
                }

                while (!isDone) {
                    Thread.sleep(100);
                }
                result = this.result;

                return result;
            }

            private void onDeviceId(@Nullable String deviceId) {
                this.result = deviceId;
                this.isDone = true;
            }
        });

        try {
            ThreadUtils.getSerialExecutor().execute(task);
            // Waits at most 15 seconds. On timeout, interruption or failure it falls back to
            // whatever DeviceImpl holds at that moment, which may still be null or empty.
            deviceId = task.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
            deviceId = device.getDeviceId();
        }

        return deviceId;
    }

    @Nullable
    public static String getAppsFlyerId() {
        try {
            // The cast ties this to MRGServiceImpl; a ClassCastException or any other exception
            // yields null.
            return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        } catch (Exception ignore) {
        }

        return null;
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }


    public static boolean hasGoogleServices() {
        // Double-checked lazy initialisation on the volatile field: the local copy avoids a second
        // volatile read, and the re-check under the lock lets only one thread run the Play
        // services query.
        Boolean result = hasGoogleServices;
        if (result == null) {
            synchronized (DeviceUtils.class) {
                if ((result = hasGoogleServices) == null) {
                    try {
                        final Context context = MRGService.getAppContext();
                        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                        // Only ConnectionResult.SUCCESS counts; any other status, such as an
                        // outdated or disabled Play services install, is cached as false.
                        result = (hasGoogleServices = status == ConnectionResult.SUCCESS);
                    } catch (Throwable e) {
                        // Throwable also covers the Play services library being absent at runtime;
                        // false is cached, so the check is not retried.
                        result = hasGoogleServices = false;
                        MRGSLog.warning("Couldn't check Google services on this device, cause: " + e);
                    }
                }
            }
        }
        return result;
    }

    public static boolean hasHuaweiServices() {
        // Same cached, double-checked pattern as hasGoogleServices, applied to Huawei Mobile
        // Services.
        Boolean result = hasHuaweiServices;
        if (result == null) {
            synchronized (DeviceUtils.class) {
                if ((result = hasHuaweiServices) == null) {
                    try {
                        final Context context = MRGService.getAppContext();
                        final int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
                        // 0 means the services are available
                        result = (hasHuaweiServices = status == 0);
                    } catch (Throwable e) {
                        // Any failure, including the Huawei library being absent at runtime, is
                        // cached as false.
                        result = hasHuaweiServices = false;
                        MRGSLog.warning("Couldn't check Huawei services on this device, cause: " + e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each get/is pair from here on wraps one identifier client. Every Throwable is logged and
     * turned into null or false, so callers such as collectAdvertisingIds never see an exception
     * from these clients.
     */
    @WorkerThread
    @Nullable
    public static IdClient.Info getAfidInfo() {
        try {
            final Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getAfidInfo", t);
        }

        return null;
    }

    /**
     * Amazon availability does not depend on the Google or Huawei service flags.
     */
    public static boolean isAfidAvailable() {
        try {
            final Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isAfidAvailable failed", t);
        }
        return false;
    }

    /**
     * Google advertising ID together with its limit-ad-tracking flag; null on any failure.
     */
    @WorkerThread
    @Nullable
    public static IdClient.Info getGaidInfo() {
        try {
            final Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getGaidInfo failed", t);
        }
        return null;
    }

    public static boolean isGaidAvailable() {
        try {
            final Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isGaidAvailable", t);
        }
        return false;
    }

    /**
     * App set ID from the Google vendor client; null on any failure.
     */
    @WorkerThread
    public static IdClient.Info getAsidInfo() {
        try {
            final Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getAsidInfo", t);
        }

        return null;
    }

    public static boolean isAsidAvailable() {
        try {
            final Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isAsidAvailable", t);
        }
        return false;
    }
    /**
     * Huawei OAID from the Huawei advertising client; null on any failure.
     */
    @WorkerThread
    public static IdClient.Info getOaidInfo() {
        try {
            final Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("getOaidInfo", t);
        }

        return null;
    }

    public static boolean isOaidAvailable() {
        try {
            final Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isOaidAvailable", t);
        }
        return false;
    }

    /**
     * Huawei ODID from the Huawei vendor client; null on any failure.
     */
    @WorkerThread
    public static IdClient.Info getOdidInfo() {
        try {
            final Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().getInfo(context);
        } catch (Throwable t) {
            MRGSLog.error("etOdidInfo", t);
        }

        return null;
    }

    public static boolean isOdidAvailable() {
        try {
            final Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable t) {
            MRGSLog.error("isOdidAvailable(", t);
        }

        return false;
    }

    /**
     * A null callback throws NullPointerException before any work starts. The map is built only
     * after getOpenUDID reports, and on a background thread, so the callback runs on that thread
     * and not on the caller's.
     */
    public static void collectDeviceInfo(@NonNull Consumer<Map<String, Object>> callback) {
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        final MRGSDevice device = MRGSDevice.getInstance();

        device.getOpenUDID((openUDID) -> MRGSThreadUtil.invokeInBackground(() -> {
            final Map<String, Object> data = new HashMap<>();

            data.put("openUDID", openUDID);
            // screenScale is fixed at 1, localizedModel repeats the model, and root status is
            // stored as the string "1" or "0" under jailbreak.
            data.put("screenScale", 1);

            // udid comes from OpenUDID's default generator, not from the openUDID value above, and
            // is an empty string when generation fails.
            data.put("udid", getDeviceIdOrUUID());
            data.put("language", device.getLanguage());
            data.put("country", device.getCountry());
            data.put("systemVersion", device.getSystemVersion());
            data.put("name", device.getName());
            data.put("model", device.getModel());
            data.put("localizedModel", device.getModel());
            data.put("systemName", device.getSystemName());
            data.put("memoryMax", device.getHwMemoryMax());
            data.put("memoryUse", device.getHwMemoryUse());
            data.put("screenWidth", device.getScreenWidth());
            data.put("screenHeight", device.getScreenHeight());
            data.put("applicationWidth", device.getApplicationWidth());
            data.put("applicationHeight", device.getApplicationHeight());
            data.put("scaleDensity", device.getScreenScaleDensity());
            data.put("screenDpiX", device.getScreenDpiX());
            data.put("screenDpiY", device.getScreenDpiY());
            data.put("timeZone", device.getTimeZone());
            data.put("platform", device.getPlatform());
            data.put("reachability", device.getReachability());
            data.put("carrier", device.getCarrier());
            data.put("jailbreak", device.isRooted() ? "1" : "0");

            // These keys are left out, not set to null, when the ID is missing or invalid;
            // testDevice likewise appears only for test devices.
            if (DeviceUtils.hasAdvertisingId()) {
                data.put("advertisingIdentifier", DeviceUtils.getAdvertisingId());
            }

            if (DeviceUtils.hasVendorId()) {
                data.put("identifierForVendor", DeviceUtils.getVendorId());
            }

            if (DeviceUtils.isTestDevice()) {
                data.put("testDevice", 1);
            }

            // currentTime and eventTime share one reading, so they are always equal; eventBootTime
            // comes from getBootTime.
            final long time = MRGS.timeUnix();
            data.put("currentTime", time);
            data.put("eventTime", time);
            data.put("eventBootTime", DeviceUtils.getBootTime());

            final long serverTime = MRGService.getInstance().getServerTime();
            // A server time of 0 or less is treated as unknown and the key is omitted.
            if (serverTime > 0) {
                data.put("eventServerTime", serverTime);
            }

            // Merged last, so its keys would replace same-named entries above; none of the names
            // above clash with them.
            data.putAll(collectAdvertisingIds());

            callback.accept(data);
        }));
    }

    @NonNull
    private static String getDeviceIdOrUUID() {
        // Any Throwable is logged and replaced by an empty string.
        try {
            final Context context = MRGService.getAppContext();
            return OpenUDID.getInstance().generateDeviceIdDefault(context);
        } catch (Throwable ignore) {
            MRGSLog.warning("Couldn't generate DeviceIdOrUUID");
        }

        return "";
    }

    @WorkerThread
    @NonNull
    public static Map<String, Object> collectAdvertisingIds() {
        final Map<String, Object> data = new HashMap<>();
        // deviceHasGms and deviceHasHms are always present. ID keys are added only when the
        // services exist, the client is available and it returns info; Amazon is checked
        // regardless of either flag. For example, a device with Play services, an available GAID
        // client and nothing else yields deviceHasGms true, gaid, gaidLatStatus and deviceHasHms
        // false.
        final boolean hasGoogleServices = hasGoogleServices();
        data.put("deviceHasGms", hasGoogleServices);

        if (hasGoogleServices) {
            if (isGaidAvailable()) {
                final IdClient.Info info = getGaidInfo();
                if (info != null) {
                    data.put("gaid", info.getId());
                    data.put("gaidLatStatus", info.isLimitAdTrackingEnabled());
                }
            }

            if (isAsidAvailable()) {
                final IdClient.Info info = getAsidInfo();
                if (info != null) {
                    data.put("appSetId", info.getId());
                }
            }
        }

        final boolean hasHuaweiServices = hasHuaweiServices();
        data.put("deviceHasHms", hasHuaweiServices);

        if (hasHuaweiServices) {
            if (isOaidAvailable()) {
                final IdClient.Info info = getOaidInfo();
                if (info != null) {
                    data.put("oaid", info.getId());
                    data.put("oaidLatStatus", info.isLimitAdTrackingEnabled());
                }
            }

            if (isOdidAvailable()) {
                final IdClient.Info info = getOdidInfo();
                if (info != null) {
                    data.put("odid", info.getId());
                }
            }
        }

        if (isAfidAvailable()) {
            final IdClient.Info info = getAfidInfo();
            if (info != null) {
                data.put("amazonAdvertisingId", info.getId());
                data.put("amazonLatStatus", info.isLimitAdTrackingEnabled());
            }
        }

        return data;
    }

    public static long getBootTime() {
        // Wall-clock time minus time since boot gives the boot moment in epoch milliseconds: for
        // example, now at 10,000,000 with 4,000,000 elapsed since boot gives 6,000,000. The result
        // shifts if the system clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Nullable
    public static String getGPStoreCountryCode() {
        try {
            // Reads the stored user default billing.google.country_code; null when it is unset or
            // when reading throws.
            return MRGS.getUserDefaults("billing.google.country_code", null);
        } catch (Exception e) {
            MRGSLog.error("MRGSDevice couldn't get google play store country code, cause: ", e);
        }
        return null;
    }
}
