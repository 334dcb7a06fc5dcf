// Stand-in for the Tappx SDK's TappxPrivacyManager: keeps the US privacy string it is handed.
package com.tappx.sdk.android;

public class TappxPrivacyManager {
    private volatile String usPrivacy;

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }

    /** What a run shows: the string last handed. */
    public String getUSPrivacy() {
        return usPrivacy;
    }
}
