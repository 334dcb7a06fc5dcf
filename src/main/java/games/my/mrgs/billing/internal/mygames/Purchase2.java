package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains details for an in-app purchase.
 * Immutable object.
 */
public final class Purchase2 {

    static final String ORDER_ID_KEY = "orderId";
    static final String PRODUCT_ID_KEY = "productId";
    static final String PURCHASE_STATE_KEY = "purchaseState";
    static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
    private final JSONObject json;

    /**
     * Throws JSONException for malformed text; no field is required, so every getter falls back to
     * "" or the default state.
     */
    Purchase2(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * Returns the developer provided string with additional information about the purchase.
     */
    @NonNull
    public String getDeveloperPayload() {
        return json.optString(DEVELOPER_PAYLOAD_KEY);
    }

    /**
     * The unique order identifier of the transaction.
     */
    @NonNull
    public String getOrderId() {
        return json.optString(ORDER_ID_KEY);
    }

    @NonNull
    public String toJson() {
        return json.toString();
    }

    /**
     * Gets the purchase state of the purchase, {@link Purchase2.PurchaseStateValue#PURCHASED} if none is set.
     */
    public int getPurchaseState() {
        // Absent or non-numeric purchaseState reads as PURCHASED (1), so JSON without the field
        // counts as complete.
        return json.optInt(PURCHASE_STATE_KEY, PurchaseStateValue.PURCHASED);
    }

    /**
     * Product id
     */
    @NonNull
    public String getProductId() {
        return json.optString(PRODUCT_ID_KEY);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Purchase2)) {
            return false;
        }

        Purchase2 other = (Purchase2) o;
        // Compares the full serialized JSON; key order matters.
        return TextUtils.equals(this.json.toString(), other.toJson());
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        String propertiesString = json.toString();
        return propertiesString.length() != 0 ? "Purchase. Json: " + propertiesString : "Purchase. Json: ";
    }

    /**
     * @see #getPurchaseState()
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseStateValue {

        /**
         * The purchase state is unspecified.
         */
        int UNSPECIFIED_STATE = 0;

        /**
         * The purchase is in the pending state.
         */
        int PENDING = 2;

        /**
         * The purchase has been completed.
         */
        int PURCHASED = 1;
    }

}
