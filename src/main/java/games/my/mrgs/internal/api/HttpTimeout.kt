/*
 * Holds three request timeouts in milliseconds, created only through the nested Configuration. Its
 * setters accept only positive values and throw IllegalArgumentException otherwise. A value that
 * is never set stays 0, so build() yields 0 for any timeout the caller leaves untouched.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP

@RestrictTo(LIBRARY_GROUP)
class HttpTimeout private constructor(
    val requestTimeoutMillis: Long,

    val connectTimeoutMillis: Long,

    val readTimeoutMillis: Long,
) {

    /**
     * Values given directly to this constructor skip the positivity check that the setters apply.
     */
    class Configuration(
        private var _requestTimeoutMillis: Long = 0L,
        private var _connectTimeoutMillis: Long = 0L,
        private var _readTimeoutMillis: Long = 0L,
    ) {

        var requestTimeout: Long
            get() = _requestTimeoutMillis
            set(value) {
                require(value > 0) { "Only positive timeout value is allowed" }
                _requestTimeoutMillis = value
            }

        var connectTimeout: Long
            get() = _connectTimeoutMillis
            set(value) {
                require(value > 0) { "Only positive timeout value is allowed" }
                _connectTimeoutMillis = value
            }

        var readTimeout: Long
            get() = _readTimeoutMillis
            set(value) {
                require(value > 0) { "Only positive timeout value is allowed" }
                _readTimeoutMillis = value
            }

        /**
         * Copies the current values, so later changes to this Configuration don't affect an
         * HttpTimeout that was already built.
         */
        fun build(): HttpTimeout = HttpTimeout(_requestTimeoutMillis, _connectTimeoutMillis, _readTimeoutMillis)
    }
}
