package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base type for product info: the store's product id, type, title, description, its display price
 * and, when known, the price in micros with its currency code.
 */
public abstract class MRGSProductInfo {

    @NonNull
    public final String productId;
    @NonNull
    public final String type;
    @NonNull
    public final String title;
    @NonNull
    public final String description;
    @NonNull
    public final String price;
    @Nullable
    public final Long priceAmountMicros;
    @Nullable
    public final String priceCurrencyCode;

    public MRGSProductInfo(@NonNull String productId, @NonNull String type, @NonNull String title,
                           @NonNull String description, @NonNull String price,
                           @Nullable Long priceAmountMicros, @Nullable String priceCurrencyCode) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }
}
