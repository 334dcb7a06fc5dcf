/*
 * A mutable credentials holder whose social id is fixed at construction. The user id, user and
 * access token are filled in later through setters, and each of their getters returns null until
 * its setter has run. userId and user are set independently, so nothing keeps userId equal to
 * user.getUserId().
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Credentials implements MRGSCredentials {

    private final String socialId;
    private MRGSAccessToken accessToken;
    private String userId;
    private MRGSUser user;

    public Credentials(@NonNull String socialId) {
        this.socialId = socialId;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * This can be set without setting a user, and the two values are not cross-checked.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * The parameter is marked non-null, but the getter still returns null until this method has
     * been called.
     */
    public void setAccessToken(@NonNull MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public String toString() {
        // Embeds the user's and the token's own toString output.
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", accessToken=" + accessToken +
                '}';
    }
}
