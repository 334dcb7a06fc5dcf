/*
 * Holds settings for an authentication module: a client identifier fixed at creation, plus a host
 * and a dev-environment flag that can change later. The public factory checks the identifier
 * before building, and copy() returns a separate instance, so setter calls on a copy leave the
 * source untouched.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesAuthParams implements MRGSModuleParams {

    @NonNull
    private final String clientId;

    /**
     * Package-private, so code in this package can set it without setHost; it stays null until
     * something assigns it.
     */
    @Nullable
    String host;
    private boolean isDevEnvironment;

    /**
     * Skips the emptiness check that init applies.
     */
    @VisibleForTesting
    MRGSMyGamesAuthParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    @VisibleForTesting
    MRGSMyGamesAuthParams(@NonNull MRGSMyGamesAuthParams params) {
        // Copies field by field; the strings are immutable, so sharing them is enough.
        this.clientId = params.clientId;
        this.host = params.host;
        this.isDevEnvironment = params.isDevEnvironment;
    }

    @NonNull
    public static MRGSMyGamesAuthParams init(@NonNull String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
        return new MRGSMyGamesAuthParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public void setHost(@Nullable String host) {
        this.host = host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    @Override
    @NonNull
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
                "clientId='" + clientId + '\'' +
                ", host=" + host +
                ", isDevEnvironment=" + isDevEnvironment +
                '}';
    }
}
