/*
 * Persists one access token in a single file under the auth directory. save writes the token as
 * JSON, Base64-encodes it without line wrapping, and passes the bytes through MRGS.encode with the
 * instance's key string. readToken reverses this in load(), and if that yields nothing it retries
 * the same file as a Parcel-marshalled TokenData layout through load(socialId). Failures are
 * logged and become a null result or a skipped write rather than an exception. clear deletes the
 * file.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AccessTokenStorage {
    /**
     * Key bytes passed to MRGS.encode and MRGS.decode; reading needs the same string that was used
     * for saving.
     */
    private final String encryptString;
    /**
     * Both factories use "mygames.dat", so two instances with different keys point at the same
     * file.
     */
    private final String fileName;

    public static AccessTokenStorage createMyGamesStorage(String encryptString) {
        return new AccessTokenStorage(encryptString, "mygames.dat");
    }

    public static AccessTokenStorage createMyGamesStorageDefault() {
        final String PASTEBOARD_ENCRYPT = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        return new AccessTokenStorage(PASTEBOARD_ENCRYPT, "mygames.dat");
    }

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    private File getTokenFile() {
        // The path is recomputed on every call, so each save, read and clear follows the current
        // MRGSFileManager.getAuthPath().
        File dir = new File(MRGSFileManager.getAuthPath());
        return new File(dir, fileName);
    }

    public void save(@NonNull MRGSAccessToken token) {
        try {
            JSONArray jsonScopes = new JSONArray();
            for (String scope : token.getGrantedScopes()) {
                jsonScopes.put(scope);
            }
            JSONObject jsonToken = new JSONObject();
            jsonToken.put("social_id", token.getSocialId());
            jsonToken.put("access_token", token.getAccessToken());
            jsonToken.put("refresh_token", token.getTokenSecret());
            jsonToken.put("expired_time", token.getExpirationDate());
            jsonToken.put("granted_scopes", jsonScopes);
            // optional_params is written as a nested JSON object; load restores it only when it is
            // non-empty.
            jsonToken.put("optional_params", new JSONObject(token.optionalParams()));

            String jsonTokenString = jsonToken.toString();
            // NO_WRAP keeps the Base64 text on one line, and load decodes with the same flag.
            String jsonTokenBase64WithNewLines = new String(Base64.encode(jsonTokenString.getBytes(), Base64.NO_WRAP));
            byte[] jsonTokenBase64 = jsonTokenBase64WithNewLines.getBytes();
            byte[] encodedToken = MRGS.encode(jsonTokenBase64, encryptString.getBytes());
            MRGSFileManager.writeFile(encodedToken, getTokenFile());
        } catch (Exception e) {
            // Any failure, such as a JSON error or a failed write, is only logged, so callers
            // cannot tell that the save failed.
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + e);
        }

    }

    @Nullable
    public MRGSAccessToken readToken(@NonNull String socialId) {
        // The JSON format is tried first. If it returns null for any reason (missing file, wrong
        // key, bad Base64, invalid JSON), the Parcel layout is tried on the same bytes, and the
        // given socialId is used for that token.
        MRGSAccessToken token = load();
        if (token == null) {
            token = load(socialId);
        }
        return token;
    }

    @Nullable
    private MRGSAccessToken load() {
        byte[] encodedToken = MRGSFileManager.readFile(getTokenFile());
        if (encodedToken == null) {
            return null;
        }
        byte[] jsonTokenEncoded = MRGS.decode(encodedToken, encryptString.getBytes(), false);
        if (jsonTokenEncoded == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }
        byte[] jsonTokenEncodedNoFlags = jsonTokenEncoded;
        String jsonToken;
        try {
            // Invalid Base64 raises IllegalArgumentException, which is caught and reported as a
            // decode failure.
            jsonToken = new String(Base64.decode(jsonTokenEncodedNoFlags, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }
        if (MRGSStringUtils.isEmpty(jsonToken)) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }
        try {
            JSONObject jsonTokenStorage = new JSONObject(jsonToken);
            List<String> grantedScopes = new ArrayList<>();
            JSONArray jsonScopes = jsonTokenStorage.optJSONArray("granted_scopes");
            // Blank or missing scope entries are dropped, so ["a", ""] restores as [a].
            if (jsonScopes != null && jsonScopes.length() > 0) {
                for (int i = 0; i < jsonScopes.length(); i++) {
                    if (MRGSStringUtils.isNotEmpty(jsonScopes.optString(i))) {
                        grantedScopes.add(jsonScopes.optString(i));
                    }
                }
            }

            JSONObject jsonOptionalParams = jsonTokenStorage.optJSONObject("optional_params");
            // An absent or empty optional_params object becomes null; withOptionalParams ignores
            // null, so the token ends up with an empty map.
            Map<String, Object> optionalParams = jsonOptionalParams != null && jsonOptionalParams.length() > 0
                    ? MRGSJson.toHashMap(jsonOptionalParams)
                    : null;
            // A missing social_id becomes an empty string, which makes build throw and this method
            // return null; access_token is read with getString, so its absence also ends in null.
            return AuthToken.builder(jsonTokenStorage.optString("social_id"))
                    .withAccessToken(jsonTokenStorage.getString("access_token"))
                    .withTokenSecret(jsonTokenStorage.optString("refresh_token"))
                    .withExpirationDate(jsonTokenStorage.optLong("expired_time"))
                    .withGrantedScopes(grantedScopes)
                    .withOptionalParams(optionalParams)
                    .build();
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + e);
            return null;
        }
    }

    @Nullable
    public MRGSAccessToken load(@NonNull String socialId) {
        // Reads and decrypts the same file as load(), but parses the bytes as a Parcel instead of
        // Base64 JSON; the social id comes from the argument rather than from the file.
        byte[] encodedToken = MRGSFileManager.readFile(getTokenFile());
        if (encodedToken == null) {
            return null;
        }
        byte[] jsonTokenEncoded = MRGS.decode(encodedToken, encryptString.getBytes(), false);
        if (jsonTokenEncoded == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }
        try {
            // Failures from unmarshalling or from build are logged and give null.
            TokenData tokenData = MRGSParcelableUtil.unmarshall(jsonTokenEncoded, TokenData.CREATOR);
            return AuthToken.builder(socialId)
                    .withAccessToken(tokenData.accessToken)
                    .withTokenSecret(tokenData.tokenSecret)
                    .withExpirationDate(tokenData.expirationDate)
                    .withGrantedScopes(tokenData.grantedScopes)
                    .build();
        } catch (Exception e) {
            MRGSLog.error(e);
            return null;
        }
    }

    /**
     * A failed delete is ignored; a missing file simply makes later reads return null.
     */
    public void clear() {
        File file = getTokenFile();
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Parcelable used only to read the Parcel layout in load(socialId).
     */
    private static final class TokenData implements Parcelable {

        public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
            @Override
            public TokenData createFromParcel(Parcel source) {
                return new TokenData(source);
            }

            @Override
            public TokenData[] newArray(int size) {
                return new TokenData[size];
            }
        };

        private final String accessToken;
        private final String tokenSecret;
        private final long expirationDate;
        private final ArrayList<String> grantedScopes;

        /**
         * Field order is fixed: access token, token secret, expiration, one int that is read and
         * discarded, then the scope list; reading them out of order would misassign every later
         * field.
         */
        private TokenData(Parcel in) {
            accessToken = in.readString();
            tokenSecret = in.readString();
            expirationDate = in.readLong();
            in.readInt(); // skipped, not used
            grantedScopes = in.createStringArrayList();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            //noop
        }
    }
}
