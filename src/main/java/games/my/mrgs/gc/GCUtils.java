/*
 * Works out the Game Center module options. An MRGSGameCenterParams object already in the options
 * map is used as is; otherwise one is built from the "MRGSGameCenter" JSON entry, and null comes
 * back when neither exists.
 */
package games.my.mrgs.gc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GCUtils {

    @Nullable
    public static MRGSGameCenterParams findParams(
            @NonNull Map<Class<? extends MRGSModuleParams>,
                    MRGSModuleParams> params,
            @NonNull Map<String, JSONObject> json) {
        if (params.containsKey(MRGSGameCenterParams.class)) {
            return (MRGSGameCenterParams) params.get(MRGSGameCenterParams.class);
        } else {
            return  parseGameCenter(json.get("MRGSGameCenter"));
        }
    }

    @Nullable
    @VisibleForTesting
    static MRGSGameCenterParams parseGameCenter(@Nullable final JSONObject json) {

        // No JSON section means no options. The module then runs with test mode off.
        if (json == null) {
            return null;
        }

        MRGSGameCenterParams params = MRGSGameCenterParams.init();
        // testMode is the only key read, and it defaults to false when absent.
        params.setTestMode(json.optBoolean("testMode", false));

        return params;
    }
}
