/*
 * Reads a stored MyGames user record from the auth folder and exposes only its user id. The file
 * bytes are decoded with a key built once when the class loads, then unmarshalled as a parcelable;
 * each failure along this path yields null rather than an exception.
 */
package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesUtils {
    private static final String encryptString;

    static {
        // Built once per class load and reused for every decode.
        encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    @Nullable
    public static String retrieveUserId() {
        // Catches Throwable so that any error from file access, decoding or unmarshalling results
        // in null.
        try {
            final MyGamesUser user = load();
            return user != null ? user.userId : null;
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Nullable
    private static MyGamesUser load() {
        final File authFolder = new File(MRGSFileManager.getAuthPath());
        final byte[] data = MRGSFileManager.readFile(new File(authFolder, "mygames.user.dat"));

        if (data == null) {
            return null;
        }

        final byte[] decoded = MRGS.decode(data, encryptString.getBytes(), false);
        if (decoded == null) {
            return null;
        }

        try {
            return MRGSParcelableUtil.unmarshall(decoded, MyGamesUser.CREATOR);
        } catch (Exception ignored) {
            return null;
        }
    }
}
