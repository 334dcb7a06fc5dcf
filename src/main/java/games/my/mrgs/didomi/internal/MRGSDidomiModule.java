/*
 * Lifecycle module that hooks the Didomi integration into the service. init fetches its diagnostic
 * entry, the version string joins a fixed version and build, and each onStart is forwarded to the
 * Didomi singleton implementation.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSDidomiModule extends MRGSLifecycleModule {

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams param,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> configContainer,
                        @NonNull Map<String, JSONObject> remoteConfig) {

        // The returned diagnostic is discarded, and init reports success regardless.
        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Yields "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    /**
     * The cast holds because getInstance only ever creates MRGSDidomiImpl. Calling getInstance
     * here also creates the singleton if it does not exist yet.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        ((MRGSDidomiImpl) MRGSDidomi.getInstance()).onStart();
    }
}
