/*
 * Defines a hook in a chain of handlers: intercept gets a Chain exposing the current request, the
 * client's timeouts and an optional socket factory, and returns a response, usually by calling
 * proceed.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Interceptor {

    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {

        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;

        int connectTimeoutMillis();

        int readTimeoutMillis();

        int requestTimeoutMillis();

        @Nullable
        SSLSocketFactory sslSocketFactory();
    }
}
