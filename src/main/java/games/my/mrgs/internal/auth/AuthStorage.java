/*
 * Keeps one AuthToken in a file under the writable app path. Writing turns the token's JSON into
 * Base64, runs it through MRGS.encode with a key from MRGSDefine and saves it; reading applies the
 * same steps in reverse. Failures are logged, and read returns null for a missing, undecodable or
 * unparsable file.
 */
package games.my.mrgs.internal.auth;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AuthStorage {

    @NonNull
    private String getFilePath() {
        return MRGSFileManager.getWritableAppPath() + "oauth_token.dat";
    }

    public void write(@NonNull AuthToken authToken) {
        try {
            String info = authToken.toJson().toString();

            String key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER);
            byte[] data = info.getBytes();

            // Base64 comes before MRGS.encode here, so read must apply MRGS.decode first and
            // Base64 second.
            data = MRGS.encode(Base64.encode(data, Base64.DEFAULT), key.getBytes());

            MRGSFileManager.writeFile(data, getFilePath());
        } catch (Exception e) {
            MRGSLog.error("API couldn't save oauth token, cause: ", e);
        }
    }

    @Nullable
    public AuthToken read() {
        try {
            byte[] encryptedData = MRGSFileManager.readFile(getFilePath());
            if (encryptedData == null) {
                return null;
            }

            String key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER);
            byte[] preDecoded = MRGS.decode(encryptedData, key.getBytes());
            if (preDecoded == null) {
                return null;
            }

            byte[] decoded = Base64.decode(preDecoded, Base64.DEFAULT);

            // The JSONObject constructor keeps the saved timestamp and requires every field,
            // unlike the constructor used for server replies.
            return new AuthToken(new JSONObject(new String(decoded)));
        } catch (Exception e) {
            MRGSLog.error("API couldn't restore oauth token, cause: ", e);
            return null;
        }
    }

    public void clear() {
        MRGSFileManager.deleteFileSilently(new File(getFilePath()));
    }
}
