/*
 * Deletes one game request by sending an HTTP DELETE to the Graph path built from its id. It
 * reports only success or failure, and the parsed response map is discarded.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeleteGameRequest extends GraphRequest {


    public DeleteGameRequest(Token token, String requestId) {
        super(token, requestId);
    }

    /**
     * Both callbacks are called directly from the base class's background task, without
     * runOnUiThread.
     */
    public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                callback.onSuccess();
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
