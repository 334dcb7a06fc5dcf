/*
 * Generic async result callback; failures arrive as an Exception.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(Exception throwable);
}
