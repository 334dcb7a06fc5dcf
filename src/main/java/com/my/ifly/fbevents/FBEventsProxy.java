/*
 * Sends analytics calls to one IFacebookEventsProxy implementation that Init picks with
 * ServiceLoader and keeps in a static field. Init must run before the Log methods, which drop
 * their calls while no implementation is set.
 */
package com.my.ifly.fbevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.my.ifly.appservicesinterfaces.IFacebookEventsProxy;

import java.util.Iterator;
import java.util.ServiceLoader;

public class FBEventsProxy {
    /**
     * Null until Init finds an implementation, and shared by every static method.
     */
    private static IFacebookEventsProxy mProxy = null;

    static public void Init(Context context) {
        // Once a proxy is set, later calls do nothing; if none was found, the next call searches
        // again.
        if(mProxy == null){
            ServiceLoader<IFacebookEventsProxy> sl = ServiceLoader.load(IFacebookEventsProxy.class);
            for(Iterator<IFacebookEventsProxy> iter = sl.iterator();iter.hasNext();){
                // The loop stops at the first preferred implementation; if none is preferred, the
                // last one yielded is kept.
                mProxy = iter.next();
                if(mProxy.IsPrefferedImplementation()){
                    break;
                }
            }
            if(mProxy != null){
                mProxy.Init(context);
            }else{
                // This is reached only when no provider is registered, and logging then stays
                // disabled.
                Log.e("FBEventsProxy","Can't find IFacebookEventsProxy implementation");
            }
        }
    }

    static public Bundle GetBundle(){
        return new Bundle();
    }

    static public void LogEvent(String Event, Bundle bundle) {
        // Calls made before a successful Init are dropped without any error.
        if (mProxy==null) return;

        mProxy.LogEvent(Event, bundle);
    }

    static public void LogEventWithValue(String Event, Bundle bundle, double value) {
        if (mProxy==null) return;

        mProxy.LogEventWithValue(Event, bundle, value);
    }

    static public void LogPurchase(double value, String currency) {
        if (mProxy==null) return;

        mProxy.LogPurchase(value, currency);
    }

    static public void LogPurchaseWithParameters(double value, String currency, Bundle params) {
        if (mProxy==null) return;

        mProxy.LogPurchaseWithParameters(value, currency, params);
    }
}
