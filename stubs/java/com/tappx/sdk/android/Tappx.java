// Stand-in for the Tappx SDK's Tappx: one shared privacy manager.
package com.tappx.sdk.android;

import android.content.Context;

public class Tappx {
    private static final TappxPrivacyManager privacyManager = new TappxPrivacyManager();

    public static TappxPrivacyManager getPrivacyManager(Context context) {
        return privacyManager;
    }
}
