/*
 * Records the analytics module's lifecycle flags and its AppsFlyer parameters, and renders them as
 * text through the three DiagnosticInfo report methods. The flag methods only set values, so each
 * report reflects whichever calls happened before it is read. Every flag starts false, and nothing
 * here clears one once set.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AnalyticsDiagnostic extends DiagnosticInfo {

    private boolean isStartCalled;
    private boolean isInitialized;
    private boolean isEnabled;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;

    /**
     * Null until setParams stores a value; getRecommendations and getSettingsInfo both branch on
     * this null.
     */
    @Nullable
    private MRGSAppsFlyerParams params;

    private AnalyticsDiagnostic() {
    }

    public void setParams(@Nullable final MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void setEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void initialized() {
        isInitialized = true;
    }

    public void start() {
        isStartCalled = true;
    }

    public void forwardMetricsEnabled() {
        isForwardMetricsEnabled = true;
    }

    public void forwardPaymentsEnabled() {
        isForwardPaymentsEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Renders each flag as a tab-indented "name: value" line inside an "MRGSAnalytics{...}"
        // block, in a fixed order.
        return "MRGSAnalytics{\n" +
                "\tisEnabled: " + isEnabled + "\n" +
                "\tisInitialized:: " + isInitialized + '\n' +
                "\tisStartCalled: " + isStartCalled + "\n" +
                "\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled + "\n" +
                "\tisForwardMetricsEnabled: " + isForwardMetricsEnabled + "\n" +
                '}';
    }

    @NonNull
    @Override
    public String getRecommendations() {
        StringBuilder builder = new StringBuilder("");
        // A missing parameter object is the only condition that yields a recommendation; otherwise
        // the result is an empty string.
        if (params == null)
            builder.append("MRGSAnalytics: Module was added to the project, MRGSAppsFlyerParams is null. Maybe, did you forget to add settings for MRGSAnalytics module?\n");

        return builder.toString();
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Falls back to a fixed placeholder, so the settings report is never null.
        if(params!=null)
            return params.toString();
        else
            return "MRGSAppsFlyerParams:{ <empty> }";
    }

    @Override
    public boolean hasSettings() {
        // Returns true whether or not params was set; the missing case is reported through
        // getRecommendations instead.
        return true;
    }
}
