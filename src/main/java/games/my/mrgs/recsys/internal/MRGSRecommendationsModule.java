/*
 * Registers the recommendations module with the MRGS core. init ignores all service and module
 * parameters, fetches diagnostic info for RecSysDiagnostic and always reports success, and the
 * version getters identify the build.
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSRecommendationsModule implements MRGSModule {

    @Override
    public boolean init(
            @NonNull MRGService service,
            @NonNull MRGServiceParams serviceParams,
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> modulesConfigs
    ) {
        // The returned info is not kept, and init does no other setup.
        MRGSIntegrationCheck.getDiagnosticInfo(RecSysDiagnostic.class);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.REC_SYS.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins the two parts with a colon, giving "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }
}
