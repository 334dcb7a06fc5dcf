/*
 * Gives errors the support domain. newError returns a plain MRGSError with that domain, not an
 * instance of this subclass.
 */
package games.my.mrgs.support.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSSupportError extends MRGSError {
    protected MRGSSupportError() {
        super(0, null);
    }

    @NonNull
    public static MRGSError newError(int errorCode, String errorMessage) {
        return new MRGSError("games.my.mrgs.support", errorCode, errorMessage);
    }
}
