/*
 * Callback pair for a purchase validation request. Success carries the parsed result, failure
 * carries a code, a message and raw JSON, and both carry the purchases map.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface OnPurchaseValidationListener {

    void requestSuccess(@NonNull ValidationResultV2 result, @NonNull MRGSMap validatedPurchases);

    void requestFail(int errCode, String errMsg, String json, MRGSMap validatedPurchases);
}
