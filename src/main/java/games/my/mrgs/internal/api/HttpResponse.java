/*
 * Holds one finished HTTP exchange: the request it answers, status code, message, headers, an
 * optional body and four timestamps, all final once built. Instances come only from Builder.build,
 * which rejects a missing request, a missing message or a negative code. newBuilder copies a
 * response into a fresh Builder, so a changed copy can be made without touching this response's
 * header list.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HttpResponse {

    final HttpRequest request;
    final int code;
    final String message;
    final List<MRGSPair<String, String>> headers;
    @Nullable
    final String body;
    final long startTime;
    final long endTime;
    final long startTimeDirty;
    final long endTimeDirty;

    HttpResponse(@NonNull Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        this.headers = builder.headers;
        this.body = builder.body;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.startTimeDirty = builder.startTimeDirty;
        this.endTimeDirty = builder.endTimeDirty;
    }

    public HttpRequest request() {
        return request;
    }

    public int code() {
        return code;
    }

    /**
     * Counts only 2xx as success: 200 and 299 pass, 199 and 300 do not.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String message() {
        return message;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @Nullable
    public String body() {
        return body;
    }

    public long startTimeDirty() {
        return startTimeDirty;
    }

    public long endTimeDirty() {
        return endTimeDirty;
    }

    /**
     * Starts a Builder preloaded with every field of this response; the header list is copied, so
     * addHeader on the new builder leaves this response's headers unchanged.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        HttpRequest request;
        /**
         * Defaults to -1, which build rejects, so a code must be set before building; the -1
         * timing defaults simply stay if they are never set.
         */
        int code = -1;
        String message;
        List<MRGSPair<String, String>> headers;
        @Nullable
        String body;
        long startTime = -1;
        long endTime = -1;
        long startTimeDirty = -1;
        long endTimeDirty = -1;

        /**
         * Only the public constructor makes an empty, growable header list; addHeader relies on
         * that list being mutable.
         */
        public Builder() {
            headers = new ArrayList<>();
        }

        Builder(@NonNull HttpResponse response) {
            request = response.request;
            code = response.code;
            message = response.message;
            headers = new ArrayList<>(response.headers());
            body = response.body;
            startTime = response.startTime;
            endTime = response.endTime;
            startTimeDirty = response.startTimeDirty;
            endTimeDirty = response.endTimeDirty;
        }

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Appends rather than replaces, so the same name can appear more than once, in insertion
         * order.
         */
        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair<>(name, value));
            return this;
        }

        public Builder body(@Nullable String result) {
            this.body = result;
            return this;
        }

        @NonNull
        public Builder startTime(long time) {
            this.startTime = time;
            return this;
        }

        @NonNull
        public Builder endTime(long time) {
            this.endTime = time;
            return this;
        }

        @NonNull
        public Builder startTimeDirty(long time) {
            this.startTimeDirty = time;
            return this;
        }

        @NonNull
        public Builder endTimeDirty(long time) {
            this.endTimeDirty = time;
            return this;
        }

        /**
         * Checks run in the order request, code, message, and the first failure throws
         * IllegalStateException; body, headers and timings are not checked, so a null body is
         * allowed.
         */
        @NonNull
        public HttpResponse build() {
            if (request == null) {
                throw new IllegalStateException("request == null");
            } else if (code < 0) {
                throw new IllegalStateException("code < 0: " + code);
            } else if (message == null) {
                throw new IllegalStateException("message == null");
            }
            return new HttpResponse(this);
        }
    }

}
