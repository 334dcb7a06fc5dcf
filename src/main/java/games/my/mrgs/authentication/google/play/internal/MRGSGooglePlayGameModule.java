/*
 * Module entry point that turns on Google Play Games login during MRGS start-up. init resolves the
 * parameters through GooglePlayUtils and records them, possibly null, for integration diagnostics.
 * When parameters are present, it builds a GooglePlayGamesImpl from the service context and
 * installs it as the base of the public MRGSGooglePlayGames singleton. Returning false signals
 * that the module is not configured.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSGooglePlayGameModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonConfigs) {
        MRGSGooglePlayGamesParams googleParams = GooglePlayUtils.findGoogleParams(moduleParams, jsonConfigs);
        // Diagnostics are updated before the null check, so a disabled module is still reported.
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).setParams(googleParams);
        if (googleParams == null) {
            return false;
        }
        // These casts assume the service is an MRGServiceImpl and the singleton is a
        // GooglePlayGamesWrapper; any other implementation throws ClassCastException.
        Context context = ((MRGServiceImpl) service).getContext();
        GooglePlayGamesImpl googlePlayGames = new GooglePlayGamesImpl(context, googleParams);
        ((GooglePlayGamesWrapper) MRGSGooglePlayGames.getInstance()).setBase(googlePlayGames);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }
}
