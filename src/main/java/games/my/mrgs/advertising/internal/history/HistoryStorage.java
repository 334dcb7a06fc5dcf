/*
 * Reads and writes one whole value, so AdvertHistoryManager's storage can be replaced.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface HistoryStorage<T> {

    T read();

    void write(T data);
}
