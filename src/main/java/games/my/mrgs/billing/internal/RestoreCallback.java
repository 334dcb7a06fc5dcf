package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

/**
 * Wraps restored purchases as transactions and appends them to the list that is passed in.
 */
class RestoreCallback implements Collector.ResultCallback<List<Purchase2>> {

    final FacebookBilling billing;
    final List transactions;

    RestoreCallback(FacebookBilling billing, List transactions) {
        this.billing = billing;
        this.transactions = transactions;
    }

    @Override
    public void onFailed(@NonNull MRGSError mrgsError) {
        MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + mrgsError.getErrorText());
        billing.onRestoreTransactions(transactions);
    }

    @Override
    public void onSuccess(@NonNull List<Purchase2> purchases) {
        for (Purchase2 p : purchases) {
            PurchaseTransaction transaction = new PurchaseTransaction(p);
            transactions.add(transaction);
        }
        billing.onRestoreTransactions(transactions);
    }
}
