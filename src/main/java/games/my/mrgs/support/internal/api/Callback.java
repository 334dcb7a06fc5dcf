package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Gets either the parsed answer of a support call or the failure that kept it from arriving.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Callback<T> {
    void onResponse(@NonNull Response<T> response);

    void onFailure(@NonNull IOException exception);
}
