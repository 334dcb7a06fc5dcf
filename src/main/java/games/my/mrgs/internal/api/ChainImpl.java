/*
 * Carries a request through an ordered list of interceptors, one position at a time. Each proceed
 * call builds a successor chain pointing at index + 1 and hands it to the interceptor at the
 * current index. An interceptor continues the sequence by calling proceed on the chain it
 * received, while the final one answers without proceeding. The call, interceptor list, SSL
 * factory and three timeouts pass unchanged to every successor; only the request and index change.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * The default implementation of the chain.
 * Used in the formation of a chain of interceptors.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ChainImpl implements Interceptor.Chain {

    private final HttpRequest request;
    private final Call call;
    private final SSLSocketFactory sslSocketFactory;
    private final List<Interceptor> interceptors;
    /**
     * Position of the interceptor that this chain's proceed will invoke; the chain handed to an
     * interceptor already points at the next one.
     */
    private final int index;
    private final int connectTimeout;
    private final int readTimeout;
    private final int requestTimeout;

    public ChainImpl(@NonNull HttpRequest request, @NonNull Call call, @NonNull List<Interceptor> interceptors, @Nullable SSLSocketFactory sslSocketFactory, int connectTimeout, int readTimeout, int requestTimeout, int index) {
        this.request = request;
        this.call = call;
        this.sslSocketFactory = sslSocketFactory;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.requestTimeout = requestTimeout;
        this.index = index;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public int requestTimeoutMillis() {
        return requestTimeout;
    }

    @Nullable
    @Override
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    @Override
    public HttpResponse proceed(HttpRequest request) throws IOException {
        if (index >= interceptors.size()) {
            throw new IndexOutOfBoundsException();
        }

        // Uses the request argument, not the stored one, so an interceptor can pass along a
        // modified request. Example: with two interceptors, proceed at index 0 runs interceptor 0
        // with a chain at index 1, whose proceed runs interceptor 1 with a chain at index 2.
        ChainImpl next = new ChainImpl(request, call, interceptors, sslSocketFactory, connectTimeout, readTimeout, requestTimeout, index + 1);
        Interceptor interceptor = interceptors.get(index);
        HttpResponse response = interceptor.intercept(next);

        // Each returned response is checked on the way back up, so every interceptor must return a
        // response that has a body.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }

        if (response.body() == null) {
            throw new IllegalStateException("interceptor " + interceptor + " returned a response with no body");
        }

        return response;
    }
}
