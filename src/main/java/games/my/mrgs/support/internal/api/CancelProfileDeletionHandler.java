package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.MyGamesSupportImpl;
import games.my.mrgs.support.internal.common.MRGSSupportError;

import org.json.JSONObject;

/**
 * Passes the server's answer to support/cancelProfileDeletion to the callbacks waiting on the
 * ticket that the request named.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CancelProfileDeletionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    @NonNull
    private final SupportApiResultListener listener;

    public CancelProfileDeletionHandler(@NonNull MyGamesSupportImpl listener) {
        this.listener = listener;
    }

    @Override
    public void uploadFinished(String body, MRGSMap request) {
        long ticketId = ticketId(request);
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("errorText")) {
                listener.onCancelAccountDeletion(ticketId, MRGSSupportError.newError(
                        json.optInt("errorCode", MRGSMyGamesSupport.UNKNOWN_ERROR), json.optString("errorText")));
                return;
            }
            listener.onCancelAccountDeletion(ticketId, null);
        } catch (Exception e) {
            MRGSLog.error("CancelProfileDeletionHandler couldn't parse answer: " + body, e);
            listener.onCancelAccountDeletion(ticketId, MRGSSupportError.newError(MRGSMyGamesSupport.UNKNOWN_ERROR, "Couldn't parse answer: " + e.getMessage()));
        }
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap request) {
        listener.onCancelAccountDeletion(ticketId(request), MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, error));
    }

    private static long ticketId(@Nullable MRGSMap request) {
        Object value = request != null ? request.getFromPath("POST", "ticketId") : null;
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }
}
