/*
 * Lifecycle module that connects notifications to the SDK. init records the tray-clearing setting
 * and initializes NotificationCenterImpl unless the platform is RSTORE. onAppStart acts only after
 * that initialization has succeeded: it requests permission if needed and can clear the
 * notification tray. The integration-check hooks report whether notifications are in use and pass
 * the server response to notification diagnostics.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSNotificationsModule extends MRGSLifecycleModule implements OnIntegrationInterceptor
{
    /**
     * Defaults to true and is replaced from the service params in init.
     */
    private boolean isClearNotificationTrayEnabled = true;

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams mrgsServiceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsMap,
                        @NonNull Map<String, JSONObject> initResponse)
    {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class);

        final Context appContext = MRGService.getAppContext();

        isClearNotificationTrayEnabled = mrgsServiceParams.isClearNotificationTrayEnabled();

        // Short-circuits: on RSTORE NotificationCenterImpl.initialize is never called and init
        // returns false.
        return mrgsServiceParams.getPlatform() != MRGSPlatform.RSTORE
                && NotificationCenterImpl.initialize(appContext,
                                               mrgsServiceParams,
                                               NotificationDiagnostic.class,
                                               null);
    }

    @Override
    public String getName()
    {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    public String getVersion()
    {
        return "6.25.0";
    }

    public String getBuild()
    {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, for example "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity)
    {
        // Does nothing if init did not initialize the notification center.
        if(NotificationCenterImpl.isInitialized()) {
            NotificationCenterImpl.requestNotificationPermissionsIfNeed();
            if(isClearNotificationTrayEnabled) {
                MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
            }
        }
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        // Sends 1 when notifications were initialized and 0 otherwise.
        request.addPostParam("is_using_mrgs_notifications", NotificationCenterImpl.isInitialized() ? 1 : 0);
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).onIntegrationResult(result.getOriginalResponse());
    }
}
