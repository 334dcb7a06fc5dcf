// Stand-in for the Mintegral SDK's MBridgeSDK: keeps the do-not-track status it is handed.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBridgeSDK {
    private volatile boolean doNotTrack;

    public void setDoNotTrackStatus(Context context, boolean status) {
        doNotTrack = status;
    }

    /** What a run shows: the status last handed. */
    public boolean getDoNotTrackStatus() {
        return doNotTrack;
    }
}
