// Stand-in for AppLovin MAX's MaxAdapterInitializationParameters: what MAX hands to an adapter's initialize.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
