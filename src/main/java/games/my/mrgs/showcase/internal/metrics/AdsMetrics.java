/*
 * Maps showcase failure events to fixed negative metric codes. Each event is recorded as one
 * occurrence, tagged with the campaign id parsed as an integer.
 */
package games.my.mrgs.showcase.internal.metrics;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdsMetrics {

    /**
     * A null or non-numeric id is counted as -1.
     */
    public static void appWasClosed(String campaignId) {
        trackMetric(-8, campaignId);
    }

    public static void contentLoadingError(String campaignId) {
        trackMetric(-10, campaignId);
    }

    public static void hashCheckingError(String campaignId) {
        trackMetric(-11, campaignId);
    }

    public static void localHashCheckingError(String campaignId) {
        trackMetric(-12, campaignId);
    }

    public static void linkCheckingError(String campaignId) {
        trackMetric(-14, campaignId);
    }

    /**
     * Each call records a count of 1 and passes 0 as the third argument. For example, "42" is
     * recorded as 42. An id too large for an int, such as "99999999999", also lands in the catch
     * and is recorded as -1.
     */
    private static void trackMetric(int metric, String campaignId) {
        try {
            MRGSMetrics.addMetric(metric, 1, 0, Integer.parseInt(campaignId));
        } catch (NumberFormatException e) {
            MRGSMetrics.addMetric(metric, 1, 0, -1);
        }
    }
}
