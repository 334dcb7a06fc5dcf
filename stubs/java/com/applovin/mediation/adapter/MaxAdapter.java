// Stand-in for AppLovin MAX's MaxAdapter: what MAX calls on every network adapter.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    enum InitializationStatus {
        INITIALIZED_FAILURE,
        INITIALIZING,
        INITIALIZED_SUCCESS,
        INITIALIZED_UNKNOWN,
        NOT_INITIALIZED,
        DOES_NOT_APPLY
    }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String message);
    }

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener);

    String getSdkVersion();

    String getAdapterVersion();

    boolean shouldInitializeOnUiThread();

    void onDestroy();
}
