/*
 * Sends a GET to me/apprequests and hands the raw "data" list to the caller as an MRGSList,
 * without parsing individual entries. Both success and error are posted through
 * MRGSThreadUtil.runOnUiThread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Loads the game requests of the current user.
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GameRequests extends GraphRequest {

    public GameRequests(Token token) {
        super(token, "me/apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                final MRGSList requests = getRequestsFromResponse(response);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requests));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Never returns null. A null response, or one without "data", yields a new empty MRGSList, so
     * the success callback always receives a list it can iterate. If "data" holds a non-list
     * value, the cast throws.
     */
    private MRGSList getRequestsFromResponse(MRGSMap response) {
        if (response != null) {
            final MRGSList result = (MRGSList)response.get("data");
            return result == null ? new MRGSList() : result;
        }

        return new MRGSList();
    }
}
