/*
 * Static helpers that connect the billing module to the backend and to string-based callers. For
 * promo codes, createPromoCodeRequest builds the POST; isPromoCodeValid reads a response body and
 * invalidPromoCode turns an HTTP response into an error. toProductsRequest parses a JSON array
 * string into a products request, which requestProductsInfoUnity hands to the bank. loadProducts
 * serializes the bank's loaded products back to JSON strings. toPurchaseResult and
 * mergeTransactionData copy transaction and validation data into BankTransaction objects, scaling
 * the validation expiry time by 1000.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.Transaction;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BillingUtils {

    /**
     * JSON keys written by loadProducts for each product; every product object that serializes
     * successfully carries all thirteen of them.
     */
    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";
    private static final String J_PRICE = "price";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_CURRENCY = "currency";
    private static final String J_PRICE_MICROS = "priceMicros";
    private static final String J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    /**
     * Builds a POST to the host's promo code check URL for the current app id, with a JSON body
     * holding one "promocode" field; e.g. code "ABC" gives {"promocode":"ABC"}. The service
     * instance is cast to MRGServiceImpl, so a different implementation would fail here with a
     * ClassCastException.
     */
    @NonNull
    public static HttpRequest createPromoCodeRequest(@NonNull String code) {
        final String appId = MRGSApplication.getInstance().getAppId();
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("promocode", code);
        String json = new JSONObject(requestBody).toString();

        return new HttpRequest.Builder()
                .url(host.checkPromoCode(appId))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json))
                .build();
    }

    /**
     * Builds an inner billing error of the form "[code] message". The message is the body's
     * "error" field when the body parses as a JSON object and has that key, otherwise the HTTP
     * status message; e.g. code 404 with body {"error":"expired"} yields "[404] expired". A body
     * that fails to parse is logged and then treated like an empty one.
     */
    @NonNull
    public static MRGSError invalidPromoCode(@NonNull HttpResponse response) {
        String responseBody = response.body();
        JSONObject errorBody = null;
        if (MRGSStringUtils.isNotEmpty(responseBody)) {
            try {
                errorBody = new JSONObject(responseBody);
            } catch (final Exception e) {
                MRGSLog.error("Couldn't read promo code error.", e);
            }
        }
        int code = response.code();
        String message = (errorBody != null && errorBody.has("error")) ? errorBody.optString("error") : response.message();
        // Locale.ENGLISH keeps the status code in ASCII digits whatever the device locale is.
        return MRGSBillingError.innerError(String.format(Locale.ENGLISH, "[%d] %s", code, message));
    }

    /**
     * Checks whether promo code check response corresponds to valid promo code status.
     *
     * @param rawResponse - response body
     * @return {@code true} if response status says promotion code is valid
     * @throws JSONException if response doesn't contain necessary data
     */
    public static boolean isPromoCodeValid(final String rawResponse) throws JSONException {
        // Expects a body like {"response":{"status":"OK"}}. The comparison is case-sensitive, so
        // "ok" counts as invalid, and a missing "response" object or "status" field throws
        // JSONException rather than returning false.
        JSONObject response = (new JSONObject(rawResponse)).getJSONObject("response");
        String status = response.getString("status");
        return status.equals("OK");
    }

    /**
     * Extracts product info from bank instance and converts each product to a Json string.
     *
     * @param bank - bank instance
     * @return list of strings, each string contains Json object presentation of products
     */
    @VisibleForTesting
    static List<String> loadProducts(@NonNull final MRGSBilling bank) {
        // A product whose fields fail to serialize is logged and left out, so the returned list
        // can be shorter than getLoadedProducts().
        List<String> products = new ArrayList<>();
        for (MRGSBillingProduct product : bank.getLoadedProducts()) {
            try {
                JSONObject json = new JSONObject();
                json.put(J_SKU, product.getSku());
                json.put(J_TYPE, product.getType());
                json.put(J_PRICE, product.getPrice());
                json.put(J_ORIGINAL_PRICE, product.getOriginalPrice());
                json.put(J_TITLE, product.getTitle());
                json.put(J_DESCRIPTION, product.getDescription());
                json.put(J_CURRENCY, product.getCurrency());
                json.put(J_PRICE_MICROS, product.getPriceMicros());
                json.put(J_ORIGINAL_PRICE_MICROS, product.getOriginalPriceMicros());
                json.put(J_INTRODUCTORY_PRICE, product.getIntroductoryPrice());
                json.put(J_INTRODUCTORY_PRICE_MICROS, product.getIntroductoryPriceMicros());
                json.put(J_INTRODUCTORY_PERIOD, product.getIntroductoryPeriod());
                json.put(J_INTRODUCTORY_PRICE_CYCLES, product.getIntroductoryPriceCycles());
                products.add(json.toString());
            } catch (final JSONException e) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + e);
            }
        }
        return products;
    }

    /**
     * Overwrites usd, sandbox and expiry time on an existing transaction. The 1000L factor keeps
     * the multiplication in long arithmetic; e.g. an expiry of 1500 is stored as 1500000.
     */
    public static void mergeTransactionData(@NonNull final BankTransaction transaction,
                                            @NonNull final ValidationResultV2 validationResult) {
        transaction.setUsd(validationResult.getUsd());
        transaction.setSandbox(validationResult.isSandbox());
        transaction.setExpiryTime(validationResult.getExpiryTime() * 1000L);
    }

    /**
     * The parsed request is passed to the bank even when it is empty, so null or malformed input
     * still calls requestProductsInfo, just with no products.
     */
    @VisibleForTesting
    static void requestProductsInfoUnity(@NonNull final MRGSBilling bank, @Nullable String products) {
        MRGSBillingEntities.MRGSBankProductsRequest request = toProductsRequest(products);
        bank.requestProductsInfo(request);
    }

    /**
     * Expects a JSON array of objects with string "sku" and "type" fields, e.g.
     * [{"sku":"gem_1","type":"inapp"}]. Null or empty input, or a string for which
     * MRGSJson.listWithString returns null, yields an empty request. Each entry is handled on its
     * own: an entry that is not a map, lacks sku or type, or holds a non-string value is logged at
     * verbose level and skipped, while the other entries are still added.
     */
    @NonNull
    @VisibleForTesting
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(@Nullable String products) {
        MRGSBillingEntities.MRGSBankProductsRequest productsRequest = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(products)) {
            return productsRequest;
        }

        MRGSList productsList = MRGSJson.listWithString(products);
        if (productsList != null) {
            for (int idx = 0; idx < productsList.size(); idx++) {
                try {
                    MRGSMap productMap = (MRGSMap) productsList.get(idx);
                    String sku = (String) productMap.get("sku");
                    if (MRGSStringUtils.isEmpty(sku)) {
                        // Throwing here sends an empty field into the same catch as a failed cast,
                        // so the entry is logged and skipped instead of ending the loop.
                        throw new IllegalArgumentException("sku cannot be null or empty");
                    }

                    String type = (String) productMap.get("type");
                    if (MRGSStringUtils.isEmpty(type)) {
                        throw new IllegalArgumentException("type cannot be null or empty");
                    }

                    productsRequest.add(sku, type);
                } catch (Throwable e) {
                    MRGSLog.vp("Could not add product, cause: " + e);
                }
            }
        }

        return productsRequest;
    }

    /**
     * Same as the four-argument form, with no error attached.
     */
    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull final MRGSBillingProduct product,
                                                                              @Nullable final Transaction transaction,
                                                                              @Nullable final ValidationResultV2 validationResult) {
        return toPurchaseResult(product, transaction, validationResult, null);
    }

    /**
     * A BankTransaction is created only when a transaction exists. It copies the transaction's
     * receipt, product id, order id, purchase time and quantity, and it adds the validation fields
     * (scaled as in mergeTransactionData) only when a validation result is also present. A
     * validation result without a transaction is used only for the purchase token fallback.
     */
    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull final MRGSBillingProduct product,
                                                                              @Nullable final Transaction transaction,
                                                                              @Nullable final ValidationResultV2 validationResult,
                                                                              @Nullable final MRGSError error) {

        final BankTransaction bankTransaction;
        if (transaction != null) {
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(transaction.getReceipt());
            bankTransaction.setRawPurchaseResult(transaction.getProductId());
            bankTransaction.setSignature(transaction.getOrderId());
            bankTransaction.setOriginalPurchaseTime(transaction.getPurchaseTime());
            bankTransaction.setQuantity(transaction.getQuantity());
            if (validationResult != null) {
                bankTransaction.setUsd(validationResult.getUsd());
                bankTransaction.setSandbox(validationResult.isSandbox());
                bankTransaction.setExpiryTime(validationResult.getExpiryTime() * 1000L);
            }
        } else {
            bankTransaction = null;
        }

        // The token is null when there is no transaction; after the fallback below it can still be
        // null if there is no validation result either.
        String purchaseToken = transaction != null ? transaction.getPurchaseToken2() : null;
        if (MRGSStringUtils.isEmpty(purchaseToken)) {
            // Fall back to the developer payload of the validation result, if any
            purchaseToken = validationResult != null ? validationResult.getDeveloperPayload() : null;
        }
        return new BankPurchaseResult(product, bankTransaction, error, purchaseToken);
    }
}
