/*
 * Ends the owned-purchases query of a restore. Failure clears the restore flag without notifying
 * the delegate. Success queues the purchases and replays each one through the normal purchase
 * path.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.Purchase2;

import java.util.List;

class RestoreCallback implements Collector.ResultCallback<List<Purchase2>> {
    final FacebookCloudBilling billing;

    RestoreCallback(FacebookCloudBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        billing.restoreInProgress = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }

    @Override
    public void onSuccess(@NonNull List<Purchase2> result) {
        billing.restoreQueue.addAll(result);

        // Completion is reported here only when nothing was found. Otherwise pollNextRestore
        // reports it after the last success or failure result.
        if (billing.restoreQueue.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoreInProgress = false;
            billing.notifyRestoreCompleted();
        } else {
            for (Purchase2 purchase : billing.restoreQueue) {
                billing.processRestoredPurchase(purchase);
            }
        }
    }
}
