// Stand-in for the AppsFlyer SDK's MediationNetwork: the mediation platforms that ad revenue names.
package com.appsflyer;

public enum MediationNetwork {
    DIRECT_MONETIZATION_NETWORK,
    YANDEX,
    TOPON_PTE,
    CHARTBOOST,
    FYBER,
    TOPON,
    UNITY,
    IRONSOURCE,
    APPLOVIN_MAX,
    APPODEAL,
    GOOGLE_ADMOB,
    TRADPLUS,
    ADMOST,
    CUSTOM_MEDIATION
}
