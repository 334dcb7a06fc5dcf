/*
 * Interceptor that makes sure an AuthCenter holds a fresh token before each request, then attaches
 * it as a Bearer Authorization header and passes the request on.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;
import java.net.HttpURLConnection;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthHeaderProvider implements Interceptor {

    private final AuthCenter authCenter;

    public AuthHeaderProvider(@NonNull AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
            // The first check, made without the lock, skips locking on the common path. The second
            // check, made under a lock on the AuthCenter, means concurrent requests that all saw a
            // stale token trigger only one authorize call.
            synchronized (authCenter) {
                if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
                    authCenter.authorize();
                } else {
                    // double check
                }
            }
        }

        // Authorization can still be false after authorize, for instance if the new token's expiry
        // has already passed; the request then fails with an IOException instead of going out
        // without a header.
        if (authCenter.isAuthorized()) {
            HttpResponse response = continueWithAuth(chain);

            // A 401 or 405 reply drops the token in memory and on disk, so the next request reauthorizes;
            // the response itself is still returned.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED
                    || response.code() == HttpURLConnection.HTTP_BAD_METHOD) {
                authCenter.reset();
            }
            return response;
        } else {
            throw new IOException("Couldn't request auth token.");
        }
    }

    private HttpResponse continueWithAuth(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        HttpRequest newRequest = request.newBuilder().addHeader("Authorization", "Bearer " + authCenter.getAccessToken()).build();
        return chain.proceed(newRequest);
    }

}
