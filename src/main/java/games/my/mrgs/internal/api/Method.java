/*
 * Lists the four HTTP verbs a request can use, each toString returning the exact uppercase token
 * for its constant.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum Method {

    GET {
        @NonNull
        @Override
        public String toString() {
            return "GET";
        }
    },

    POST {
        @NonNull
        @Override
        public String toString() {
            return "POST";
        }
    },

    DELETE {
        @NonNull
        @Override
        public String toString() {
            return "DELETE";
        }
    },

    HEAD {
        @NonNull
        @Override
        public String toString() {
            return "HEAD";
        }
    }

}
