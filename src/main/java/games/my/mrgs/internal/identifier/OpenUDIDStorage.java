/*
 * Reads and writes the cached OpenUDID in the open_udid_cache preferences under the openUdid key.
 * A value found under an older key is copied into the current key the first time it is read.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSSharedPreferences;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class OpenUDIDStorage {

    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance("open_udid_cache");
    }

    @Nullable
    String getOpenUDID() {
        SharedPreferences prefs = getPrefs();
        String openUDID = prefs.getString("openUdid", null);
        if (openUDID == null) {
            openUDID = migrateOpenUDID(prefs);
        }
        return openUDID;

    }

    @Nullable
    private String migrateOpenUDID(@NonNull SharedPreferences prefs) {
        String oldOpenUDID = prefs.getString("", null);
        if (oldOpenUDID != null) {
            setOpenUDID(oldOpenUDID);
        }
        return oldOpenUDID;
    }

    /**
     * Writes with apply, so the disk write happens asynchronously and the caller does not block.
     */
    void setOpenUDID(String openUDID) {
        getPrefs().edit()
                .putString("openUdid", openUDID)
                .apply();
    }

}
