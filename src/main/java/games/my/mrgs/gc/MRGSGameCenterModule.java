/*
 * Lifecycle module that connects Game Center to the service. init reads the test-mode option,
 * creates MRGSGameCenter and registers as the transfer delegate under a test or live key. onStart
 * asks the provider to load data. Transfer results come back through uploadFinished and
 * uploadFailed and are passed to the provider, either as parsed data or as a loading error.
 */
package games.my.mrgs.gc;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGameCenterModule extends MRGSLifecycleModule
        implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSGameCenter gameCenter;

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> options,
                        @NonNull Map<String, JSONObject> modulesOptions) {
        MRGSIntegrationCheck.getDiagnosticInfo(GCDiagnostic.class);

        boolean isTestMode = false;
        final MRGSGameCenterParams gcOptions = GCUtils.findParams(options, modulesOptions);
        if (gcOptions != null) {
            isTestMode = gcOptions.isTestMode();
        }

        // Building MRGSGameCenter also sets its shared instance. The transfer key picks between
        // test and live campaign requests.
        this.gameCenter = new MRGSGameCenter(MRGService.getAppContext(), isTestMode);
        ((MRGServiceImpl) service).registerTransferManagerDelegate(
                isTestMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter",
                this
        );
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GAME_CENTER.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        // Runs on every activity start. It depends on init having set gameCenter first.
        gameCenter.getDataProvider().loadData(false);
    }

    @Override
    public void uploadFinished(String responseRaw, MRGSMap request) {

        // A response that does not parse is dropped, and the provider is not told about it.
        final MRGSMap response = MRGSJson.mapWithString(responseRaw);
        if (response == null) {
            return;
        }

        // Only a "response" value that is itself a map reaches the provider; any other shape is
        // ignored.
        if (      response.containsKey("response")
              && (gameCenter != null)
              && (response.get("response") instanceof MRGSMap)) {
            gameCenter.getDataProvider().proceedData((MRGSMap) response.get("response"));
        }
    }

    @Override
    public void uploadFailed(MRGSMap map, String error, MRGSMap response) {
        MRGSLog.error("MRGSGameCenterModule.uploadFailed error = " + error);
        if (gameCenter != null) {
            // On failure the error is logged and the provider's error handler is called, if the
            // module was initialised.
            gameCenter.getDataProvider().dataLoadingError();
        }
    }
}
