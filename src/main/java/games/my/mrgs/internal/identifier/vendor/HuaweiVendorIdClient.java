/*
 * Fetches the Huawei ODID once and caches it in a single client shared by the process. isAvailable
 * requires the OpenDevice class and a Huawei services status equal to 0, and caches the outcome,
 * including a failure. getInfo holds the instance lock while it requests an ODID task, lets a
 * poller on a private single-thread executor wait for that task, and blocks up to 15 seconds for
 * the result. getId and hasId only read what getInfo stored, so they return null and false before
 * the first successful fetch.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiVendorIdClient implements IdClient {

    @Nullable
    private static volatile IdClient instance = null;

    @NonNull
    public static IdClient getClient() {
        // One volatile read serves the common path. The re-read under the class lock keeps racing
        // callers from making two clients.
        IdClient client = instance;
        if (client == null) {
            synchronized (HuaweiVendorIdClient.class) {
                client = instance;
                if (client == null) {
                    client = new HuaweiVendorIdClient();
                    instance = client;
                }
            }
        }
        return client;
    }

    /**
     * This executor holds one thread that runs the poller. Because getInfo waits under the
     * instance lock, fetches made through it run one at a time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Nullable
    private volatile Info info = null;
    /**
     * Null means the check has not run. A stored value, even false after an exception, is reused
     * without rechecking.
     */
    @Nullable
    private volatile Boolean isAvailable = null;

    @VisibleForTesting HuaweiVendorIdClient() {}

    @Override
    public boolean isAvailable(@NonNull Context context) {
        Boolean available = isAvailable;
        if (available == null) {
            synchronized (this) {
                available = isAvailable;
                if (available == null) {
                    try {
                        // The class is checked before the services status, so the status call is
                        // skipped when the OpenDevice library is absent.
                        available = MRGSReflection.isClassExists("com.huawei.hms.opendevice.OpenDevice")
                                && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
                                == 0;
                        isAvailable = available;
                    } catch (Throwable t) {
                        // A throwable from either check is logged and cached as false.
                        MRGSLog.warning("OAID is not available, cause: " + t);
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
                    // If the fetch times out or the task fails, the exception leaves getInfo with
                    // info still null, so the next call retries.
                    String odid = fetchOdidBlocking(context);
                    result = new HuaweiInfo(odid);
                    info = result;
                }
            }
        }
        return result;
    }

    @VisibleForTesting
    String fetchOdidBlocking(@NonNull Context context) throws Exception {
        Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
        // Running the poller through a FutureTask lets the caller wait with a timeout instead of
        // waiting indefinitely.
        FutureTask<OdidResult> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);
        // The wait lasts at most 15 seconds. It throws TimeoutException when the poller is still
        // running, or ExecutionException carrying the task's failure.
        OdidResult odidResult = futureTask.get(15L, TimeUnit.SECONDS);

        return odidResult.getId();
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private TaskRunner(@NonNull Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            // Polling every 500 ms means a finished task is noticed up to half a second late,
            // which gives about 30 checks within the 15-second wait.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            }
            // A failed task's own exception is rethrown unchanged, and FutureTask then wraps it
            // for the waiting caller.
            Exception exception = task.getException();
            if (exception != null) {
                throw exception;
            }
            // This line is reached only when the task is complete but neither successful nor
            // carrying an exception.
            throw new IllegalStateException();
        }
    }

    private static final class HuaweiInfo implements IdClient.Info {

        @Nullable private final String vendorId;
        /**
         * Always false; the ODID result supplies no value for it.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private HuaweiInfo(@NonNull String id) {
            vendorId = id;
        }

        @Nullable
        @Override
        public String getId() {
            return vendorId;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }
    }
}
