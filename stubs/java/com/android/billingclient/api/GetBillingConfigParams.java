// Stand-in for Play Billing's GetBillingConfigParams: the (empty) parameters of a billing config request.
package com.android.billingclient.api;

public class GetBillingConfigParams {

    private GetBillingConfigParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
