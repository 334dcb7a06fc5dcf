/*
 * Parses one purchase JSON object from the Facebook library into final fields at construction and
 * keeps the original object alongside them. fromJson rejects an object without a product id. Every
 * other field falls back to a default when absent. Price and currency are read from a nested
 * purchasePrice object. The deprecated type is the only field that can change afterwards, through
 * setType.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Purchase2 {

    /**
     * Keys of the purchase JSON. amount and currency are read inside the nested purchasePrice
     * object; the others are read at the top level.
     */
    private static final String PRODUCT_ID_KEY = "productID";
    private static final String PAYMENT_ID_KEY = "paymentID";
    private static final String PURCHASE_TIME_KEY = "purchaseTime";
    private static final String PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String SIGNED_REQUEST_KEY = "signedRequest";
    private static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
    private static final String IS_CONSUMED_KEY = "isConsumed";
    private static final String PURCHASE_PRICE_KEY = "purchasePrice";
    private static final String AMOUNT_KEY = "amount";
    private static final String CURRENCY_KEY = "currency";

    /**
     * The same JSONObject passed to fromJson, stored by reference, so later changes to it also
     * show up in getOriginalPurchase and toString.
     */
    @NonNull
    private final JSONObject originalPurchase;
    @NonNull
    private final String sku;
    /**
     * Идентификатор транзакции
     */
    @NonNull
    private final String paymentId;
    /**
     * Время транзакции
     */
    private final long purchaseTime;
    /**
     * Токен покупки
     */
    @NonNull
    private final String purchaseToken;
    @NonNull
    private final String signedRequest;
    @NonNull
    private final String developerPayload;
    private final boolean consumed;

    @NonNull
    private final String price;
    @NonNull
    private final String currency;

    /**
     * Тип продукта
     */
    @Deprecated
    private String type;

    @NonNull
    public static Purchase2 fromJson(@NonNull JSONObject json) {
        return new Purchase2(json);
    }

    private Purchase2(@NonNull JSONObject json) {
        originalPurchase = json;
        // optString with an empty default turns a missing productID into "", which the check below
        // rejects with IllegalArgumentException before any other field is read.
        sku = json.optString(PRODUCT_ID_KEY, "");

        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(json, PAYMENT_ID_KEY);

        // A missing or non-numeric purchaseTime gives 0, and a missing isConsumed gives false,
        // following the org.json opt defaults.
        purchaseTime = json.optLong(PURCHASE_TIME_KEY);
        purchaseToken = MRGSJson.optString(json, PURCHASE_TOKEN_KEY);
        signedRequest = MRGSJson.optString(json, SIGNED_REQUEST_KEY);
        developerPayload = MRGSJson.optString(json, DEVELOPER_PAYLOAD_KEY);
        consumed = json.optBoolean(IS_CONSUMED_KEY);

        // Without a purchasePrice object, both price and currency are empty strings. The price
        // stays a string; FacebookBilling.sendReceipt parses it as a double only when it is
        // non-empty.
        JSONObject purchasePrice = json.optJSONObject(PURCHASE_PRICE_KEY);
        price = purchasePrice != null ? MRGSJson.optString(purchasePrice, AMOUNT_KEY) : "";
        currency = purchasePrice != null ? MRGSJson.optString(purchasePrice, CURRENCY_KEY) : "";
    }

    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    @NonNull
    public String getPaymentId() {
        return paymentId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getSignedRequest() {
        return signedRequest;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    /**
     * Returns null until setType has been called, because the constructor never sets type.
     */
    @Deprecated
    @NonNull
    public String getType() {
        return type;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + consumed +
                ", type='" + type + '\'' +
                '}';
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    /**
     * The only setter, which changes this otherwise fixed object in place.
     */
    @Deprecated
    public void setType(@NonNull String type) {
        this.type = type;
    }
}
