// Stand-in for AppLovin MAX's MaxAdapterResponseParameters: what MAX hands to an adapter's load and show calls.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();

    String getBidResponse();
}
