// Stand-in for Play Billing's BillingConfigResponseListener: gets the answer of a billing config request.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
