// Stand-in for Play Billing's ProxyBillingActivity: the screen a purchase flow opens; with no store behind it, it closes at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once; the library's activity opens the Play purchase screen instead.
        finish();
    }
}
