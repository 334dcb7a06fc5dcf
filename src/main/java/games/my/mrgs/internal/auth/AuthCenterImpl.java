/*
 * Gets an OAuth token by the client-credentials grant and caches it, and on the first authorize
 * call tries a token saved on disk before going to the network. The token lives in one field: the
 * query methods read it, authorize replaces it and reset clears it. AuthStorage keeps a copy on
 * disk that changes with each of these steps.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;

import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthCenterImpl implements AuthCenter {

    private final AuthStorage storage = new AuthStorage();
    private final RestClient client = new RestClient.Builder().build();

    private AuthToken authToken = null;
    /**
     * Flipped by the first authorize call, so the disk restore is tried at most once per instance.
     */
    private final AtomicBoolean wasRestored = new AtomicBoolean(false);
    private final String appId;
    private final String appSecret;

    private final MRGSHost host;

    public AuthCenterImpl(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    @Nullable
    public String getAccessToken() {
        // Reads the field once, so the null check and the use see the same token even if reset
        // runs between them.
        AuthToken authToken = this.authToken;
        return authToken != null ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        AuthToken authToken = this.authToken;
        return authToken != null && authToken.isAuthorized();
    }

    @Override
    public boolean isSoonExpired() {
        AuthToken authToken = this.authToken;
        // Having no token counts as soon expired; otherwise the token counts once it is within 300
        // of expiry, in the clock units AuthToken uses.
        return authToken == null || authToken.isSoonExpired(300);
    }

    @Override
    public void reset() {
        authToken = null;
        // Clearing the file too means a later instance's first authorize call finds nothing to
        // restore.
        storage.clear();
    }

    @Override
    public AuthToken authorize() throws IOException {
        if (wasRestored.compareAndSet(false, true)) {
            AuthToken token = storage.read();
            // A missing or nearly expired stored token falls through to a network request; a
            // usable one is cached and returned without any request.
            if (token == null || token.isSoonExpired(300)) {
                // do nothing
            } else {
                authToken = token;
                return token;
            }
        }

        MRGSMap authParams = new MRGSMap();

        authParams.put("client_id", appId);
        authParams.put("client_secret", appSecret);
        authParams.put("grant_type", "client_credentials");

        String formData = MRGS.formatForHTTP(authParams, null);

        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, formData);
        HttpRequest request = new HttpRequest.Builder()
            .url(host.getOauth())
            .post(body)
            .build();

        HttpResponse response = client.newCall(request).execute();
        // Success depends on the body parsing into an AuthToken, which requires
        // access_token_expire; any parse error is rethrown as an IOException that carries the
        // cause.
        try {
            AuthToken authToken = new AuthToken(response.body());
            storage.write(authToken);
            this.authToken = authToken;
            return authToken;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

}
