// Stand-in for AppLovin MAX's MediationAdapterBase: the base of network adapters, holding the SDK they were made for.
package com.applovin.mediation.adapters;

import android.content.Context;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    protected Context getApplicationContext() {
        return sdk.getApplicationContext();
    }

    /** The reward MAX set up for the ad unit: this host sets none. */
    protected MaxReward getReward() {
        return null;
    }

    @Override
    public boolean shouldInitializeOnUiThread() {
        return false;
    }
}
