/*
 * Callback for purchase results. The list may be null, so the response code in BillingResult2
 * tells success from failure.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.Purchase2;

import java.util.List;

/**
 * Receives the web-shop purchase results broadcast by the payment page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PurchasesListener {
    void onPurchasesLoaded(@NonNull BillingResult2 response, @Nullable List<Purchase2> purchases);
}
