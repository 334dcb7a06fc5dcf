// Stand-in for the ironSource Ad Quality SDK's ISAdQualityAdType: the ad formats, by their number.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityAdType {
    UNKNOWN,
    RICH_MEDIA,
    INTERSTITIAL,
    APP_OPEN,
    REWARDED_VIDEO,
    BANNER,
    NATIVE;

    public static ISAdQualityAdType fromInt(int value) {
        ISAdQualityAdType[] types = values();
        return value >= 0 && value < types.length ? types[value] : UNKNOWN;
    }
}
