/*
 * Forwards the data-sharing choice to Tappx through the privacy manager obtained for the inherited
 * context, setting one fixed US Privacy string when allowing and another when preventing.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tappx.sdk.android.Tappx;

public class TappxPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.tappx.sdk.android.Tappx";

    TappxPrivacy(@NonNull Context context) {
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
            // A failure getting the manager and a failure setting the string both end in
            // logFailedCall.
            Tappx.getPrivacyManager(context).setUSPrivacy("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tappx.getPrivacyManager(context).setUSPrivacy("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
