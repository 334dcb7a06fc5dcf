/*
 * Provides the process-wide MyGames billing singleton, created lazily as a BillingDelegateProxy on
 * first getInstance call.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * Proxy billing flow in case of my.games strategy of purchases
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {
    /**
     * Same value that MRGSBillingModule.init compares against the billing substitution.
     */
    public static final String BILLING_MY_GAMES = "my-games";
    static final String TAG = MRGSMyGamesBilling.class.getSimpleName();

    private static volatile MRGSMyGamesBilling instance;

    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // Double-checked locking: the volatile field is re-read under the lock, so two threads
        // never create two proxies.
        MRGSMyGamesBilling instance = MRGSMyGamesBilling.instance;
        if (instance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                instance = MRGSMyGamesBilling.instance;
                if (instance == null) {
                    instance = new BillingDelegateProxy();
                    MRGSMyGamesBilling.instance = instance;
                }
            }
        }
        return instance;
    }
}
