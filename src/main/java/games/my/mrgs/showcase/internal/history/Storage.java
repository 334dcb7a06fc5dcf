/*
 * Reads and writes one whole value of type T as a unit.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface Storage<T> {

    T read();

    void write(T items);

}
