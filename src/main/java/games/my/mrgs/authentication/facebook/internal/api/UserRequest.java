/*
 * Fetches one Graph user object, by default the current user through the "me" path, and turns it
 * into an MRGSUser with FacebookUtils.parseUser. Parsing happens on the base request's thread.
 * Only the result or the error is posted through MRGSThreadUtil.runOnUiThread, which matches the
 * @UiThread annotations on the callback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UserRequest extends GraphRequest {

    public interface UserRequestCallback {
        @UiThread void onSuccess(@NonNull MRGSUser user);
        @UiThread void onError(@NonNull MRGSError error);
    }

    public UserRequest(Token token) {
        this(token, "me");
    }

    /**
     * The id is split on "/" like any path, so an id containing a slash adds extra URL segments.
     */
    public UserRequest(Token token, String id) {
        super(token, id);
    }

    public void execute(final UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                final MRGSUser result = FacebookUtils.parseUser(response, token.isGameLogin());
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
