/*
 * Sends the data-sharing choice to the older Vungle SDK by reflection only, so this class imports
 * nothing from that SDK. It loads the nested Consent enum by its binary name and picks OPTED_IN or
 * OPTED_OUT by name. It then passes that constant to the static updateCCPAStatus method. A missing
 * class, method or constant is caught and logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class VunglePrivacyV6 extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";
    /**
     * The dollar sign is the binary-name form that Class.forName needs for a nested type.
     */
    private static final String CONSENT_ENUM = "com.vungle.warren.Vungle$Consent";

    VunglePrivacyV6(@NonNull Context context) {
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
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS,
                    "updateCCPAStatus",
                    new Class<?>[]{Class.forName(CONSENT_ENUM)},
                    getOptInSaleEnum());
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS,
                    "updateCCPAStatus",
                    new Class<?>[]{Class.forName(CONSENT_ENUM)},
                    getOptOutSaleEnum());
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        // The raw cast is unchecked. Enum.valueOf throws IllegalArgumentException if the constant
        // is absent, and the caller's catch logs it.
        Class<Enum> consentEnum = (Class<Enum>) Class.forName(CONSENT_ENUM);
        return Enum.valueOf(consentEnum, "OPTED_IN");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        Class<Enum> consentEnum = (Class<Enum>) Class.forName(CONSENT_ENUM);
        return Enum.valueOf(consentEnum, "OPTED_OUT");
    }
}
