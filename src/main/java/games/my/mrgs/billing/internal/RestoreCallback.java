package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

import org.json.JSONException;

/**
 * Wraps restored purchases as transactions and appends them to the list that is passed in:
 * Facebook purchases, or Huawei owned purchases, whose entries that fail to parse are skipped.
 * The list is always reported, possibly empty, also when the collection fails.
 */
class RestoreCallback<T> implements Collector.ResultCallback<List<T>> {

    final AbstractStoreBilling billing;
    final List transactions;

    RestoreCallback(FacebookBilling billing, List transactions) {
        this.billing = billing;
        this.transactions = transactions;
    }

    RestoreCallback(HuaweiBilling huaweiBilling, List list) {
        this.billing = huaweiBilling;
        this.transactions = list;
    }

    @Override
    public void onFailed(@NonNull MRGSError mrgsError) {
        MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + mrgsError.getErrorText());
        billing.onRestoreTransactions(transactions);
    }

    @Override
    public void onSuccess(@NonNull List<T> purchases) {
        for (T p : purchases) {
            if (p instanceof PurchaseResultInfo) {
                try {
                    transactions.add(new PurchaseTransaction2((PurchaseResultInfo) p));
                } catch (JSONException e) {
                    MRGSLog.d("MRGSBilling restore transaction error: " + e);
                }
            } else {
                PurchaseTransaction transaction = new PurchaseTransaction((Purchase2) p);
                transactions.add(transaction);
            }
        }
        billing.onRestoreTransactions(transactions);
    }
}
