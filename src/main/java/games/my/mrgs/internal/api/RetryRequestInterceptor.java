/*
 * Wraps each call by tagging the request with a User-Agent and a fresh unique-id header, then
 * sending it. While the status invites another try, it resends after a growing pause with a new
 * id, plus headers naming the previous id and its failure. At most three retries follow the first
 * attempt, so proceed runs up to four times.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Interceptor that adds request headers and retries failed requests
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RetryRequestInterceptor implements Interceptor {

    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        request = withUserAgent(request);
        request = withRequestId(request);

        HttpResponse response = chain.proceed(request);
        int tryCount = 0;

        // Retry rules are read from the chain's request, not the tagged copy. Example: with three
        // 500 responses in a row it sleeps 3000, 6000 and 9000 ms, and the fourth response is
        // returned whatever its code.
        while (tryCount < 3 && canRetry(tryCount, chain.request(), response)) {
            tryCount++;

            try {
                Thread.sleep(RETRY_DELAY * tryCount);
            } catch (InterruptedException e) {
                // An interrupt ends the retries and stays set for the caller.
                Thread.currentThread().interrupt();
                break;
            }

            request = swapRequestId(request, response);
            response = chain.proceed(request);
        }

        return response;
    }

    private HttpRequest withUserAgent(@NonNull HttpRequest request) {
        return request.newBuilder()
                .addHeader("User-Agent", "MRGSHTTPRequest")
                .build();
    }

    private HttpRequest withRequestId(@NonNull HttpRequest request) {
        return request.newBuilder()
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .build();
    }

    /**
     * Finds the current id header and removes it from the request's header list before building
     * the copy, so the new request carries only the fresh id; if none is found, the previous-id
     * header is sent empty.
     */
    private HttpRequest swapRequestId(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        // Find current request id
        MRGSPair<String, String> current = null;
        for (MRGSPair<String, String> header : request.headers()) {
            if (header.first.equals("mrgs-request-unique-id")) {
                current = header;
                break;
            }
        }

        // Remove from headers current request id
        if (current != null) {
            request.headers.remove(current);
        }

        // Swap current request id to a new request id
        String failReason = "code: " + response.code() + " message: " + response.message();
        return request.newBuilder()
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .addHeader("mrgs-previous-request-identifier", current != null ? current.second : "")
                .addHeader("mrgs-previous-request-fail-reason", failReason)
                .build();
    }

    /**
     * A null response always allows a retry; codes 200, 400 and 404 never do, and any other code
     * defers to the request's retry configuration.
     */
    private boolean canRetry(int tryCount, HttpRequest request, HttpResponse response) {
        if (response == null) {
            return true;
        }

        int statusCode = response.code();

        return statusCode != 200
                && statusCode != 400
                && statusCode != 404
                && canRetryByConfig(tryCount, request, response);
    }

    private boolean canRetryByConfig(int tryCount, HttpRequest request, HttpResponse response) {
        HttpRequestRetry.Configuration configuration = request.retryConfiguration;
        if (configuration == null) {
            return true;
        }
        // Passes the number of the retry about to happen, so before the first retry the context
        // sees 1.
        HttpRequestRetry.ShouldRetryContext retryContext = new HttpRequestRetry.ShouldRetryContext(++tryCount);
        return configuration.shouldRetry.invoke(retryContext, request, response);
    }

}
