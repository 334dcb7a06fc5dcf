// Stand-in for the ironSource Ad Quality SDK's core: a device where the SDK is not started, so it has no event dispatcher.
package com.ironsource.adqualitysdk.sdk.functions;

public final class SdkCore {
    private static final SdkCore instance = new SdkCore();

    public static SdkCore getInstance() {
        return instance;
    }

    public EventDispatcher getEventDispatcher() {
        return null;
    }
}
