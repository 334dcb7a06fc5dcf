/*
 * Holds an OAuth token parsed either from a server reply or from saved JSON, stamped with
 * MRGS.elapsedRealtime when it is parsed. Validity runs from that stamp to the stamp plus
 * expires_in. access_token_expire plays no part in the checks and is only stored and written back.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AuthToken {

    public final String accessToken;
    public final String tokenType;
    public final String scope;
    public final int expireInSeconds;
    public final int accessTokenExpireSeconds;

    private final long timestamp;

    /**
     * Parses a server reply: fields other than access_token_expire fall back to empty or 0 when
     * absent, and the stamp is taken from the current clock.
     */
    public AuthToken(@NonNull String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        accessToken = json.optString("access_token");
        tokenType = json.optString("token_type");
        scope = json.optString("scope");
        expireInSeconds = json.optInt("expires_in");
        accessTokenExpireSeconds = json.getInt("access_token_expire");

        timestamp = MRGS.elapsedRealtime();
    }

    public AuthToken(@NonNull JSONObject json) throws JSONException {
        accessToken = json.getString("access_token");
        tokenType = json.getString("token_type");
        scope = json.getString("scope");
        expireInSeconds = json.getInt("expires_in");
        accessTokenExpireSeconds = json.getInt("access_token_expire");
        // A saved stamp is kept so the token keeps ageing across a save and restore; without one,
        // the current clock is used.
        timestamp = json.optLong("timestamp", MRGS.elapsedRealtime());
    }

    public boolean isAuthorized() {
        long currentTimestamp = MRGS.elapsedRealtime();
        long expireTimestamp = timestamp + expireInSeconds;

        // A clock reading below the stamp counts as not authorized, and the expiry instant itself
        // still counts as authorized.
        return currentTimestamp >= timestamp && expireTimestamp >= currentTimestamp;
    }

    public boolean isSoonExpired(long delta) {
        long currentTimestamp = MRGS.elapsedRealtime();
        long expireTimestamp = timestamp + expireInSeconds;

        // Example: stamp 1000 and expires_in 3600 give expiry 4600. At 4400 the gap of 200 is
        // within a delta of 300, so this returns true; at 4200 the gap of 400 gives false.
        return currentTimestamp < timestamp || expireTimestamp <= currentTimestamp || (expireTimestamp - currentTimestamp) <= delta;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("access_token", accessToken);
        obj.put("token_type", tokenType);
        obj.put("scope", scope);
        obj.put("expires_in", expireInSeconds);
        obj.put("access_token_expire", accessTokenExpireSeconds);
        obj.put("timestamp", timestamp);
        return obj;
    }

}
