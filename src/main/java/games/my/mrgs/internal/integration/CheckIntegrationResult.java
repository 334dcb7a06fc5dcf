/*
 * Wraps the server's integration-check response map in fixed fields: the package-private
 * constructor reads two flags and two strings once, with defaults for absent keys, and also keeps
 * the map itself for callers that need the raw data.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CheckIntegrationResult {

    private final MRGSMap originalResponse;
    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    @NonNull
    private final String invalidPaymentsSettings;
    private final String applicationId;

    CheckIntegrationResult(@NonNull MRGSMap map) {
        // An absent key defaults to 0, so the flag reads false; any nonzero Integer reads true,
        // while a value of another type throws ClassCastException here.
        isInvalidPlatform = ((Integer) map.get("ivalid_platform", 0)) != 0;
        isEmptyPaymentsSecret = ((Integer) map.get("empty_payments_secret", 0)) != 0;
        // Absent strings default to empty, which the report treats as "no problem reported" for
        // payments settings and "no server value" for the bundle id.
        invalidPaymentsSettings = (String) map.get("invalid_payments_settings", "");
        applicationId = (String) map.get("bundle_id", "");
        originalResponse = map;
    }

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap map) {
        return new CheckIntegrationResult(map);
    }

    @NonNull
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @NonNull
    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }
}
