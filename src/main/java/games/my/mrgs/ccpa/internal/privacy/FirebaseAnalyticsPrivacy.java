/*
 * Forwards the CCPA choice to Firebase Analytics through the "allow_personalized_ads" user
 * property, set to the string "true" or "false". Allowing sharing also turns analytics collection
 * on; preventing it changes only the user property.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // The property is set before collection is enabled, so a failure in the first call
            // skips the second.
            FirebaseAnalytics.getInstance(context).setUserProperty("allow_personalized_ads", "true");
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FirebaseAnalytics.getInstance(context).setUserProperty("allow_personalized_ads", "false");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
