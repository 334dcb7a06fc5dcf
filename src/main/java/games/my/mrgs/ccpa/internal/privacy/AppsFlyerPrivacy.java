/*
 * Applies a CCPA opt-out to AppsFlyer by setting its sharing filter for all partners. Opting in
 * makes no SDK call.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";

    AppsFlyerPrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        // The sharing filter is only ever set, never cleared here
    }

    @Override
    public void preventShareData() {
        try {
            // Any error, including a NoClassDefFoundError when AppsFlyer is absent at runtime, is
            // caught as a Throwable and only logged.
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
