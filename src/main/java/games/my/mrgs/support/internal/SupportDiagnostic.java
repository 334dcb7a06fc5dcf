package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.support.MRGSMyGamesSupportParams;

/**
 * Reports the support module and the params it was started with.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SupportDiagnostic extends DiagnosticInfo {
    @Nullable
    private MRGSMyGamesSupportParams params;

    private SupportDiagnostic() {
    }

    public void setParams(@Nullable MRGSMyGamesSupportParams params) {
        this.params = params;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSMyGamesSupport{" +
                "\n\tisEnabled: true" +
                "\n\tparams: " + params +
                "\n}";
    }
}
