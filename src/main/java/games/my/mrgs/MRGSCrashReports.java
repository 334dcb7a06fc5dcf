/*
 * Wraps a thread's current uncaught-exception handler in one that logs first and then delegates to
 * the wrapped handler.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Writes the uncaught exceptions of the subscribed threads to the SDK's log (which the server can
 * ask for), then hands them on to the handler the thread had before.
 */
public final class MRGSCrashReports {

    private MRGSCrashReports() {
    }

    public static void subscribe(@NonNull Thread thread) {
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // Only the outermost handler is checked, so a second subscribe on the same thread doesn't
        // wrap it twice.
        if (previous instanceof CrashHandler) {
            return;
        }
        thread.setUncaughtExceptionHandler(new CrashHandler(previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
            try {
                // Logging has its own try, so a failure while logging can't stop the hand-off
                // below.
                MRGSLog.error("MRGSCrashReports, uncaught exception in thread " + thread.getName(), throwable);
            } catch (Throwable ignored) {
            }
            // With no earlier handler, the exception goes no further once it is logged.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
