/*
 * Wires two collaborators from the builder's dependencies and delegates to them.
 * PurchaseReceiverRegistry handles the connect/disconnect lifecycle and delivers purchase updates,
 * and ProductsLoader handles product queries. launchPurchaseFlow hands off to
 * MyGamesBillingActivity.start. The object holds no other state.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.internal.ProductQuery;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

/**
 * Implementation of {@link MyGamesBilling}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBillingImpl extends MyGamesBilling {

    private final PurchaseReceiverRegistry receiverRegistry;
    private final ProductsLoader processor;

    /**
     * The REST client and host go only to the loader, and the context and listener go only to the
     * registry.
     */
    MyGamesBillingImpl(@NonNull Context context, @NonNull RestClient client, @NonNull MRGSHost host, @NonNull PurchasesListener listener) {
        this.processor = new ProductsLoader(client, host);
        this.receiverRegistry = new PurchaseReceiverRegistry(context, listener);
    }

    @Override
    public void connect() {
        receiverRegistry.register();
    }

    @Override
    public void disconnect() {
        receiverRegistry.unregister();
    }

    @Override
    public void processAuthResult(@NonNull ProductQuery query, @NonNull ProductsListener listener) {
        processor.loadProducts(query, listener);
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity target, @NonNull PurchaseRequest requestArgs) {
        MyGamesBillingActivity.start(target, requestArgs);
    }
}
