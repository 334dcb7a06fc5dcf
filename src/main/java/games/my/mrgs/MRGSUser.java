/*
 * Exposes a user's id, login and registration times, and a map form of the user.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * The current user as MRGSUsers keeps it. Times are unix seconds.
 */
public interface MRGSUser {

    @NonNull
    String getUserId();

    int getLoginTime();

    int getRegistrationTime();

    @NonNull
    MRGSMap toMap();
}
