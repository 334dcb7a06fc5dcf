/*
 * Reports advertising failure events to MRGSMetrics. Each public method maps one event to its own
 * fixed negative metric code and passes the campaign id through trackMetric.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingMetrics {

    public static void appWasClosed(String campaignIdAsString) {
        trackMetric(-8, campaignIdAsString);
    }

    public static void appCrashed(String campaignIdAsString) {
        trackMetric(-9, campaignIdAsString);
    }

    public static void contentLoadingError(String campaignIdAsString) {
        trackMetric(-10, campaignIdAsString);
    }

    public static void hashCheckingError(String campaignIdAsString) {
        trackMetric(-11, campaignIdAsString);
    }

    public static void localHashCheckingError(String campaignIdAsString) {
        trackMetric(-12, campaignIdAsString);
    }

    public static void linkCheckingError(String campaignIdAsString) {
        trackMetric(-14, campaignIdAsString);
    }

    public static void zipExtractError(String campaignIdAsString) {
        trackMetric(-15, campaignIdAsString);
    }

    /**
     * Sends a count of 1, with 0 as the third argument, and the campaign id parsed as an int. If
     * parsing fails, as for null, "abc" or "3000000000" (which overflows int), the metric is sent
     * with -1 instead. Because any Exception is caught, a failure inside the first addMetric call
     * also leads to a second call with -1.
     */
    private static void trackMetric(int metric, String campaignIdAsString) {
        try {
            MRGSMetrics.addMetric(metric, 1, 0, Integer.parseInt(campaignIdAsString));
        } catch (Exception e) {
            MRGSMetrics.addMetric(metric, 1, 0, -1);
        }
    }

}
