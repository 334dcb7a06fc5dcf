/*
 * Maps store product type strings to int constants, logging and returning PRODUCT_UNKNOWN for
 * anything else.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProductTypeParser {
    private static final String TAG = "q";

    public static final int PRODUCT_UNKNOWN = -1;
    public static final int PRODUCT_CONSUMABLE = 0;
    public static final int PRODUCT_NON_CONSUMABLE = 1;
    public static final int PRODUCT_SUBSCRIPTION = 2;

    public static int parseProductType(@NonNull String productType) {
        // Matching is exact and case-sensitive: "subs" gives 2 but "SUBS" gives -1. A null string
        // makes the switch throw NullPointerException.
        switch (productType) {
            case "cons":
                return PRODUCT_CONSUMABLE;
            case "noncons":
                return PRODUCT_NON_CONSUMABLE;
            case "subs":
                return PRODUCT_SUBSCRIPTION;
            default:
                MRGSLog.d(TAG + " unknown product type: " + productType);
                return PRODUCT_UNKNOWN;
        }
    }
}
