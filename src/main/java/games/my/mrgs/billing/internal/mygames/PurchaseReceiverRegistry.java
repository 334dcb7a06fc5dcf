/*
 * Owns the lifecycle of one broadcast receiver for the purchases-updated action. register and
 * unregister are synchronized and guarded by a flag, so repeated or unbalanced calls do nothing.
 * BillingHelper turns each received Intent into a result and an optional purchase list, which go
 * straight to the listener.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.content.ContextCompat;

import games.my.mrgs.billing.internal.PurchasesListener;

import java.util.List;

/**
 * Registers a {@link BroadcastReceiver} for purchase update broadcasts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class PurchaseReceiverRegistry {

    /**
     * The receiver below is registered with this action and as not exported, so only broadcasts
     * sent from within this app reach it.
     */
    static final String ACTION_PURCHASES_UPDATED = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";
    private final Context context;
    private final PurchasesReceiver receiver;
    private final PurchasesListener listener;
    /**
     * Guarded by this object's lock through the synchronized register and unregister.
     */
    private boolean registered;

    PurchaseReceiverRegistry(@NonNull Context context, @NonNull PurchasesListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchasesReceiver();
    }

    @NonNull
    final PurchasesListener getListener() {
        return listener;
    }

    final synchronized void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(PurchaseReceiverRegistry.ACTION_PURCHASES_UPDATED);
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    final synchronized void unregister() {
        if (registered) {
            // Unregisters from the same context used for registration. The flag keeps Android from
            // being asked to unregister a receiver that is not registered, which would throw
            // IllegalArgumentException.
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    private final class PurchasesReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            BillingResult2 result = BillingHelper.parseResult(intent);
            List<Purchase2> purchases = BillingHelper.retrievePurchases(intent.getExtras());
            // purchases may be null when the extras lack valid purchase data, but the listener
            // still receives the result.
            listener.onPurchasesLoaded(result, purchases);
        }
    }
}
