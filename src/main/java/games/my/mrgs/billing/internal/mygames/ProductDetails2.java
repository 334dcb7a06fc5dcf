/*
 * Wraps a product's JSON and reads fields from it on each getter call. The constructor rejects
 * text that is not a JSON object with JSONException, and a missing or empty productId with
 * IllegalArgumentException. Every other field is optional, and string getters return "" for absent
 * keys. getPriceMicros scales priceAmount by 1e6 and rounds, so 4.99 gives 4990000; a missing
 * amount reads as NaN, which rounds to 0. Equality and hashing compare the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 * Immutable object.
 */
public final class ProductDetails2 {

    private static final String PRODUCT_ID_KEY = "productId";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PRICE_AMOUNT_KEY = "priceAmount";
    private static final String PRICE_CURRENCY_KEY = "priceCurrency";
    private static final String LOCALIZED_PRICE_KEY = "localizedPrice";
    private static final String LINK_TO_MARKET_KEY = "linkToMarket";
    /**
     * Parsed once in the constructor and not modified by this class, which keeps hashCode stable.
     */
    private final JSONObject json;

    ProductDetails2(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);

        // optString gives "" for an absent productId, so missing and empty ids are rejected alike.
        if (TextUtils.isEmpty(this.json.optString(PRODUCT_ID_KEY))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    /**
     * A description of the product. Could be the empty string.
     */
    @NonNull
    public String getDescription() {
        return json.optString(DESCRIPTION_KEY);
    }

    @NonNull
    final String getLinkToMarket() {
        // Package-private, so the market link is readable only within this package.
        return json.optString(LINK_TO_MARKET_KEY);
    }

    @NonNull
    public String toJson() {
        return json.toString();
    }

    /**
     * A formatted price string.
     */
    @NonNull
    public String getLocalizedPrice() {
        return json.optString(LOCALIZED_PRICE_KEY);
    }

    /**
     * The price of the product in micro-units (1/1,000,000 of the basic currency unit).
     */
    public long getPriceMicros() {
        // 1 base unit (ruble, dollar, etc.) = 1'000'000 micro units
        return Math.round(json.optDouble(PRICE_AMOUNT_KEY) * 1e6);
    }

    @NonNull
    public String getPriceCurrency() {
        return json.optString(PRICE_CURRENCY_KEY);
    }

    /**
     * Product identifier.
     */
    @NonNull
    public String getProductId() {
        return json.optString(PRODUCT_ID_KEY);
    }

    /**
     * A user-friendly title for this product.
     */
    @NonNull
    public String getTitle() {
        return json.optString(TITLE_KEY);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductDetails2)) {
            return false;
        }
        ProductDetails2 that = (ProductDetails2) o;
        // Objects are equal only when their JSON serializes to identical text, so the same fields
        // in a different key order may compare unequal.
        return TextUtils.equals(this.toJson(), that.toJson());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both are derived from toJson().
        return this.toJson().hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        String propertiesString = json.toString();
        return propertiesString.length() != 0 ? "Product: ".concat(propertiesString) : "Product: ";
    }

}
