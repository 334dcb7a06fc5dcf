package games.my.mrgs.showcase.internal.metrics;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

/**
 * Each method counts one metric event keyed by the campaign id, with a fixed negative code per
 * error kind.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdsMetrics {

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric id, so ids must be
     * decimal integers.
     */
    public static void appWasClosed(String campaignId) {
        MRGSMetrics.addMetric(-8, 1, 0, Integer.parseInt(campaignId));
    }

    public static void contentLoadingError(String campaignId) {
        MRGSMetrics.addMetric(-10, 1, 0, Integer.parseInt(campaignId));
    }

    public static void hashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-11, 1, 0, Integer.parseInt(campaignId));
    }

    public static void localHashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-12, 1, 0, Integer.parseInt(campaignId));
    }

    public static void linkCheckingError(String campaignId) {
        MRGSMetrics.addMetric(-14, 1, 0, Integer.parseInt(campaignId));
    }
}
