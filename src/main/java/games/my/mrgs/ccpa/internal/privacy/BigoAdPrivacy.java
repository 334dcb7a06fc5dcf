/*
 * Passes the CCPA choice to the Bigo Ads SDK, setting its GDPR consent and its CCPA consent to the
 * same value.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

public class BigoAdPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "sg.bigo.ads.BigoAdSdk";

    BigoAdPrivacy(@NonNull Context context) {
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
            // The GDPR call runs first. If it throws, the CCPA consent is not set and the failure
            // is logged.
            BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, true);
            BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, false);
            BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
