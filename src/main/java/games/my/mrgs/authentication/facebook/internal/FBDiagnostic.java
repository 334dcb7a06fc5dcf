/*
 * Reports the Facebook module's state to the integration check. The module stores its resolved
 * params here and may mark initialization. The report texts are then built from these two fields.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FBDiagnostic extends DiagnosticInfo {

    @Nullable
    private MRGSFacebookAuthParams facebookParams;
    private boolean isFacebookInitialized;

    private FBDiagnostic() {
    }

    public void setParams(@Nullable MRGSFacebookAuthParams params) {
        facebookParams = params;
    }

    public void initialized() {
        isFacebookInitialized = true;
    }

    @Override
    @NonNull
    public String getIntegrationResult() {
        // isEnabled is derived only from whether params were set, so a null from setParams reports
        // false.
        return "MRGSAuthenticationFacebook{\n" +
                "\tisEnabled: " + (facebookParams != null) + "\n" +
                "\tisInitialized: " + isFacebookInitialized + "\n" +
                '}';
    }

    @Override
    @NonNull
    public String getSettingsInfo() {
        // Reads the field once so the null check and toString use the same object.
        final MRGSFacebookAuthParams params = facebookParams;
        return params != null ? params.toString() : "MRGSAuthenticationFacebook{ empty }";
    }

    @Override
    public boolean hasSettings() {
        return true;
    }
}
