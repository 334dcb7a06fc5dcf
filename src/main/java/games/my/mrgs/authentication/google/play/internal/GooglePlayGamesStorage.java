/*
 * Persists the last login result and the Google Play user id in a private SharedPreferences file,
 * which is read fresh on each call.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayGamesStorage {

    private final Context context;

    GooglePlayGamesStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE);
    }

    void setLoggedIn(boolean isLoggedIn) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        getPrefs().edit().putBoolean("logged_in_last_result", isLoggedIn).apply();
    }

    /**
     * Returns false until setLoggedIn has stored a value.
     */
    boolean getLastLoggedIn() {
        return getPrefs().getBoolean("logged_in_last_result", false);
    }

    void setUserId(String userId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("google_play_user_id", userId).apply();
    }

    /**
     * Returns null until setUserId has stored an id.
     */
    String getUserId() {
        return getPrefs().getString("google_play_user_id", null);
    }
}
