/*
 * Forwards the data-sharing choice to the newer Vungle SDK through a direct call to its privacy
 * settings, with CCPA status true when allowing and false when preventing.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vungle.ads.VunglePrivacySettings;

class VunglePrivacyV7 extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.vungle.ads.VunglePrivacySettings";

    VunglePrivacyV7(@NonNull Context context) {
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
            // Unlike VunglePrivacyV6, this wrapper needs the SDK at compile time. If the SDK is
            // missing at run time, the resulting error is a Throwable and is logged below.
            VunglePrivacySettings.setCCPAStatus(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            VunglePrivacySettings.setCCPAStatus(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
