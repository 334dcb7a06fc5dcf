/*
 * Records whether the advertising load and show methods were ever called and turns that into a
 * diagnostic report. loadContent and showContent only set flags. getIntegrationResult reports both
 * flags with the module marked enabled, and getRecommendations adds advice when exactly one of the
 * two was called.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AdsDiagnostic extends DiagnosticInfo {

    /**
     * Both flags start false and are only ever set to true, so they record whether a call ever
     * happened, not how many calls or in what order.
     */
    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private AdsDiagnostic() {
    }

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        StringBuilder builder = new StringBuilder();
        builder.append("MRGSAdvertising{\n");
        builder.append("\tisEnabled: true\n");
        builder.append("\tisLoadContentCalled: ").append(isLoadContentCalled).append("\n");
        builder.append("\tisShowContentCalled: ").append(isShowContentCalled).append("\n");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Returns an empty string when both methods or neither was called. For example, show without
     * load yields only the first advice line.
     */
    @NonNull
    @Override
    public String getRecommendations() {
        StringBuilder builder = new StringBuilder();
        if (isShowContentCalled && !isLoadContentCalled) {
            builder.append("Only show advertising method call detected. You should call load advertising method before show advertising method.").append("\n");
        }
        if (isLoadContentCalled && !isShowContentCalled) {
            builder.append("Only load advertising method call was detected. You should call show method to display mrgs advertising.").append("\n");
        }
        return builder.toString();
    }
}
