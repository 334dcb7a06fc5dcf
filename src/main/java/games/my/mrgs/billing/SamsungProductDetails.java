/*
 * Adapts a Google Play Billing SkuDetails into the library's BillingProduct fields at construction
 * time, so every value is copied once from the wrapped object. Price micros and introductory
 * cycles are stored as strings. The raw JSON is also parsed as a map to pull out a purchase token
 * and a nested developer payload when they are present. Instances come only through
 * fromSkuDetails.
 */
package games.my.mrgs.billing;

import android.annotation.SuppressLint;

import androidx.annotation.RestrictTo;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SamsungProductDetails extends BillingProduct {

    private final SkuDetails skuDetails;

    @SuppressLint("WrongConstant")
    private SamsungProductDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;

        rawPurchaseInfo = skuDetails.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = skuDetails.getSku();
        originalPrice = skuDetails.getOriginalPrice();
        // Micros are kept as decimal text; for example, 990000 micros becomes "990000".
        originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        price = skuDetails.getPrice();
        type = skuDetails.getType();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();

        // Both lookups guard against a null dictionary, which the parse step can return.
        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }

        // The JSON value is itself a JSON string. The field gets that string's inner
        // developerPayload entry, and stays unset if the string does not parse into a map.
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            final String payload = (String)dictionary.valueForKey("developerPayload");
            final MRGSMap payloadDict = MRGSJson.mapWithString(payload);
            if (payloadDict != null) {
                developerPayload = (String)payloadDict.objectForKey("developerPayload");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    /**
     * An introductory offer needs price, period and micros to be non-empty; the cycle count is not
     * checked.
     */
    public boolean hasIntroductoryOffer() {
        return !MRGSStringUtils.isEmpty(introductoryPrice) &&
                !MRGSStringUtils.isEmpty(introductoryPeriod) &&
                !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static SamsungProductDetails fromSkuDetails(SkuDetails skuDetails) {
        return new SamsungProductDetails(skuDetails);
    }
}
