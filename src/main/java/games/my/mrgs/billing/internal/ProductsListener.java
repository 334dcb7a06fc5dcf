/*
 * Callback for a product query's outcome. On every failure the shown loader passes a null title
 * and null products, so the response code has to be checked before either is read.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.ProductDetails2;

import java.util.List;

/**
 * Receives the products loaded for a query from the web shop; response code 0 means success.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface ProductsListener {
    void onProductsLoaded(@NonNull BillingResult2 response, @Nullable String title, @Nullable List<ProductDetails2> products);
}
