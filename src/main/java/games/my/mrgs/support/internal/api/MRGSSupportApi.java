package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.data.Auth;

import java.util.List;

/**
 * The support backend: account deletion (answered through the transfer delegates), the widget
 * session and the unread ticket count.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGSSupportApi {
    void deleteProfile(@NonNull String userId, @NonNull String openUDID);

    void cancelProfileDeletion(@NonNull String userId, long ticketId);

    /**
     * Asks for a support session of the user; the widget's config, when given, adds its theme,
     * language and extra parameters.
     */
    @NonNull
    Disposable auth(@NonNull String userId, @Nullable MRGSMyGamesSupportWidgetConfig config,
                    @NonNull List<MRGSMap> credentials, @NonNull Callback<Auth> callback);

    @NonNull
    Disposable unreadTickets(@NonNull Auth auth, @NonNull Callback<Integer> callback);
}
