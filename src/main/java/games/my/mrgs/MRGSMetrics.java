/*
 * Records analytics metrics and purchase events and fans each one out to several sinks. Every
 * addMetric overload fills the arguments it lacks with value 1, level 0 and objectID 0, then calls
 * one of two four-argument methods. Each of those builds a MetricEvent, adds it to the shared
 * MetricsCenter singleton, and then passes the same numbers to the mob-tracking and metrics
 * dispatchers. addPurchase sends an event to MetricsCenter or to the transfer manager's sending
 * buffer, depending on its kind, and then updates the core diagnostic purchase count.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Locale;

public final class MRGSMetrics
{
    @SuppressWarnings("WeakerAccess") public static final int APP_RUN = -1;
    public static final int APP_RUN_REG_OBJECT = 1;
    public static final int APP_RUN_RESUME_OBJECT = 2;
    public static final int APP_RUN_CLEAN_START_OBJECT = 3;
    @SuppressWarnings("WeakerAccess")
    public static final int NOTIFICATION_SHOW = -6;
    @SuppressWarnings("WeakerAccess")
    public static final int NOTIFICATION_CLICK = -7;
    
    /**
     * For example, addMetric(5) becomes addMetric(5, 1, 0, 0), which counts one occurrence with no
     * level or object grouping.
     */
    public static void addMetric(final int metricID) {
        addMetric(metricID, 1, 0, 0);
    }
    
    public static void addMetric(final String enumValue) {
        addMetric(enumValue, 1, 0, 0);
    }
    
    public static void addMetric(final int metricID, final int value) {
        addMetric(metricID, value, 0, 0);
    }
    
    public static void addMetric(final String enumValue, final int value) {
        addMetric(enumValue, value, 0, 0);
    }
    
    public static void addMetric(final int metricID, final int value, final int level) {
        addMetric(metricID, value, level, 0);
    }
    
    public static void addMetric(final String enumValue, final int value, final int level) {
        addMetric(enumValue, value, level, 0);
    }

    /**
     * @param metricID metric identifier
     * @param value any number
     * @param level metric can be increased by level (play sessions)
     * @param objectID context object details (any id for metrics grouping reference)
     */
    public static void addMetric(final int metricID, final int value, final int level, final int objectID) {
        // The int overload posts all of its work to a background thread, so it returns before the
        // event reaches MetricsCenter or the dispatchers.
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSLog.v("[METRICS] " + String.format(Locale.US,
                    "addMetric(%d, %d, %d, %d)", metricID, value, level, objectID));

            // The event is built and stored before either dispatcher is called, so MetricsCenter
            // receives it even if a later dispatcher throws inside the background task.
            MetricEvent event = MetricEvent.newEvent(metricID)
                    .setValue(value)
                    .setLevel(level)
                    .setObjectId(objectID)
                    .build();
            MetricsCenter.getInstance().addEvent(event);
            MRGSMobTrackingDispatcher.dispatchMetricEvent(metricID, value, level, objectID);
            MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(metricID, value, level, objectID);
        });
    }
    
    /**
     * @param enumValue metric can be increased by enumValue (tutorial steps, menu and so on)
     */
    public static void addMetric(final String enumValue, final int value, final int level, final int objectID) {
        // Unlike the int overload, this one runs entirely on the caller's thread, so its logging,
        // event building and dispatching all block the caller.
        MRGSLog.v("[METRICS] " + String.format(Locale.US,
                "addMetric(%s, %d, %d, %d)", enumValue, value, level, objectID));

        MetricEvent event = MetricEvent.newEvent(enumValue)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectID)
                .build();
        MetricsCenter.getInstance().addEvent(event);
        MRGSMobTrackingDispatcher.dispatchMetricEvent(enumValue, value, level, objectID);
        MRGSAppsflyerMetricsDispatcher.dispatchMetricEvent(enumValue, value, level, objectID);
    }
    
    public static void addPurchase(@NonNull MRGSPurchaseEvent event) {
        MRGSLog.function();
        try {
            // A Google event is forwarded to mob tracking with its SKU details, purchase data and
            // signature. If it is not a custom event, it also reaches the sending-buffer branch
            // below.
            if (event instanceof MRGSPurchaseEvent.GooglePurchaseEvent) {
                MRGSPurchaseEvent.GooglePurchaseEvent googleEvent = (MRGSPurchaseEvent.GooglePurchaseEvent) event;
                MRGSMobTrackingDispatcher.dispatchPurchase(
                        googleEvent.skuDetails, googleEvent.purchaseData, googleEvent.dataSignature
                );
            }
            
            // A custom event contributes only its revenue to MetricsCenter and is never turned
            // into a request.
            if (event instanceof MRGSPurchaseEvent.CustomPurchaseEvent) {
                MRGSPurchaseEvent.CustomPurchaseEvent customEvent = (MRGSPurchaseEvent.CustomPurchaseEvent) event;
                MetricsCenter metricsCenter = MetricsCenter.getInstance();
                metricsCenter.addPurchaseEvent(customEvent.getRevenue());
            } else {
                MRGSTransferManager.addToSendingBuffer(
                        event.toRequest()
                );
            }
            
            // The diagnostic purchase count is reached only when the earlier steps did not throw.
            MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).addPurchase();
        } catch (Throwable e) {
            MRGSLog.error("MRGSMetrics.addPurchase(), exception: " + e);
        }
    }
}
