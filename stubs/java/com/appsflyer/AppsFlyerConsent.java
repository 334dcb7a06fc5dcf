// Stand-in for the AppsFlyer SDK's AppsFlyerConsent: the user's GDPR consent as handed to the SDK.
package com.appsflyer;

public class AppsFlyerConsent {
    private final Boolean isUserSubjectToGDPR;
    private final Boolean hasConsentForDataUsage;
    private final Boolean hasConsentForAdsPersonalization;

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR) {
        this(isUserSubjectToGDPR, null, null);
    }

    public AppsFlyerConsent(Boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage, Boolean hasConsentForAdsPersonalization) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
    }

    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false);
    }

    public Boolean isUserSubjectToGDPR() {
        return isUserSubjectToGDPR;
    }

    public Boolean getHasConsentForDataUsage() {
        return hasConsentForDataUsage;
    }

    public Boolean getHasConsentForAdsPersonalization() {
        return hasConsentForAdsPersonalization;
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent{isUserSubjectToGDPR=" + isUserSubjectToGDPR
                + ", hasConsentForDataUsage=" + hasConsentForDataUsage
                + ", hasConsentForAdsPersonalization=" + hasConsentForAdsPersonalization + '}';
    }
}
