/*
 * Read-only view of one token status entry parsed from a JSONObject, with its validity and
 * processed flags.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSEmailToken {

    private final String token;

    private final boolean isValid;

    private final boolean isProceeded;

    private MRGSEmailToken(@NonNull JSONObject jsonObject) {
        this.token = jsonObject.optString("token");
        // optInt gives 0 for a missing or non-numeric value, so each flag is true only for exactly
        // 1; a value of 2 gives false.
        this.isValid = jsonObject.optInt("isValid") == 1;
        this.isProceeded = jsonObject.optInt("proceeded") == 1;
    }

    @NonNull
    public static MRGSEmailToken from(JSONObject json) {
        return new MRGSEmailToken(json);
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isProceeded() {
        return isProceeded;
    }
}
