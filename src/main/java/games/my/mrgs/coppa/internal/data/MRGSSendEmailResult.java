/*
 * Read-only email and token pair parsed from the JSON object that comes back when an email is
 * created.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSendEmailResult {

    private final String email;

    private final String token;

    private MRGSSendEmailResult(@NonNull JSONObject jsonObject) {
        // optString gives an empty string for a missing key, so neither getter returns null.
        this.email = jsonObject.optString("email");
        this.token = jsonObject.optString("token");
    }

    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject jsonObject) {
        return new MRGSSendEmailResult(jsonObject);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
