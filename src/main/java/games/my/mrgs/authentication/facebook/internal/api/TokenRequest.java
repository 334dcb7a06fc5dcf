/*
 * Exchanges the stored access token at the oauth/access_token Graph path, using grant_type
 * fb_extend_sso_token and the app id, then refreshes the same Token from the response. The query
 * string is access_token, grant_type and client_id, in that order, because the base constructor
 * adds the token first.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.internal.MRGSRestClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TokenRequest extends GraphRequest {

    public TokenRequest(@NonNull String appId, Token token) {
        super(token, "oauth");
        addPath("access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", appId);
    }

    public void execute(final FacebookLogin loginCallback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                loginCallback.onSuccess(updateToken(response));
            }

            @Override
            public void onError(MRGSError error) {
                loginCallback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Passes the response to refresh on the Token given to the constructor and returns that same
     * instance, so every holder of it sees the refreshed state.
     */
    private Token updateToken(MRGSMap response) {
        token.refresh(response);
        return token;
    }
}
