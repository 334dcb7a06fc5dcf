/*
 * Read-only description of a store product: its id, type, title, description, price as a display
 * string and in micros, and currency, all declared non-null.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.RestrictTo;

import org.jetbrains.annotations.NotNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface ProductInfo2 {
    @NotNull
    String getProductId();

    @NotNull
    ProductType getType();

    @NotNull
    String getTitle();

    @NotNull
    String getDescription();

    @NotNull
    String getPrice();

    @NotNull
    String getPriceMicros();

    @NotNull
    String getCurrency();
}
