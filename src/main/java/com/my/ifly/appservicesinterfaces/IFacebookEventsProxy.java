/*
 * Lets analytics event logging go through a backend chosen at runtime, such as the one
 * FBEventsProxy picks with ServiceLoader.
 */
package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.os.Bundle;

public interface IFacebookEventsProxy
{
    /**
     * When this returns true, FBEventsProxy.Init stops searching and uses this implementation.
     */
    public boolean IsPrefferedImplementation();
    public void Init(Context context);
    public void LogEvent(String Event, Bundle bundle);
    public void LogEventWithValue(String Event, Bundle bundle, double value);
    public void LogPurchase(double value, String currency);
    public void LogPurchaseWithParameters(double value, String currency, Bundle params);
}
