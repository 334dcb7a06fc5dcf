/*
 * Reports a fixed integration status for the recommendations module as a brace-wrapped,
 * tab-indented block that always says it is enabled.
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RecSysDiagnostic extends DiagnosticInfo {

    @Override
    @NonNull
    public String getIntegrationResult() {
        return "MRGSRecSys{\n" +
                "\tisEnabled: true\n" +
                "}";
    }
}
