package games.my.mrgs.advertising.internal.history;

import androidx.annotation.RestrictTo;

@RestrictTo
public interface HistoryStorage<T> {

    T read();

    void write(T data);
}
