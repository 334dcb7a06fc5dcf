// Stand-in for the Chartboost SDK's Chartboost: keeps the data-use consents it is handed, by privacy standard.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Chartboost {
    private static final Map<String, DataUseConsent> consents = new ConcurrentHashMap<>();

    public static void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        consents.put(dataUseConsent.getPrivacyStandard(), dataUseConsent);
    }

    public static DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return consents.get(privacyStandard);
    }
}
