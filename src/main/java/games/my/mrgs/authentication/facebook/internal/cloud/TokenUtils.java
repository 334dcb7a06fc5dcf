/*
 * Converts the Facebook SDK's AccessToken into the internal Token that the cloud request classes
 * take.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.AccessToken;

import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TokenUtils {

    @NonNull
    public static Token from(@NonNull AccessToken fbToken) {
        String token = fbToken.getToken();
        // Converts milliseconds to seconds by integer division, e.g. 90,500 becomes 90.
        long expiresIn = fbToken.getExpires().getTime() / 1000;
        ArrayList<String> permissions = new ArrayList<>(fbToken.getPermissions());
        return new Token(token, expiresIn, permissions);
    }
}
