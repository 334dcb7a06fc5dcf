/*
 * Pairs a three-valued status with the report text of an integration check; both getters are
 * non-null.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Outcome of MRGService.checkIntegration: the status and the report text.
 */
public interface MRGSIntegrationCheckResult {

    @NonNull
    Status getStatus();

    @NonNull
    String getCheckResult();

    enum Status {
        PASSED,
        FAILED,
        DISABLED
    }
}
