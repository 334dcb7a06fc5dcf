/*
 * Captures a trial start as immutable fields and renders them as an AppsFlyer parameter map. Like
 * SubscriptionEvent, it has a deprecated factory over a raw MRGSMap and one over a billing name, a
 * transaction id and a PaymentCheck.Product. Unlike it, revenue is fixed at zero in both and there
 * is no new-subscription flag.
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
public class TrialEvent extends AppsFlyerEvent {

    // common
    private final String method;           // string
    private final String transactionId;    // string
    // product
    private final String subscriptionId;   // string
    private final String currencyCode;     // string
    /**
     * Set to 0 by both constructors, so every trial reports zero revenue.
     */
    private final float revenue;           // float

    @Deprecated
    private TrialEvent(@NonNull MRGSMap event) {
        revenue = 0;
        method = MapUtils.get(event, "billing", "");
        transactionId = MapUtils.get(event, "transactionId", "");

        MRGSMap product = MapUtils.get(event, "product", new MRGSMap());
        subscriptionId = MapUtils.get(product, "productIdentifier", "");
        currencyCode = MapUtils.get(product, "localeIdentifier", "");
    }

    private TrialEvent(@NonNull String billingName, @NonNull String transactionId, @NonNull PaymentCheck.Product product) {
        this.revenue = 0;
        this.method = billingName;
        this.transactionId = transactionId;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
    }

    @NonNull
    @Deprecated
    public static TrialEvent newEvent(MRGSMap event) throws IllegalArgumentException {
        // Only null or empty maps are refused; any non-empty map builds an event.
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new TrialEvent(event);
    }

    @NonNull
    public static TrialEvent newEvent(@NonNull String billngName, @NonNull String transactionId,
                                      @NonNull PaymentCheck.Product product) {
        // Both identifiers must be non-empty and the product non-null before the private
        // constructor reads it.
        Preconditions.checkStringNotEmpty(billngName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new TrialEvent(billngName, transactionId, product);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // The TreeMap sorts the keys. transactionId is written twice, as trial_method_identifier
        // and as af_order_id.
        Map<String, Object> af = new TreeMap<>();
        af.put("trial_method", method);
        af.put("trial_method_identifier", transactionId);
        af.put("af_subscription_id", subscriptionId);
        af.put("af_currency", currencyCode);
        af.put("af_revenue", revenue);
        af.put("af_order_id", transactionId);

        return af;
    }

    @NonNull
    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId=" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                '}';
    }
}
