package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * This protocol process messages from the bank
 */

public interface MRGSBillingDelegate {

    /**
     * Fails to receive products response from billing.
     * This is not regular cases, but it coould be happend when:
     * - google billing has no relation between application and his
     * google account
     * - products (skuid) are not defined on Products console
     * - mistakes with defining products
     * @param response has invalid products description
     */
    void onReceiveProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response);

    /**
     * Billing has returned products response.
     * Note: there is always exists possibility that products response will return
     * with an error. See more description on {@link #onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse)}
     * @param response with validated products
     */
    void onReceiveProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response);

    /**
     * Billing has verified transaction and gently return a feedback.
     * Get ready to store this transaction data and consume it as soon as possible.
     * After successful saving, MRGSBanking service has to be notifying about transaction consuming.
     *
     * @param transaction data
     */
    void onReceiveSuccessfulPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult transaction);

    /**
     * Successful transaction was failed to be verified by MRGSBanking service.
     * Wait until {@link #onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult)} will be invoked.
     *
     * @param transaction data
     */
    void onReceiveFailedPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult transaction);

    /**
     * Process cancelled purchase to the application.
     * This method will called only when purchase was cancelled manually from the application.
     * For  purchases cancelled with Buy screen or any other billing feedback
     * {@link #onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult)} will be invoked
     *
     * @param purchaseResult cancelled purchase data
     */
    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /**
     * Invoked when receipt was not validated and pending
     *
     * @param purchaseResult data of the transaction
     */
    void onReceivePendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    /**
     * Invoked when restoring of transactions has been completed.
     */
    void onTransactionsRestoreCompleted();
}
