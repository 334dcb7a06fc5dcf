/*
 * Builds the server request for the integration check: the constructor sets the "checkIntegration"
 * action as a get parameter and the platform name as a post field, and addPostParam lets later
 * steps, such as the SDK version list and interceptors, add more post fields before sending.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CheckIntegrationRequest extends MRGSRequest {

    private CheckIntegrationRequest(@NonNull String platform) {
        mGet.put("action", "checkIntegration");
        mPost.put("platform", platform);
    }

    @NonNull
    public static CheckIntegrationRequest createRequest(@NonNull String platform) {
        return new CheckIntegrationRequest(platform);
    }

    public void addPostParam(@NonNull String key, @NonNull Object value) {
        mPost.put(key, value);
    }
}
