/*
 * Runs work off the main thread and hands results back to it. There are two thread pools with
 * unbounded queues, one in Exposed for app callers and one in Internal for the library, plus a
 * single-thread serial executor and a Handler on the main looper. A Callable passed to
 * invokeInBackground is wrapped in MainThreadResult, which calls it on a pool thread and then
 * posts the outcome to the main thread through that Handler. isMainThread compares the current
 * thread with the main looper's thread.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSAction;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ThreadUtils {

    public static final class Exposed {
        /**
         * Because the LinkedBlockingQueue is unbounded, extra tasks wait in the queue once
         * CORE_COUNT threads are busy, and no threads beyond the core size are started.
         */
        public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
                CORE_COUNT, Integer.MAX_VALUE, 5, TimeUnit.SECONDS, // thread timeout = 5s
                new LinkedBlockingQueue<>(), new MRGSThreadFactory("MRGS app thread")
        );

        /**
         * Uses the Exposed pool, whose threads are named for app work, while the outer
         * invokeInBackground uses the Internal pool.
         */
        public static <T> void invokeInBackground(@NonNull Callable<T> task, @NonNull MRGSAction<T> result) {
            EXECUTOR.execute(new MainThreadResult<>(task, result));
        }
    }

    // ---------------------- Support -----------------------
    private static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    public static Executor getSerialExecutor() {
        return Internal.SINGLE_THREAD_EXECUTOR;
    }

    /**
     * On the main thread the task finishes before this returns; from any other thread it is only
     * queued, and this returns at once.
     */
    public static void runOnUiThread(@NonNull Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            Internal.uiHandler.post(task);
        }
    }

    public static <T> void invokeInBackground(@NonNull Callable<T> task, @NonNull MRGSAction<T> result) {
        invokeInBackground(new MainThreadResult<>(task, result));
    }

    public static void invokeInBackground(@NonNull Runnable task) {
        Internal.EXECUTOR.execute(task);
    }

    public static boolean isMainThread() {
        return UtilHolder.MAIN_THREAD == Thread.currentThread();
    }

    /**
     * An interruption ends the sleep early and is swallowed, so the caller cannot tell a full
     * sleep from a cut-short one.
     */
    public static void sleepSafe(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    // ---------------------- Internal -----------------------
    static final class Internal {
        /**
         * Runs tasks one at a time in submission order.
         */
        static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
        static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
                CORE_COUNT, Integer.MAX_VALUE, 5, TimeUnit.SECONDS, // thread timeout = 5s
                new LinkedBlockingQueue<>(), new MRGSThreadFactory("MRGS internal thread")
        );

        static final Handler uiHandler = new Handler(Looper.getMainLooper());
    }

    static final class UtilHolder {
        /**
         * Read once when the holder class is first used.
         */
        static final Thread MAIN_THREAD = Looper.getMainLooper().getThread();
    }

    private static final class MainThreadResult<T> implements Runnable {
        private final Callable<T> task;
        private final MRGSAction<T> result;

        MainThreadResult(Callable<T> task, MRGSAction<T> result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            // The callback runs exactly once on the main thread, whether the call succeeds or
            // throws.
            final T returnValue;
            try {
                returnValue = this.task.call();
                // A null return becomes an empty Optional, so the callback sees the same thing for
                // null as for a failure.
                Internal.uiHandler.post(() -> this.result.execute(Optional.ofNullable(returnValue)));

            } catch (Exception e) {
                // Only Exception is caught; an Error thrown by the task escapes and no callback is
                // posted.
                MRGSLog.error("MRGSThreadUtil error", e);
                Internal.uiHandler.post(() -> this.result.execute(Optional.empty()));
            }
        }
    }

    /**
     * Every thread from one factory gets the same name.
     */
    private static final class MRGSThreadFactory implements ThreadFactory {
        private final String name;

        private MRGSThreadFactory(String threadName) {
            name = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name);
        }
    }

}
