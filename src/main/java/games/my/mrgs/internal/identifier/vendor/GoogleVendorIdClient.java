/*
 * Fetches the Google app set id once and caches it in a single client shared by the process.
 * isAvailable requires the app set class and a successful Play services status, and caches that
 * answer, even a failure. getInfo takes the instance lock, asks the app set client for a task,
 * hands a poller for that task to a private single-thread executor, and waits up to 15 seconds for
 * the id. getId and hasId only read the cached result, so they return null and false until getInfo
 * has succeeded.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleVendorIdClient implements IdClient {

    @Nullable
    private static volatile IdClient instance;

    @NonNull
    public static IdClient getClient() {
        // The local copy gives one volatile read on the fast path. Re-reading under the class lock
        // stops a second instance from being built.
        IdClient client = instance;
        if (client == null) {
            synchronized (GoogleVendorIdClient.class) {
                client = instance;
                if (client == null) {
                    client = new GoogleVendorIdClient();
                    instance = client;
                }
            }
        }
        return client;
    }

    /**
     * A single worker thread runs the poller for each fetch. getInfo holds the instance lock while
     * it waits, so fetches made through it never overlap.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Nullable
    private volatile Info info = null;
    /**
     * Null means the check has not run. Whatever is stored afterwards, including false, is
     * returned without checking again.
     */
    @Nullable
    private volatile Boolean isAvailable = null;

    @VisibleForTesting GoogleVendorIdClient() {}

    @Override
    public boolean isAvailable(@NonNull Context context) {
        Boolean available = isAvailable;
        if (available == null) {
            synchronized (this) {
                available = isAvailable;
                if (available == null) {
                    try {
                        // Checking the class first avoids querying Play services when the app set
                        // library is absent.
                        available = MRGSReflection.isClassExists("com.google.android.gms.appset.AppSet")
                                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                                == ConnectionResult.SUCCESS;
                        isAvailable = available;
                    } catch (Throwable t) {
                        MRGSLog.warning("ASID is not available, cause: " + t);
                        available = false;
                        isAvailable = available;
                    }
                }
            }
        }
        return Boolean.TRUE.equals(available);
    }

    @Override
    @Nullable
    public String getId() {
        return info == null ? null : info.getId();
    }

    @Override
    public boolean hasId() {
        // The result is false before any successful fetch, and also when the fetched id is null.
        return info != null && info.getId() != null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info result = info;
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    // A timeout or task failure throws out of getInfo before info is assigned, so
                    // the next call starts a new fetch.
                    String id = fetchAppSetIdBlocking(context);
                    result = new GoogleInfo(id);
                    info = result;
                }
            }
        }
        return result;
    }

    @VisibleForTesting
    String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        // Wrapping the poller in a FutureTask lets this thread wait on it with a timeout.
        FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);
        // The wait lasts at most 15 seconds. It throws TimeoutException if the poller has not
        // finished, or ExecutionException wrapping whatever the poller threw.
        AppSetIdInfo appSetIdInfo = futureTask.get(15L, TimeUnit.SECONDS);

        return appSetIdInfo.getId();
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<AppSetIdInfo> {

        final Task<AppSetIdInfo> task;

        private TaskRunner(@NonNull Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            // The task is checked every 500 ms, so a finished result can be noticed up to half a
            // second late. A 15-second wait allows about 30 checks.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            }
            // A failed task normally carries its exception, which is rethrown as is.
            Exception exception = task.getException();
            if (exception != null) {
                throw exception;
            }
            // This line is reached only when the task completed neither successfully nor with an
            // exception.
            throw new IllegalStateException();
        }
    }

    private static final class GoogleInfo implements IdClient.Info {

        @Nullable private final String vendorId;
        /**
         * Fixed at false; nothing from the app set result sets it.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private GoogleInfo(@NonNull String id) {
            vendorId = id;
        }

        @Nullable
        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
