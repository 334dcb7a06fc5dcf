/*
 * Plugs the analytics component into the service's module lifecycle and exposes its
 * AppsFlyer-backed operations to the rest of the SDK. init runs first. It resolves the AppsFlyer
 * parameters, initializes the shared MRGSAnalytics singleton with them and records the outcome in
 * a diagnostic object. Only when that succeeds does it register transfer-manager delegates for
 * payment forwarding and online-session tracking. The later lifecycle callbacks and provider
 * methods reach the same singleton through MRGSAnalytics.getInstance(), so they rely on init
 * having run. Metric events pass through processMetricAction, which turns them into AppsFlyer
 * events, and ad revenue is gated by the latest remote config.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extra,
                        @NonNull Map<String, JSONObject> configs) {
        // The diagnostic gets the parameters before analytics init runs, so they are recorded even
        // when init returns false.
        AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        final MRGSAppsFlyerParams afParams = AppsFlyerUtils.findParams(extra, configs);
        diagnostic.setParams(afParams);
        // These casts assume the service and the analytics singleton are the library's own
        // implementation classes; any other type throws ClassCastException here.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        Context context = serviceImpl.getContext();

        final AnalyticsImpl analyticsInstance = (AnalyticsImpl) MRGSAnalytics.getInstance();
        final boolean result = analyticsInstance.init(context, params, afParams);
        diagnostic.setEnabled(result);
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analyticsInstance.getAppsFlyer();
        // Payment forwarding needs both a successful init and the AppsFlyer flag. The three
        // delegates route receipt-check and payment-add uploads, under those names, to the
        // handlers.
        if (result && appsFlyer.isForwardPaymentsEnabled()) {
            diagnostic.forwardPaymentsEnabled();
            serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
            serviceImpl.registerTransferManagerDelegate("payments_android_add", new PaymentCheckHandler("google"));
            serviceImpl.registerTransferManagerDelegate("payments_catappult_add", new PaymentCheckHandler("catappult"));
        }

        if (result && isForwardMetricsEnabled()) {
            diagnostic.forwardMetricsEnabled();
        }

        // The online delegate fires on both success and failure of an upload (see
        // OnlineActionListener), so each such upload triggers a total-session track.
        if (result) {
            serviceImpl.registerTransferManagerDelegate("online", new OnlineActionListener() {

                @Override
                public void onOnline() {
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
                }
            });
        }
        // The caller and the diagnostic see the same boolean, so false here also means none of the
        // delegates above were registered.
        return result;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).start(activity);
    }

    /**
     * Each activity start also tracks total session, in addition to the online trigger registered
     * in init.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).getAppsFlyerId();
    }

    @Override
    public void setCustomerUserId(@NonNull String id) {
        ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).setCustomerUserId(id);
    }

    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        // While forwarding is off, metrics are dropped with a debug log. The flag is checked on
        // each call rather than cached from init.
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with id: " + metricId);
            return;
        }

        final MRGSMap params = new MRGSMap();
        params.put("metricId", metricId);
        params.put("value", value);
        params.put("level", level);
        params.put("objectId", objectId);

        processMetricAction(params);
    }

    @Override
    public void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with metric code: " + metricCode);
            return;
        }

        final MRGSMap params = new MRGSMap();
        params.put("metricCode", metricCode);
        params.put("value", value);
        params.put("level", level);
        params.put("objectId", objectId);

        processMetricAction(params);
    }

    /**
     * Reads the flag from the live AppsFlyer instance each time it is called.
     */
    private boolean isForwardMetricsEnabled() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).isForwardMetricsEnabled();
    }

    @Override
    public void logAdRevenue(@NonNull String monetizationNetwork,
                             @NonNull String mediationNetwork,
                             @NonNull String currencyCode,
                             double adRevenue,
                             @Nullable Map<String, String> additionalParameters) {
        // A null latest config drops the revenue the same way as a config with ad-revenue
        // reporting off; nothing is kept for a later retry.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config == null || !config.isAfAdRevenueReportingEnabled()) {
            return;
        }

        AppsFlyerAdRevenue.INSTANCE.logAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, adRevenue, additionalParameters);
    }

    private void processMetricAction(@NonNull MRGSMap params) {
        final MRGSAnalytics instance = MRGSAnalytics.getInstance();

        // A negative metricId ends the call without sending or logging anything; zero and positive
        // ids go on.
        final Integer metricId = (Integer) params.get("metricId");
        if (metricId != null && metricId < 0) {
            return;
        }

        // A numeric id wins over a code, e.g. metricId 42 becomes event name "42". The code is
        // read only when no id was stored, as in the metricCode overload.
        String eventName = metricId != null ? String.valueOf(metricId) : null;
        if (eventName == null) {
            eventName = (String) params.get("metricCode");
        }

        if (eventName == null) {
            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            return;
        }

        // Values are stringified, so a missing entry is sent as the text "null". level is sent
        // twice, under its own key and under af_level.
        Map<String, String> event = new HashMap<>(4);
        event.put("value", String.valueOf(params.get("value")));
        event.put("level", String.valueOf(params.get("level")));
        event.put("af_level", String.valueOf(params.get("level")));
        event.put("objectId", String.valueOf(params.get("objectId")));
        instance.getAppsFlyer().sendEvent(eventName, event);
    }
}
