// Stand-in for ONE store's GaaSignInClient on a device without ONE store: sign-in never succeeds.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GaaSignInClient {
    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    /**
     * Always answers code 2, opening no ONE store sign-in.
     */
    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(new SignInResult(2, "ONE store service is unavailable")));
    }
}
