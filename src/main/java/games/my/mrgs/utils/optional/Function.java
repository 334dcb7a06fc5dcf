/*
 * Mapping contract that Optional.map applies to a present value.
 */
package games.my.mrgs.utils.optional;

/**
 * Turns a value of one type into a value of another.
 */
public interface Function<T, R> {
    R apply(T value);
}
