/*
 * Saves and loads the config's original JSON in mrgs.remote_config.ini under the writable app
 * path. Writing runs the bytes through MRGS.encode with a key from MRGSDefine and then Base64;
 * reading reverses these steps and parses the result into an MRGSConfig.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class RemoteConfigStorage {

    public void write(@NonNull MRGSConfig config) {
        // Both methods lock this object, so a write and a read on one instance never overlap.
        synchronized (this) {
            byte[] data = config.getOriginalJson().getBytes();

            String stringKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            byte[] keyData = stringKey.getBytes();

            data = MRGS.encode(data, keyData);

            // Base64 is applied after MRGS.encode, the reverse of AuthStorage's order, so read
            // decodes Base64 first.
            data = Base64.encodeToString(data, Base64.DEFAULT).getBytes();
            String path = MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini";
            MRGSFileManager.writeFile(data, path);
        }
    }

    @Nullable
    public MRGSConfig read() {
        synchronized (this) {
            String path = MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini";
            byte[] data = MRGSFileManager.readFile(path);
            if (data != null) {
                try {
                    data = Base64.decode(data, Base64.DEFAULT);

                    String stringKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                    byte[] keyData = stringKey.getBytes();

                    data = MRGS.decode(data, keyData);

                    return MRGSConfig.from(new JSONObject(new String(data)));
                } catch (Exception e) {
                    MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                }
            }
        }
        return null;
    }
}
