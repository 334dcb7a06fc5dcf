/*
 * Stateless static translation from the SDK's Samsung operation mode to the IAP helper's mode
 * enum.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

/**
 * Maps the SDK's Samsung operation mode onto the Samsung IAP helper's mode.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OperationModeMapper {

    /**
     * Not instantiable; only the static method is meant to be used.
     */
    private OperationModeMapper() {
    }

    @NonNull
    public static HelperDefine.OperationMode toHelperOperationMode(@NonNull MRGSSamsungBillingParams.OperationMode mode) {
        switch (mode) {
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            // Every value other than the two test modes, including any added to the enum later,
            // maps to production.
            default:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
    }
}
