/*
 * Applies the CCPA choice to Chartboost entirely through reflection, so this class compiles
 * without Chartboost classes. It looks up the consent enum constant by name, wraps it in a CCPA
 * object, and passes that object to the static addDataUseConsent(Context, DataUseConsent). These
 * class names use a capitalized "Privacy" package, whereas ChartboostPrivacyV9 imports from a
 * lowercase "privacy" package. isLibraryExists checks only for Chartboost itself, so if the nested
 * classes are missing the failure appears at call time and is logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class ChartboostPrivacyV8 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";
    private static final String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";
    private static final String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";
    private static final String CONSENT_ENUM = "com.chartboost.sdk.Privacy.model.CCPA$CCPA_CONSENT";

    ChartboostPrivacyV8(@NonNull Context context) {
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
            final Class dataUseConsentClass = Class.forName(DATA_USE_CONSENT_CLASS);
            // The parameter types are given explicitly as Context and DataUseConsent, which
            // selects addDataUseConsent by that signature.
            final Class[] paramTypes = new Class[]{Context.class, dataUseConsentClass};
            final Object dataUseConsentObject = getDataUseConsentObject(getOptInSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", paramTypes, context, dataUseConsentObject);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            final Class dataUseConsentClass = Class.forName(DATA_USE_CONSENT_CLASS);
            final Class[] paramTypes = new Class[]{Context.class, dataUseConsentClass};
            final Object dataUseConsentObject = getDataUseConsentObject(getOptOutSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", paramTypes, context, dataUseConsentObject);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        // Enum.valueOf on the raw class resolves the constant by its name. A missing constant
        // throws IllegalArgumentException, which the caller's catch logs.
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_IN_SALE");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_OUT_SALE");
    }

    /**
     * Creates a CCPA instance through its constructor that takes the consent enum, then unwraps
     * the created object from MRGSReflection's wrapper.
     */
    private Object getDataUseConsentObject(Object ccpaEnum) throws ClassNotFoundException {
        final Class<?> consentEnum = Class.forName(CONSENT_ENUM);
        return MRGSReflection
                .createInstance(
                        CCPA_CLASS,
                        new Class[]{consentEnum},
                        ccpaEnum
                )
                .getOriginalInstance();
    }
}
