/*
 * Wires the support feature into the SDK at start-up. init reads the app id, host and support
 * params, builds one MyGamesSupportImpl and hands it to the MRGSMyGamesSupport wrapper singleton.
 * It also registers handlers for profile deletion and cancellation with the transfer manager, and
 * subscribes to remote config updates. After that, app-start, user-change, notification-click and
 * config events reach this module through its listener interfaces. Each one is forwarded to that
 * same wrapper singleton, so they act on the base that init installed.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;
import games.my.mrgs.support.internal.utils.SupportUtilsKt;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule extends MRGSLifecycleModule implements MRGSModule, UserChangeListener, NotificationListener {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class);

        String appId = MRGSApplication.getInstance().getAppId();
        // The service is cast to MRGServiceImpl, so init assumes that concrete type and throws
        // ClassCastException for any other MRGService.
        MRGSHost host = ((MRGServiceImpl) service).getHost();
        // The params come from moduleParams or jsonParams and may be null, which
        // MyGamesSupportImpl accepts and then uses a default support host.
        MRGSMyGamesSupportParams supportParams = SupportUtilsKt.findMyGamesSupportParams(moduleParams, jsonParams);
        MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class).setParams(supportParams);
        MyGamesSupportImpl base = new MyGamesSupportImpl(appId, host, supportParams);

        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setBase(base);

        // One handler instance serves both the prefixed and unprefixed keys, so either route
        // drives the same base.
        DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(base);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("support_deleteProfile", deleteProfileHandler);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("deleteProfile", deleteProfileHandler);

        CancelProfileDeletionHandler cancelProfileDeletionHandler = new CancelProfileDeletionHandler(base);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileDeletionHandler);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileDeletionHandler);

        // Every remote config update is forwarded, so ticket polling picks up the current config
        // flags.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(this::onRemoteConfigChanged);
        // Always reports success; the steps above do not return a failure flag.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins the two values as "version:build".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onNotificationClicked(MRGSMap data) {
        if (data == null) {
            MRGSLog.vp("Notification data is null can't open Support notification.");
            return;
        }
        // Only notifications whose "ref" equals "support" are handled; any other ref, including a
        // missing one, is ignored silently.
        if (!"support".equals(data.get("ref"))) {
            return;
        }
        // A "url" key mapped to null is treated the same as a missing key.
        if (data.containsKey("url") && data.get("url") != null) {
            MRGSLog.vp("SupportModule click on support notification: " + data);
            ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).clickOnNotification(data);
        } else {
            MRGSLog.vp("Support notification does not contain ticket url information!");
        }
    }

    @Override
    public void onUserChanged(@NonNull String userId) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setUserId(userId);
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).onAppStart(activity);
    }

    private void onRemoteConfigChanged(@NonNull MRGSConfig config) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).onRemoteConfigChanged(config);
    }

}
