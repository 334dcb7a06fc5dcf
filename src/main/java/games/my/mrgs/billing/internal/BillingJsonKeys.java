/*
 * Names the JSON field keys used in billing data: the "sq" SKU parameter, response and error
 * fields, and product and transaction ids.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class BillingJsonKeys {
    @NotNull
    private static final String KEY_SQ = "sq";
    @NotNull
    private static final String KEY_RESPONSE = "response";
    @NotNull
    private static final String KEY_ERROR = "error";
    @NotNull
    private static final String KEY_ERROR_TEXT = "errorText";
    @NotNull
    private static final String KEY_PRODUCTS = "products";
    @NotNull
    private static final String KEY_PRODUCT_ID = "productId";
    /**
     * "sq", "transactionId" and "developerPayload" match the literals that
     * AmazonBillingProvider.sendReceipt puts into its receipt request.
     */
    @NotNull
    private static final String KEY_TRANSACTION_ID = "transactionId";
    @NotNull
    private static final String KEY_PAYMENT_AMOUNT = "paymentAmount";
    /**
     * Flags for test, trial and intro-offer purchases, followed by payload and expiry-date keys.
     */
    @NotNull
    private static final String KEY_IS_TEST_PURCHASE = "isTestPurchase";
    @NotNull
    private static final String KEY_IS_TRIAL_PERIOD = "isTrialPeriod";
    @NotNull
    private static final String KEY_IS_IN_INTRO_OFFER_PERIOD = "isInIntroOfferPeriod";
    @NotNull
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    @NotNull
    private static final String KEY_EXPIRES_DATE = "expiresDate";
}
