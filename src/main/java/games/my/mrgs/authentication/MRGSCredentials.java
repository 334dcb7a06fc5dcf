package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * <p>A read-only object that represents current credentials.</p>
 *
 * <p>This object consists of user, user ID and access token.</p>
 */
public interface MRGSCredentials {

    /**
     * @return Current user instance.
     */
    MRGSUser getUser();

    /**
     * @return User identifier for the current credentials
     */
    String getUserId();

    /**
     * @return Wrapper for the access token.
     */
    MRGSAccessToken getAccessToken();

    /**
     * @return Social network ID that was used to obtain credentials.
     */
    @NonNull
    String getSocialId();
}
