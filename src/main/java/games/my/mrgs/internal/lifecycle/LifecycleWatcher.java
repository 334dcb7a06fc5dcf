package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class LifecycleWatcher {

    /**
     * Volatile is needed for double-checked locking, so no thread sees a half-built instance.
     */
    private static volatile LifecycleWatcher instance;

    /**
     * Lazily creates one shared ActivityLifecycleWatcher; the second null check inside the lock
     * stops two threads from both creating it.
     */
    public static LifecycleWatcher getInstance() {
        if (instance == null) {
            synchronized (LifecycleWatcher.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleWatcher();
                }
            }
        }

        return instance;
    }

    /**
     * Установка слушателя событий жизненного цикла.
     *
     * @param lifecycleListener Новый слушатель.
     */
    public abstract void setOnLifecycleListener(@Nullable OnLifecycleListener lifecycleListener);

    /**
     * Связанный с приложением {@code Activity} или {@code null}, если чего-то не получилось.
     */
    @Nullable
    public abstract Activity getCurrentActivity();

    /**
     * @return Флаг активности приложения. Может быть {@code true}, если пользователь ни с чем не взаимодействует.
     */
    public abstract boolean isApplicationActive();

    /**
     * Returns a diagnostic snapshot of the watcher state as name/value pairs.
     */
    @NonNull
    public abstract Map<String, Object> dump();

    /**
     * Интерфейс для получения жизненного цикла {@code Activity}.
     */
    public interface OnLifecycleListener {
        /**
         * Первый запуск {@code Activity} при старте приложения.
         */
        void onApplicationStarted(@NonNull Activity activity);

        /**
         * Последняя остановка {@code Activity} при остановке приложения.
         */
        void onApplicationStopped(@NonNull Activity activity);

        /**
         * Called on every activity resume, not only the first one.
         */
        void onActivityResumed(@NonNull Activity activity);

        void onActivityPaused(@NonNull Activity activity);
    }
}
