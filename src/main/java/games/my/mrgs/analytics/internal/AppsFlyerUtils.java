/*
 * Provides helpers for the analytics module. It resolves AppsFlyer settings either from a typed
 * parameter object or from raw JSON configuration, and offers small conversions used when
 * reporting purchases. Typed parameters take priority; the JSON under the "AppsFlyer" key is
 * parsed only when no typed entry exists.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AppsFlyerUtils {
    public static MRGSAppsFlyerParams findParams(@NonNull final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                                                 @NonNull final Map<String, JSONObject> raw) {
        // If the typed map contains the class key, its value is used as is, even when that value
        // is null; otherwise the raw JSON is parsed.
        return params.containsKey(MRGSAppsFlyerParams.class) ?
                (MRGSAppsFlyerParams) params.get(MRGSAppsFlyerParams.class) :
                fromJson(raw.get("AppsFlyer"));
    }

    @Nullable
    private static MRGSAppsFlyerParams fromJson(@Nullable final JSONObject rawParams) throws IllegalArgumentException {
        if (rawParams == null) {
            return null;
        }

        // The section must enable the module explicitly; a missing section and enable false both
        // yield null, meaning no settings.
        final boolean enable = rawParams.optBoolean("enable", false);
        if (!enable) {
            return null;
        }

        // optString returns an empty string for a missing app_key, and that value is passed to
        // init unchanged.
        final String key = rawParams.optString("app_key");
        final MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(key);

        params.setAppInviteOneLink(rawParams.optString("appInviteOneLinkID"));
        params.setDebuggable(rawParams.optBoolean("debug", false));
        params.setForwardMetricsEnabled(rawParams.optBoolean("forwardMetrics", false));
        // The JSON flag is phrased negatively, so it is inverted: absent or false means payments
        // are forwarded.
        params.setForwardPaymentsEnabled(!rawParams.optBoolean("dontForwardReportedPayments", false));
        params.setUseDeviceIdAsUserId(rawParams.optBoolean("useDeviceIdAsUserId", false));
        params.setWaitForCustomerUserIdEnabled(rawParams.optBoolean("userIdWaitEnabled", false));
        // The only setting in this list that defaults to true when absent.
        params.setUnifiedDeepLinkingEnabled(rawParams.optBoolean("unifiedDeepLinkingEnabled", true));
        params.setUninstallMeasurementEnabled(rawParams.optBoolean("uninstallMeasurementEnabled", false));
        params.setWaitForTCF(rawParams.optInt("waitForTCF", 0));
        return params;
    }

    public static boolean isSubscriptions(String purchaseType) {
        return "subs".equals(purchaseType);
    }

    public static Double priceMicrosToRevenue(String priceMicros) {
        Double revenue;
        try {
            // For example, "4990000" gives 4.99; null or unparseable input is logged and yields
            // null, so the caller can fall back.
            revenue = Double.parseDouble(priceMicros) * 1e-6;
        } catch (Exception e) {
            MRGSLog.error("MRGSAppsflyer, couldn't convert priceMicros to revenue: " + priceMicros, e);
            revenue = null;
        }
        return revenue;
    }
}
