// Stand-in for the AppsFlyer SDK's DeepLinkResult: the outcome of a deep link lookup.
package com.appsflyer.deeplink;

/**
 * Readable only via toString, unlike the SDK's getters.
 */
public class DeepLinkResult {
    public enum Status {
        FOUND, NOT_FOUND, ERROR
    }

    private final Status status;
    private final String deepLinkValue;

    public DeepLinkResult(Status status, String deepLinkValue) {
        this.status = status;
        this.deepLinkValue = deepLinkValue;
    }

    @Override
    public String toString() {
        return "DeepLinkResult{status=" + status + ", deepLinkValue=" + deepLinkValue + '}';
    }
}
