/*
 * Hands out shared no-op Consumer and BiConsumer instances for callers that need a callback which
 * ignores its arguments, so no new object is created per request.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Consumers {
    private static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer();
    private static final BiConsumer<Object, Object> EMPTY_BI_CONSUMER = new EmptyBiConsumer();

    public static <T> Consumer<T> emptyConsumer() {
        // The unchecked cast works for any type argument because the shared instance never reads
        // its argument.
        return (Consumer<T>)EMPTY_CONSUMER;
    }

    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (BiConsumer<T, U>)EMPTY_BI_CONSUMER;
    }

    private static final class EmptyConsumer implements Consumer<Object> {
        @Override
        public void accept(Object value) {
        }
    }

    private static final class EmptyBiConsumer implements BiConsumer<Object, Object> {
        @Override
        public void accept(Object o, Object o2) {
        }
    }
}
