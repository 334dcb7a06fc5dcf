// Stand-in for ONE store's ProductDetail: reads the fields of the product JSON.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    private final String originalJson;
    private final JSONObject json;

    public ProductDetail(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getPaymentGracePeriod() {
        return json.optString("paymentGracePeriod");
    }

    public String getPromotionPrice() {
        return json.optString("promotionPrice");
    }

    public String getPromotionPriceMicros() {
        return json.optString("promotionPriceMicros");
    }

    public String getPromotionUsePeriod() {
        return json.optString("promotionUsePeriod");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "ProductDetail: " + originalJson;
    }
}
