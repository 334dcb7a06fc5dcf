/*
 * Adapts a ProductInfo into a BillingProduct by copying its id, name, description, prices and
 * currency into the inherited fields at construction. The source object is kept and returned by
 * getProductInfo.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProductInfoWrapper extends BillingProduct {
    @NonNull
    public static ProductInfoWrapper from(@NonNull ProductInfo info) {
        return new ProductInfoWrapper(info);
    }

    @NonNull
    private final ProductInfo productInfo;

    private ProductInfoWrapper(@NonNull ProductInfo productInfo) {
        this.productInfo = productInfo;
        this.sku = productInfo.getProductId();
        this.title = productInfo.getProductName();
        this.description = productInfo.getProductDesc();
        this.price = productInfo.getPrice();
        this.originalPrice = productInfo.getOriginalLocalPrice();
        // The original micro price is used when it is positive, and otherwise the current micro
        // price. Example: an original micro price of 0 with a micros price of 990000 gives
        // "990000".
        if (productInfo.getOriginalMicroPrice() > 0) {
            this.originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        } else {
            this.originalPriceMicros = Long.toString(productInfo.getMicrosPrice());
        }
        this.currency = productInfo.getCurrency();
    }

    @NonNull
    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
