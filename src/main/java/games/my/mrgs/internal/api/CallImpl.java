/*
 * Runs one request through the client's interceptors followed by a CallServerInterceptor. execute
 * does this on the caller's thread. enqueue wraps the callback in an AsyncCall that the client's
 * dispatcher runs and that reports finished to the dispatcher once.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CallImpl implements Call {

    private final RestClient client;
    private final HttpRequest originalRequest;

    CallImpl(@NonNull RestClient client, @NonNull HttpRequest originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @Override
    public HttpResponse execute() throws IOException {
        return getResponseWithInterceptorChain();
    }

    @Override
    public void enqueue(Callback responseCallback) {
        client.dispatcher().enqueue(new AsyncCall(responseCallback));
    }

    /**
     * Copies the client's list so appending CallServerInterceptor leaves the client unchanged; the
     * chain starts at index 0 with the client's socket factory and timeouts.
     */
    HttpResponse getResponseWithInterceptorChain() throws IOException {
        List<Interceptor> interceptors = new ArrayList<>(client.interceptors());

        interceptors.add(new CallServerInterceptor());

        Interceptor.Chain chain = new ChainImpl(originalRequest, this, interceptors, client.sslSocketFactory(),
                client.connectTimeoutMillis(), client.readTimeoutMillis(), client.getRequestTimeout(), 0);

        return chain.proceed(originalRequest);
    }

    final class AsyncCall implements Runnable {
        private final Callback callback;

        AsyncCall(Callback callback) {
            this.callback = callback;
        }

        /**
         * A rejected submission is reported as an InterruptedIOException through onFailure.
         * finished is called here only on failure, because a run that did start calls it in its
         * own finally.
         */
        void executeOn(ExecutorService executorService) {
            boolean success = false;
            try {
                executorService.execute(this);
                success = true;
            } catch (RejectedExecutionException e) {
                InterruptedIOException ioException = new InterruptedIOException(e.getMessage());
                ioException.initCause(e);
                callback.onFailure(CallImpl.this, ioException);
            } finally {
                if (!success) {
                    client.dispatcher().finished(this);
                }
            }
        }

        @Override public void run() {
            boolean signalledCallback = false;
            try {
                HttpResponse response = getResponseWithInterceptorChain();

                // Set before onResponse so an IOException thrown by the callback itself is not
                // reported again as onFailure.
                signalledCallback = true;
                callback.onResponse(CallImpl.this, response);
            } catch (IOException e) {
                if (!signalledCallback) {
                    callback.onFailure(CallImpl.this, e);
                }
            } finally {
                client.dispatcher().finished(this);
            }
        }
    }
}
