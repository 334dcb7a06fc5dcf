/*
 * Writes a debug trace of each request and response passing through the chain, then returns the
 * downstream response unchanged. intercept logs the request line, body type and length, headers
 * and, when it looks like plain text, the body. It then times chain.proceed and logs the status,
 * URL, elapsed milliseconds, headers and body in the same way. Authorization and Cookie header
 * values are masked in both directions.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * This class is needed to log the contents of http requests.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HttpLoggingInterceptor implements Interceptor {
    public HttpLoggingInterceptor() {
        // Field initializers run before this constructor body even though the set is declared
        // below it. The set compares case-insensitively, so "cookie" is masked too.
        headersToRedact.add("Authorization");
        headersToRedact.add("Cookie");
    }

    private final Set<String> headersToRedact = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();

        logRequest(request);

        return logResponse(request, chain);
    }

    private void logRequest(HttpRequest request) throws IOException {
        HttpRequest.Body requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        MRGSLog.d("--> " + request.method() + ' ' + request.url());

        if (hasRequestBody) {
            if (requestBody.contentType() != null) {
                MRGSLog.d("Content-Type: " + requestBody.contentType());
            }

            // A length of -1 means unknown and is not printed.
            if (requestBody.contentLength() != -1) {
                MRGSLog.d("Content-Length: " + requestBody.contentLength());
            }
        }

        for (MRGSPair<String, String> header : request.headers()) {
            String headerName = header.first;
            // Content-Type and Content-Length header pairs are always skipped, even when the
            // request has no body, to avoid duplicating the body-derived lines above.
            if (!"Content-Type".equalsIgnoreCase(headerName) && !"Content-Length".equalsIgnoreCase(headerName)) {
                logHeader(headerName, header.second);
            }
        }

        // When ApiUtils reports an unknown encoding in the headers, the body is not printed.
        if (!hasRequestBody) {
            MRGSLog.d("--> END " + request.method());
        } else if (ApiUtils.bodyHasUnknownEncoding(request.headers())) {
            MRGSLog.d("--> END " + request.method() + " (encoded body omitted)");
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                // Writes the body a second time into memory, so logging relies on writeTo being
                // repeatable; the bytes are decoded as UTF-8.
                requestBody.writeTo(buffer);

                String bodyString = buffer.toString("UTF-8");
                MRGSLog.d("");

                if (ApiUtils.isPlaintext(bodyString)) {
                    MRGSLog.d(bodyString);
                    MRGSLog.d("--> END " + request.method()
                            + " (" + requestBody.contentLength() + "-byte body)");
                } else {
                    MRGSLog.d("--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)");
                }
            } finally {
                buffer.close();
            }
        }
    }

    private HttpResponse logResponse(HttpRequest request, Chain chain) throws IOException {
        HttpResponse response;

        // Elapsed time covers every later interceptor plus the server exchange.
        long startNs = System.nanoTime();
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            MRGSLog.d("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        String bodyString = response.body();
        // Size is the character count of the body string; -1 marks a missing body and ends the log
        // right after the headers.
        long bodySize = bodyString != null ?
                bodyString.length() :
                -1;

        MRGSLog.d("<-- "
                + response.code() + (response.message().isEmpty() ? "" : " " + response.message()) + ' ' + response.request().url()
                + " (" + tookMs + "ms" + ')');

        for (MRGSPair<String, String> header : response.headers()) {
            logHeader(header.first, header.second);
        }

        if (bodySize == -1) {
            MRGSLog.d("<-- END HTTP");
        } else if (ApiUtils.bodyHasUnknownEncoding(response.headers())) {
            MRGSLog.d("<-- END HTTP (encoded body omitted)");
        } else {
            if (!ApiUtils.isPlaintext(bodyString)) {
                MRGSLog.d("");
                MRGSLog.d("<-- END HTTP (binary " + bodySize + "-byte body omitted)");

                return response;
            }

            // An empty body prints only the END line, with size 0.
            if (bodySize != 0) {
                MRGSLog.d("");
                MRGSLog.d(bodyString);
            }

            MRGSLog.d("<-- END HTTP (" + bodySize + "-byte body)");
        }

        return response;
    }

    private void logHeader(@NonNull String headerName, @NonNull String value) {
        // Masked values are replaced by two block characters.
        MRGSLog.d(headerName + ": " + (headersToRedact.contains(headerName) ? "\u2588\u2588" : value));
    }
}
