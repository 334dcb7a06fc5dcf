/*
 * Public entry point for this billing variant. A builder collects the context, REST client, host
 * and purchase listener, and build() returns the package-private implementation behind this
 * abstract type. Callers connect() to start receiving purchase-update broadcasts, start purchases
 * with launchPurchaseFlow, load products through processAuthResult, and disconnect() to stop
 * receiving updates.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import games.my.mrgs.billing.internal.ProductQuery;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public abstract class MyGamesBilling {
    @NonNull
    public static MyGamesBillingBuilder builder(@NonNull Context context) {
        return new MyGamesBillingBuilder(context);
    }

    /**
     * Repeat calls register the receiver only once, because the implementation's registry tracks a
     * registered flag.
     */
    @UiThread
    public abstract void connect();

    @UiThread
    public abstract void disconnect();

    /**
     * Purchase outcomes are not returned here. They reach the PurchasesListener given to the
     * builder, through a receiver that is registered only between connect and disconnect.
     */
    public abstract void launchPurchaseFlow(@NonNull Activity target, @NonNull PurchaseRequest requestArgs);

    public abstract void processAuthResult(@NonNull ProductQuery query, @NonNull ProductsListener listener);

    public static class MyGamesBillingBuilder {
        private final Context context;
        private RestClient restClient;
        private MRGSHost host;
        private PurchasesListener listener;

        private MyGamesBillingBuilder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        @UiThread
        public MyGamesBillingBuilder setRestClient(@NonNull RestClient restClient) {
            this.restClient = restClient;
            return this;
        }

        @NonNull
        @UiThread
        public MyGamesBillingBuilder setHost(@NonNull MRGSHost host) {
            this.host = host;
            return this;
        }

        @NonNull
        @UiThread
        public MyGamesBillingBuilder setListener(@NonNull PurchasesListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        @UiThread
        public MyGamesBilling build() {
            // The context comes from the constructor and the rest from setters; all four are
            // checked here, so a missing dependency fails at build time with
            // IllegalArgumentException instead of later.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (restClient == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            // Each call creates a new implementation with its own receiver registry and loader.
            return new MyGamesBillingImpl(context, restClient, host, listener);
        }
    }
}
