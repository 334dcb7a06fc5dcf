/*
 * One-method callback that receives a typed result wrapped in an Optional rather than as a raw
 * null.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

/**
 * Receives the result of a background task on the main thread; empty when the task failed or
 * returned null.
 */
public interface MRGSAction<T> {
    void execute(@NonNull Optional<T> result);
}
