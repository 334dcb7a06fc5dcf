/*
 * Keeps one generated identifier in its own shared-preferences file, created on first request and
 * reused afterwards.
 */
package games.my.mrgs.internal;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSIDCache
{
    private static final String FILE_NAME = "mrgsgdpr";
    private static final String KEY_GDPR = "gdpr_hash_key";

    @NonNull
    public static String generateGDRPHash() {
        SharedPreferences pref = MRGSSharedPreferences.newInstance(FILE_NAME);
        // A missing or an empty stored value both lead to a new id; apply writes asynchronously,
        // but the new value is returned at once.
        String hash = pref.getString(KEY_GDPR, null);
        if (MRGSStringUtils.isEmpty(hash)) {
            hash = MRGS.generateUniqueId();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_GDPR, hash);
            editor.apply();
        }
        return hash;
    }

    @NonNull
    public static Optional<String> getGDPRHash() {
        return Optional.ofNullable(MRGSSharedPreferences.newInstance(FILE_NAME)
                .getString(KEY_GDPR, null));
    }
}
