/*
 * Holds at most one non-null value, and a null field means absence. Instances come only from the
 * factories: empty returns one shared instance, of rejects null, and ofNullable picks between the
 * two. The accessors then return the value, fall back to a default, or run a callback only when a
 * value is present.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. An instance never holds null.
 */
public final class Optional<T> {
    /**
     * One instance serves every type through an unchecked cast. The cast is harmless because the
     * instance holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    @NonNull
    public <U> Optional<U> map(@NonNull Function<? super T, ? extends U> mapper) {
        // A mapper that returns null yields empty, not an Optional holding null.
        return value == null ? Optional.<U>empty() : Optional.<U>ofNullable(mapper.apply(value));
    }

    public T orElse(T other) {
        // The fallback may itself be null, so the result can be null.
        return value != null ? value : other;
    }

    public T orElseGet(@NonNull Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Optional)) {
            return false;
        }
        Object other = ((Optional<?>) obj).value;
        // Two empties are equal. hashCode gives 0 for empty, which agrees with this.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
