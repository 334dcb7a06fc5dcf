/*
 * A billing product built from a JSON object. It copies productID, title, description, price and
 * priceCurrencyCode into the BillingProduct fields and keeps the object itself for getJson.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

@Deprecated
@SuppressWarnings({"FieldCanBeLocal"})
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JsonBillingProduct extends BillingProduct {

    private static final String PRODUCT_ID_KEY = "productID";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PRICE_KEY = "price";
    private static final String PRICE_CURRENCY_CODE_KEY = "priceCurrencyCode";

    @NonNull
    private final JSONObject json;

    private JsonBillingProduct(@NonNull JSONObject json) {
        this.json = json;
        // The SKU defaults to "" when productID is missing, so the check below rejects it. The
        // other fields fall back to optString's default.
        this.sku = json.optString(PRODUCT_ID_KEY, "");
        this.title = json.optString(TITLE_KEY);
        this.description = json.optString(DESCRIPTION_KEY);
        this.price = json.optString(PRICE_KEY);
        this.currency = json.optString(PRICE_CURRENCY_CODE_KEY);

        // A missing or empty productID makes fromJson throw IllegalArgumentException.
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }


    @NonNull
    public static JsonBillingProduct fromJson(@NonNull JSONObject json) {
        return new JsonBillingProduct(json);
    }

    @NonNull
    public JSONObject getJson() {
        // Returns the same object that was passed to fromJson, not a copy.
        return json;
    }

}
