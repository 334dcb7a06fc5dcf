package games.my.mrgs.utils.optional;

/**
 * Gives a value on each call.
 */
public interface Supplier<T> {
    T get();
}
