package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

import org.json.JSONException;

/**
 * Parses owned purchases into the shared list and always reports that list. Entries that fail to
 * parse are skipped. A failed collection reports the list as it stands, possibly empty.
 */
class RestoreCallback implements Collector.ResultCallback<List<PurchaseResultInfo>> {
    final HuaweiBilling billing;
    final List restored;

    RestoreCallback(HuaweiBilling huaweiBilling, List list) {
        this.billing = huaweiBilling;
        this.restored = list;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + error.getErrorText());
        this.billing.onRestoreTransactions(this.restored);
    }

    @Override
    public void onSuccess(@NonNull List<PurchaseResultInfo> infoList) {
        for (PurchaseResultInfo info : infoList) {
            try {
                restored.add(new PurchaseTransaction2(info));
            } catch (JSONException e) {
                MRGSLog.d("MRGSBilling restore transaction error: " + e);
            }
        }
        this.billing.onRestoreTransactions(this.restored);
    }
}
