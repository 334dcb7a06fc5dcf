/*
 * Returns the AppsFlyer UID for a context, or null when the AppsFlyer SDK class cannot be found at
 * runtime.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.internal.MRGSReflection;

public class AppsFlyerUtils {
    @Nullable
    public static String getAppsFlyerId(Context context) {
        // The reflection check runs first, so AppsFlyerLib is only touched when its class can be
        // loaded.
        if (MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        }

        return null;
    }
}
