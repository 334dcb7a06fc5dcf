/*
 * Fetches geo-IP data once per process and passes the outcome to every caller waiting for it.
 * fetchGeoIpInfo(callback) answers straight from the cached result when one exists. Otherwise it
 * queues the callback and, if no request is in flight, starts one background job. That job retries
 * the request, stores the result, takes and clears the queue under the same lock, and posts all
 * queued callbacks to the UI thread. The callback list and the isRunning flag are only changed
 * together under the list's lock.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GeoIpInfoFetcher {

    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();
    private static final String TAG = GeoIpInfoFetcher.class.getSimpleName();
    /**
     * Base step for the retry back-off: attempt n waits n times this, so the four attempts start
     * after 0, 3, 6 and 9 seconds.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * Set only by the background job. After a success it stays non-null, so every later call skips
     * the network; a failure leaves it null, so the next call tries again.
     */
    private volatile GeoIpInfo geoIpInfo = null;

    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks = new ArrayList<>();
    private volatile boolean isRunning = false;

    @NonNull
    public static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    private GeoIpInfoFetcher() {
    }

    public void fetchGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        if (geoIpInfo != null) {
            // This fast path hands over the cached instance itself, while callbacks queued for a
            // fetch receive a copy.
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(geoIpInfo, null));
            return;
        }
        // Adding the callback and checking isRunning under one lock means a callback that arrives
        // while the job is clearing the queue is either delivered by that job or starts a new one.
        synchronized (callbacks) {
            callbacks.add(callback);
            if (!isRunning) {
                isRunning = true;
                fetchCountyInternal();
            }
        }
    }

    private void fetchCountyInternal() {
        ThreadUtils.invokeInBackground(() -> {
            Pair<GeoIpInfo, MRGSError> result = fetchGeoIpInfo(RETRY_DELAY, 0);
            geoIpInfo = result.first;
            final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> copyOfCallbacks;
            synchronized (callbacks) {
                copyOfCallbacks = new ArrayList<>(callbacks);
                callbacks.clear();
                isRunning = false;
            }
            // Callbacks run on a snapshot taken under the lock, so the list can take new entries
            // for a fresh fetch while these are delivered.
            notifyCallbacks(geoIpInfo != null ? geoIpInfo.copy() : null, result.second, copyOfCallbacks);
        });
    }

    /**
     * Returns a pair with exactly one side set. A missing network answers -109 at once without
     * retrying, and an empty body answers -111 without retrying. Any thrown error, including a
     * non-200 status or unparsable JSON, retries until retryCount reaches 3 and then answers -111
     * with the exception message.
     */
    @NonNull
    private Pair<GeoIpInfo, MRGSError> fetchGeoIpInfo(long retryDelay, int retryCount) {
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(-109, "No internet connection."));
        }
        String response;
        try {
            Thread.sleep(retryCount * retryDelay);
            MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
            NoSslTrustingFactory noSslTrustingFactory = NoSslTrustingFactory.provide();
            HostProvider hostProvider = HostProvider.getInstance();
            MRGSRestClient client = new MRGSRestClient(
                    mrgService.getHost().getGEO(),
                    noSslTrustingFactory, hostProvider);
            client.setConnectionTimeout(5000);
            client.setSocketTimeout(5000);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() == 200) {
                response = client.getResponse();
            } else {
                final int code = client.getResponseCode();
                final String error = client.getErrorMessage();
                throw new IOException("status code: " + code + " reason phrase: " + error);
            }

            if (MRGSStringUtils.isEmpty(response)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<>(null, new MRGSError(-111, "Response is empty."));
            }

            MRGSLog.d(TAG + " fetching GeoIpInfo result: " + response);
            return new Pair<>(new GeoIpInfo(response), null);
        } catch (Throwable e) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + e.getMessage(), e);
            if (retryCount < 3) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIpInfo(retryDelay, ++retryCount);
            }
            return new Pair<>(null, new MRGSError(-111, e.getMessage()));
        }
    }

    private void notifyCallbacks(@Nullable MRGSGeoIpInfo info, @Nullable MRGSError error, @NonNull List<BiConsumer<MRGSGeoIpInfo, MRGSError>> copyOfCallbacks) {
        MRGSThreadUtil.runOnUiThread(() -> {
            for (BiConsumer<MRGSGeoIpInfo, MRGSError> callback : copyOfCallbacks) {
                callback.accept(info, error);
            }
        });
    }
}
