// Stand-in for the Didomi consent SDK's DidomiInitializeParameters: the API key the SDK starts with.
package io.didomi.sdk;

public class DidomiInitializeParameters {
    private final String apiKey;

    public DidomiInitializeParameters(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
