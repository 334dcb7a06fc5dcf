package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * <p>Common callback interface for login</p>
 *
 * <p>{@link #onSuccess} is called, when the user is successfully logged in and currently logged in user credentials are available.</p>
 * <p>If login has failed for some reason {@link #onError} method is called with
 * some details of the error that occurred.</p>
 */
public interface MRGSLoginCallback {

    /**
     * Called, after user successfully logged in.
     *
     * @param credentials Instance of MRGSCredentials for current logged in user.
     */
    void onSuccess(@NonNull MRGSCredentials credentials);

    /**
     * Called, when operation has failed.
     *
     * @param error Error info
     */
    void onError(@NonNull MRGSError error);
}
