/*
 * Entry point for metrics. addEvent enriches each event and stores it on a single background
 * thread, then flushIfNeed sends once 5 events are stored or 300 seconds have passed since the
 * last send. flush reads and clears storage and passes the batch through enrichAfter to
 * serviceApi().metrics. The purchase methods bypass storage and send straight away once the device
 * id arrives. The single instance is created lazily with double-checked locking on a volatile
 * field.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricsCenter {
    /**
     * 300, compared with differences of MRGS.timeUnix().
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5); // send metrics every 5 min
    private static volatile MetricsCenter instance;

    /**
     * Starting at 0 makes the time condition true on the first check, so the first stored event
     * triggers a flush.
     */
    private volatile long lastSentTime = 0L;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final MetricEventStorage storage;

    @NonNull
    public static MetricsCenter getInstance() {
        MetricsCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (MetricsCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return localInstance;
    }

    MetricsCenter(@NonNull Context context) {
        storage = new MetricEventStorage(context);
    }

    /**
     * Fails before reading anything if the service API is missing; the user, country and ids are
     * read on the caller's thread, and only the send waits for the device id.
     */
    public void addPurchaseEvent(@NonNull MRGSRevenue revenue) throws IllegalStateException {
        MRGServiceApi serviceApi = TransferManager.serviceApi();
        if (serviceApi == null) throw new IllegalStateException("MRGService wasn't initialized");

        // Without a current user the id is sent as an empty string.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String adId = DeviceUtils.getAdvertisingId();
        final String vendorId = DeviceUtils.getVendorId();
        final String appsFlyerId = ((MRGServiceImpl)MRGService.getInstance()).getAppsFlyerId();

        MRGSDevice.getInstance().getOpenUDID(
                deviceId -> serviceApi.customPurchaseEvent(revenue,
                        userId, deviceId, country, adId, vendorId, appsFlyerId
                )
        );
    }

    public void addHistoryPurchaseEvent(@NonNull InAppHistoryPurchase purchase) throws IllegalStateException {
        MRGServiceApi serviceApi = TransferManager.serviceApi();
        if (serviceApi == null) throw new IllegalStateException("MRGService wasn't initialized");

        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String adId = DeviceUtils.getAdvertisingId();
        final String vendorId = DeviceUtils.getVendorId();
        final String appsFlyerId = ((MRGServiceImpl)MRGService.getInstance()).getAppsFlyerId();

        MRGSDevice.getInstance().getOpenUDID(
                deviceId -> serviceApi.historyPurchaseEvent(purchase,
                        userId, deviceId, country, adId, vendorId, appsFlyerId
                )
        );
    }

    public void addEvent(@NonNull MetricEvent event) {
        // Enrichment and storage run on the single-thread executor, so stored events keep the
        // order of addEvent calls; enrichBefore calls its consumer within the same task.
        executor.execute(() ->
                MetricEventEnrichment.enrichBefore(event, e -> {
                    storage.addEvent(e);
                    flushIfNeed();
                })
        );
    }

    /**
     * Synchronized on this instance, so two checks cannot both pass and flush at the same time;
     * flush called directly does not take this lock.
     */
    public synchronized void flushIfNeed() {
        // With 4 stored events and a send 100 seconds ago nothing happens; the fifth event makes
        // the count 5 and triggers a flush.
        if (storage.getCount() >= 5 || MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
            flush();
        }
    }

    public void flush() {
        // Before initialization the events stay stored and lastSentTime is unchanged, so the next
        // addEvent checks again.
        if (MRGService.getInstance().isInitialized()) {
            // Set before reading, so the 300-second window restarts even when storage is empty.
            lastSentTime = MRGS.timeUnix();
            List<MetricEvent> events = storage.readAndClear();

            // Storage is already cleared here, so from this point the events exist only in this
            // list and the enrichment callback.
            if (!events.isEmpty()) {
                MetricEventEnrichment.enrichAfter(events, TransferManager.serviceApi()::metrics);
            }
        }
    }
}
