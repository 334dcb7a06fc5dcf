/*
 * Performs the actual network exchange as the final stage of the interceptor chain, turning an
 * HttpRequest into an HttpResponse over HttpURLConnection. intercept opens and configures a
 * connection, adds headers, then picks a media type by method and hands off to performRequest.
 * performRequest uploads any body, waits for the status code (optionally bounded by a request
 * timeout on a background task), copies headers, reads the body as text and records two sets of
 * timings. Timeouts and the SSL socket factory come from the request's HttpTimeout when set and
 * positive, otherwise from the chain, and failures reach the caller as IOException.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** This is the actual last {@link Interceptor} in the chain that connects to the server. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CallServerInterceptor implements Interceptor {

    /**
     * Multipart boundary fixed once, when the class loads, from the clock at that moment; every
     * instance and every request in the process shares it.
     */
    private final static String boundary = "mrgsclient-" + System.currentTimeMillis();

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        HttpURLConnection connection = openConnection(chain, request);
        addHeaders(connection, request);
        return execute(connection, chain, request);
    }

    @NonNull
    private HttpURLConnection openConnection(@NonNull Chain chain, @NonNull HttpRequest request) throws IOException {
        HttpTimeout timeoutConfiguration = request.timeoutConfiguration;

        // A per-request value wins only when it is positive; zero or negative falls back to the
        // chain default. Example: a request connect timeout of 0 with a chain default of 15000
        // gives 15000.
        long connectTimeout = timeoutConfiguration != null && timeoutConfiguration.getConnectTimeoutMillis() > 0 ?
                timeoutConfiguration.getConnectTimeoutMillis() :
                chain.connectTimeoutMillis();

        long readTimeout = timeoutConfiguration != null && timeoutConfiguration.getReadTimeoutMillis() > 0 ?
                timeoutConfiguration.getReadTimeoutMillis() :
                chain.readTimeoutMillis();

        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();

        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        // The long timeouts are narrowed to int because HttpURLConnection takes int milliseconds.
        connection.setConnectTimeout((int)connectTimeout);
        connection.setReadTimeout((int)readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.method().toString());

        SSLSocketFactory sslSocketFactory = chain.sslSocketFactory();
        // The custom factory is applied only to HTTPS connections; plain HTTP URLs ignore it.
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }

        return connection;
    }

    private void addHeaders(@NonNull HttpURLConnection connection, @NonNull HttpRequest request) {
        for (MRGSPair<String, String> header : request.headers()) {
            connection.addRequestProperty(header.first, header.second);
        }

        // Added after the request's own headers with addRequestProperty, so it appends a value
        // rather than replacing one; it asks the server not to keep the connection alive.
        connection.addRequestProperty("Connection", "close");
    }

    @NonNull
    public HttpResponse execute(@NonNull HttpURLConnection connection, @NonNull Chain chain, @NonNull HttpRequest request) throws IOException {
        // GET and DELETE use TEXT_PLAIN, which only matters if a body is present. POST uses the
        // body's content type or the request's media type, and any other method fails with an
        // IOException.
        switch (request.method()) {
            case GET:
            case DELETE:
                return performRequest(connection, chain, request, MediaType.TEXT_PLAIN);
            case POST:
                return performRequest(connection, chain, request, postMediaType(request));
            default:
                throw new IOException("Unknown request method: " + request.method());
        }
    }

    @NonNull
    private MediaType postMediaType(@NonNull HttpRequest request) {
        HttpRequest.Body body = request.body();
        // The body's own content type takes precedence; the request-level media type is used when
        // there is no body or the body reports no type.
        return body != null && body.contentType() != null ?
                body.contentType() :
                request.mediaType();
    }

    @NonNull
    private HttpResponse performRequest(@NonNull HttpURLConnection connection, @NonNull Chain chain, @NonNull HttpRequest request, @NonNull MediaType mediaType) throws IOException {
        InputStream in = null;
        // The dirty times span the whole exchange: body upload, wait, and body download.
        long requestStartDirty = System.currentTimeMillis();
        try {
            // Writing the body first means the clean start time taken below excludes the upload.
            addBodyIfExists(connection, request, mediaType);
            HttpTimeout timeoutConfiguration = request.timeoutConfiguration;

            long requestTimeout = timeoutConfiguration != null && timeoutConfiguration.getRequestTimeoutMillis() > 0 ?
                    timeoutConfiguration.getRequestTimeoutMillis() :
                    chain.requestTimeoutMillis();

            // Clean timing starts after the upload and ends once the status code arrives, so it
            // measures only the wait for the server.
            long requestStart = System.currentTimeMillis();

            int responseCode;
            // With a positive timeout, getResponseCode runs on a background thread and get waits
            // at most that long. On expiry the TimeoutException reaches the Throwable branch, is
            // wrapped in an IOException, and finally still disconnects. Zero or less blocks,
            // bounded only by the connection's read timeout.
            if (requestTimeout > 0) {
                FutureTask<Integer> responseCodeTask = new FutureTask<>(connection::getResponseCode);
                ThreadUtils.invokeInBackground(responseCodeTask);

                responseCode = responseCodeTask.get(requestTimeout, TimeUnit.MILLISECONDS);
            } else {
                responseCode = connection.getResponseCode();
            }

            long requestEnd = System.currentTimeMillis();

            // HttpURLConnection reports -1 when the response is not valid HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            HttpResponse.Builder builder =
                    new HttpResponse.Builder()
                    .request(request)
                    .code(responseCode)
                    .message(connection.getResponseMessage())
                    .startTime(requestStart)
                    .endTime(requestEnd);

            //noinspection ConstantConditions
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection exposes the status line under a null key, which is skipped;
                // for a repeated header only its first value is kept.
                if (entry.getKey() != null) {
                    builder.addHeader(entry.getKey(), entry.getValue().get(0));
                }
            }

            in = responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE ? connection.getInputStream() : connection.getErrorStream();
            // Only 2xx statuses read the input stream; others read the error stream, which can be
            // null when the server sent no body, and that gives an empty string. Example: a 404
            // reads the error stream.
            if (in != null) {
                builder.body(convertStreamToString(in));
            } else {
                builder.body("");
            }

            builder.startTimeDirty(requestStartDirty).endTimeDirty(System.currentTimeMillis());
            return builder.build();
        } catch (IOException e) {
            MRGSLog.error(e.getMessage(), e);
            throw e;
        } catch (Throwable th) {
            MRGSLog.error(th.getMessage(), th);
            throw new IOException(th.getMessage(), th);
        } finally {
            // Cleanup runs on success and failure alike; errors raised here are only logged, so
            // they never replace the result or the original exception.
            try {
                MRGSStreamUtils.closeSilently(in);
                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    @NonNull
    private String getBodyContentType(@NonNull MediaType mediaType) {
        // Only multipart form bodies carry the shared boundary parameter in their Content-Type.
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + boundary;
        } else {
            return mediaType.toString();
        }
    }

    /**
     * Does nothing without a body. setDoOutput must come before getOutputStream. A failure while
     * writing the body is logged, not thrown, so the call still goes on to read a response.
     */
    private void addBodyIfExists(@NonNull HttpURLConnection connection, @NonNull HttpRequest request, @NonNull MediaType mediaType) {
        if (request.body() != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", getBodyContentType(mediaType));
            try {
                request.body().writeTo(connection.getOutputStream());
                MRGSStreamUtils.closeSilently(connection.getOutputStream());
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
            }
        }
    }

    /**
     * readLine strips line terminators and the lines are joined with no separator before trimming.
     * Example: lines "a" and " b " join to "a b " and are trimmed to "a b". Bytes are decoded with
     * the platform default charset.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // A read error is raised rather than returning the partial text read before it.
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            // Both the reader and the raw stream are closed whether reading succeeded or not.
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }

        return sb.toString().trim();
    }
}
