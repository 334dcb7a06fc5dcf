/*
 * Queues requests in one shared static buffer and sends them from a single low-priority thread
 * that run starts; the thread makes a pass over the buffer, then waits up to 5 seconds or less
 * when a SEND_NOW request arrives. Each send signs its query and JSON body with an md5 hash, posts
 * them, and reports the answer to the delegate, and failures may be queued again at the end.
 * addToSendingBuffer works before run, but nothing leaves the buffer until run has set the
 * delegate and log sender and started the thread. onPause saves the buffer to an encoded file and
 * onResume lifts the pause, while the thread puts the saved requests back in front when it starts.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The legacy transport: each request is a map {GET, POST, SENDING_PARAMS} sent as one POST to
 * pub/api.php. SENDING_PARAMS stays on the client and comes back to the delegate with the answer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSTransferManager {

    /**
     * Called on the sender thread; uploadFailed comes for every failure, whether or not the
     * request is queued again.
     */
    public interface MRGSTransferManagerDelegate {

        /**
         * Called only for an HTTP 200 answer with a non-empty body, after the log sender has seen
         * it.
         */
        void uploadFinished(String body, MRGSMap request);

        /**
         * @param params  {"params": request}
         * @param request the request as it was queued
         */
        void uploadFailed(MRGSMap params, String error, MRGSMap request);
    }

    /**
     * Carries only a message, and that text becomes the error string given to uploadFailed.
     */
    public static class MRGSTransferException extends Exception {

        public MRGSTransferException(String message) {
            super(message);
        }
    }

    /**
     * The queue and also the monitor the sender thread waits on; every read or change of it, and
     * of _wakeUp, holds its lock.
     */
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<>();

    /**
     * Set by onPause and onResume and read on the sender thread, hence volatile.
     */
    private static volatile boolean _isPause;

    /**
     * MRGS.timeUnix at the last onPause; onResume resets it to 0.
     */
    private static long _pauseStartTimestamp;

    /**
     * Makes the thread skip its next wait, so a notifyAll sent while the thread was busy sending
     * is not lost and the request does not wait up to 5 seconds.
     */
    private static boolean _wakeUp;

    private static MRGSTransferManagerDelegate _delegate;

    private static MRGSLogSender logSender;

    /**
     * Created once; later run calls only replace the delegate and log sender.
     */
    private static Thread thread;

    /**
     * Queues the map that request.build returns, the same way as a map passed in directly.
     */
    public static void addToSendingBuffer(@NonNull MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * SEND_NOW puts the request first and wakes the sender thread; others wait for the next pass.
     */
    public static void addToSendingBuffer(MRGSMap request) {
        // A null map is ignored rather than queued.
        if (request == null) return;
        synchronized (_sendingBuffer) {
            if (isFlagSet(request, "SEND_NOW")) {
                // With [A, B] queued, a SEND_NOW request C gives [C, A, B]; two SEND_NOW requests
                // in a row end up newest first.
                _sendingBuffer.add(0, request);
                _wakeUp = true;
                _sendingBuffer.notifyAll();
            } else {
                _sendingBuffer.add(request);
            }
            MRGSLog.d("addToSendingBuffer: " + _sendingBuffer.size());
        }
    }

    /**
     * Synchronized on the class, so concurrent calls still create at most one thread.
     */
    static synchronized void run(@Nullable MRGSLogger logger, MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        logSender = new MRGSLogSender(logger);

        if (thread == null) {
            thread = new Thread(() -> {
                // Stored requests go before anything queued since the start.
                openSendingBuffer();

                // Loops for the life of the process; nothing in this class ends it.
                while (true) {
                    tryToSendData();
                    synchronized (_sendingBuffer) {
                        try {
                            // notifyAll from addToSendingBuffer ends the wait early, and an
                            // interrupt only starts the next pass sooner.
                            if (!_wakeUp) _sendingBuffer.wait(5000);
                        } catch (InterruptedException ignored) {
                        }
                        // Cleared while the lock is still held, so a SEND_NOW arriving after this
                        // sets it again for the next loop.
                        _wakeUp = false;
                    }
                }
            }, "MRGSTransferManagerThread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            // Crash reports cover this thread only if they were enabled when it started.
            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    private static void tryToSendData() {
        // While paused, sending goes on for 15 seconds after onPause and then waits for onResume.
        if (!_isPause || (MRGS.timeUnix() - _pauseStartTimestamp) < 15) {
            sendData();
        }
    }

    private static void sendData() {
        logSender.sendIfReady();

        // A reachability of 0 or below counts as offline, and the buffer then stays as it is.
        if (MRGSDevice.getInstance().getReachability() > 0) {
            int count;
            synchronized (_sendingBuffer) {
                // Counted once, so the pass stops after that many removals even though requests
                // added meanwhile lengthen the list.
                count = _sendingBuffer.size();
            }
            // Failed requests go back to the end of the buffer, so each pass tries a request once.
            for (int i = 0; i < count; i++) {
                final MRGSMap request;
                synchronized (_sendingBuffer) {
                    if (_sendingBuffer.isEmpty()) break;
                    // Taken out before sending, so a request that fails without being queued again
                    // is gone from the buffer and from the next saved file.
                    request = _sendingBuffer.remove(0);
                }
                try {
                    send(request);
                } catch (Throwable e) {
                    // A failing delegate must not stop the sender thread.
                    MRGSLog.error("MRGSTransferManager send failed", e);
                }
            }
        } else {
            MRGSLog.vp("MRGSTransferManager can`t send, no internet connection");
        }

        // While paused, every pass rewrites the saved file so it follows what the pass removed.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    private static void send(@NonNull MRGSMap request) {
        // The cast throws ClassCastException if the service is no MRGServiceImpl, and sendData's
        // catch logs it.
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        final MRGSApplication application = MRGSApplication.getInstance();

        final MRGSMap get = new MRGSMap();
        // Query parameters start from the request's GET map when it is a map; appId then
        // overwrites any key of the same name.
        if (request.get("GET") instanceof Map) get.putAll((Map<?, ?>) request.get("GET"));
        get.put("appId", application.getAppId());
        get.addObject("userId", MRGSUsers.getInstance().getCurrentUserId());
        final Object post = request.get("POST");
        final String query = MRGS.formatForHTTP(get, null);
        // A missing or non-map POST is sent as the empty JSON object.
        final String data = post instanceof Map ? MRGSJson.stringWithMap((Map) post) : "{}";
        // The server checks hash = md5(query&data&serverKey&appSecret).
        final String hash = MRGS.md5(query + "&" + data + "&"
                + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + application.getAppSecret());
        // SECURE picks the SSL API address; hash is appended after the query, so it is not part of
        // what it signs.
        final String url = (isFlagSet(request, "SECURE") ? host.getSSLAPI() : host.getAPI()) + "?" + query + "&hash=" + hash;

        final MRGSRestClient client = new MRGSRestClient(url, null, HostProvider.getInstance());
        client.AddHeader("User-Agent", "MRGSHTTPRequest");
        // The body carries the same JSON string that went into the hash.
        client.AddParam("data", data);
        try {
            client.Execute(MRGSRestClient.RequestMethod.POST);
        } catch (Exception e) {
            // A transport failure passes -1 as the code, which is never 400 or 404, so it is
            // queued again unless DONT_RESEND is set.
            failed(request, -1, new MRGSTransferException("IOException url = " + url + " message = " + e.getMessage()));
            return;
        }

        final int responseCode = client.getResponseCode();
        final String response = client.getResponse();
        // Any code but 200, other 2xx codes included, counts as a failure.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            MRGSLog.vp("request url = " + url + " responseCode = " + responseCode);
            failed(request, responseCode, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + client.getErrorMessage()));
        } else if (MRGSStringUtils.isEmpty(response)) {
            // Not sent again: the server did answer.
            _delegate.uploadFailed(new MRGSMap("params", request), "Load Data is null", request);
        } else {
            logSender.onRequestSuccess(response, request);
            _delegate.uploadFinished(response, request);
        }
    }

    private static void failed(@NonNull MRGSMap request, int responseCode, @NonNull MRGSTransferException error) {
        // Sent again on a later pass, unless DONT_RESEND is set or the server answered 400 or 404.
        if (!isFlagSet(request, "DONT_RESEND")
                && responseCode != HttpURLConnection.HTTP_BAD_REQUEST
                && responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
            synchronized (_sendingBuffer) {
                _sendingBuffer.add(request);
            }
        }
        // The delegate hears of the failure either way, after any requeueing, with the request
        // wrapped under "params".
        _delegate.uploadFailed(new MRGSMap("params", request), error.getMessage(), request);
    }

    private static boolean isFlagSet(@NonNull MRGSMap request, @NonNull String flag) {
        // Only Boolean.TRUE at SENDING_PARAMS then flag counts; a string "true" or false does not.
        return Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", flag));
    }

    @NonNull
    private static String getBufferPath() {
        return MRGSFileManager.getWritableAppPath() + "sendingBuffer.buf";
    }

    @NonNull
    private static byte[] getBufferKey() {
        // The same key encodes on save and decodes on open, so files written with another key are
        // not restored.
        return MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
    }

    /**
     * Reads the saved file back: the outer archive is a list whose items are each an archived
     * request, and items that are not byte arrays or do not unarchive to a map are dropped.
     */
    static void openSendingBuffer() {
        try {
            final byte[] buffer = MRGSFileManager.readFile(getBufferPath());
            // When readFile gives null, nothing is restored.
            final byte[] decoded = buffer != null ? MRGS.decode(buffer, getBufferKey()) : null;
            final Object stored = decoded != null ? MRGSArchive.unarchiveObjectWithData(decoded) : null;
            if (stored instanceof List) {
                final List<MRGSMap> requests = new ArrayList<>();
                for (Object item : (List<?>) stored) {
                    final Object request = item instanceof byte[] ? MRGSArchive.unarchiveObjectWithData((byte[]) item) : null;
                    if (request instanceof MRGSMap) {
                        requests.add((MRGSMap) request);
                    }
                }
                synchronized (_sendingBuffer) {
                    // Restored requests go in front in their saved order: saved [A, B] with [C]
                    // queued gives [A, B, C].
                    _sendingBuffer.addAll(0, requests);
                }
            }
        } catch (Throwable e) {
            // Any failure, a corrupt file included, is logged and leaves the buffer unchanged,
            // since requests are added only at the end.
            Log.e("MRGService", e.getMessage(), e);
        }
    }

    /**
     * Writes the whole buffer over the file, leaving out NOT_STORE requests. Each request is
     * archived on its own, so one that can't be archived doesn't keep the others from the file.
     */
    private static void saveSendingBuffer() {
        // Nothing is saved before the service is initialized.
        if (MRGService.getInstance().isInitialized()) {
            // Runs in the background, so onPause does not wait for the file to be written.
            MRGSThreadUtil.invokeInBackground(() -> {
                // Held while writing too, so a later save can't be overwritten by an earlier one.
                synchronized (_sendingBuffer) {
                    try {
                        final MRGSList requests = new MRGSList();
                        for (MRGSMap request : _sendingBuffer) {
                            final byte[] archived = isFlagSet(request, "NOT_STORE") ? null
                                    : MRGSArchive.archiveWithObject(request).encodeObject();
                            // A request whose archiving gives null is left out too.
                            if (archived != null) requests.add(archived);
                        }
                        final byte[] data = MRGSArchive.archiveWithObject(requests).encodeObject();
                        // The whole list replaces the file, so an empty buffer writes an empty
                        // list and the old requests are gone from it.
                        MRGSFileManager.writeFile(MRGS.encode(data, getBufferKey()), getBufferPath());
                    } catch (Throwable e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            });
        }
    }

    static void onResume() {
        // Later passes send again; the saved file is left as it is and is read by the sender
        // thread when it starts.
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Saves at once, and each pass in the next 15 seconds saves again.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        saveSendingBuffer();
    }
}
