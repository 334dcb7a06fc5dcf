/*
 * Static entry points that forward metric events and ad revenue to the AppsFlyer provider held by
 * the service instance. Each call looks the provider up again and does nothing when it is null, so
 * events sent before a provider exists are dropped rather than queued.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAppsflyerMetricsDispatcher {

    @Nullable
    private static AppsFlyerProvider getAppsflyerProvider() {
        // The cast requires MRGService.getInstance() to return an MRGServiceImpl; any other type
        // throws ClassCastException here.
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
    }

    public static void dispatchMetricEvent(final int value, final int that, final int custId, final int timeOnPage) {
        final AppsFlyerProvider appsFlyerProvider = getAppsflyerProvider();
        if (appsFlyerProvider != null) {
            appsFlyerProvider.dispatchMetricEvent(value, that, custId, timeOnPage);
        }
    }

    public static void dispatchMetricEvent(final String eventName, final int amount, final int rating, final int _package) {
        final AppsFlyerProvider appsFlyerProvider = getAppsflyerProvider();
        if (appsFlyerProvider != null) {
            appsFlyerProvider.dispatchMetricEvent(eventName, amount, rating, _package);
        }
    }

    /**
     * otherInfo may be null and is passed on unchanged.
     */
    public static void dispatchAdRevenue(@NonNull String network, @NonNull String mediationNetwork, @NonNull String currencyCode, double amount, @Nullable Map<String, String> otherInfo) {
        final AppsFlyerProvider appsFlyerProvider = getAppsflyerProvider();
        if (appsFlyerProvider != null) {
            appsFlyerProvider.logAdRevenue(network, mediationNetwork, currencyCode, amount, otherInfo);
        }
    }
}
