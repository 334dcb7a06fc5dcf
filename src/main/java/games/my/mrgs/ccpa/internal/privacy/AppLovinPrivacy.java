/*
 * Forwards the CCPA choice to AppLovin's do-not-sell setting; isLibraryExists checks for
 * AppLovinPrivacySettings by name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.applovin.sdk.AppLovinPrivacySettings";

    AppLovinPrivacy(@NonNull Context context) {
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
            // The flag has the inverse sense of this method: allowing sharing sets do-not-sell to
            // false.
            AppLovinPrivacySettings.setDoNotSell(false, context);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(true, context);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
