/*
 * Adapts a user-level callback into a login callback. On success it fetches an access token from
 * GooglePlayGamesImpl, packs the social id, user id, user and token into Credentials, reports them
 * to MRGS, and then delivers them on the UI thread. Token failures and direct errors both end in
 * callback.onError on the UI thread.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {

    private final GooglePlayGamesImpl authentication;
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(@NonNull GooglePlayGamesImpl authentication, @NonNull MRGSLoginCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        // The caller's onSuccess runs only after the token request finishes; a token error is
        // routed through onError instead.
        authentication.getAccessToken((token, e) -> {
            if (e != null) {
                onError(e);
                return;
            }
            Credentials credentials = new Credentials(authentication.getSocialId());
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(token);
            // The user info is sent to MRGS before the success callback is posted.
            authentication.sendUserInfoToMRGS(credentials);
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
        });
    }

    @Override
    public void onError(@NonNull MRGSError e) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(e));
    }
}
