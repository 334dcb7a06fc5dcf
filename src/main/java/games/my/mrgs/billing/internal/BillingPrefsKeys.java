/*
 * Names the storage keys for billing data: the payload file name and keys for the developer
 * payload, promo code and user id.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class BillingPrefsKeys {
    @NotNull
    private static final String PAYLOAD_FILE_NAME = "developerPayload.dat";
    @NotNull
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    @NotNull
    private static final String KEY_PROMO_CODE = "promo_code";
    @NotNull
    private static final String KEY_USER_ID = "userId";
}
