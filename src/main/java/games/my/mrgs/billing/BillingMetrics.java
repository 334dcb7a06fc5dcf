/*
 * Records billing events as counters through MRGSMetrics. Every call passes the group BANK and a
 * count of 1. Most events send two metrics: one built from the BANK_STATE constants or literal
 * ids, and one built from a category enum. The enum ids fall into ranges: 100s for product
 * loading, 200s for purchasing, 300s for validation and 400s for consuming. The class has only
 * static methods and a private constructor, so it is never instantiated.
 */
package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BillingMetrics {

    /**
     * Group id shared by every metric this class sends.
     */
    private static final int BANK = -2;

    private static final int BANK_STATE_PURCHASING = 0;
    private static final int BANK_STATE_PURCHASED = 1;
    private static final int BANK_STATE_FAILED = 2;
    private static final int BANK_STATE_RESTORED = 3;
    private static final int BANK_STATE_PENDING = 4;
    private static final int BANK_STATE_USER_CANCELED = 12;


    private BillingMetrics() {
    }

    public static void logCanceledEvent() {
        // Canceled and failed purchases share BANK_STATE_FAILED as the third argument. The fourth
        // argument and the second metric's enum id tell them apart.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.CANCELED.objectId);
    }

    public static void logConsumingFailedEvent() {
        // Sends a single metric, with no paired constant-based metric.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ConsumingState.FAILED.objectId);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_PENDING);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.FAILED.objectId);
    }

    public static void logFailedValidationEvent() {
        // Literal ids with no named constant. Keep them in step with whatever reads these metrics.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 9);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.INVALID.objectId);
    }

    public static void logPendingEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PENDING, 6);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PENDING.objectId);
    }

    public static void logProductsLoadingFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ProductLoadingState.LOADING_FAILED.objectId);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_RESTORED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PURCHASED.objectId);
    }

    public static void logPurchasingEvent() {
        // Sends three metrics, more than any other event, ending with the purchasing START id 200.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 2);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.START.objectId);
    }

    public static void logRefundEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.REFUNDED.objectId);
    }

    public static void logRestoredEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_RESTORED, 5);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.RESTORED.objectId);
    }

    public static void logServerErrorEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 10);
        // Server errors and unreachable servers both report ValidationState.FAILED. Only the
        // literal in the first metric, 10 or 11, separates them.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

    public static void logStartValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 6);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.START.objectId);
    }

    public static void logSuccessfulValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 8);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.VALID.objectId);
    }

    public static void logUnreachableServerEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 11);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

    /**
     * Each enum stores its numeric id in objectId, which the log methods pass straight to
     * MRGSMetrics.
     */
    private enum ConsumingState {
        FAILED(400);

        final int objectId;

        ConsumingState(int objectId) {
            this.objectId = objectId;
        }
    }

    private enum ProductLoadingState {
        LOADING_FAILED(100);

        final int objectId;

        ProductLoadingState(int objectId) {
            this.objectId = objectId;
        }
    }

    /**
     * Ids run in order from 200 for START to 206 for REFUNDED.
     */
    private enum PurchasingState {
        START(200),
        PURCHASED(201),
        PENDING(202),
        CANCELED(203),
        RESTORED(204),
        FAILED(205),
        REFUNDED(206);

        final int objectId;

        PurchasingState(int objectId) {
            this.objectId = objectId;
        }

    }

    /**
     * Ids run from 300 for START to 303 for FAILED. FAILED is shared by two log methods.
     */
    private enum ValidationState {
        START(300),
        VALID(301),
        INVALID(302),
        FAILED(303);

        final int objectId;

        ValidationState(int objectId) {
            this.objectId = objectId;
        }
    }

}
