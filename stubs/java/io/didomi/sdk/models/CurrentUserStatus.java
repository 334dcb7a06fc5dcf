// Stand-in for the Didomi consent SDK's CurrentUserStatus: whether consent has been collected.
package io.didomi.sdk.models;

public class CurrentUserStatus {
    private final boolean consentCollected;

    public CurrentUserStatus(boolean consentCollected) {
        this.consentCollected = consentCollected;
    }

    public boolean isConsentCollected() {
        return consentCollected;
    }
}
