/*
 * Adapts a ProductDetails2 into the billing product fields, copying them once at construction
 * while keeping the original for purchase requests and logging.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.internal.mygames.ProductDetails2;
import games.my.mrgs.utils.MRGSJson;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesProduct extends BillingProduct {
    private final ProductDetails2 rawProduct;

    private MyGamesProduct(@NonNull ProductDetails2 product) {
        this.rawProduct = product;
        // Starts as the product JSON; completePurchase later replaces it with the purchase JSON.
        rawPurchaseInfo = product.toJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = product.getProductId();
        price = product.getLocalizedPrice();
        // Stored as the decimal string of the micro-unit price.
        priceMicros = String.valueOf(product.getPriceMicros());
        currency = product.getPriceCurrency();
        title = product.getTitle();
        description = product.getDescription();
    }

    public static MyGamesProduct fromRawProduct(@NonNull ProductDetails2 product) {
        return new MyGamesProduct(product);
    }

    @NonNull
    public ProductDetails2 getRawProduct() {
        return rawProduct;
    }
}
