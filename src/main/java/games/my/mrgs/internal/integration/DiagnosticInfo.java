/*
 * Base type for per-module diagnostics gathered by MRGSIntegrationCheck; a subclass must supply a
 * result line and may override the recommendation and settings parts, which default to empty text
 * and no settings.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class DiagnosticInfo {

    @NonNull
    public abstract String getIntegrationResult();

    @NonNull
    public String getRecommendations() {
        return "";
    }

    public boolean hasSettings() {
        return false;
    }

    @NonNull
    public String getSettingsInfo() {
        return "";
    }
}
