// Stand-in for the Amazon DRM LicensingService: a licence server that always refuses, in production mode.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

public final class LicensingService {
    private LicensingService() {
    }

    /**
     * The context is ignored here; the Amazon service needs it to query the Appstore.
     */
    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
            listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.PRODUCTION.name();
    }
}
