/*
 * Holds an email address together with its token and the time in milliseconds when the pair was
 * recorded. It can be rebuilt from a JSONObject and written back to one using the same "email",
 * "token" and "timestamp" keys, so toJson output can be fed back through from.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Email {

    @NonNull
    private final String email;

    @NonNull
    private final String token;

    private final long timestamp;

    public Email(@NonNull String email, @NonNull String token) {
        this.email = email;
        this.token = token;
        // The timestamp is the wall-clock time of creation, so it is fixed when this constructor
        // runs.
        timestamp = System.currentTimeMillis();
    }

    /**
     * getString and getLong throw JSONException when a key is missing, so a partial object fails
     * here instead of yielding empty fields.
     */
    public Email(@NonNull JSONObject jsonObject) throws JSONException {
        email = jsonObject.getString("email");
        token = jsonObject.getString("token");
        timestamp = jsonObject.getLong("timestamp");
    }

    @NonNull
    public static Email create(@NonNull String email, @NonNull String token) {
        return new Email(email, token);
    }

    @NonNull
    public static Email from(@NonNull JSONObject jsonObject) throws JSONException {
        return new Email(jsonObject);
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("token", token);
        json.put("timestamp", timestamp);
        return json;
    }
}
