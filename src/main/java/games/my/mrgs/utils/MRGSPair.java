/*
 * Immutable holder of two values. Its equality and hash depend only on the two values.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

/**
 * Two values kept together. Pairs with equal values are equal, so they can be kept in sets.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof ignores type parameters, so pairs with the same contents are equal whatever
        // their declared types.
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> pair = (MRGSPair<?, ?>) o;
        return equal(first, pair.first) && equal(second, pair.second);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, with 0 for null. Swapping the values gives the same hash, so (a,
        // b) and (b, a) collide while still being unequal.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSPair{" + first + ", " + second + "}";
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
