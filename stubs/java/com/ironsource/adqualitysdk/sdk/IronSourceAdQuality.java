// Stand-in for the ironSource Ad Quality SDK's IronSourceAdQuality: its version.
package com.ironsource.adqualitysdk.sdk;

public final class IronSourceAdQuality {
    private IronSourceAdQuality() {
    }

    public static String getSDKVersion() {
        // Fixed, unlike the real SDK's version.
        return "0.0.0-stand-in";
    }
}
