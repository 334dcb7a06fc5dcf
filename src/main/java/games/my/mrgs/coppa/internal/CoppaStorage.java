/*
 * Persists the COPPA flow's state in one preferences file, opened through MRGSSharedPreferences on
 * every call: the age answer as an enum name and the sent parent emails as a single JSON array
 * string. Reads never throw. An unknown age name falls back to UNKNOWN, and unreadable email
 * records are dropped. Every change to the email list rewrites the whole array, and those
 * read-modify-write methods are synchronized on the instance so that one add cannot overwrite
 * another's record.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the user's answers of the COPPA flow in the "mrgscoppa" preferences file: the age answer
 * and the parent emails that were sent, oldest first.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaStorage {

    /**
     * The stored state of the flow.
     */
    public enum AgeState {
        UNKNOWN,
        OVER_AGED,
        UNDER_AGED,
        PARENT_CONFIRMED,
    }

    private static final String KEY_AGE = "age_state";
    private static final String KEY_EMAILS = "emails";

    @NonNull
    private final Context context;

    public CoppaStorage(@NonNull Context context) {
        // Keeps the application context when there is one, so the long-lived storage does not hold
        // on to an activity; otherwise it keeps the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, "mrgscoppa");
    }

    @NonNull
    public AgeState getAgeState() {
        try {
            // A stored string that is not a constant name makes valueOf throw
            // IllegalArgumentException, which is caught below and read as UNKNOWN.
            return AgeState.valueOf(getPrefs().getString(KEY_AGE, AgeState.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return AgeState.UNKNOWN;
        }
    }

    public void setAgeState(@NonNull AgeState state) {
        getPrefs().edit().putString(KEY_AGE, state.name()).apply();
    }

    /**
     * A record that cannot be read is skipped.
     */
    @NonNull
    public synchronized List<Email> getEmails() {
        List<Email> emails = new ArrayList<>();
        try {
            // A missing key parses as "[]", so a fresh install yields an empty list rather than an
            // error.
            JSONArray array = new JSONArray(getPrefs().getString(KEY_EMAILS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                try {
                    // A bad element is logged and skipped without stopping the loop, so the
                    // readable records still come back.
                    emails.add(Email.from(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e("MRGSCOPPA", "Couldn't read email record", e);
                }
            }
        } catch (JSONException e) {
            Log.e("MRGSCOPPA", "Couldn't read email records", e);
        }
        return emails;
    }

    @Nullable
    public Email getLastEmail() {
        List<Email> emails = getEmails();
        // The newest email is the last element because addEmail always appends.
        return emails.isEmpty() ? null : emails.get(emails.size() - 1);
    }

    public synchronized void addEmail(@NonNull Email email) {
        // The list is read and written again inside one synchronized call, so two adds do not each
        // save a list that lacks the other's email.
        List<Email> emails = getEmails();
        emails.add(email);
        saveEmails(emails);
    }

    public synchronized void saveEmails(@NonNull List<Email> emails) {
        JSONArray array = new JSONArray();
        for (Email email : emails) {
            try {
                // A record whose toJson fails is left out of the saved array, so it is gone from
                // the next read.
                array.put(email.toJson());
            } catch (JSONException e) {
                Log.e("MRGSCOPPA", "Couldn't save email record", e);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        getPrefs().edit().putString(KEY_EMAILS, array.toString()).apply();
    }

    public void reset() {
        // Clears the age state and the email list together, because both live in the same file.
        getPrefs().edit().clear().apply();
    }
}
