// Stand-in for the Vungle (Liftoff) SDK's VunglePrivacySettings: keeps the CCPA status it is handed.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static volatile Boolean ccpaStatus;

    public static void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }

    /** What a run shows: the status last handed, or null. */
    public static Boolean getCCPAStatus() {
        return ccpaStatus;
    }
}
