/*
 * Builds payload maps for server requests. Each request fills three maps, GET fields, POST fields
 * and SENDING_PARAMS flags, and build wraps them under those three keys. BankCheckReceipt is the
 * receipt-check request: its constructor sets the action and fixed flags, then chained setters,
 * each returning this, add the purchase fields. Product details go into a nested product map held
 * in POST, while store-specific purchase data and analytics price values go into SENDING_PARAMS.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

public abstract class MRGSRequest {

    /**
     * The three maps are final, so subclasses fill them in their constructors and setters, and
     * build always reads the same instances.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        return new MRGSMap()
                        .addObject("GET", mGet)
                        .addObject("POST", mPost)
                        .addObject("SENDING_PARAMS", mSendingParams);
    }

    @SuppressWarnings("unused")
    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * Receives the fields written by setProductSku, setProductTitle, setProductDescription,
         * setPrice and addOfferPrice. The constructor registers it under the POST key product.
         */
        private final MRGSMap mProduct = new MRGSMap();

        public BankCheckReceipt(boolean statOnly) {
            this(statOnly, false);
        }

        /**
         * Example: new BankCheckReceipt(true) becomes (true, false), giving stat_only 1,
         * PAYMENT_STAT_ONLY true and NOT_STORE true. Passing store true leaves NOT_STORE out
         * entirely rather than setting it to false.
         */
        public BankCheckReceipt(boolean statOnly, boolean store) {
            super();
            mGet.put("action", "BankCheckReceipt");
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            // The server field gets 1 or 0, while the sending flag at PAYMENT_STAT_ONLY keeps the
            // boolean form of the same value.
            mPost.put("stat_only", statOnly ? 1 : 0);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
            if (!store) {
                mSendingParams.put("NOT_STORE", true);
            }
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt) {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        /**
         * One SKU fills three fields: GET sq, POST transactionIdentifier and product
         * productIdentifier. They stay equal as long as only this setter writes them.
         */
        public BankCheckReceipt setProductSku(String productId) {
            mGet.put("sq", productId);
            mPost.put("transactionIdentifier", productId);
            mProduct.put("productIdentifier", productId);
            return this;
        }

        public BankCheckReceipt setProductTitle(String productTitle) {
            mProduct.put("localizedTitle", productTitle);
            return this;
        }

        public BankCheckReceipt setProductDescription(String productDescription) {
            mProduct.put("localizedDescription", productDescription);
            return this;
        }

        /**
         * This overload also writes localeIdentifier from the currency code. The String overload
         * writes only price, leaving any earlier localeIdentifier in place.
         */
        public BankCheckReceipt setPrice(double price, String currencyCode) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", currencyCode);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        /**
         * Each call builds a fresh offer map and puts it under the single key offerPrice in the
         * product map. Only the double overload adds a localeIdentifier to the offer.
         */
        public BankCheckReceipt addOfferPrice(double price, String currencyCode) {
            MRGSMap offer = new MRGSMap();
            offer.put("price", price);
            offer.put("localeIdentifier", currencyCode);
            mProduct.put("offerPrice", offer);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            MRGSMap offer = new MRGSMap();
            offer.put("price", price);
            mProduct.put("offerPrice", offer);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }

        /**
         * Codes rejected by MRGSStringUtils.isNotEmpty, such as null, add no promocode key at all.
         */
        public BankCheckReceipt setPromoCode(@Nullable String promoCode) {
            if (MRGSStringUtils.isNotEmpty(promoCode)) {
                mPost.put("promocode", promoCode);
            }
            return this;
        }

        public BankCheckReceipt setProductType(String productType) {
            mPost.put("productType", productType);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String transactionUser) {
            mPost.put("transactionUser", transactionUser);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(@NonNull String verifyUrl) {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }

        public BankCheckReceipt setCarrierId(@NonNull String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * Store purchase data goes into SENDING_PARAMS, not POST, unlike the receipt fields above.
         */
        @NonNull
        public BankCheckReceipt setGooglePurchaseInfo(String item, String data, String signature) {
            mSendingParams.put("GOOGLE_ITEM", item);
            mSendingParams.put("GOOGLE_DATA", data);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }

        /**
         * Huawei takes price_amount_micros as a long, while setSamsungPurchaseInfo takes it as a
         * String. Each nests its values in its own map under a store-specific key.
         */
        @NonNull
        public BankCheckReceipt setHuaweiPurchaseInfo(@NonNull String productId, @NonNull String transactionId, @NonNull String type,
                                                      long priceAmountMicros, @NonNull String priceCurrencyCode) {
            MRGSMap params = new MRGSMap();
            params.put("productId", productId);
            params.put("transaction_id", transactionId);
            params.put("price_amount_micros", priceAmountMicros);
            params.put("price_currency_code", priceCurrencyCode);
            params.put("type", type);
            mSendingParams.put("HUAWEI_ITEM", params);
            return this;
        }

        @NonNull
        public BankCheckReceipt setSamsungPurchaseInfo(@NonNull String productId, @NonNull String transactionId, @NonNull String type,
                                                       @NonNull String priceAmountMicros, @NonNull String priceCurrencyCode) {
            MRGSMap params = new MRGSMap();
            params.put("productId", productId);
            params.put("transaction_id", transactionId);
            params.put("price_amount_micros", priceAmountMicros);
            params.put("price_currency_code", priceCurrencyCode);
            params.put("type", type);
            mSendingParams.put("SAMSUNG_ITEM", params);
            return this;
        }

        /**
         * Unlike setPromoCode, this setter puts a null value as given rather than skipping it;
         * setAnalyticsPriceCurrency does the same.
         */
        @NonNull
        public BankCheckReceipt setAnalyticsPriceMicros(@Nullable String priceMicros) {
            mSendingParams.put("price_micros", priceMicros);
            return this;
        }

        @NonNull
        public BankCheckReceipt setAnalyticsPriceCurrency(@Nullable String priceCurrency) {
            mSendingParams.put("currency", priceCurrency);
            return this;
        }
    }
}
