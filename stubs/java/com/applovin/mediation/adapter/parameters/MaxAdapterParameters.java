// Stand-in for AppLovin MAX's MaxAdapterParameters: the server parameters and the user's privacy state MAX hands to an adapter.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterParameters {
    Bundle getServerParameters();

    Boolean hasUserConsent();

    Boolean isAgeRestrictedUser();

    Boolean isDoNotSell();

    String getConsentString();
}
