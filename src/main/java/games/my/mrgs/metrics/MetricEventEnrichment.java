/*
 * Adds context fields to metric events in two stages and returns each result through a consumer.
 * enrichBefore runs when an event is recorded and adds user, locale and app fields as they stand
 * at that moment. enrichAfter runs on a stored batch when it is sent; it waits for the device id
 * from getOpenUDID and then adds the same device and ad identifiers to every event. Both stages
 * rebuild through newBuilder, so earlier fields and eventTime remain.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.List;

final class MetricEventEnrichment {
    public static void enrichBefore(@NonNull MetricEvent event, @NonNull Consumer<MetricEvent> consumer) {
        // The consumer is called synchronously, before this method returns.
        consumer.accept(event.newBuilder()
                .putOpt("userId", MRGSUsers.getInstance().getCurrentUserId())
                .putOpt("mygamesUserId", MyGamesUtils.retrieveUserId())
                .putOpt("country", MRGSDevice.getInstance().getCountry())
                .putOpt("language", MRGSDevice.getInstance().getLanguage())
                .putOpt("appVersion", MRGSApplication.getInstance().getApplicationVersion())
                .putOpt("appBuild", MRGSApplication.getInstance().getApplicationBuild())
                .build()
        );
    }

    public static void enrichAfter(@NonNull List<MetricEvent> events, @NonNull Consumer<List<MetricEvent>> consumer) {
        // The consumer is called only from this callback, on whatever thread getOpenUDID uses for
        // it.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            // The cast throws ClassCastException inside the callback if the service is some other
            // implementation.
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            final String adId = DeviceUtils.getAdvertisingId();
            final String vendorId = DeviceUtils.getVendorId();
            // These ids are read once and shared by every event in the batch.
            final String appsFlyerId = service.getAppsFlyerId();

            final List<MetricEvent> newEvents = new ArrayList<>();
            for (MetricEvent event: events) {
                MetricEvent.Builder eventBuilder = event.newBuilder()
                        .putOpt("deviceId", deviceId)
                        .putOpt("idfa", adId)
                        .putOpt("idfv", vendorId);

                // An empty AppsFlyer id is skipped, while the other ids are skipped only when
                // null.
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    eventBuilder.putOpt("appsflyerId", appsFlyerId);
                }

                // Rebuilding keeps the eventTime the event was made with.
                newEvents.add(eventBuilder.build());
            }

            consumer.accept(newEvents);
        });
    }

}
