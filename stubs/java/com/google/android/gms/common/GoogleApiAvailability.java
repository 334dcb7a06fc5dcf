// Stand-in for Play services' GoogleApiAvailability: a device without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int testStatus = ConnectionResult.SERVICE_MISSING;

    /** Tests only: the status that the next checks answer. */
    public static void setStatus(int status) {
        testStatus = status;
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Answers a fixed status, not the device's, unlike Play services.
        return testStatus;
    }
}
