// Stand-in for the Didomi consent SDK's ErrorEvent: why the SDK could not start.
package io.didomi.sdk.events;

public class ErrorEvent {
    private final String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
