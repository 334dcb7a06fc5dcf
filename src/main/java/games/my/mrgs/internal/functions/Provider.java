/*
 * Supplies a value of type T on each call to get.
 */
package games.my.mrgs.internal.functions;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Provider<T> {
     T get();
}
