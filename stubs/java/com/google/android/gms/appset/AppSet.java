// Stand-in for Play services' AppSet: a device without Play services gives no app set id.
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppSet {

    private static AppSetIdInfo testInfo;

    private AppSet() {}

    /** Tests only: the info that the next tasks complete with. */
    public static void setInfo(AppSetIdInfo info) {
        testInfo = info;
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                AppSetIdInfo info = testInfo;
                // Fails unless a test set info, unlike Play services, which asks the device for
                // the id.
                return info != null ? Tasks.forResult(info)
                        : Tasks.<AppSetIdInfo>forException(new IllegalStateException("Google Play services are not available on this device"));
            }
        };
    }
}
