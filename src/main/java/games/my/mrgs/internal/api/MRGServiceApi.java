package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import org.json.JSONObject;

/**
 * Internal calls to the MRGS backend. Each call queues a request rather than returning a result.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGServiceApi {

    /**
     * Sends the app configuration to the MRGS server.
     *
     * @param trackingEnabled State of GDPR
     */
    void config(boolean trackingEnabled);

    /**
     * Sends metrics to the MRGS server.
     * @param events Metrics
     */
    void metrics(@NonNull List<MetricEvent> events);

    /**
     * Generic method to send events.
     * @param resource Endpoint resource to send the events to
     * @param source Events to send
     */
    void events(@NonNull String resource, @NonNull List<JSONObject> source);

    /**
     * Sends a event about purchase to the MRGS service
     *
     * @param source purchase info
     * @param userId User ID
     * @param deviceId Device ID
     * @param country Country of the user
     * @param idfa IDFA of the device
     * @param idfv IDFV of the device
     */
    void customPurchaseEvent(@NonNull MRGSRevenue source, @NonNull String userId,
                             @NonNull String deviceId, @NonNull String country,
                             @Nullable String idfa, @Nullable String idfv,
                             @Nullable String appFlyerId);

    /**
     * Sends a purchase restored from purchase history. The payload has the same shape as
     * customPurchaseEvent, plus a subscription flag taken from the purchase type.
     */
    void historyPurchaseEvent(@NonNull InAppHistoryPurchase historyRecord, @NonNull String userId,
                              @NonNull String deviceId, @NonNull String country,
                              @Nullable String idfa, @Nullable String idfv,
                              @Nullable String appFlyerId);
}
