/*
 * Records the CCPA choice as a US Privacy string in the app's default shared preferences under
 * "IABUSPrivacy_String", instead of calling an SDK method. isLibraryExists checks for the
 * AdRequest class by name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(@NonNull Context context) {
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
            // Each write replaces any earlier value under the same key. A failure is caught and
            // logged, never thrown to the caller.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_IN)
                    .apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_OUT)
                    .apply();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
