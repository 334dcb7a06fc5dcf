package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.MyGamesSupportImpl;
import games.my.mrgs.support.internal.MyGamesSupportTicketImpl;
import games.my.mrgs.support.internal.common.MRGSSupportError;

import org.json.JSONObject;

/**
 * Turns the server's answer to support/deleteProfile into the ticket, or the error, for the
 * waiting callbacks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeleteProfileHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    @NonNull
    private final SupportApiResultListener listener;

    public DeleteProfileHandler(@NonNull MyGamesSupportImpl listener) {
        this.listener = listener;
    }

    @Override
    public void uploadFinished(String body, MRGSMap request) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("errorText")) {
                listener.onRequestAccountDeletion(null, MRGSSupportError.newError(
                        json.optInt("errorCode", MRGSMyGamesSupport.UNKNOWN_ERROR), json.optString("errorText")));
                return;
            }
            listener.onRequestAccountDeletion(MyGamesSupportTicketImpl.from(json.getJSONObject("response")), null);
        } catch (Exception e) {
            MRGSLog.error("DeleteProfileHandler couldn't parse answer: " + body, e);
            listener.onRequestAccountDeletion(null, MRGSSupportError.newError(MRGSMyGamesSupport.UNKNOWN_ERROR, "Couldn't parse answer: " + e.getMessage()));
        }
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap request) {
        listener.onRequestAccountDeletion(null, MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, error));
    }
}
