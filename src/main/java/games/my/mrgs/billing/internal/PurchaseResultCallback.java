/*
 * Declares a single callback that receives a purchase result code and an optional
 * PurchaseResultInfo.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PurchaseResultCallback {
    void onPurchaseResult(int resultCode, @Nullable PurchaseResultInfo purchaseResultInfo);
}
