/*
 * Generic success-or-failure callback; a failure always carries a non-null MRGSError.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface OnResponseCallback<T> {

    void onSuccess(T response);

    void onFailure(@NonNull MRGSError error);
}
