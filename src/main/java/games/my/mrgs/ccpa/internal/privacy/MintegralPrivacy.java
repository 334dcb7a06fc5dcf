/*
 * Sends the data-sharing choice to the Mintegral SDK by reflection only: a static factory returns
 * the SDK object, and setDoNotTrackStatus is then called on it with a boolean. The flag is
 * inverted, so allowing passes false and preventing passes true. A missing class or method is
 * caught and logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class MintegralPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";
    private static final String MINTEGRAL_FACTORY_CLASS = "com.mintegral.msdk.out.MIntegralSDKFactory";

    MintegralPrivacy(@NonNull Context context) {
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
            // The factory's result is the target of the second reflective call, so both steps sit
            // inside one try and a failure in either is logged the same way.
            MRGSReflection.invokeDynamicMethod(MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK"),
                    "setDoNotTrackStatus", new Class<?>[]{boolean.class}, false);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MRGSReflection.invokeDynamicMethod(MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK"),
                    "setDoNotTrackStatus", new Class<?>[]{boolean.class}, true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
