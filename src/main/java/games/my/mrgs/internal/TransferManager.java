/*
 * Queues outgoing HTTP requests in a shared in-memory buffer and sends them from a single
 * minimum-priority background thread. Each cycle runs under the lock. It flushes metrics and
 * tracker, moves the whole buffer into runningRequests and executes those requests one by one
 * through the shared RestClient, then waits up to 5 seconds or until sendNow signals the
 * condition. A 200 response with a non-empty body goes to the delegate's uploadFinished and
 * anything else to uploadFailed, and failed persistent requests go back into the buffer for a
 * later cycle. On pause, the buffer and in-flight requests are written to RequestStorage, and the
 * thread reloads them to the front of the buffer when it starts. run must be called before
 * requestAsync or any delegate use, since it sets client and _delegate.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;

import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocketFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TransferManager {

    /**
     * Requests waiting for the next send cycle; every access synchronizes on this list, and index
     * 0 is sent first.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<>();

    /**
     * Requests taken from the buffer in the current cycle; each stays here until its SendCallback
     * removes it, so a pause save still persists a request that is being sent.
     */
    private static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<>();

    /**
     * Persists pending requests across restarts; read once when the sender thread starts and
     * written on pause.
     */
    private static final RequestStorage storage = new RequestStorage();

    /**
     * Set by onPause and cleared by onResume; volatile because the sender thread reads it.
     */
    private static volatile boolean _isPause;

    /**
     * MRGS.timeUnix() value at the last onPause, 0 after onResume; tryToSendData measures the
     * grace period from it.
     */
    private static long _pauseStartTimestamp;

    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;

    private static RestClient client;

    private static MRGServiceApi serviceApi;

    private static MetricsCenter metrics;

    private static Tracker tracker;

    /**
     * The single sender thread; non-null means run already started it, so later run calls only
     * replace the delegate and redo init.
     */
    private static Thread thread;

    /**
     * Created in run; null until then, which sendNow checks before signalling.
     */
    private static ReentrantLock lock;

    /**
     * Signalled by sendNow to end the sender's 5-second wait early.
     */
    private static Condition sendNowCondition;

    /**
     * Lazily builds the shared client with double-checked locking on the class, using the app id
     * and secret for the auth center and 30-second connect and read timeouts. Interceptors are
     * added in the order retry, host swap, auth header, logging; CallImpl appends its
     * CallServerInterceptor after them for every call.
     */
    @NonNull
    public static RestClient getClient() {
        if (client == null) {
            synchronized (TransferManager.class) {
                if (client == null) {
                    final MRGSApplication application = MRGSApplication.getInstance();
                    final String projectId = application.getAppId();
                    final String projectSecret = application.getAppSecret();
                    final MRGSHost mrgsHost = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                    final AuthCenterImpl authCenter = new AuthCenterImpl(projectId, projectSecret, mrgsHost);

                    client = new RestClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .sslSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .addInterceptor(new RetryRequestInterceptor())
                            .addInterceptor(new HostSwapInterceptor())
                            .addInterceptor(new AuthHeaderProvider(authCenter))
                            .addInterceptor(new HttpLoggingInterceptor())
                            .build();
                }
            }
        }


        return client;
    }

    /**
     * Runs on every run call, so the service API, metrics and tracker references are replaced even
     * when the thread already exists; the client itself is built only once by getClient.
     */
    private static void init() {
        final String projectId = MRGSApplication.getInstance().getAppId();
        final MRGSHost mrgsHost = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        client = getClient();
        serviceApi = new MRGServiceApiImpl(projectId, mrgsHost);

        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    static synchronized void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;

        init();

        if (thread == null) {
            // Pinging hosts and reloading stored requests happen once, on the sender thread,
            // before the first cycle.
            Runnable runnable = () -> {
                HostProvider.getInstance().runPingAsync();

                openSendingBuffer();

                while (true) {
                    lock.lock();
                    try {
                        metrics.flushIfNeed();
                        tracker.flushIfNeed();
                        tryToSendData();
                        // Waiting while holding the lock lets sendNow's signal wake this thread;
                        // await releases the lock meanwhile and returns after 5 seconds at the
                        // latest.
                        sendNowCondition.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early and forces a send regardless of the
                        // pause state; the loop keeps running afterwards.
                        sendData();
                    } finally {
                        lock.unlock();
                    }
                }
            };

            thread = new Thread(runnable, "MRGSTransferManagerThreadV2");
            // The lock and condition are assigned before start(), so the loop never sees them
            // null.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * Sends when not paused, or while paused for less than 15 MRGS.timeUnix() units. For example,
     * after a pause at 1000, a cycle at 1010 still sends but one at 1020 does not. Skipped cycles
     * leave requests in the buffer.
     */
    private static void tryToSendData() {
        if (!_isPause
                || _isPause && (MRGS.timeUnix() - _pauseStartTimestamp) < 15) {
            sendData();
        }
    }

    /**
     * Null until run has called init.
     */
    @Nullable
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    /**
     * Null requests are ignored. The append happens on a background thread so the caller never
     * waits for the buffer lock, and the request goes out in the first cycle after it lands.
     */
    public static void addRequestToBuffer(final HttpRequest httpRequest) {
        if (httpRequest != null) {
            MRGSThreadUtil.invokeInBackground(() -> {
                final List<HttpRequest> buffer = _sendingBuffer;
                synchronized (buffer) {
                    buffer.add(httpRequest);
                    MRGSLog.d("addToSendingBufferReadyObject: " + buffer.size());
                }
            });
        }
    }

    /**
     * Like addRequestToBuffer, but inserts at index 0, so the request is sent before those already
     * waiting.
     */
    public static void addRequestFirst(final HttpRequest httpRequest) {
        if (httpRequest != null) {
            MRGSThreadUtil.invokeInBackground(() -> {
                final List<HttpRequest> buffer = _sendingBuffer;
                synchronized (buffer) {
                    buffer.add(0, httpRequest);
                    MRGSLog.d("addToSendingBufferReadyObject: " + buffer.size());
                }
            });
        }
    }

    /**
     * Inserts at the front synchronously, then wakes the sender from a background task, because
     * signal needs the lock and the sender may hold it for a whole cycle. If run has not started
     * the thread yet, the request simply waits in the buffer.
     */
    public static void sendNow(@NonNull HttpRequest httpRequest) {
        final List<HttpRequest> buffer = _sendingBuffer;

        synchronized (buffer) {
            buffer.add(0, httpRequest);
            MRGSLog.d("addToSendingBufferReadyObject: " + buffer.size());
        }

        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Bypasses the buffer and the sender thread: the request is queued straight on the client's
     * dispatcher. The caller's callback runs first, then the delegate hears the outcome, with a
     * non-successful response reported to uploadFailed with its message. client must already be
     * set by run or getClient.
     */
    public static void requestAsync(@NonNull final HttpRequest request, @NonNull final Callback callback) {
        Preconditions.checkNotNull(request, "HttpRequest cannot be null.");
        Preconditions.checkNotNull(callback, "Callback cannot be null.");

        final Callback wrappedCallback = new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) throws IOException {
                callback.onResponse(call, response);
                if (response.isSuccessful()) {
                    final MRGSMap parameters = TransferUtils.toMRGSMap(request);
                    handleLoadData(response.body(), (MRGSMap) parameters.get("params"));
                } else {
                    final MRGSMap parameters = TransferUtils.toMRGSMap(request);
                    _delegate.uploadFailed(parameters, response.message(), (MRGSMap) parameters.get("params"));
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(call, e);
                final MRGSMap parameters = TransferUtils.toMRGSMap(request);
                _delegate.uploadFailed(parameters, e.getMessage(), (MRGSMap) parameters.get("params"));
            }
        };

        client.newCall(request).enqueue(wrappedCallback);
    }

    /**
     * Called only on the sender thread. It first lets the application check for a date change,
     * then does nothing more unless the buffer holds requests and the device reports reachability
     * above 0; offline, requests stay buffered.
     */
    private static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

        boolean ok;
        final List<HttpRequest> buffer = _sendingBuffer;
        synchronized (buffer) {
            // ok is true when the buffer is empty.
            ok = buffer.isEmpty();
        }

        if (!ok) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                final SendCallback sendCallback = new SendCallback() {
                    @Override
                    public void succeeded(HttpRequest httpRequest, String response) {
                        runningRequests.remove(httpRequest);
                        final MRGSMap parameters = TransferUtils.toMRGSMap(httpRequest);
                        TransferManager.handleLoadData(response, (MRGSMap) parameters.get("params"));
                    }

                    @Override
                    public void failed(HttpRequest httpRequest, int responseCode, Exception error) {
                        MRGSLog.vp("exception = " + error.getLocalizedMessage());
                        runningRequests.remove(httpRequest);

                        // Only persistent requests are retried, and never after 400 or 404; an I/O
                        // failure arrives as -1 and so is retried. Re-buffered requests wait for
                        // the next cycle, not this one.
                        if (httpRequest.persistent()
                                && responseCode != HttpURLConnection.HTTP_BAD_REQUEST
                                && responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                            synchronized (buffer) {
                                buffer.add(httpRequest);
                            }
                        }

                        final MRGSMap parameters = TransferUtils.toMRGSMap(httpRequest);
                        _delegate.uploadFailed(parameters, error.getMessage(), (MRGSMap) parameters.get("params"));
                    }
                };

                synchronized (buffer) {
                    // Null entries are dropped before the move, and the buffer is cleared inside
                    // the same lock, so requests added during sending wait for the next cycle.
                    buffer.removeAll(Collections.<HttpRequest>singleton(null));

                    runningRequests.addAll(buffer);

                    buffer.clear();
                }

                // peek, not poll: the callback removes each request only after it completes, so a
                // request being sent is still in runningRequests if a pause save runs meanwhile.
                while (true) {
                    final HttpRequest httpRequest = runningRequests.peek();
                    if (httpRequest != null) {
                        requestRestClient(httpRequest, sendCallback);
                    } else {
                        break;
                    }
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        // While paused, whatever is left after the cycle is saved, including re-buffered failures.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Runs one request synchronously after swapping in the current app id. Callbacks receive the
     * original request, not the rewritten one, because runningRequests.remove must find the same
     * object. Only 200 counts as success; other codes, including other 2xx, go to failed with that
     * code.
     */
    private static void requestRestClient(HttpRequest httpRequest, SendCallback callback) {
        final HttpResponse httpResponse;
        try {
            final MRGSApplication application = MRGSApplication.getInstance();
            final HttpRequest updatedHttpRequest = ApiUtils.replaceProjectId(application.getAppId(), httpRequest);

            httpResponse = client.newCall(updatedHttpRequest).execute();
        } catch (IOException e) {
            // -1 marks a failure with no HTTP status.
            callback.failed(httpRequest, -1, new MRGSTransferManager.MRGSTransferException("IOException url = " + httpRequest.url() + " message = " + e.getMessage()));
            return;
        }

        final int responseCode = httpResponse.code();
        final String response = httpResponse.body();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            callback.succeeded(httpRequest, response);
        } else {
            MRGSLog.vp("request url = " + httpRequest.url());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + response);
            callback.failed(httpRequest, responseCode, new MRGSTransferManager.MRGSTransferException("ResponseCode = " + responseCode + " url = " + httpRequest.url() + " response = " + httpResponse.message()));
        }
    }

    /**
     * A null or empty body counts as a failure, reported with null request parameters alongside
     * the given params.
     */
    private static void handleLoadData(String data, MRGSMap parameters) {
        if (data != null && data.length() != 0) {
            _delegate.uploadFinished(data, parameters);
        } else {
            _delegate.uploadFailed(null, "Load Data is null", parameters);
        }
    }

    /**
     * Stored requests go ahead of anything buffered before the thread started.
     */
    static void openSendingBuffer() {
        final List<HttpRequest> buffer = _sendingBuffer;
        synchronized (buffer) {
            buffer.addAll(0, storage.read());
        }
    }

    /**
     * Skipped until the service is initialized. The snapshot is taken under the buffer lock and
     * lists in-flight requests first, then the buffer, matching send order; any error is only
     * logged.
     */
    private static void saveSendingBuffer() {
        if (MRGService.getInstance().isInitialized()) {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<HttpRequest> buffer = _sendingBuffer;

                        synchronized (buffer) {
                            int maxSize = buffer.size() + runningRequests.size();
                            ArrayList<HttpRequest> storedRequests = new ArrayList<>(maxSize);

                            storedRequests.addAll(runningRequests);
                            storedRequests.addAll(buffer);

                            storage.write(storedRequests);
                        }
                    } catch (Throwable e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            });
        }
    }

    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Records the pause time that starts tryToSendData's 15-unit grace period, flushes metrics and
     * tracker, then saves pending requests.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        metrics.flush();
        tracker.flush();

        saveSendingBuffer();
    }

    /**
     * Outcome of one requestRestClient call; failed gets -1 as the code when no HTTP response
     * arrived.
     */
    interface SendCallback {

        void succeeded(HttpRequest request, String response);

        void failed(HttpRequest request, int responseCode, Exception error);
    }
}
