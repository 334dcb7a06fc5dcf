package games.my.mrgs.support.internal.api;

import androidx.annotation.RestrictTo;

/**
 * A pending call; once disposed, its callback is never invoked.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Disposable {
    void dispose();
}
