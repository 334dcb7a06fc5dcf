/*
 * Callback contract for consuming a pair of values, usable as a lambda.
 */
package games.my.mrgs.utils.optional;

/**
 * Takes two values and returns nothing.
 */
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
