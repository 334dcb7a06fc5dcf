/*
 * Persists CCPA state in a shared preferences file named "mrgsccpa": the user's preference as an
 * int, plus a flag recording whether external SDKs were disabled. Every accessor fetches the
 * preferences through MRGSSharedPreferences on each call. Writes use apply(), which writes to disk
 * in the background.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSSharedPreferences;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSCCPAState {

    @NonNull
    private final Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, "mrgsccpa");
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    int getCCPAPreference() {
        return getPrefs().getInt("ccpa_user_preference", 0);
    }

    void setCCPAPreference(int mode) {
        getPrefs().edit()
                .putInt("ccpa_user_preference", correctPreference(mode))
                .apply();
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean("has_disabled_external_sdks", false);
    }

    void setDisabledExternalSDKs(boolean value) {
        getPrefs().edit()
                .putBoolean("has_disabled_external_sdks", value)
                .apply();
    }

    /**
     * Removes both keys at once, so later reads fall back to their defaults of 0 and false.
     */
    void clear() {
        getPrefs().edit()
                .clear()
                .apply();
    }

    /**
     * Only 0 and 1 are ever stored; any other value, e.g. 5 or -1, is saved as 0.
     */
    private int correctPreference(int mode) {
        if (mode < 0 || mode > 1) {
            mode = 0;
        }
        return mode;
    }
}
