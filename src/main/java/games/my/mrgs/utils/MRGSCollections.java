/*
 * Linear search helper. find walks the collection in iteration order and returns the first item
 * for which the predicate, given that item and the caller's key, is true.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public final class MRGSCollections {

    /**
     * Tells whether an item matches the key.
     */
    public interface Predicate<T, K> {
        boolean test(T item, K key);
    }

    private MRGSCollections() {
    }

    /**
     * Returns the first item that matches the key, or empty.
     */
    @NonNull
    public static <T, K> Optional<T> find(@NonNull Collection<T> items, K key, @NonNull Predicate<? super T, ? super K> predicate) {
        for (T item : items) {
            if (predicate.test(item, key)) {
                // A matching null item comes back as empty, the same as no match at all.
                return Optional.ofNullable(item);
            }
        }
        return Optional.empty();
    }
}
