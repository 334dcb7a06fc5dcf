/*
 * Maps each request body content type to the header string its toString returns; callers such as
 * HttpRequest.Body.create take the constant, and only the multipart value adds a charset
 * parameter.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum MediaType {

    TEXT_PLAIN {
        @NonNull
        @Override
        public String toString() {
            return "text/plain";
        }
    },

    APPLICATION_FORM {
        @NonNull
        @Override
        public String toString() {
            return "application/x-www-form-urlencoded";
        }
    },

    MULTIPART_FORM {
        @NonNull
        @Override
        public String toString() {
            return "multipart/form-data; charset=utf-8";
        }
    },

    APPLICATION_JSON {
        @NonNull
        @Override
        public String toString() {
            return "application/json";
        }
    }
}
