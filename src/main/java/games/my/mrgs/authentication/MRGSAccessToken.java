/*
 * Describes a signed-in user's credentials as a Parcelable, so they can ride in intents and
 * bundles. It holds the social id, the token, an optional secret, the expiry, the granted scopes
 * and free-form extra parameters.
 */
package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Access token of a logged in user, as handed out by the authentication modules.
 */
public interface MRGSAccessToken extends Parcelable {

    @NonNull
    String getSocialId();

    @NonNull
    String getAccessToken();

    @Nullable
    String getTokenSecret();

    long getExpirationDate();

    @NonNull
    List<String> getGrantedScopes();

    @NonNull
    Map<String, Object> optionalParams();
}
