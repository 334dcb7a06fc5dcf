/*
 * Collects MyGames authentication state for the integration check report: whether params were
 * supplied, whether init completed, and whether the server judged the client id valid. The
 * validity flag stays null, shown as "unknown", until onIntegrationResult sees a Boolean or an
 * Integer under "invalid_mygames_client_id". The recommendations text depends on that three-way
 * state.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthDiagnostic extends DiagnosticInfo {
    @Nullable private MRGSMyGamesAuthParams myGamesParams;
    /**
     * Three-way state: null while no server answer has been parsed, otherwise the inverse of the
     * server's invalid flag.
     */
    private Boolean isMyGamesClientIdValid;
    private boolean isMyGamesInitialized;

    private AuthDiagnostic() {
        // only internal
    }

    public void setParams(@Nullable MRGSMyGamesAuthParams myGamesParams) {
        this.myGamesParams = myGamesParams;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSAuthentication{" +
                "\n\tisEnabled: true" +
                "\n\tMRGSMyGames: " +
                "{" +
                "\n\t\tisEnabled: " + (myGamesParams != null) +
                "\n\t\tisInitialized: " + isMyGamesInitialized +
                "\n\t\tisMyGamesClientIdValid: " + (isMyGamesClientIdValid == null ? "unknown" : isMyGamesClientIdValid) +
                "\n\t}" +
                "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        String recommendations = "";
        // Null is checked first, so the unboxing in the next branch only runs on a non-null value;
        // with no params, no recommendation is produced.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            recommendations += "MRGSMyGames: Couldn't validate client id. Make sure you have a stable internet connection and try aging.\n";
        } else if (myGamesParams != null && !isMyGamesClientIdValid) {
            recommendations += "MyGames client id is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations section.\n";
        }
        return recommendations;
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        String result = "";
        result += myGamesParams != null ? myGamesParams.toString() : "";
        return result;
    }

    void onIntegrationResult(@NonNull MRGSMap integrationResult) {
        Object isClientIdInvalid = integrationResult.get("invalid_mygames_client_id", null);
        if (isClientIdInvalid instanceof Boolean) {
            // The server field says invalid, so the stored value is negated: true becomes false.
            isMyGamesClientIdValid = !(boolean) isClientIdInvalid;
        } else if (isClientIdInvalid instanceof Integer) {
            // Integer form: 0 means valid and any other number means invalid, so 1 stores false.
            // Other types, such as a String, leave the flag unchanged.
            if ((int) integrationResult.get("invalid_mygames_client_id", 0) == 0) {
                isMyGamesClientIdValid = true;
            } else {
                isMyGamesClientIdValid = false;
            }
        }
    }
}
