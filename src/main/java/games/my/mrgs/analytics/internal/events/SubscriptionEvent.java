/*
 * Captures one subscription purchase as immutable fields and renders them as an AppsFlyer
 * parameter map. Instances come from two factories. A deprecated one reads a raw MRGSMap of post
 * params; the other takes a billing name, a transaction id and a PaymentCheck.Product. Both set
 * revenue to zero for free subscriptions, and toMap returns the fields under fixed keys.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SubscriptionEvent extends AppsFlyerEvent {

    // common
    private final String method;           // string
    private final String transactionId;    // string
    // product
    private final String subscriptionId;   // string
    private final String currencyCode;     // string
    /**
     * Zero when the event is free or no usable price was found.
     */
    private final float revenue;           // float
    // subscription
    private final boolean isNewSubscription;

    /**
     * Reads fields from nested maps. Each lookup supplies a fallback (an empty string or an empty
     * map) instead of yielding null for a missing key.
     */
    private SubscriptionEvent(@NonNull MRGSMap event, boolean newSubscription, boolean needApplyDisount, boolean isFree) {
        method = MapUtils.get(event, "billing", "");
        transactionId = MapUtils.get(event, "transactionId", "");

        MRGSMap product = MapUtils.get(event, "product", new MRGSMap());
        subscriptionId = MapUtils.get(product, "productIdentifier", "");
        currencyCode = MapUtils.get(product, "localeIdentifier", "");

        isNewSubscription = newSubscription;

        if (isFree) {
            revenue = 0;
        } else {
            float pricef = 0;
            // With needApplyDisount the price comes from the product's offerPrice submap,
            // otherwise from the product itself. For example, the String "4.99" gives 4.99f and
            // the Integer 5 gives 5.0f; any other type, or a missing price, leaves 0.
            Object price = MapUtils.get(needApplyDisount ? MapUtils.get(product, "offerPrice", new MRGSMap()) : product, "price", null);
            if (price instanceof Integer) {
                pricef = ((Integer) price).floatValue();
            } else if (price instanceof Float) {
                pricef = (Float) price;
            } else if (price instanceof Double) {
                pricef = ((Double) price).floatValue();
            } else if (price instanceof String) {
                // A non-numeric string makes Float.parseFloat throw NumberFormatException out of
                // the constructor and the factory.
                pricef = Float.parseFloat((String) price);
            }
            revenue = pricef;
        }
    }

    private SubscriptionEvent(@NonNull String billingName, @NonNull String transactionId,
                              @NonNull PaymentCheck.Product product, boolean newSubscription, boolean isFree) {
        this.method = billingName;
        this.transactionId = transactionId;

        this.isNewSubscription = newSubscription;

        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
        // getPrice is narrowed to float here.
        this.revenue = isFree ? 0 : (float) product.getPrice();
    }

    @NonNull
    @Deprecated
    public static SubscriptionEvent newEvent(MRGSMap event, boolean newSubscription, boolean needApplyDisount, boolean isFree)
            throws IllegalArgumentException {
        // Only null or empty maps are rejected; a map lacking the expected keys still builds an
        // event from the fallbacks.
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new SubscriptionEvent(event, newSubscription, needApplyDisount, isFree);
    }

    @NonNull
    public static SubscriptionEvent newEvent(@NonNull String billngName, @NonNull String transactionId,
                                             @NonNull PaymentCheck.Product product, boolean newSubscription, boolean isFree)
            throws IllegalArgumentException {
        // Empty strings are refused for both identifiers as well as nulls, as the check names
        // state.
        Preconditions.checkStringNotEmpty(billngName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new SubscriptionEvent(billngName, transactionId, product, newSubscription, isFree);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // A TreeMap orders the keys alphabetically. Revenue and the flag stay boxed Float and
        // Boolean rather than strings.
        Map<String, Object> af = new TreeMap<>();
        af.put("subscription_method", method);
        af.put("af_subscription_id", subscriptionId);
        af.put("new_subscription", isNewSubscription);
        af.put("af_currency", currencyCode);
        af.put("af_revenue", revenue);
        af.put("af_order_id", transactionId);

        return af;
    }

    @NonNull
    @Override
    public String toString() {
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", isNewSubscription=" + isNewSubscription +
                '}';
    }
}
