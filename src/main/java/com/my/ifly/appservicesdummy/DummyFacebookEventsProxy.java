/*
 * Stands in for a Facebook events backend: it reports itself as not preferred, and every
 * initialisation and logging call does nothing.
 */
package com.my.ifly.appservicesdummy;

import android.content.Context;
import android.os.Bundle;

import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

public class DummyFacebookEventsProxy implements IFacebookEventsProxy{

    @Override
    public boolean IsPrefferedImplementation() {

        // FBEventsProxy.Init only keeps a non-preferred implementation when it is the last one the
        // ServiceLoader yields.
        return false;
    }

    @Override
    public void Init(Context context) {

    }

    @Override
    public void LogEvent(String Event, Bundle bundle) {

    }

    @Override
    public void LogEventWithValue(String Event, Bundle bundle, double value) {

    }

    @Override
    public void LogPurchase(double value, String currency) {

    }

    @Override
    public void LogPurchaseWithParameters(double value, String currency, Bundle params) {

    }
}
