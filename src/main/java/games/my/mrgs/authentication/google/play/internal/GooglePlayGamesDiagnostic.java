/*
 * Collects the Google Play Games module's diagnostic state: the parameters it was configured with
 * and whether initialization has completed. hasSettings, getIntegrationResult and getSettingsInfo
 * render that state for diagnostic output.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesDiagnostic extends DiagnosticInfo {

    @Nullable
    private MRGSGooglePlayGamesParams googleGamesParams;
    /**
     * Starts false; initialized is the only method that changes it, and it only ever sets it to
     * true.
     */
    private boolean isGooglePlayInitialized;

    private GooglePlayGamesDiagnostic() { }

    public void setParams(@Nullable MRGSGooglePlayGamesParams moduleParams) {
        googleGamesParams = moduleParams;
    }

    /** Mark GooglePlayGames integration as initialized */
    public void initialized() {
        isGooglePlayInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        // Settings count as present once setParams has received a non-null value; passing null
        // clears them again.
        return googleGamesParams != null;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSAuthenticationGooglePlay{\n" +
                "\tisEnabled: " + hasSettings() + "\n" +
                "\tisInitialized: " + isGooglePlayInitialized + "\n" +
                "}";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Falls back to a fixed empty marker when no params are set.
        return googleGamesParams != null ?
                googleGamesParams.toString() :
                "MRGSAuthenticationGooglePlay{ empty }";
    }
}
