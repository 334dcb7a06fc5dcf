/*
 * Factory for the MRGSError values used by authentication code, each pairing an
 * MRGSAuthenticationError code with a message. Most reuse the enum's own description, while
 * apiError, notSupported, timeoutError and activityNotAttached supply their own text, so different
 * failures can share a code.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthErrors {

    @NonNull
    public static MRGSError apiError(@Nullable String errorMessage) {
        // A null message becomes an empty string, so this error always carries non-null text.
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, errorMessage == null ? "" : errorMessage);
    }

    @NonNull
    public static MRGSError browserNotFound() {
        MRGSAuthenticationError browserNotFind = MRGSAuthenticationError.BROWSER_NOT_FOUND;
        return new MRGSError(browserNotFind.code, browserNotFind.description);
    }

    @NonNull
    public static MRGSError canceled() {
        MRGSAuthenticationError userCanceled = MRGSAuthenticationError.USER_CANCELED;
        return new MRGSError(userCanceled.code, userCanceled.description);
    }

    @NonNull
    public static MRGSError noInternetConnection() {
        MRGSAuthenticationError noConnection = MRGSAuthenticationError.NO_CONNECTION;
        return new MRGSError(noConnection.code, noConnection.description);
    }

    @NonNull
    public static MRGSError notLoggedIn() {
        MRGSAuthenticationError notLoggedIn = MRGSAuthenticationError.NOT_LOGGED_IN;
        return new MRGSError(notLoggedIn.code, notLoggedIn.description);
    }

    @NonNull
    public static MRGSError notSupported(@NonNull String socialName) {
        MRGSAuthenticationError notAvailable = MRGSAuthenticationError.NOT_AVAILABLE;
        // The message is the social name itself, not the enum description.
        return new MRGSError(notAvailable.code, socialName);
    }

    @NonNull
    public static MRGSError timeoutError() {
        // Shares the NO_CONNECTION code with noInternetConnection and differs only in its message.
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, "Timeout error.");
    }

    @NonNull
    public static MRGSError activityNotAttached() {
        // Reported under API_ERROR, the same code that apiError uses.
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, "Activity is not attached.");
    }
}
