/*
 * Holds the description of one HTTP request: URL, method, media type, header pairs, optional body,
 * a persistence flag and optional retry and timeout settings. Instances are made through Builder,
 * whose build checks that a URL and a media type are set; newBuilder copies a request back into a
 * builder for changes. Body is the abstract payload, and its create factories wrap a byte slice
 * whose length is known up front.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents http request.
 * Contains url, method, headers, body of post request and others.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HttpRequest {

    final URL url;
    final Method method;
    final MediaType mediaType;
    /**
     * Ordered name-value pairs, so the same name may appear more than once.
     */
    final List<MRGSPair<String, String>> headers;
    final Body body;
    final boolean persistent;
    @Nullable final HttpRequestRetry.Configuration retryConfiguration;
    /**
     * When set, its positive timeouts override the chain defaults for this request.
     */
    @Nullable final HttpTimeout timeoutConfiguration;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
        this.retryConfiguration = builder.retryConfiguration;
        this.timeoutConfiguration = builder.timeoutConfiguration;
    }

    public URL url() {
        return url;
    }

    public Method method() {
        return method;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @Nullable
    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        /**
         * Defaults: GET with no body, APPLICATION_FORM media type, an empty header list, not
         * persistent, and no retry or timeout settings.
         */
        private Method method = Method.GET;
        private MediaType mediaType = MediaType.APPLICATION_FORM;
        private List<MRGSPair<String, String>> headers = new ArrayList<>();
        private Body body;
        private boolean persistent = false;
        private HttpRequestRetry.Configuration retryConfiguration = null;
        private HttpTimeout timeoutConfiguration = null;

        @Nullable private URL url;

        public Builder() {

        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // The header list is copied, so headers added through this builder leave the source
            // request unchanged; the body and configuration objects are shared.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
            this.retryConfiguration = request.retryConfiguration;
            this.timeoutConfiguration = request.timeoutConfiguration;
        }

        public Builder url(String url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }

            // URI.create rejects bad syntax with IllegalArgumentException, and toURL does the same
            // for a relative URI. A scheme without a handler makes toURL throw
            // MalformedURLException, an IOException, which is rethrown as
            // IllegalArgumentException.
            try {
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }

            this.url = url;

            return this;
        }

        /**
         * Appends without checking for an existing header of the same name.
         */
        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair<>(name, value));

            return this;
        }

        public Builder get() {
            // Passes a null body, so any body set earlier is dropped.
            return method(Method.GET, null);
        }

        public Builder post(Body body) {
            return method(Method.POST, body);
        }

        public Builder method(Method method, @Nullable Body body) {
            if (method == null) {
                throw new NullPointerException("method == null");
            }

            if (method.toString().length() == 0) {
                throw new IllegalArgumentException("method.length() == 0");
            }

            // Which methods allow or need a body is decided by ApiUtils; a rejected combination
            // throws before assignment and leaves method and body unchanged.
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }

            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }

            this.method = method;
            this.body = body;

            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;

            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;

            return this;
        }

        public Builder retryConfiguration(@Nullable HttpRequestRetry.Configuration retryConfiguration) {
            this.retryConfiguration = retryConfiguration;

            return this;
        }

        public Builder timeoutConfiguration(@Nullable HttpTimeout timeoutConfiguration) {
            this.timeoutConfiguration = timeoutConfiguration;

            return this;
        }

        @NonNull
        public HttpRequest build() {
            // Only the URL and media type are checked here; method and body were validated when
            // they were set.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }

            if (mediaType == null) {
                throw new IllegalStateException("MediaType == null");
            }

            return new HttpRequest(this);
        }
    }

    public abstract static class Body {
        /** Returns a new request body that transmits {@code content}. */
        public static Body create(@Nullable MediaType mediaType, String content) {
            // Strings are encoded as UTF-8 before wrapping, so contentLength is a byte count.
            // Example: "aé" has 2 characters but gives 3 bytes.
            byte[] bytes = content.getBytes(Charset.forName("utf-8"));

            return create(mediaType, bytes);
        }

        /** Returns a new request body that transmits {@code content}. */
        public static Body create(@Nullable MediaType mediaType, byte[] content) {
            return create(mediaType, content, 0, content.length);
        }

        /** Returns a new request body that transmits {@code content}. */
        public static Body create(@Nullable final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
            if (content == null) {
                throw new NullPointerException("content == null");
            }

            // The offset and count are checked against the array length before the body is made.
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);

            // The array is captured by reference, so changes to it before writing change what is
            // sent. writeTo may be called any number of times and writes the same slice each time.
            // Example: offset 2 and byteCount 3 send content[2] to content[4] and report a length
            // of 3.
            return new Body() {
                @Override
                @Nullable
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                @SuppressWarnings("ConstantConditions")
                public void writeTo(OutputStream out) throws IOException {
                    out.write(content, offset, byteCount);
                }
            };
        }

        @Nullable
        public abstract MediaType contentType();

        /**
         * The logging interceptor treats -1 as an unknown length.
         */
        public abstract long contentLength() throws IOException;

        public abstract void writeTo(OutputStream out) throws IOException;
    }
}
