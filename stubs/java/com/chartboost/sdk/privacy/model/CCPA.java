// Stand-in for the Chartboost SDK's CCPA consent: opt in or out of the sale of data.
package com.chartboost.sdk.privacy.model;

public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT {
        OPT_OUT_SALE("0"),
        OPT_IN_SALE("1");

        private final String value;

        CCPA_CONSENT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }

    @Override
    public String getPrivacyStandard() {
        return "us_privacy";
    }

    @Override
    public Object getConsent() {
        return consent.getValue();
    }
}
