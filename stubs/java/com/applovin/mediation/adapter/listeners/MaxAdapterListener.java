// Stand-in for AppLovin MAX's MaxAdapterListener: the base of the listeners MAX hands to an adapter.
package com.applovin.mediation.adapter.listeners;

public interface MaxAdapterListener {
}
