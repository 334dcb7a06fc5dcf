/*
 * Forwards the data-sharing choice to Tapjoy by setting a US Privacy string on the privacy policy
 * object Tapjoy returns, with one fixed string for allowing and another for preventing.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    TapJoyPrivacy(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // The policy object is fetched on every call rather than stored.
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
