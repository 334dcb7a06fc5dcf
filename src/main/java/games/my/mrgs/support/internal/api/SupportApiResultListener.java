package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;

/**
 * Receives the server's answers to deleteProfile and cancelProfileDeletion.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface SupportApiResultListener {
    void onRequestAccountDeletion(@Nullable MRGSMyGamesSupportTicket ticket, @Nullable MRGSError error);

    void onCancelAccountDeletion(long ticketId, @Nullable MRGSError error);
}
