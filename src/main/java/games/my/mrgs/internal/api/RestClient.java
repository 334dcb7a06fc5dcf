/*
 * Holds the settings every call uses: connect, read and overall request timeouts in milliseconds,
 * an ordered interceptor list, a Dispatcher and an optional SSLSocketFactory. A Builder gathers
 * these and build copies them into a client. newCall pairs the client with one HttpRequest as a
 * CallImpl, which can read the settings back through the accessors.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * Base REST Client
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RestClient {

    private final int connectTimeout;
    private final int readTimeout;
    private final int requestTimeout;
    private final Dispatcher dispatcher;
    private final List<Interceptor> interceptors;
    private final SSLSocketFactory sslSocketFactory;

    /**
     * Uses the Builder defaults: 10000 ms connect and read timeouts, a request timeout of 0, no
     * interceptors and no socket factory.
     */
    public RestClient() {
        this(new Builder());
    }

    RestClient(@NonNull Builder builder) {
        this.dispatcher = builder.dispatcher;
        // Wraps the builder's list in a read-only view, so callers of interceptors() cannot add or
        // remove entries through it.
        this.interceptors = Collections.unmodifiableList(builder.interceptors);
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.sslSocketFactory = builder.sslSocketFactory;
    }

    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    public int readTimeoutMillis() {
        return readTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    @NonNull
    public List<Interceptor> interceptors() {
        return interceptors;
    }

    @NonNull
    Dispatcher dispatcher() {
        return dispatcher;
    }

    public Call newCall(HttpRequest request) {
        return new CallImpl(this, request);
    }

    @Nullable
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    public static final class Builder {

        final List<Interceptor> interceptors;
        int connectTimeout;
        int readTimeout;
        int requestTimeout;
        /**
         * Made once per Builder, so every client built from the same Builder shares one
         * Dispatcher.
         */
        final Dispatcher dispatcher;
        SSLSocketFactory sslSocketFactory;

        public Builder() {
            this.interceptors = new ArrayList<>();
            this.connectTimeout = 10000;
            this.readTimeout = 10000;
            this.requestTimeout = 0;
            this.dispatcher = new Dispatcher();
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public Builder requestTimeout(long timeout, @NonNull TimeUnit unit) {
            requestTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        @NonNull
        public Builder sslSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        /**
         * Null is rejected at once rather than failing later during a call; interceptors keep the
         * order in which they were added.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) {
                throw new IllegalArgumentException("interceptor == null");
            }
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }

    }

}
