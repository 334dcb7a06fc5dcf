package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The parsed answer of a support call; the data is null when the server sent none that parses.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Response<T> {
    @Nullable
    private final T data;

    private Response(@Nullable T data) {
        this.data = data;
    }

    public static <T> Response<T> success(@Nullable T data) {
        return new Response<>(data);
    }

    @Nullable
    public T getData() {
        return data;
    }
}
