/*
 * Reports a fixed integration result for MRGSGameCenter that always says it is enabled, without
 * checking any state.
 */
package games.my.mrgs.gc;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Diagnostic-info class that reports the MRGSGameCenter integration state.
 */
@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GCDiagnostic extends DiagnosticInfo {

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSGameCenter{" +
                "\n\tisEnabled: true"+
                "\n}";
    }
}
