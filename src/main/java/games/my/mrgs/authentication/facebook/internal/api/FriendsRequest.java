/*
 * Fetches the current user's friend list from the me/friends Graph path and turns each returned
 * entry into an MRGSUser. The response is parsed on the thread running the base request. Only the
 * finished list or the error is then posted through MRGSThreadUtil.runOnUiThread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FriendsRequest extends GraphRequest {

    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> result);
        void onError(MRGSError error);
    }

    public FriendsRequest(Token token) {
        super(token, "me/friends");
    }

    public void execute(final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                final List result = parseFriends(response);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);

    }

    @SuppressWarnings("unchecked")
    private List<MRGSUser> parseFriends(MRGSMap response) {
        final AbstractCollection data = (MRGSList) response.get("data");

        if (data != null) {
            final List<MRGSUser> result = new ArrayList<>(data.size());

            for (MRGSMap info : (AbstractCollection<MRGSMap>) data) {
                result.add(FacebookUtils.parseUser(info, token.isGameLogin()));
            }

            return result;
        }

        return Collections.emptyList();
    }
}
