package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holder of the billing model types only. It is never instantiated.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /**
     * Wrapper for transaction data for messages from Bank
     */
    public interface MRGSBankTransaction {
        /**
         * @return receipt of the successful purchase.
         */
        String getRawPurchaseResult();

        /**
         * @return an ID intended to uniquely identify the transaction.
         */
        String getTransactionId();

        /**
         * @return signature for this purchase. Says that source of this transaction is Billing.
         */
        String getSignature();

        long getOriginalPurchaseTime();

        long getExpiryTime();

        /**
         * Gets transaction quantity
         *
         * @return quantity of the successful purchased items. Greater, or equals to 1,
         * depending of qunatity option in your In-App dashboard item.
         */
        int getQuantity();

        /**
         * Gets transaction usd price
         *
         * @return amount of USD currency
         */
        double getUsd();

        /**
         * @return true if this purchase is made in sandbox mode
         */
        boolean isSandbox();

        /**
         * @return true if this is the first transaction with this device
         */
        boolean isFirstForDevice();

        /**
         * @return true if this is the first time the current user has made a purchase
         */
        boolean isFirstForUser();

        /**
         * @return true if this is the first transaction with the application
         */
        boolean isFirstForApplication();
    }

    /**
     * This interface will be notified about successful purchase to the MRGS Bank
     */
    public interface MRGSBankPurchaseResult {
        /**
         * @return billing product which is related to this purchase
         */
        @Nullable
        MRGSBillingProduct getPurchaseItem();
        /**
         * @return a sku product identifier of current purchase
         */
        @NonNull
        String getProductId();

        /**
         * @return MRGSBankTransaction wrapper object that form logic of this result
         * @see MRGSBankTransaction
         */
        @Nullable
        MRGSBankTransaction getTransaction();

        /**
         * @return developer payload string. May be set by
         * {@link MRGSBilling#buyItem(String, String)} and can transmit any data.
         */
        @NonNull
        String getDeveloperPayload();

        /**
         * @return true if result has an error, false otherwise
         */
        boolean isError();

        /**
         * @return {@link MRGSError} object
         */
        @Nullable
        MRGSError getError();
    }

    /**
     * The model for bank products request results
     *
     * @see MRGSBillingDelegate#onReceiveProductsResponse(MRGSBankProductsResponse)
     * @see MRGSBillingDelegate#onReceiveProductsError(MRGSBankProductsResponse)
     */
    public interface MRGSBankProductsResponse {
        /**
         * @return list of products which are valid and can be used to buy it from the billing
         */
        @Nullable
        List<MRGSBillingProduct> getValidItems();

        /**
         * @return list of products which are invalid. Most likely there are mistakes when
         * products IDs(SKU) was defined in the Products console
         */
        @Nullable
        List<String> getInvalidItems();

        /**
         * @return true if some error was occurred while products request was handling, false otherwise.
         */
        boolean isError();

        /**
         * @return an instance of {@link MRGSError} if error was handled, null otherwise
         */
        @Nullable
        MRGSError getError();
    }

    /**
     * Model for bank products request.
     *
     * @see #add(String, String)
     * @see MRGSBilling#requestProductsInfo(MRGSBankProductsRequest)
     */
    public static class MRGSBankProductsRequest {
        /**
         * The request is a set of (sku, type) pairs, so adding an equal pair twice keeps one
         * entry, as decided by MRGSPair equality.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        /**
         * Create Bank products request object.
         */
        public MRGSBankProductsRequest() {
        }

        /**
         * Create Bank products request object.
         *
         * @param sku          product identifier at Google Developer Console
         * @param productsType product type
         */
        public MRGSBankProductsRequest(String sku, String productsType) {
            // The same path as add, so one-item construction and add behave identically.
            add(sku, productsType);
        }

        /**
         * Add a product identifier to the request. The product type must be defined at the same time.
         *
         * @param sku          current product type
         * @param productsType three possible values: MRGSBillingProduct.CONS - for consumed in-app purchase,
         *                     MRGSBillingProduct.NONCONS - for non-consumable in-app purchase,
         *                     MRGSBillingProduct.SUBS - for subscription
         */
        public void add(String sku, String productsType) {
            // A single sku is wrapped in a one-element list and goes through the collection form.
            add(Collections.singletonList(sku), productsType);
        }

        /**
         * Add a collection of products to the request. The product type must be defined at the same time.
         *
         * @param sku          collection of products identifiers (SKUs)
         * @param productsType product type
         */
        public void add(Collection<String> sku, String productsType) {
            // Every sku in the collection gets the same product type. A null collection throws
            // NullPointerException.
            for (String skuItem : sku) {
                items.add(new MRGSPair<>(skuItem, productsType));
            }
        }

        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public Set<MRGSPair<String, String>> getItems() {
            // This returns the live set, not a copy, so changes made by the caller change this
            // request.
            return items;
        }

        /**
         * @return true if list is empty, false otherwise
         */
        public boolean isEmpty() {
            // An empty request has no (sku, type) pairs, for example when it was built with the
            // no-argument constructor and nothing was added.
            return items.isEmpty();
        }

        @Override
        @NonNull
        public String toString() {
            return "MRGSBankProductsRequest{" +
                    "items=" + items +
                    '}';
        }
    }

    public static class MRGSBankPurchaseRequest {
        /**
         * Fallback quantity, used by the constructors without a quantity and whenever a
         * non-positive quantity is given.
         */
        private static final int DEFAULT_QUANTITY = 1;

        private final String productId;
        private final Optional<String> developerPayload;
        @Nullable
        private String obfuscatedAccountId;
        @Nullable
        private String obfuscatedProfileId;
        @Nullable
        private String promoCode;

        /**
         * Starts empty, so getOldSubscriptionId returns null until setOldSubscriptionId is called.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();

        // default 1
        private int quantity;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            // Without a payload argument the Optional is empty, so hasDeveloperPayload returns
            // false.
            this.developerPayload = Optional.empty();
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.ofNullable(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload, int quantity) {
            this.productId = productId;
            this.developerPayload = Optional.ofNullable(developerPayload);

            // Zero or negative quantities are replaced by 1. For example, 0 or -3 both become 1,
            // while 5 stays 5.
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        @Nullable
        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        @Nullable
        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        @Nullable
        public String getOldSubscriptionId() {
            // Converts the empty Optional to null for the @Nullable getter.
            return oldSubscriptionId.orElse(null);
        }

        public String getProductId() {
            return productId;
        }

        @Nullable
        public String getPromoCode() {
            return promoCode;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public void setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = Optional.of(oldSubscriptionId);
        }

        public void setPromoCode(@Nullable String promoCode) {
            this.promoCode = promoCode;
        }

        public void setQuantity(int quantity) {
            // Same rule as the constructor: a quantity of 0 or less becomes 1.
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest{" +
                    "productId='" + productId + '\'' +
                    ", developerPayload=" + developerPayload +
                    ", oldSubscriptionId=" + oldSubscriptionId +
                    ", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
                    ", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
                    ", promoCode='" + promoCode + '\'' +
                    ", quantity='" + quantity + '\'' +
                    '}';
        }
    }
}
