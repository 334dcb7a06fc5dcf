/*
 * Contract for SDK modules: a name, a version string, and init, which receives the service, its
 * parameters, module parameters keyed by class and JSON configs keyed by string, and returns a
 * success flag.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGSModule {
    String getName();
    String getVersionString();
    boolean init(@NonNull final MRGService service, @NonNull final MRGServiceParams serviceParams, @NonNull final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params, @NonNull final Map<String, JSONObject> configs);
}
