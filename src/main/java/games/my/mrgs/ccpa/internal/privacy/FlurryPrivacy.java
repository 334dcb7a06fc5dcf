/*
 * Maps allow and prevent onto FlurryAgent.setDataSaleOptOut with false and true respectively;
 * isLibraryExists checks for FlurryAgent by name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;

class FlurryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.flurry.android.FlurryAgent";

    FlurryPrivacy(@NonNull Context context) {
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
            FlurryAgent.setDataSaleOptOut(false);  // false == data sale is allowed
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        // As in the other adapters, any Throwable is caught and logged, so a missing Flurry class
        // at runtime does not reach the caller.
        try {
            FlurryAgent.setDataSaleOptOut(true);  // true == data sale is opted out
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
