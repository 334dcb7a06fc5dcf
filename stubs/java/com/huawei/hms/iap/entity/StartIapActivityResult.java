// Stand-in for HMS IAP StartIapActivityResult: opens the given intent, if any.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Intent;

public class StartIapActivityResult {
    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Activity activity) {
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
