/*
 * Records whether showcase loading and showing were requested, for the integration check.
 * MRGSShowcaseImpl sets the flags, and getIntegrationResult prints them as a tab-indented block.
 */
package games.my.mrgs.showcase.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShowcaseDiagnostic extends DiagnosticInfo {

    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private ShowcaseDiagnostic() {}

    public void loadContent() {
        this.isLoadContentCalled = true;
    }

    public void showContent() {
        this.isShowContentCalled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // isEnabled is always printed as true.
        return "MRGSShowcase{" +
                "\n\tisEnabled: true" +
                "\n\tisLoadContentCalled: " + isLoadContentCalled +
                "\n\tisShowContentCalled: " + isShowContentCalled +
                "\n}";
    }
}
