/*
 * Holds the Facebook appId for the authentication module, validated on creation. The module also
 * takes a copy of it through copy().
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSFacebookAuthParams implements MRGSModuleParams {

    @NonNull
    private final String appId;

    @VisibleForTesting
    MRGSFacebookAuthParams(@NonNull String appId) {
        this.appId = appId;
    }

    @VisibleForTesting
    MRGSFacebookAuthParams(@NonNull MRGSFacebookAuthParams params) {
        this.appId = params.appId;
    }

    @NonNull
    public static MRGSFacebookAuthParams init(@NonNull String appId) {
        // The public factory is the only path that validates. The package-private constructors
        // accept any string, including empty.
        Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty.");
        return new MRGSFacebookAuthParams(appId);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @Override
    @NonNull
    public MRGSFacebookAuthParams copy() {
        // Builds the copy through the copy constructor, which reuses the same immutable appId
        // string.
        return new MRGSFacebookAuthParams(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSFacebookAuthParams{" + "appId='" + appId + '\'' + '}';
    }
}
