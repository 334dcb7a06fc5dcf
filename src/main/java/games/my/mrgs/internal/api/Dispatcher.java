/*
 * Queues asynchronous calls and starts them in arrival order, with at most 64 running at once.
 * enqueue and finished both change the two deques under the instance lock and then call
 * promoteAndExecute. That method moves waiting calls into the running set until the cap is
 * reached, then starts them outside the lock. A running slot is freed only when finished is called
 * for that call.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Distribution of calls.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class Dispatcher {

    @NonNull
    private final ExecutorService executorService;

    /** Ready async calls in the order they'll be run. */
    private final Deque<CallImpl.AsyncCall> readyAsyncCalls = new ArrayDeque<>();

    /** Running asynchronous calls. */
    private final Deque<CallImpl.AsyncCall> runningAsyncCalls = new ArrayDeque<>();

    Dispatcher() {
        SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean each task gets an
        // idle thread or a new one, and idle threads exit after 60 seconds; concurrency is limited
        // by the 64-call cap instead.
        executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                queue);
    }

    void enqueue(CallImpl.AsyncCall call) {
        synchronized (this) {
            readyAsyncCalls.add(call);
        }

        promoteAndExecute();
    }

    private void promoteAndExecute() {
        List<CallImpl.AsyncCall> executableCalls = new ArrayList<>();

        synchronized (this) {
            for (Iterator<CallImpl.AsyncCall> i = readyAsyncCalls.iterator(); i.hasNext(); ) {
                CallImpl.AsyncCall asyncCall = i.next();

                if (runningAsyncCalls.size() >= 64) break; // Max capacity.

                i.remove();
                executableCalls.add(asyncCall);
                runningAsyncCalls.add(asyncCall);
            }
        }

        // Calls are started after the lock is released, so executeOn never runs while holding it.
        for (int i = 0, size = executableCalls.size(); i < size; i++) {
            CallImpl.AsyncCall asyncCall = executableCalls.get(i);
            asyncCall.executeOn(executorService);
        }
    }

    void finished(CallImpl.AsyncCall call) {
        synchronized (this) {
            runningAsyncCalls.remove(call);
        }

        promoteAndExecute();
    }
}
