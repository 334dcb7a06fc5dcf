// Stand-in for the myTarget SDK's MyTargetPrivacy: keeps the CCPA consent it is handed.
package com.my.target.common;

public class MyTargetPrivacy {
    private static volatile Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    /** What a run shows: the consent last handed, or null. */
    public static Boolean getCcpaUserConsent() {
        return ccpaUserConsent;
    }
}
