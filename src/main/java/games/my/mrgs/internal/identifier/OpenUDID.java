/*
 * Resolves one persistent device identifier and caches it in memory and in preferences.
 * retrieveOpenUDID answers from memory at once. Otherwise it queues a lookup on one background
 * thread that tries, in order, the stored value, an id shared by another application, the
 * advertising id, the vendor id and a generated id. The first usable result is written to storage,
 * so later runs stop at the stored step. The platform and anonymization flag only matter once the
 * chain reaches generation.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenUDID {

    private static final String TAG = "OpenUDID";

    /**
     * Base unit of the linear retry backoff in tryRetrieveInfo, 3000 milliseconds.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Nullable
    private static OpenUDID instance = null;

    /**
     * One thread runs the lookups one after another, so a request queued behind another finds the
     * id already set and does not repeat the chain.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the unlocked fast path in retrieveOpenUDID sees a value written on the executor
     * thread.
     */
    private volatile String openUDID;

    /**
     * When true, generation skips ANDROID_ID and goes straight to MediaDrm or a random UUID.
     */
    boolean isAnonymizationEnabled = false;

    @Nullable
    private MRGSPlatform platform;

    private final OpenUDIDStorage storage = new OpenUDIDStorage();

    private OpenUDID() {
    }

    @NonNull
    public static OpenUDID getInstance() {
        OpenUDID localInstance = instance;
        if (localInstance == null) {
            synchronized (OpenUDID.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OpenUDID();
                }
            }
        }
        return localInstance;
    }

    public void setPlatform(@Nullable MRGSPlatform platform) {
        this.platform = platform;
    }

    public void setAnonymizationEnabled(boolean anonymizationEnabled) {
        isAnonymizationEnabled = anonymizationEnabled;
    }

    /**
     * The in-memory path calls back at once on the caller's thread. The queued path calls back on
     * the main thread if the caller was on it, and otherwise on the executor thread.
     */
    @AnyThread
    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> callback) {
        if (openUDID != null) {
            callback.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, callback);
        }
    }

    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull Consumer<String> callback) {
        // Captured before submitting, because inside the task the current thread is always the
        // executor thread.
        final boolean isMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // Checked again inside the task because an earlier queued lookup may have set it after
            // the caller's check.
            if (openUDID != null) {
                delegateResult(callback, openUDID, isMainThread);
                return; // in memory, done
            }

            // Try restore from preferences
            String openUDIDFromCache = storage.getOpenUDID();
            // A stored value on the invalid list is ignored and the chain goes on, so a later
            // source overwrites it.
            if (openUDIDFromCache != null && !IdClient.INVALID_IDS.contains(openUDIDFromCache)) {
                openUDID = openUDIDFromCache;
                MRGSLog.d(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(callback, openUDID, isMainThread);
                return; // in cached, done
            }

            // Try to get the id shared by another application
            try {
                MRGSOpenUdidClient mrgsClient = MRGSOpenUdidClient.getClient(context);
                if (mrgsClient.isServiceAvailable()) {
                    // Blocks the executor thread. Any exception here, including one from
                    // getClient, is logged and the chain moves on.
                    String openUsdidFromPrefs = mrgsClient.getOpeUDIDIBlocking();
                    if (MRGSStringUtils.isNotEmpty(openUsdidFromPrefs)) {
                        MRGSLog.d(TAG + "#retrieveOpenUDID, got UDID from another application");
                        openUDID = openUsdidFromPrefs;
                        storage.setOpenUDID(openUDID);
                        delegateResult(callback, openUDID, isMainThread);
                        return; // in cached, done
                    }
                } else {
                    MRGSLog.d(TAG + "#retrieveOpenUDID, shared udid service is not available.");
                }
            } catch (Throwable error) {
                MRGSLog.d(TAG + "#retrieveOpenUDID, get shared udid failed, cause: " + error);
            }

            // Both wrappers must have had init called. Otherwise the callback gets null and
            // nothing is stored or generated, so a later call runs the full chain again.
            if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                delegateResult(callback, null, isMainThread);
                return;
            }

            // Try to retrieve AdvertisingID
            String openUDIDFromAdvertisingId = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(openUDIDFromAdvertisingId) && !IdClient.INVALID_IDS.contains(openUDIDFromAdvertisingId)) {
                openUDID = openUDIDFromAdvertisingId;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(callback, openUDID, isMainThread);
                return;
            }

            // Try to retrieve VendorId
            String openUDIDFromVendorId = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(openUDIDFromVendorId) && !IdClient.INVALID_IDS.contains(openUDIDFromVendorId)) {
                openUDID = openUDIDFromVendorId;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(callback, openUDID, isMainThread);
                return;
            }

            // Reached only when no earlier source gave a usable id; the generated id is then
            // stored like the others.
            openUDID = generateDeviceId(context);

            storage.setOpenUDID(openUDID);
            MRGSLog.d(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);

            delegateResult(callback, openUDID, isMainThread);
        });
    }

    /**
     * Retries only on TimeoutException, sleeping the next attempt number times 3 seconds. Attempts
     * 0, 1 and 2 time out and sleep 3, 6 and 9 seconds. A timeout at attempt 3 is logged and gives
     * null, so there are at most four calls and 18 seconds of sleep. Other exceptions and a
     * missing-class error give null at once.
     */
    @Nullable
    @VisibleForTesting
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient client, int attempt) {
        String clientName = client.getClass().getSimpleName();
        try {
            IdClient.Info info = client.getInfo(context);
            return info.getId();
        } catch (TimeoutException error) {
            if (attempt < 3) {
                int nextAttempt = attempt + 1;
                // RETRY_DELAY is already in milliseconds
                long delay = nextAttempt * RETRY_DELAY;
                MRGSThreadUtil.sleepSilently(delay);
                return tryRetrieveInfo(context, client, nextAttempt);
            } else {
                MRGSLog.error(clientName + " Couldn't retrieve id, because of timeout", error);
            }
            return null;
        } catch (Exception error) {
            MRGSLog.error(clientName + " Couldn't retrieve id", error);
            return null;
        } catch (NoClassDefFoundError error) {
            MRGSLog.error(clientName + " don't have dependencies", error);
            return null;
        }
    }

    /**
     * Also forwards a null id, which callers receive when the wrappers were not initialized.
     */
    private void delegateResult(@NonNull Consumer<String> callback, @Nullable String openUDID, boolean isMainThread) {
        if (isMainThread) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.accept(openUDID));
        } else {
            callback.accept(openUDID);
        }
    }

    // MARK: - Generate OpenUDID

    @NonNull
    @VisibleForTesting
    String generateDeviceId(@NonNull Context context) {
        // FACEBOOK_CLOUD gets a random UUID kept under its own key; every other platform,
        // including an unset null platform, uses the default chain.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }
        return generateDeviceIdDefault(context);
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        // Prefer our OpenUDID over system default if it was created
        String udid = "";
        // An id stored here by an earlier generation wins, so repeated generation returns the same
        // value.
        String mrgsUDID = MRGS.getUserDefaults("OpenUdid", null);
        if (MRGSStringUtils.isNotEmpty(mrgsUDID)) {
            return mrgsUDID;
        }

        if (!isAnonymizationEnabled) {
            // An empty or 14-character ANDROID_ID fails the length check below and leaves udid
            // empty for the MediaDrm fallback.
            String systemDefaultUdid = getAndroidId(context);
            // Skip the known invalid ANDROID_ID value and too short ids
            if (!systemDefaultUdid.equals("9774d56d682e549c") && systemDefaultUdid.length() >= 15) {
                udid = systemDefaultUdid;
            }
        }

        // Fall back to the MediaDrm device id
        if (MRGSStringUtils.isEmpty(udid)) {
            udid = generateDrmDeviceId();
        }

        if (MRGSStringUtils.isEmpty(udid)) {
            // Last resort: a random id, new each time this point is reached without a stored
            // value.
            udid = UUID.randomUUID().toString();
        }
        // Cache it
        MRGS.setUserDefaults("OpenUdid", udid);
        return udid;
    }

    /**
     * Hashes the DRM device unique id bytes into a name-based UUID, so the same device yields the
     * same string. Any exception is logged and gives null, and the MediaDrm object is released in
     * every case.
     */
    @Nullable
    private String generateDrmDeviceId() {
        MediaDrm wvDrm = null;
        try {
            UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
            wvDrm = new MediaDrm(widevineUuid);
            byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return UUID.nameUUIDFromBytes(widevineId).toString();
        } catch (Exception error) {
            MRGSLog.error("Couldn't generate device id with MediaDrm, cause: " + error);
        } finally {
            if (wvDrm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wvDrm.release();
                } else {
                    wvDrm.release();
                }
            }
        }

        return null;
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        // Generated on first use and read back from user defaults on later calls.
        String fbid = MRGS.getUserDefaults("fbid", null);
        if (fbid == null) {
            fbid = UUID.randomUUID().toString();
            MRGS.setUserDefaults("fbid", fbid);
        }
        return fbid;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes empty so the caller's equals and length checks cannot throw.
        return id != null ? id : "";
    }
}
