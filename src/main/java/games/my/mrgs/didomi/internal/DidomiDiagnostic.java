/*
 * Diagnostic entry for the Didomi integration. It always reports itself as enabled, and reports
 * initialization as false until initialized() is called, after which the flag stays true.
 */
package games.my.mrgs.didomi.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class DidomiDiagnostic extends DiagnosticInfo {
    private boolean isInitialized = false;

    private DidomiDiagnostic() {
    }

    public void initialized() {
        isInitialized = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSDidomi{" +
                "\n\tisEnabled: true" +
                "\n\tisInitialized: " + isInitialized +
                "\n}";
    }
}
