/*
 * Passes the data-sharing choice to Unity Ads as the privacy.consent metadata value: TRUE when
 * allowing and FALSE when preventing. Each call builds a new MetaData for the inherited context,
 * sets that one key and commits it.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";
    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(@NonNull Context context) {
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
            MetaData metaData = new MetaData(context);
            metaData.set(UNITY_PRIVACY_CONSENT, Boolean.TRUE);
            // commit submits the staged value; set alone leaves it only in this MetaData object.
            metaData.commit();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData metaData = new MetaData(context);
            metaData.set(UNITY_PRIVACY_CONSENT, Boolean.FALSE);
            metaData.commit();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
