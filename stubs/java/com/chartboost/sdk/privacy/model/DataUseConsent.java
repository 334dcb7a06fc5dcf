// Stand-in for the Chartboost SDK's DataUseConsent: one privacy standard and its value.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    public abstract String getPrivacyStandard();

    public abstract Object getConsent();
}
