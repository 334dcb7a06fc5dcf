/*
 * Turns store-specific purchase data into one event type, created only through the static
 * factories. The inputs are raw JSON strings from Amazon, Google, Huawei or Samsung, or an
 * MRGSRevenue object for a custom event. Each store subclass keeps its strings untouched until
 * toRequest runs. toRequest first rejects empty required inputs, then parses the JSON into MRGSMap
 * values and fills a BankCheckReceipt with product, price, transaction and user fields. The
 * billing name and statOnly flag are fixed by each subclass, and the current user id is read when
 * toRequest runs, not when the event is created.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSRequest.BankCheckReceipt;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

@SuppressWarnings("WeakerAccess")
public abstract class MRGSPurchaseEvent {

    /**
     * Store name copied into every receipt through setBilling; each subclass passes its own
     * literal ("amazon", "google", "huawei", "samsung", "custom").
     */
    protected final String billing;
    /**
     * Becomes the first BankCheckReceipt constructor argument; every subclass in this file passes
     * true.
     */
    protected final boolean statOnly;

    /**
     * Private, so only the nested subclasses can call it, and the static factories below are the
     * only way to get an instance.
     */
    private MRGSPurchaseEvent(@NonNull String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    /**
     * Yields an empty string, not null, when MRGSUsers has no current user id; callers run it
     * inside toRequest, so it reflects the user at conversion time.
     */
    protected final String getUserId() {
        return MRGSUsers.getInstance()
                .getCurrentUserIdOptional()
                .orElse("");
    }

    //
    // MRGSPurchaseEvent can be created only by the following static methods:

    @NonNull
    public static MRGSPurchaseEvent amazon(@NonNull String productJson,
                                           @NonNull String receiptJson,
                                           @NonNull String userDataJson) {
        return new AmazonPurchaseEvent(productJson, receiptJson, userDataJson);
    }

    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String skuDetails,
                                           @NonNull String purchaseData,
                                           @NonNull String dataSignature) {
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * For callers holding an MRGSProductInfo rather than store JSON; because price_amount_micros
     * and price_currency_code are always written, the numeric-price branch in
     * GooglePurchaseEvent.toRequest can apply when both values are non-null.
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull MRGSProductInfo productInfo,
                                           @NonNull String purchaseData,
                                           @NonNull String dataSignature) {
        // The product info stands in for the SKU details JSON, under the keys that
        // GooglePurchaseEvent reads.
        final String skuDetails = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("productId", productInfo.productId)
                .addObject("type", productInfo.type)
                .addObject("title", productInfo.title)
                .addObject("description", productInfo.description)
                .addObject("price", productInfo.price)
                .addObject("price_amount_micros", productInfo.priceAmountMicros)
                .addObject("price_currency_code", productInfo.priceCurrencyCode));
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }


    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson,
                                           @NonNull String inAppSignature) {
        // Passes a null carrier id, which HuaweiPurchaseEvent.toRequest skips because it only sets
        // a non-empty one.
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, null);
    }

    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String inAppPurchaseDataJson,
                                           @NonNull String inAppSignature,
                                           @Nullable String carrierId) {
        return new HuaweiPurchaseEvent(inAppPurchaseDataJson, inAppSignature, carrierId);
    }

    @NonNull
    public static MRGSPurchaseEvent samsung(@NonNull String productVoJson,
                                            @NonNull String purchaseVoJson) {
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue) {
        // The event built here cannot be turned into a request; its revenue is reachable only
        // through CustomPurchaseEvent.getRevenue.
        return new CustomPurchaseEvent(revenue);
    }

    //
    // Internal purchase event

    @NonNull
    abstract MRGSRequest toRequest() throws IllegalArgumentException;

    /**
     * Reads sku, productType, title, description and price from the product JSON, receiptId from
     * the receipt JSON and userId from the user-data JSON.
     */
    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {

        private final String productJson;
        private final String receiptJson;
        private final String userDataJson;

        private AmazonPurchaseEvent(@NonNull String productJson,
                                    @NonNull String receiptJson,
                                    @NonNull String userDataJson) {
            super("amazon", true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }

        @Override
        @NonNull
        MRGSRequest toRequest() throws IllegalArgumentException {
            // Runs before any parsing, so an empty input surfaces as IllegalArgumentException
            // naming that argument instead of as a parse failure.
            checkPreconditions();

            final BankCheckReceipt bankCheckReceipt = new BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setBilling(billing);

            final MRGSMap product = MRGSJson.mapWithString(productJson);

            // Each missing key falls back to "", but a value of another type under the key makes
            // the String cast throw ClassCastException.
            bankCheckReceipt.setProductSku((String) product.get("sku", ""));

            bankCheckReceipt.setProductType((String) product.get("productType", ""));

            bankCheckReceipt.setProductTitle((String) product.get("title", ""));

            bankCheckReceipt.setProductDescription((String) product.get("description", ""));

            // Amazon gets only the price string; unlike the Google and Samsung paths there is no
            // numeric price with currency.
            bankCheckReceipt.setPrice((String) product.get("price", ""));

            final MRGSMap receipt = MRGSJson.mapWithString(receiptJson);
            bankCheckReceipt.setTransactionId((String) receipt.get("receiptId", ""));

            final MRGSMap userData = MRGSJson.mapWithString(userDataJson);
            // The receipt carries two ids: the SDK's own user id here and the store's userId from
            // the user data as the transaction user below.
            bankCheckReceipt.setUserId(getUserId());

            bankCheckReceipt.setTransactionUser((String) userData.get("userId", ""));

            return bankCheckReceipt;
        }

        /**
         * Checks the three strings in constructor order and throws at the first one
         * MRGSStringUtils.isEmpty flags, so only that one is named.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }
    }

    /**
     * Fields are package-private and hold the store strings exactly as given; toRequest also
     * forwards them unchanged through setGooglePurchaseInfo.
     */
    static class GooglePurchaseEvent extends MRGSPurchaseEvent {

        final String skuDetails;
        final String purchaseData;
        final String dataSignature;

        private GooglePurchaseEvent(@NonNull String skuDetails,
                                    @NonNull String purchaseData,
                                    @NonNull String dataSignature) {
            super("google", true);

            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        @NonNull
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            final MRGSMap data = MRGSJson.mapWithString(purchaseData);

            final MRGSMap details = MRGSJson.mapWithString(skuDetails);

            String productId = (String) details.get("productId", "");
            String productTitle = (String) details.get("title", "");
            String productDesc = (String) details.get("description", "");
            String productType = (String) details.get("type", "");

            // Id choice depends on the product id and the purchase data; see getTransactionId.
            final String transactionId = getTransactionId(productId, data);
            // Both price forms are collected up front; the choice between the numeric price with
            // currency and the display string happens at the end.
            Optional<Double> optPrice = getPriceDouble(details);
            Optional<String> optCurrency = getCurrency(details);
            String priceString = (String) details.get("price", "");

            // The receipt is a JSON object pairing the signature with the raw purchase-data
            // string, not with its parsed map.
            final String transactionReceipt = MRGSJson.stringWithMap(
                    new MRGSMap().addObject("signature", dataSignature).addObject("data", purchaseData));

            // Purchase data without a quantity counts as one unit.
            Integer quantity = (Integer) data.get("quantity", 1);

            final BankCheckReceipt bankCheckReceipt = new BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setProductSku(productId);
            bankCheckReceipt.setProductDescription(productDesc);
            bankCheckReceipt.setProductTitle(productTitle);
            bankCheckReceipt.setProductType(productType);
            bankCheckReceipt.setUserId(getUserId());
            bankCheckReceipt.setTransactionId(transactionId);
            bankCheckReceipt.setTransactionReceipt(transactionReceipt);
            bankCheckReceipt.setBilling(billing);
            bankCheckReceipt.setQuantity(quantity);

            bankCheckReceipt.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

            // The numeric form needs both micros and currency: price_amount_micros 990000 with
            // "USD" gives setPrice(0.99, "USD"); if either is missing, the display string under
            // "price" is sent instead, or "" when that is absent too.
            if (optPrice.isPresent() && optCurrency.isPresent()) {
                bankCheckReceipt.setPrice(optPrice.get(), optCurrency.get());
            } else {
                bankCheckReceipt.setPrice(priceString);
            }

            return bankCheckReceipt;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        /**
         * Precedence: the two test product ids always get a fresh id; otherwise orderId is used
         * when the key is present; otherwise the id is the MD5 of productId, purchaseTime and
         * purchaseToken concatenated as strings.
         */
        private String getTransactionId(String productId, MRGSMap purchaseDataMap) {

            String result = null;

            if ("android.test.purchased".equals(productId)
                    || "android.test.reward".equals(productId)) {

                // The id is MRGS.generateUniqueId() followed by MRGS.timeUnix(), so it is built
                // anew on each call.
                result = MRGS.generateUniqueId() + MRGS.timeUnix();
            }

            if (result == null) {
                if (!purchaseDataMap.containsKey("orderId")) {

                    String joined = "" +
                            purchaseDataMap.get("productId") +
                            purchaseDataMap.get("purchaseTime") +
                            purchaseDataMap.get("purchaseToken");

                    result = MRGS.md5(joined);

                } else {

                    Object orderId = purchaseDataMap.valueForKey("orderId");

                    // toString makes a numeric orderId usable as well as a string one.
                    result = orderId.toString();
                }
            }

            return result;
        }


        /**
         * Parses through toString, so a number or a numeric string both work; 990000 micros times
         * 0.000001 gives 0.99, and a non-numeric string throws NumberFormatException.
         */
        private Optional<Double> getPriceDouble(MRGSMap skuDetailsMap) {
            Object priceAmount = skuDetailsMap.get("price_amount_micros");
            if (priceAmount != null) {
                double price = Double.parseDouble(priceAmount.toString()) * 0.000001d;

                return Optional.of(price);
            }

            return Optional.empty();
        }


        /**
         * A non-null value under price_currency_code that is not a String throws
         * ClassCastException from the cast.
         */
        private Optional<String> getCurrency(MRGSMap skuDetailsMap) {
            Object currency = skuDetailsMap.get("price_currency_code");
            if (currency != null) {
                return Optional.of((String) currency);
            }

            return Optional.empty();
        }
    }

    /**
     * Works from one purchase-data JSON plus its signature; the carrier id is optional and the
     * product description is never set.
     */
    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

        final String inAppPurchaseDataJson;
        final String inAppSignature;
        final String carrierId;

        private HuaweiPurchaseEvent(@NonNull String inAppPurchaseDataJson,
                                    @NonNull String inAppSignature,
                                    @Nullable String carrierId) {
            super("huawei", true);

            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }

        @Override
        @NonNull
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            final MRGSMap inAppPurchaseData = MRGSJson.mapWithString(inAppPurchaseDataJson);

            String productId = (String) inAppPurchaseData.get("productId", "");
            // The product name is used as the title.
            String productTitle = (String) inAppPurchaseData.get("productName", "");
            String productType = getType(inAppPurchaseData);
            String orderId = (String) inAppPurchaseData.get("orderId", "");
            // Huawei's "price" is read in hundredths of the currency unit; getPriceDouble turns it
            // into whole units.
            Optional<Double> optPrice = getPriceDouble(inAppPurchaseData);
            // Defaults to "", which the price check below treats as no currency.
            String currency = (String) inAppPurchaseData.get("currency", "");

            final String transactionReceipt = MRGSJson.stringWithMap(
                    new MRGSMap().addObject("signature", inAppSignature).addObject("data", inAppPurchaseDataJson));

            final BankCheckReceipt bankCheckReceipt = new BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setProductSku(productId);
            bankCheckReceipt.setProductTitle(productTitle);
            bankCheckReceipt.setProductType(productType);
            bankCheckReceipt.setUserId(getUserId());
            bankCheckReceipt.setTransactionId(orderId);
            bankCheckReceipt.setTransactionReceipt(transactionReceipt);
            bankCheckReceipt.setBilling(billing);

            // The micros value falls back to 0 when the purchase data has no "price".
            bankCheckReceipt.setHuaweiPurchaseInfo(
                    productId, orderId, productType, getPriceMicros(inAppPurchaseData).orElse(0L), currency
            );

            if (MRGSStringUtils.isNotEmpty(carrierId)) {
                bankCheckReceipt.setCarrierId(carrierId);
            }

            // Without both a price and a non-empty currency no price is set at all; unlike the
            // Google and Samsung paths there is no string fallback.
            if (optPrice.isPresent() && currency.length() > 0) {
                bankCheckReceipt.setPrice(optPrice.get(), currency);
            }

            return bankCheckReceipt;
        }

        /**
         * Only the data JSON and signature are required; carrierId may be null or empty.
         */
        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        /**
         * Maps "kind" 0, 1 and 2 to "cons", "noncons" and "subs"; a missing kind defaults to -1
         * and, like any other value, gives "unknown".
         */
        @NonNull
        private String getType(@NonNull MRGSMap inAppPurchaseData) {
            int purchaseKind = (int) inAppPurchaseData.get("kind", -1);

            switch (purchaseKind) {
                case 0:
                    return "cons";
                case 1:
                    return "noncons";
                case 2:
                    return "subs";
                default:
                    return "unknown";
            }
        }

        // Price is given in hundredths of the currency unit
        private Optional<Long> getPriceMicros(@NonNull MRGSMap inAppPurchaseDataMap) {
            Object priceMicros = inAppPurchaseDataMap.get("price");
            if (priceMicros != null) {
                // Hundredths to micros: 199 times 10000 is 1990000 micros, that is 1.99; a
                // non-numeric value throws NumberFormatException.
                long micros = Long.parseLong(priceMicros.toString()) * 10000L;

                return Optional.of(micros);
            }

            return Optional.empty();
        }

        private Optional<Double> getPriceDouble(@NonNull MRGSMap inAppPurchaseDataMap) {
            Object price = inAppPurchaseDataMap.get("price");
            if (price != null) {
                // The same hundredths as a double: 199 times 0.01 gives 1.99.
                double fPrice = Double.parseDouble(price.toString()) * 0.01d;
                return Optional.of(fPrice);
            }
            return Optional.empty();
        }
    }

    /**
     * Product fields come from the product JSON's m-prefixed keys and transaction fields from the
     * purchase JSON.
     */
    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {

        final String productVoJson;
        final String purchaseVoJson;

        private SamsungPurchaseEvent(@NonNull String productVoJson, @NonNull String purchaseVoJson) {
            super("samsung", true);

            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }

        @Override
        @NonNull
        MRGSRequest toRequest() throws IllegalArgumentException {
            checkPreconditions();

            final BankCheckReceipt bankCheckReceipt = new BankCheckReceipt(statOnly, true);
            bankCheckReceipt.setBilling(billing);
            bankCheckReceipt.setUserId(getUserId());

            final MRGSMap productSkuDetails = MRGSJson.mapWithString(productVoJson);
            String productId = (String) productSkuDetails.get("mItemId", "");
            bankCheckReceipt.setProductSku(productId);

            String productType = (String) productSkuDetails.get("mType", "");
            bankCheckReceipt.setProductType(productType);

            bankCheckReceipt.setProductTitle((String) productSkuDetails.get("mItemName", ""));

            bankCheckReceipt.setProductDescription((String) productSkuDetails.get("mItemDesc", ""));

            // When both mItemPrice and mCurrencyCode are present the numeric price is sent;
            // otherwise mItemPriceString is sent, or "" when that is absent too.
            Optional<Double> optPrice = getPrice(productSkuDetails);
            Optional<String> optCurrency = getCurrency(productSkuDetails);
            if (optPrice.isPresent() && optCurrency.isPresent()) {
                bankCheckReceipt.setPrice(optPrice.get(), optCurrency.get());
            } else {
                bankCheckReceipt.setPrice((String) productSkuDetails.get("mItemPriceString", ""));
            }

            final MRGSMap purchaseDetails = MRGSJson.mapWithString(purchaseVoJson);

            // mPaymentId is the transaction id and mPurchaseId the receipt.
            String purchaseOrderId = (String) purchaseDetails.get("mPaymentId", "");
            bankCheckReceipt.setTransactionId(purchaseOrderId);

            String transactionReceipt = (String) purchaseDetails.get("mPurchaseId", "");
            bankCheckReceipt.setTransactionReceipt(transactionReceipt);

            // A verify URL is passed on only when present and non-empty.
            String verifyUrl = (String) purchaseDetails.get("mVerifyUrl", "");
            if (verifyUrl != null && verifyUrl.length() > 0) {
                bankCheckReceipt.setVerifyUrl(verifyUrl);
            }

            // The micros string falls back to "0" and the currency to "" when the product JSON
            // lacks them.
            bankCheckReceipt.setSamsungPurchaseInfo(
                    productId, purchaseOrderId, productType,
                    getPriceMicros(productSkuDetails).orElse("0"),
                    optCurrency.orElse("")
            );

            return bankCheckReceipt;
        }

        private void checkPreconditions() throws IllegalArgumentException {
            if (MRGSStringUtils.isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }

            if (MRGSStringUtils.isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        private Optional<Double> getPrice(MRGSMap skuDetailsMap) {
            Object price = skuDetailsMap.get("mItemPrice");
            if (price != null) {
                // Requires mItemPrice to be stored as a Double; another numeric type under the key
                // would make the cast throw ClassCastException.
                return Optional.of(((Double) price));
            }

            return Optional.empty();
        }

        private Optional<String> getPriceMicros(MRGSMap skuDetailsMap) {
            Object price = skuDetailsMap.get("mItemPrice");
            if (price != null) {
                // Rounds after scaling, so a price of 1.99 becomes "1990000" even if the double
                // product falls a hair below or above it.
                long micros = Math.round(((Double) price) * 1000000);
                return Optional.of(String.valueOf(micros));
            }

            return Optional.empty();
        }

        private Optional<String> getCurrency(MRGSMap skuDetailsMap) {
            Object currency = skuDetailsMap.get("mCurrencyCode");
            if (currency != null) {
                return Optional.of((String) currency);
            }

            return Optional.empty();
        }
    }

    /**
     * Carries only the revenue given to the custom factory.
     */
    static class CustomPurchaseEvent extends MRGSPurchaseEvent {

        private final MRGSRevenue revenue;

        private CustomPurchaseEvent(@NonNull MRGSRevenue revenue) {
            super("custom", true);
            this.revenue = revenue;
        }

        @NonNull
        @Override
        MRGSRequest toRequest() {
            // Always throws, for every revenue.
            throw new IllegalArgumentException("CustomPurchaseEvent can't converted to MRGSRequest.");
        }

        @NonNull
        public MRGSRevenue getRevenue() {
            return revenue;
        }
    }

}
