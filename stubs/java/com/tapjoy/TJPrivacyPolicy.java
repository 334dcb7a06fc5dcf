// Stand-in for the Tapjoy SDK's TJPrivacyPolicy: keeps the US privacy string it is handed.
package com.tapjoy;

public class TJPrivacyPolicy {
    private volatile String usPrivacy;

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }

    public String getUSPrivacy() {
        return usPrivacy;
    }
}
