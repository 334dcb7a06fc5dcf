/*
 * Declares, for library-internal use, the calls for reading an ID, setting the customer user ID,
 * logging ad revenue with an optional parameter map, and dispatching metric events.
 */
package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface AppsFlyerProvider {

    @NonNull
    String getAppsFlyerId();

    void setCustomerUserId(@NonNull String userId);

    void logAdRevenue(
        @NonNull String monetizationNetwork,
        @NonNull String mediationNetwork,
        @NonNull String currencyCode,
        double revenueAmount,
        @Nullable Map<String, String> additionalParameters
    );

    /**
     * The two overloads take the same three counters and differ only in the leading key, a
     * provider name or a day number.
     */
    void dispatchMetricEvent(String provider, int minutes, int mobclicks, int inappcount);

    void dispatchMetricEvent(int daynum, int minutes, int mobclicks, int inappcount);
}
