/*
 * Records each IFacebookEventsProxy call as a short string, so EngineServicesTest can compare the
 * whole sequence at once. IsPrefferedImplementation returns true so that this proxy is the one
 * chosen.
 */
package com.my.ifly;

import android.content.Context;
import android.os.Bundle;

import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The events proxy a game's Facebook plug-in would register (META-INF/services in src/test/resources): the preferred one. */
public class RecordingEventsProxy implements IFacebookEventsProxy {
    /**
     * Static, so every instance and test shares it and nothing clears it. A CopyOnWriteArrayList
     * lets appends from other threads go on while assertions iterate it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public boolean IsPrefferedImplementation() {
        return true;
    }

    @Override
    public void Init(Context context) {
        calls.add("init");
    }

    @Override
    public void LogEvent(String event, Bundle bundle) {
        // Only the level key is read, so a bundle without it records null.
        calls.add("event " + event + " " + bundle.getString("level"));
    }

    @Override
    public void LogEventWithValue(String event, Bundle bundle, double value) {
        calls.add("event " + event + " " + value);
    }

    @Override
    public void LogPurchase(double value, String currency) {
        calls.add("purchase " + value + " " + currency);
    }

    @Override
    public void LogPurchaseWithParameters(double value, String currency, Bundle params) {
        calls.add("purchase " + value + " " + currency + " " + params.getString("sku"));
    }
}
