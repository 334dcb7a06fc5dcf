/*
 * Every method delegates to ThreadUtils or its Exposed pool, except invokeInUiThread, which posts
 * through a Handler made here. That Handler is the only state this class keeps.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Public face of the SDK's threads: background work goes to the shared app pool
 * (ThreadUtils.Exposed), UI work to the main looper.
 */
public final class MRGSThreadUtil {
    /**
     * The Handler is bound to the main looper when the class loads, so posts from any thread run
     * on the main thread in order.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(@NonNull Runnable task) {
        ThreadUtils.runOnUiThread(task);
    }

    /**
     * Always posts the task to the main thread, even when called from it.
     */
    public static void invokeInUiThread(@NonNull Runnable task) {
        uiHandler.post(task);
    }

    public static void invokeInBackground(@NonNull Runnable task) {
        // This is the same pool that getExecutor returns, so tasks submitted either way share its
        // threads.
        ThreadUtils.Exposed.EXECUTOR.execute(task);
    }

    /**
     * Runs the task on the app pool and hands its result to the action on the main thread, empty
     * if the task threw or returned null.
     */
    public static <T> void invokeInBackground(@NonNull Callable<T> task, @NonNull MRGSAction<T> result) {
        ThreadUtils.Exposed.invokeInBackground(task, result);
    }

    @NonNull
    public static ExecutorService getExecutor() {
        return ThreadUtils.Exposed.EXECUTOR;
    }

    public static boolean isMainThread() {
        return ThreadUtils.isMainThread();
    }

    public static void sleepSilently(long millis) {
        ThreadUtils.sleepSafe(millis);
    }
}
