// Stand-in for Play Billing's BillingConfig: the country code of the Play account.
package com.android.billingclient.api;

public class BillingConfig {

    private final String countryCode;

    public BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
