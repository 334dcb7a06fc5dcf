/*
 * Applies the data-sharing choice to Moloco by building a new PrivacySettings on each call. The
 * first argument is always true, the second comes from the COPPA underage check, and the third is
 * false when allowing and true when preventing.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;

public class MolocoLibPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    MolocoLibPrivacy(@NonNull Context context) {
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
            // The underage check runs on every call, so a COPPA answer that changes later is
            // picked up the next time either method runs.
            MolocoPrivacy.setPrivacy(
                    new MolocoPrivacy.PrivacySettings(
                            true,
                            isAgeRestrictedUser(),
                            false));
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MolocoPrivacy.setPrivacy(
                    new MolocoPrivacy.PrivacySettings(
                            true,
                            isAgeRestrictedUser(),
                            true));
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    /**
     * Only an explicit TRUE from the COPPA module counts as age-restricted; any other value yields
     * false.
     */
    private boolean isAgeRestrictedUser() {
        return MRGSCOPPA.getInstance().isUnderage(context) == MRGSCOPPAUserUnderage.TRUE;
    }
}
