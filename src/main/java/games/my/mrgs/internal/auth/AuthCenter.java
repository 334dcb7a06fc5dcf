/*
 * Contract for holding an OAuth access token: reading it, checking whether it is valid or close to
 * expiry, dropping it, and obtaining a new one.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface AuthCenter {
    @Nullable
    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();

    AuthToken authorize() throws IOException;
}
