/*
 * Resolves Samsung billing settings. Params objects already supplied in code win over the JSON
 * config stored under the SamsungBilling key. The JSON path yields params only when 'enable' is
 * true, and an unmatched or missing 'mode' falls back to PRODUCTION. The class also turns a loaded
 * billing product into a bank transaction.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SamsungBillingParamsFactory {

    private static final String SAMSUNG_BILLING_KEY = "SamsungBilling";
    private static final String MODE_KEY = "mode";
    private static final String ENABLE_KEY = "enable";

    private SamsungBillingParamsFactory() {}

    @Nullable
    static MRGSSamsungBillingParams resolveParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> moduleParamsJsonMap) {
        // An entry under the class key wins even when it maps to null, because only containsKey is
        // tested, not the value.
        return moduleParams.containsKey(MRGSSamsungBillingParams.class)
                ? (MRGSSamsungBillingParams) moduleParams.get(MRGSSamsungBillingParams.class)
                : parseParams(moduleParamsJsonMap.get(SAMSUNG_BILLING_KEY));
    }

    @VisibleForTesting
    @Nullable
    static MRGSSamsungBillingParams parseParams(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }

        // A missing enable value counts as false, so the whole section is ignored and null is
        // returned.
        final boolean enabled = json.optBoolean(ENABLE_KEY, false);
        if (enabled) {
            // For example, {"enable":true,"mode":"test"} gives TEST, while "Test" or a missing
            // mode gives PRODUCTION.
            final MRGSSamsungBillingParams.OperationMode mode = parseMode(json.optString(MODE_KEY));
            return MRGSSamsungBillingParams.init(mode);
        }

        return null;
    }

    @NonNull
    private static MRGSSamsungBillingParams.OperationMode parseMode(@Nullable String mode) {
        if (MRGSStringUtils.isNotEmpty(mode)) {
            MRGSSamsungBillingParams.OperationMode[] values =  MRGSSamsungBillingParams.OperationMode.values();
            for (MRGSSamsungBillingParams.OperationMode operationMode : values) {
                // The comparison is exact and case-sensitive against each constant's modeName.
                if (operationMode.modeName.equals(mode)) {
                    return operationMode;
                }
            }
        }

        return MRGSSamsungBillingParams.OperationMode.PRODUCTION;
    }

    @Nullable
    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(@Nullable MRGSBillingProduct product) {
        // Stays null for a null product or any product that is not a BillingProduct, and that null
        // is returned.
        BankTransaction transaction = null;

        if (product instanceof BillingProduct) {
            final BillingProduct billingProduct = (BillingProduct) product;
            transaction = new BankTransaction();
            transaction.setTransactionId(billingProduct.transactionId);
            transaction.setRawPurchaseResult(billingProduct.rawPurchaseInfo);
        }

        return transaction;
    }
}
