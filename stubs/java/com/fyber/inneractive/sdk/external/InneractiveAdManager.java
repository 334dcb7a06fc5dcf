// Stand-in for the Fyber (DT Exchange) SDK's InneractiveAdManager: keeps the US privacy string it is handed.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static volatile String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }

    public static String getUSPrivacyString() {
        return usPrivacyString;
    }
}
