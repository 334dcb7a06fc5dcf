/*
 * Holds the client ID that enables the Google Play Games integration. init validates the ID and is
 * the public way to build an instance. copy returns a new instance with the same ID, and toString
 * prints the ID for diagnostics.
 */
package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public class MRGSGooglePlayGamesParams implements MRGSModuleParams {

    @NonNull
    private final String clientId;

    /**
     * Package-visible for tests, and skips the non-empty check that init performs.
     */
    @VisibleForTesting
    MRGSGooglePlayGamesParams(@NonNull final String clientId) {
        this.clientId = clientId;
    }

    /**
     * Copy constructor behind copy; it takes the ID straight from the source instance.
     */
    @VisibleForTesting
    MRGSGooglePlayGamesParams(@NonNull final MRGSGooglePlayGamesParams params) {
        clientId = params.clientId;
    }

    /**
     * Initialize parameters which needed to enable GooglePlayGames integration.
     *
     * @param clientId - string - GooglePlayGames client ID, must not be null or empty.
     */
    @NonNull
    public static MRGSGooglePlayGamesParams init(@NonNull final String clientId) {
        // An empty or null ID fails here, before any instance exists.
        Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
        return new MRGSGooglePlayGamesParams(clientId);
    }

    /**
     * @return client ID set in {@link #init(String)}
     */
    @NonNull
    public String getClientId() {
        return clientId;
    }

    @Override
    @NonNull
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
