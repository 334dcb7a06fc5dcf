// Stand-in for the Moloco SDK's MolocoPrivacy: keeps the privacy settings it is handed.
package com.moloco.sdk.publisher.privacy;

public class MolocoPrivacy {
    public static class PrivacySettings {
        public final Boolean isUserConsent;
        public final Boolean isAgeRestrictedUser;
        public final Boolean isDoNotSell;

        public PrivacySettings(Boolean isUserConsent, Boolean isAgeRestrictedUser, Boolean isDoNotSell) {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }
    }

    private static volatile PrivacySettings privacySettings;

    public static void setPrivacy(PrivacySettings settings) {
        privacySettings = settings;
    }

    public static PrivacySettings getPrivacySettings() {
        return privacySettings;
    }
}
