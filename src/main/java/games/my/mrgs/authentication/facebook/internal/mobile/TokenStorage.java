/*
 * Keeps one Facebook access token encrypted on disk and can fall back to the token the Facebook
 * SDK caches in shared preferences. save marshals the token, encodes it with the key bytes and
 * writes it to fb.dat. load reverses those steps and uses the SDK cache when the file is missing
 * or can't be decoded. clear removes both sources.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class TokenStorage
{
    /**
     * Key bytes used by both save and load; a file written under one key can't be decoded under
     * another, so load then falls back to the SDK cache.
     */
    private final String encryptString;

    public TokenStorage(@NonNull String encryptString)
    {
        this.encryptString = encryptString;
    }

    /**
     * A null token is ignored, so any previously saved file stays in place.
     */
    public void save(Token token)
    {
        if (token != null) {
            byte[] encrypted = MRGS.encode(MRGSParcelableUtil.marshall(token), encryptString.getBytes());
            MRGSFileManager.writeFile(encrypted, getTokenFile());
        }
    }

    /**
     * Source order is the file first and the SDK cache second. The cache is used only when the
     * file can't be read or can't be decoded; a decoded payload that fails to unmarshal gives an
     * empty result without trying the cache.
     */
    public Optional<Token> load()
    {
        byte[] encrypted = MRGSFileManager.readFile(getTokenFile());
        if (encrypted == null) {
            return loadFromFacebookPreferences();
        }
        byte[] decrypted = MRGS.decode(encrypted, encryptString.getBytes(), false);
        if (decrypted == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return loadFromFacebookPreferences();
        }
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decrypted, Token.CREATOR));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private Optional<Token> loadFromFacebookPreferences() {
        Context context = MRGService.getAppContext();
        // Without an application context, or without a non-empty cached entry that parses as JSON,
        // the result is empty.
        if (context != null)
        {
            SharedPreferences sp = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
            String tokenString = sp.getString("com.facebook.AccessTokenManager.CachedAccessToken", null);
            if (!MRGSStringUtils.isEmpty(tokenString))
            {
                MRGSMap token = MRGSJson.mapWithString(tokenString);
                if (token != null) {
                    String accessToken = (String) token.get("token");
                    // The Facebook SDK caches the expiry in milliseconds; a missing expiry becomes 0
                    // below; a permissions entry that is not a String fails the cast and throws.
                    Long expires = (Long) token.get("expires_at");
                    MRGSList permissions = (MRGSList) token.get("permissions");
                    ArrayList<String> p = new ArrayList<>();
                    if (permissions != null) {
                        for (Object permission : permissions) {
                            p.add((String) permission);
                        }
                    }
                    // Milliseconds become seconds by integer division, so an expires_at of 90500
                    // is stored as 90.
                    return Optional.of(new Token(accessToken, expires != null ? expires / 1000 : 0, p));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Clears both sources so that a later load finds neither. The SDK entry stays if no
     * application context is available.
     */
    public void clear()
    {
        getTokenFile().delete();
        clearFacebookPreferences();
    }

    private void clearFacebookPreferences() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("com.facebook.AccessTokenManager.CachedAccessToken");
                editor.apply();
            }
        }
    }

    /**
     * The path is rebuilt on each call from the auth directory, with the fixed name fb.dat.
     */
    private File getTokenFile()
    {
        File dir = new File(MRGSFileManager.getAuthPath());
        return new File(dir, "fb.dat");
    }
}
