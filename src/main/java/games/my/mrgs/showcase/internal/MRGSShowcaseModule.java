/*
 * Connects the showcase to the service lifecycle and the transfer manager. init takes the shared
 * MRGSShowcase instance and registers for two request names; the first app start triggers a
 * non-forced load. Server replies marked as showcase requests are checked, and their "response"
 * object goes to processContentCheck. A parse error or a missing response is reported through
 * uploadFailed, which calls onRequestFailure, so delegates get the same error path as a network
 * failure.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSShowcaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    private MRGSShowcaseImpl showcase;

    /**
     * Makes loading happen on the first onAppStart only.
     */
    private boolean onAppStartCalled = false;

    @Override
    public boolean init(@NonNull MRGService utils, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> plugins) {
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);

        // The cast requires getInstance to return an MRGSShowcaseImpl.
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        ((MRGServiceImpl) utils).registerTransferManagerDelegate("iuas_check_campaign", this);
        ((MRGServiceImpl) utils).registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Produces, for example, "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // If init has not set showcase, the flag stays false, so a later start can still load.
        if (showcase != null) {
            if (!onAppStartCalled) {
                showcase.loadContent(false);
                onAppStartCalled = true;
            }
        }
    }

    @Override
    public void uploadFinished(String result, MRGSMap sendParams) {
        if (!isShowcaseRequest(sendParams)) return;

        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            // errorInfo is null here because this is a local parse error, not a transfer error.
            uploadFailed(null, "failed to parse json, cause: " + e.getMessage(), sendParams);
            return;
        }

        JSONObject response = json.optJSONObject("response");
        if (response == null) {
            uploadFailed(null, "no 'response' in " + result, sendParams);
            return;
        }
        if (showcase != null) showcase.processContentCheck(response);
    }

    @Override
    public void uploadFailed(MRGSMap errorInfo, String errorDescription, MRGSMap sendParams) {
        if (!isShowcaseRequest(sendParams)) return;
        if (showcase != null) showcase.onRequestFailure(errorInfo, errorDescription, sendParams);
    }

    private boolean isShowcaseRequest(@Nullable MRGSMap sendParams) {
        // Replies from other modules lack a "showcase" entry under SENDING_PARAMS and are ignored.
        return sendParams != null && sendParams.getFromPath("SENDING_PARAMS", "showcase") != null;
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // Relies on init having set showcase.
        showcase.onConfigUpdated(config);
    }
}
