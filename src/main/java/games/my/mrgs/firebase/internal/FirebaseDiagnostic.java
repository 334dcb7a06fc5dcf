/*
 * Diagnostic entry for Firebase Analytics that reports a single enabled flag as text. The flag is
 * false until setEnabled changes it.
 */
package games.my.mrgs.firebase.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class FirebaseDiagnostic extends DiagnosticInfo {

    private boolean isEnabled;

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSFirebaseAnalytics{" +
                "\n\tisEnabled: " + isEnabled +
                "\n}";
    }
}
