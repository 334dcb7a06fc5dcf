/*
 * Bridges the profile step of cloud login to the login callback. Given the access token obtained
 * beforehand, it turns a fetched profile into Facebook credentials and relays either outcome on
 * the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UserInfoInterceptor implements MRGSAuthentication.UserCallback {

    private final MRGSAccessToken accessToken;
    private final MRGSLoginCallback callback;

    UserInfoInterceptor(@NonNull MRGSAccessToken accessToken, @NonNull MRGSLoginCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        // The credentials combine the token captured at login with the profile's user id and the
        // profile itself; the social id string matches what FacebookCould.getSocialId returns.
        Credentials creds = new Credentials("facebook");
        creds.setAccessToken(accessToken);
        creds.setUserId(user.getUserId());
        creds.setUser(user);
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(creds));
    }

    @Override
    public void onError(@NonNull MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
    }
}
