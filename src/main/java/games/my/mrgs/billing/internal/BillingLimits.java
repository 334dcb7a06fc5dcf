/*
 * Declares a single private default limit constant, 350, for billing.
 */
package games.my.mrgs.billing.internal;

/**
 * Ограничения биллинга
 */
public final class BillingLimits {

    private static final int DEFAULT_LIMIT = 350;
}
