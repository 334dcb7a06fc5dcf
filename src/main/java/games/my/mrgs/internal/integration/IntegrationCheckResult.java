/*
 * Immutable value pairing a check status with the full report text, handed to the
 * integration-check callback; newInstance is the factory, and the constructor is package-visible
 * for tests.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSIntegrationCheckResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    @NonNull
    private final Status status;
    @NonNull
    private final String checkResult;

    @VisibleForTesting
    IntegrationCheckResult(@NonNull final Status status, @NonNull final String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    @NonNull
    public static MRGSIntegrationCheckResult newInstance(@NonNull final Status status, @NonNull final String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @Override
    @NonNull
    public Status getStatus() {
        return status;
    }

    @Override
    @NonNull
    public String getCheckResult() {
        return checkResult;
    }

    @NonNull
    @Override
    public String toString() {
        // checkResult is the whole multi-line report built by MRGSIntegrationCheck, so this string
        // spans many lines for a completed check but only one short message for the DISABLED case.
        return "MRGSIntegrationCheckResult{" +
                "status=" + status +
                ", checkResult='" + checkResult + '\'' +
                '}';
    }
}
